/*
 * Drives the module through the calls a JavaScript app would make, in an order where each step
 * depends on the last. It sets the secret, lists devices and waits for them, and connects by name.
 * It then sells 1050 in currency 826 and reverses that sale by the EFTTransactionID its finStatus
 * carried. Last, it sells 7500 in 978, accepts the signature asked for, and disconnects. Each call
 * is paired with next on the event name it should produce.
 */
import com.facebook.react.bridge.ReadableMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.JavaScriptSide;
import standins.PaymentTerminal;

/**
 * Plays the JavaScript side of an app that registers EvteVioPackage, against the terminal stand-in,
 * and prints each BraberixEvent. Run: mvn -q test -Dtest=ModuleExample
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleExample {
    @Test
    public void run() throws Throwable {
        try (PaymentTerminal terminal = new PaymentTerminal("Till 1", "00:11:22:33:44:55", "s3cret")) {
            // The second sale, 7500, is above this floor and is the one followed by a
            // signatureRequest before its finStatus.
            terminal.signatureFloor = 5000;
            JavaScriptSide js = new JavaScriptSide(RuntimeEnvironment.getApplication());
            js.print = true;
            js.call("initApi", "s3cret");
            js.call("listDevices");
            js.next("devices");
            js.call("connectToDeviceByName", "Till 1");
            js.next("connectionStatus");
            js.call("sale", 1050, 826);
            ReadableMap result = js.next("finStatus");
            // The reversal can only be built once the first finStatus has arrived, because it
            // carries that sale's EFTTransactionID.
            js.call("saleReversal", new JSONObject().put("amount", "1050").put("currency", 826)
                    .put("originalTransactionID", result.getString("EFTTransactionID")));
            js.next("finStatus");
            js.call("sale", 7500, 978);
            js.next("signatureRequest");
            js.call("acceptSignature");
            js.next("finStatus");
            js.call("disconnect");
            js.next("connectionStatus");
        }
    }
}
