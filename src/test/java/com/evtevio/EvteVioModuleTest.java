/*
 * Calls the bridge module's methods by name with JSON arguments and checks the events it sends
 * back, each a map keyed by its event name. The module works against a PaymentTerminal whose name,
 * address and secret match the ones the tests use. start brings up the terminal and calls initApi
 * with that secret. stop resets the log level to 1, disconnects and closes the terminal, because
 * both log level and connection are SDK state the next test would see.
 */
package com.evtevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.braberix.api.ConnectionStatus;
import com.braberix.api.Device;
import com.braberix.api.Hapi;
import com.braberix.api.HapiManager;
import com.facebook.react.bridge.ReadableMap;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standins.JavaScriptSide;
import standins.PaymentTerminal;

/** The module's jobs, called as JavaScript calls them, against the terminal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EvteVioModuleTest {
    private PaymentTerminal terminal;
    private JavaScriptSide js;

    @Before
    public void start() throws Throwable {
        terminal = new PaymentTerminal("Till 1", "00:11:22:33:44:55", "s3cret");
        js = new JavaScriptSide(RuntimeEnvironment.getApplication());
        js.call("initApi", "s3cret");
    }

    @After
    public void stop() throws Throwable {
        js.call("setLogLevel", new JSONObject().put("level", 1));
        js.call("disconnect");
        terminal.close();
    }

    private void connect() throws Throwable {
        // The device list is awaited before connecting by name, the same order the name lookup
        // test uses.
        js.call("listDevices");
        js.next("devices");
        js.call("connectToDeviceByName", "Till 1");
        awaitStatus("Connected");
    }

    private ReadableMap awaitStatus(String status) throws InterruptedException {
        return await("connectionStatus", status);
    }

    /** The next event whose value under key starts with prefix. */
    private ReadableMap await(String key, String prefix) throws InterruptedException {
        ReadableMap event;
        // Events whose value does not start with the prefix are passed over and not kept.
        do event = js.next(key); while (!event.getString(key).startsWith(prefix));
        return event;
    }

    private static void eventually(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart, for about five seconds in all, then checks once more
        // so that a condition that never held fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    private static JSONObject payment(String amount, String originalId) throws Exception {
        // Builds the argument for reversals and refunds; a plain refund passes an empty original
        // id.
        return new JSONObject().put("amount", amount).put("currency", 826).put("originalTransactionID", originalId);
    }

    @Test
    public void initApiSetsTheSdkUp() {
        assertEquals("s3cret", HapiManager.getDefaultSharedSecret());
        // The SDK version must equal the pomVersion system property set for the test run.
        assertEquals(System.getProperty("pomVersion"), HapiManager.getSdkVersion());
    }

    @Test
    public void listsDevicesAndConnectsByName() throws Throwable {
        js.call("listDevices");
        ReadableMap device = js.next("devices").getArray("devices").getMap(0);
        assertEquals("Till 1", device.getString("name"));
        js.call("connectToDeviceByName", "Nobody");
        // An unknown name connects nothing and leaves the status NotConfigured.
        assertEquals(ConnectionStatus.NotConfigured, Hapi.getInstance().getConnectionStatus());
        js.call("connectToDeviceByName", "Till 1");
        ReadableMap connected = awaitStatus("Connected").getMap("connectedDevice");
        assertEquals("00:11:22:33:44:55", connected.getString("address"));
        // The connected device keeps the port it was listed with.
        assertEquals(device.getString("port"), connected.getString("port"));
    }

    @Test
    public void connectTakesTheDeviceGiven() throws Throwable {
        js.call("connect", "Till 1", "00:11:22:33:44:55", "1");
        assertEquals("1", awaitStatus("Connected").getMap("connectedDevice").getString("port"));
    }

    @Test
    public void sharedSecretSetForTheDeviceIsUsed() throws Throwable {
        connect();
        // A secret set after connecting applies to the next sale, which then fails.
        js.call("setSharedSecret", new JSONObject().put("sharedSecret", "wrong"));
        js.call("sale", 1050, 826);
        assertEquals("FAILED", js.next("finStatus").getString("finStatus"));
    }

    @Test
    public void disconnectIsReported() throws Throwable {
        connect();
        js.call("disconnect");
        awaitStatus("Disconnected");
        assertEquals(ConnectionStatus.Disconnected, Hapi.getInstance().getConnectionStatus());
    }

    @Test
    public void saleIsAuthorised() throws Throwable {
        connect();
        js.call("sale", 1050, 826);
        // A progress event comes before the result, and the receipt shows the amount 1050 as 10.50
        // GBP.
        assertNotNull(js.next("currentTransactionStatus").getString("currentTransactionStatus"));
        ReadableMap result = js.next("finStatus");
        assertEquals("AUTHORISED", result.getString("finStatus"));
        assertTrue(result.getString("customerReceipt").contains("10.50 GBP"));
        assertNotNull(result.getString("EFTTransactionID"));
    }

    @Test
    public void saleWithoutDeviceIsReported() throws Throwable {
        js.call("sale", 1050, 826);
        // With no device connected, the sale is refused, and the reason arrives as a status event,
        // not as a result.
        assertEquals("Can't send sale operation to device", js.next("currentTransactionStatus").getString("currentTransactionStatus"));
    }

    @Test
    public void reversalsOfKnownTransactionsOnlyAndRefund() throws Throwable {
        connect();
        js.call("sale", 1050, 826);
        String id = js.next("finStatus").getString("EFTTransactionID");
        // Reversing the sale's own id is authorised and reversing an unknown id is declined, for
        // both sale and refund reversals; a refund needs no original id.
        js.call("saleReversal", payment("1050", id));
        assertEquals("AUTHORISED", js.next("finStatus").getString("finStatus"));
        js.call("refundReversal", payment("1050", id));
        assertEquals("AUTHORISED", js.next("finStatus").getString("finStatus"));
        js.call("saleReversal", payment("1050", "unknown"));
        assertEquals("DECLINED", js.next("finStatus").getString("finStatus"));
        js.call("refundReversal", payment("1050", "unknown"));
        assertEquals("DECLINED", js.next("finStatus").getString("finStatus"));
        js.call("refund", payment("500", ""));
        assertEquals("AUTHORISED", js.next("finStatus").getString("finStatus"));
    }

    @Test
    public void saleOverTheFloorWaitsForTheSignature() throws Throwable {
        // A sale above the terminal's floor of 5000 waits for a signature, and the transaction
        // stays open until acceptSignature, or a signatureResult that refuses it, ends the sale.
        terminal.signatureFloor = 5000;
        connect();
        // With port and method null, inTransaction still finds the till from its name and address.
        Device device = new Device("Till 1", "00:11:22:33:44:55", null, null);
        js.call("sale", 7500, 826);
        assertTrue(js.next("signatureRequest").getString("signatureRequest").contains("75.00 GBP"));
        assertTrue(HapiManager.inTransaction(device));
        js.call("acceptSignature");
        assertEquals("AUTHORISED", js.next("finStatus").getString("finStatus"));
        assertFalse(HapiManager.inTransaction(device));
        js.call("sale", 7500, 826);
        js.next("signatureRequest");
        js.call("signatureResult", new JSONObject().put("accepted", false));
        assertEquals("DECLINED", js.next("finStatus").getString("finStatus"));
    }

    @Test
    public void checkForUpdatesReachesTheTerminal() throws Throwable {
        connect();
        js.call("checkForUpdates");
        // checkForUpdates ends with PROCESSED rather than AUTHORISED.
        assertEquals("PROCESSED", js.next("finStatus").getString("finStatus"));
    }

    @Test
    public void setParameterRenamesTheTerminalAndTheDevice() throws Throwable {
        connect();
        js.call("setParameter", new JSONObject().put("param", "BluetoothName").put("value", "Till 2"));
        // The rename reaches the terminal only after a delay, so the test polls. The Disconnected
        // event then carries the new name, and an unsupported parameter throws.
        eventually(() -> "Till 2".equals(terminal.device.getName()));
        js.call("disconnect");
        assertEquals("Till 2", awaitStatus("Disconnected").getMap("connectedDevice").getString("name"));
        assertThrows(IllegalArgumentException.class,
                () -> js.call("setParameter", new JSONObject().put("param", "Volume").put("value", "3")));
    }

    @Test
    public void setLogLevelChoosesTheLinesAndReachesTheTerminal() throws Throwable {
        connect();
        // At level 3 the Sent GetLogInfoRequest line is logged. After the switch to 0, not even a
        // disconnect produces a log event.
        js.call("setLogLevel", new JSONObject().put("level", 3));
        eventually(() -> terminal.logLevel == 3);
        js.call("getDeviceLogs", new JSONObject());
        await("onMessageLogged", "Sent GetLogInfoRequest");
        js.call("setLogLevel", new JSONObject().put("level", 0));
        eventually(() -> terminal.logLevel == 0);
        js.clear();
        js.call("disconnect");
        awaitStatus("Disconnected");
        assertThrows(AssertionError.class, () -> js.next("onMessageLogged"));
    }

    @Test
    public void deviceLogsReachDeviceLogsReady() throws Throwable {
        connect();
        js.call("getDeviceLogs", new JSONObject());
        // Success shows only in the Android log under the Braberix tag, which ShadowLog captures,
        // not in a module event.
        eventually(() -> ShadowLog.getLogsForTag("Braberix").stream()
                .anyMatch(log -> log.msg.contains("received GetLogInfoRequest")));
    }
}
