/*
 * Builds a tip adjustment as a string map, signs it with a SHA-256 proof of the shared secret, and
 * posts it to the remote host. It then reads one FinancialStatus from the host's answer map.
 * Nothing here keeps state; the target URL is read from HapiManager.Settings on every call, so it
 * can change between calls.
 */
package com.braberix.api;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Operations that go to the remote host over HTTP rather than through a terminal.
 */
class RemoteHostOperations {
    static final String TIP_ADJUSTMENT_PATH = "/tipAdjustment";

    /**
     * Posts a tip adjustment to HapiManager.Settings.RemoteHostUrl and reads the host's financial
     * status. The body proves the shared secret over the amount and the transaction id. An I/O or
     * HTTP error, or an answer that can't be read, gives FAILED.
     */
    static FinancialStatus sendTipAdjustmentRequest(BigDecimal amount, String originalTransactionId, String sharedSecret) {
        Map<String, String> request = new HashMap<>();
        request.put(ParsingRule.TRANS_AMOUNT.getName(), amount.toPlainString());
        request.put(ParsingRule.ORIG_TRANS_ID.getName(), originalTransactionId);
        // The proof covers the amount and the id joined by a bar, for example 2.50|1001, so the
        // host must hash exactly that text. toPlainString keeps 2.50 with its trailing zero and
        // without exponent notation, so 2.5 and 2.50 give different proofs.
        request.put("proof", Base64.getEncoder().encodeToString(Util.proof(sharedSecret,
                (amount.toPlainString() + "|" + originalTransactionId).getBytes(StandardCharsets.UTF_8))));
        try {
            HttpPostResponse response = HttpConnectionHandler.readResponse(HttpConnectionHandler.postToUrl(
                    HapiManager.Settings.RemoteHostUrl + TIP_ADJUSTMENT_PATH, Parser.toBytes(request)));
            // If the status key is missing, valueOf gets null and throws, and the catch turns that
            // into FAILED like any I/O error.
            return FinancialStatus.valueOf(Parser.toMap(response.body).get(ParsingRule.FIN_STATUS.getName()));
        } catch (IOException | RuntimeException e) {
            Logger.Log(LogLevel.Info, "Tip adjustment failed: " + e.getMessage());
            return FinancialStatus.FAILED;
        }
    }
}
