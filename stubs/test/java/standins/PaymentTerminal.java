package standins;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.braberix.api.FinancialStatus;
import com.braberix.api.Frame;
import com.braberix.api.ParsingRule;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stand-in for the payment terminal, a device on Bluetooth RFCOMM. It is not the real terminal: it
 * pairs itself in Robolectric's Bluetooth shadows and answers the SDK's frames on the far end of the
 * shadow socket, refusing a request whose proof of its shared secret is wrong. Robolectric keeps one
 * socket for the whole process, so one terminal serves at a time.
 */
public class PaymentTerminal implements AutoCloseable {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final Pattern ELEMENT = Pattern.compile("<(\\w+)>([^<]*)</\\1>");

    public final BluetoothDevice device;
    private final String sharedSecret;
    /** A sale of this amount or more waits for the signature answer. */
    public volatile long signatureFloor = Long.MAX_VALUE;
    /** Keeps the next result undelivered and drops the link instead. */
    public volatile boolean dropLinkBeforeNextResult;
    /** What the terminal has done, as GetLogInfoRequest gives it. */
    public final List<String> log = new CopyOnWriteArrayList<>();
    public volatile int logLevel = -1;

    private final Set<String> authorised = ConcurrentHashMap.newKeySet();
    private final AtomicInteger lastId = new AtomicInteger(1000);
    private volatile Map<String, String> undelivered;
    private Frame awaitingSignature;
    private volatile BluetoothSocket link;
    private volatile boolean closed;
    private final Thread server = new Thread(this::serve, "terminal");

    public PaymentTerminal(String name, String address, String sharedSecret) {
        this.sharedSecret = sharedSecret;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        server.setDaemon(true);
        server.start();
    }

    /** Ends the link from the terminal's side, as a lost radio link would, with Android's broadcast. */
    public void dropLink() throws IOException, InterruptedException {
        BluetoothSocket socket = link();
        link = null;
        log("link dropped");
        // Android sends this broadcast itself when a link is lost; with shadow sockets the
        // terminal has to send it by hand.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(socket).getInputStreamFeeder().close();
        socket.close();
        if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle();
    }

    /** The link being served, once the terminal has taken the SDK's connection (at most 5 s). */
    public BluetoothSocket link() throws InterruptedException {
        for (int i = 0; i < 1000 && link == null; i++) Thread.sleep(5);
        return link;
    }

    @Override
    public void close() {
        closed = true;
        server.interrupt();
    }

    private void log(String line) {
        log.add(line);
    }

    /** Serves each connection the SDK makes, preparing the socket of the next one as each begins. */
    private void serve() {
        try {
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
            while (!closed) {
                while (!socket.isConnected()) Thread.sleep(5);
                ShadowBluetoothDevice.reset();
                BluetoothSocket next = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                link = socket;
                log("connected");
                if (undelivered != null) send(Frame.Code.TransactionResultPending, new HashMap<>());
                // The shadow socket's output sink yields what the SDK writes, in place of bytes
                // going out over RFCOMM.
                InputStream in = shadowOf(socket).getOutputStreamSink();
                while (link == socket && socket.isConnected()) {
                    if (in.available() > 0) answer(Frame.read(in));
                    else Thread.sleep(5);
                }
                socket = next;
            }
        } catch (IOException | InterruptedException e) {
            if (!closed) log("stopped: " + e);
        }
    }

    private void send(Frame.Code code, Map<String, String> data) throws IOException {
        // Bytes fed here are what the SDK reads from the socket's input stream, in place of data
        // arriving over the radio.
        OutputStream out = shadowOf(link).getInputStreamFeeder();
        out.write(new Frame(code, data).toBytes(sharedSecret));
        out.flush();
    }

    private void answer(Frame request) throws IOException, InterruptedException {
        log("received " + request.code);
        if (!request.isProvenBy(sharedSecret)) {
            log("refused " + request.code + ": wrong shared secret");
            send(Frame.Code.Refused, Map.of(ParsingRule.ERROR_MESSAGE.getName(), "Invalid shared secret"));
            return;
        }
        String data = request.data.get(ParsingRule.DATA.getName());
        switch (request.code) {
            case SaleRequest:
                status("Card read");
                if (amount(request).compareTo(BigDecimal.valueOf(signatureFloor)) >= 0) {
                    awaitingSignature = request;
                    send(Frame.Code.SignatureRequiredRequest,
                            Map.of(ParsingRule.MERCHANT_RECEIPT.getName(), receipt(request, "SIGN BELOW")));
                } else {
                    finish(request, FinancialStatus.AUTHORISED);
                }
                break;
            case RefundRequest:
            case CardTokenizationRequest:
                status("Card read");
                finish(request, FinancialStatus.AUTHORISED);
                break;
            case SaleReversalRequest:
            case RefundReversalRequest:
                status("Reversing");
                boolean known = authorised.contains(request.data.get(ParsingRule.ORIG_TRANS_ID.getName()));
                finish(request, known ? FinancialStatus.AUTHORISED : FinancialStatus.DECLINED);
                break;
            case FinancialInitialisationRequest:
                status("Updating host settings");
                finish(request, FinancialStatus.PROCESSED);
                break;
            case SignatureRequiredResponse:
                Frame sale = awaitingSignature;
                awaitingSignature = null;
                if (sale != null) finish(sale, "true".equals(data) ? FinancialStatus.AUTHORISED : FinancialStatus.DECLINED);
                break;
            case RecoverLostTransactionRequest:
                Map<String, String> result = undelivered;
                undelivered = null;
                send(Frame.Code.RecoverLostTransactionResponse, result != null ? result : Map.of(
                        ParsingRule.FIN_STATUS.getName(), FinancialStatus.FAILED.name(),
                        ParsingRule.ERROR_MESSAGE.getName(), "No transaction result to recover"));
                break;
            case SetLogLevelRequest:
                logLevel = Integer.parseInt(data);
                log("log level " + logLevel);
                break;
            case GetLogInfoRequest:
                send(Frame.Code.GetLogInfoResponse, Map.of(ParsingRule.DATA.getName(), String.join("\n", log)));
                break;
            case CommandRequest:
                send(Frame.Code.CommandResponse, Map.of(ParsingRule.DATA.getName(), command(data)));
                break;
            default:
                log("ignored " + request.code);
        }
    }

    private String command(String xml) {
        String name = xml.substring(1, xml.indexOf('>'));
        Map<String, String> params = new HashMap<>();
        Matcher element = ELEMENT.matcher(xml);
        while (element.find()) params.put(element.group(1), element.group(2));
        switch (name) {
            case "setBluetoothName":
                shadowOf(device).setName(params.get("bluetoothName"));
                return "<setBluetoothName><result>OK</result></setBluetoothName>";
            case "getBluetoothName":
                return "<bluetoothName>" + device.getName() + "</bluetoothName>";
            case "getStatus":
                return "<status><state>" + (awaitingSignature != null ? "AwaitingSignature" : "Idle")
                        + "</state><logLevel>" + logLevel + "</logLevel></status>";
            case "getReport":
                if ("EMVConfiguration".equals(params.get("name"))) {
                    return "<report name=\"EMVConfiguration\"><aid>A0000000031010</aid><aid>A0000000041010</aid></report>";
                }
                return "<error>Unknown report " + params.get("name") + "</error>";
            default:
                return "<error>Unknown command " + name + "</error>";
        }
    }

    private void status(String message) throws IOException {
        send(Frame.Code.TransactionStatus, Map.of(ParsingRule.STATUS_MESSAGE.getName(), message));
    }

    private static BigDecimal amount(Frame request) {
        String amount = request.data.get(ParsingRule.TRANS_AMOUNT.getName());
        return amount == null ? BigDecimal.ZERO : new BigDecimal(amount);
    }

    /** The kind of request, the amount in the currency's major unit and the currency's code. */
    private static String receipt(Frame request, String line) {
        String receipt = request.code.name().replace("Request", "").toUpperCase();
        String code = request.data.get(ParsingRule.CURRENCY_CODE.getName());
        for (java.util.Currency currency : java.util.Currency.getAvailableCurrencies()) {
            if (code != null && currency.getNumericCode() == Integer.parseInt(code)) {
                receipt += "\n" + amount(request).movePointLeft(currency.getDefaultFractionDigits()).toPlainString()
                        + " " + currency.getCurrencyCode();
            }
        }
        return receipt + "\n" + line;
    }

    private void finish(Frame request, FinancialStatus status) throws IOException, InterruptedException {
        String id = String.valueOf(lastId.incrementAndGet());
        if (status == FinancialStatus.AUTHORISED) authorised.add(id);
        Map<String, String> result = new HashMap<>();
        result.put(ParsingRule.FIN_STATUS.getName(), status.name());
        result.put(ParsingRule.TRANS_ID.getName(), id);
        result.put(ParsingRule.STATUS_MESSAGE.getName(), status.name());
        result.put(ParsingRule.CUSTOMER_RECEIPT.getName(), receipt(request, status.name()));
        result.put(ParsingRule.MERCHANT_RECEIPT.getName(), receipt(request, status.name() + "\nMERCHANT COPY"));
        log(request.code + " " + id + " " + status);
        if (dropLinkBeforeNextResult) {
            dropLinkBeforeNextResult = false;
            undelivered = result;
            dropLink();
            return;
        }
        send(Frame.Code.TransactionResult, result);
    }
}
