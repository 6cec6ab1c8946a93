/*
 * Runs the SDK's asynchronous interface end to end against a PaymentTerminal and a RemoteHost. It
 * sets a default shared secret, lists Bluetooth devices, connects to the first and sells 1050 in
 * currency 826. It then asks for a tip adjustment through the remote host and tears down. The
 * handlers print what they get and count down latches, which is how the test thread waits for
 * discovery and transaction results that arrive on the SDK's own threads.
 */
import com.braberix.api.ConnectionMethod;
import com.braberix.api.ConnectionStatus;
import com.braberix.api.Currency;
import com.braberix.api.Device;
import com.braberix.api.Events;
import com.braberix.api.Hapi;
import com.braberix.api.HapiFactory;
import com.braberix.api.HapiManager;
import com.braberix.api.SignatureRequest;
import com.braberix.api.StatusInfo;
import com.braberix.api.TransactionResult;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.PaymentTerminal;
import standins.RemoteHost;

/**
 * Uses the SDK as a library against the terminal and remote host stand-ins, printing what comes
 * back. Run: mvn -q test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    /**
     * Released once by deviceDiscoveryFinished; run waits on it before reading devices.
     */
    private final CountDownLatch discovered = new CountDownLatch(1);
    /**
     * Released by endOfTransaction, so the tip adjustment starts only after the sale has ended or
     * the wait has run out.
     */
    private final CountDownLatch ended = new CountDownLatch(1);
    /**
     * Written on the thread that reports discovery and read on the test thread, hence volatile.
     */
    private volatile List<Device> devices;

    private final Events.Required required = new Events.Required() {
        public void deviceDiscoveryFinished(List<Device> list) {
            System.out.println("Devices: " + list.size());
            devices = list;
            discovered.countDown();
        }

        public void signatureRequired(SignatureRequest signatureRequest, Device device) {
            System.out.println("Signature required:\n" + signatureRequest);
        }

        public void endOfTransaction(TransactionResult result, Device device) {
            System.out.println("Result " + result.getFinStatus() + ", id " + result.geteFTTransactionID()
                    + "\n" + result.getCustomerReceipt());
            ended.countDown();
        }
    };

    private final Events.Status status = new Events.Status() {
        public void connectionStatusChanged(ConnectionStatus connectionStatus, Device device) {
            System.out.println(device.getName() + ": " + connectionStatus);
        }

        public void currentTransactionStatus(StatusInfo statusInfo, Device device) {
            System.out.println("Status: " + statusInfo.getMessage());
        }
    };

    @Test
    public void run() throws Exception {
        try (PaymentTerminal terminal = new PaymentTerminal("Till 1", "00:11:22:33:44:55", "s3cret");
             RemoteHost host = new RemoteHost("s3cret")) {
            // The same secret is given to PaymentTerminal and RemoteHost above, and
            // defaultSharedSecret returns the Hapi so the call chains.
            Hapi hapi = HapiFactory.getAsyncInterface(required, RuntimeEnvironment.getApplication())
                    .defaultSharedSecret("s3cret");
            hapi.addStatusNotificationEventHandler(status);
            System.out.println("SDK " + HapiManager.getSdkVersion());
            hapi.listDevices(ConnectionMethod.BLUETOOTH);
            // Waits at most five seconds for deviceDiscoveryFinished to set devices.
            discovered.await(5, TimeUnit.SECONDS);
            hapi.connect(devices.get(0));
            hapi.sale(new BigInteger("1050"), Currency.getCurrency(826));
            ended.await(5, TimeUnit.SECONDS);
            // Points the SDK at the RemoteHost started above before tipAdjustment runs.
            HapiManager.Settings.RemoteHostUrl = host.url();
            System.out.println("Tip adjustment: " + hapi.tipAdjustment(new BigDecimal("2.50"), "1001"));
            // The handlers are removed last, so they still see what disconnect reports.
            hapi.disconnect();
            hapi.removeStatusNotificationEventHandler(status);
            hapi.removeRequiredEventHandler(required);
        }
    }
}
