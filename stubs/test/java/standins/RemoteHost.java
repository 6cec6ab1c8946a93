/*
 * Starts a loopback server on construction and stops it on close; each /tipAdjustment call bumps
 * requests, compares the proof with Util.proof of the plain amount and originalTransactionId
 * joined by "|", and answers 400 with an empty body when parsing fails.
 */
package standins;

import com.braberix.api.Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Stand-in for the remote host that takes tip adjustments: an HTTP server on 127.0.0.1, on a port
 * the system picks. It checks the proof of its shared secret (401 when wrong) and the fields (400
 * when bad), and authorises the rest.
 */
public class RemoteHost implements AutoCloseable {
    private final HttpServer server;
    private final String sharedSecret;
    public final AtomicInteger requests = new AtomicInteger();

    public RemoteHost(String sharedSecret) throws IOException {
        this.sharedSecret = sharedSecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tipAdjustment", this::tipAdjustment);
        server.start();
    }

    /** The address to put in HapiManager.Settings.RemoteHostUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void tipAdjustment(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        int code = 200;
        String answer = "";
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            BigDecimal amount = new BigDecimal(request.getString("amount"));
            String id = request.getString("originalTransactionId");
            byte[] expected = Util.proof(sharedSecret, (amount.toPlainString() + "|" + id).getBytes(StandardCharsets.UTF_8));
            if (!Base64.getEncoder().encodeToString(expected).equals(request.optString("proof"))) code = 401;
            else if (amount.signum() < 0 || id.isEmpty()) code = 400;
            else answer = new JSONObject().put("financialStatus", "AUTHORISED").toString();
        } catch (Exception e) {
            code = 400;
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
