/*
 * Runs Hapi end to end under Robolectric against a PaymentTerminal that has the same name, address
 * and secret as the test device. start builds the terminal, registers one Recorder for every event
 * kind and waits for Connected, so each test begins connected. stop disconnects and puts back the
 * static settings and log levels that the tests change. Tests act through hapi and assert on the
 * lines the Recorder collects.
 */
package com.braberix.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.math.BigInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.PaymentTerminal;

/** The SDK's link, secrets, reports, logs and pending results against the terminal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HapiTest {
    private static final BigInteger AMOUNT = new BigInteger("1050");
    private static final Currency POUND = Currency.getCurrency(826);
    private final Recorder recorder = new Recorder();
    /**
     * The till has no port, and its name and address match the terminal built in start;
     * inTransaction and isTransactionResultPending are asked about this same device.
     */
    private final Device till = new Device("Till 1", "00:11:22:33:44:55", null, ConnectionMethod.BLUETOOTH);
    private PaymentTerminal terminal;
    private Hapi hapi;

    @Before
    public void start() throws InterruptedException {
        terminal = new PaymentTerminal("Till 1", "00:11:22:33:44:55", "s3cret");
        hapi = HapiFactory.getAsyncInterface(recorder, RuntimeEnvironment.getApplication()).defaultSharedSecret("s3cret");
        recorder.addTo(hapi);
        assertTrue(hapi.connect(till));
        // The true that connect returns is not taken as the link being up; only the Connected
        // event is.
        recorder.await("status Connected");
    }

    @After
    public void stop() {
        hapi.disconnect();
        recorder.removeFrom(hapi);
        terminal.close();
        // These settings are static, so a value changed by one test would carry into the next
        // without this reset.
        HapiManager.Settings.AutomaticReconnection = true;
        HapiManager.Settings.autoRecoverTransactionResult = false;
        HapiManager.Settings.SendToDeviceMaxAttempts = 3;
        Logger.setLogLevel(LogLevel.Info);
        HapiManager.logLevel = LogLevel.Info;
    }

    /**
     * Cuts the link from the terminal's side and waits for Disconnected. It then runs the tasks
     * that Robolectric leaves queued on the main looper until it is idled. Any reconnection or
     * recovery the tests expect starts only after this; the helper itself reconnects nothing.
     */
    private void dropLinkAndReconnect() throws Exception {
        terminal.dropLink();
        recorder.await("status Disconnected");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void removedHandlerGetsNoMoreEvents() throws InterruptedException {
        Recorder removed = new Recorder();
        assertTrue(hapi.addStatusNotificationEventHandler(removed));
        assertTrue(hapi.removeStatusNotificationEventHandler(removed));
        // A second removal returns false, so the return value tells whether a handler was actually
        // removed.
        assertFalse(hapi.removeStatusNotificationEventHandler(removed));
        hapi.disconnect();
        recorder.await("status Disconnected");
        assertTrue(removed.events.isEmpty());
    }

    @Test
    public void droppedLinkComesBackWithAutomaticReconnection() throws Exception {
        dropLinkAndReconnect();
        recorder.await("status Connected");
        assertEquals(ConnectionStatus.Connected, hapi.getConnectionStatus());
    }

    @Test
    public void droppedLinkStaysDownWithoutReconnectionOrMonitor() throws Exception {
        HapiManager.Settings.AutomaticReconnection = false;
        dropLinkAndReconnect();
        // await fails with AssertionError after five seconds without a match, so this asserts that
        // no reconnect attempt began.
        assertThrows(AssertionError.class, () -> recorder.await("status Connecting"));
        HapiManager.Settings.AutomaticReconnection = true;
        // With reconnection back on, having no connection monitor must still keep a dropped link
        // down.
        hapi.stopMonitoringConnections();
        hapi.connect(till);
        recorder.await("status Connected");
        dropLinkAndReconnect();
        assertThrows(AssertionError.class, () -> recorder.await("status Connecting"));
        assertEquals(ConnectionStatus.Disconnected, hapi.getConnectionStatus());
        // stop does not restart monitoring, so the test does it here.
        hapi.startMonitoringConnections();
    }

    @Test
    public void deviceSecretOverridesTheDefaultAndAWrongOneIsRefused() throws InterruptedException {
        // A secret set for the till wins over a wrong default. A wrong device secret then gives
        // FAILED with the terminal's message, and no transaction is left open.
        hapi.defaultSharedSecret("other");
        hapi.setSharedSecret("s3cret", till);
        hapi.sale(AMOUNT, POUND);
        assertEquals("result AUTHORISED null", recorder.await("result"));
        hapi.setSharedSecret("wrong", till);
        hapi.sale(AMOUNT, POUND);
        assertEquals("result FAILED Invalid shared secret", recorder.await("result"));
        assertFalse(HapiManager.inTransaction(till));
    }

    @Test
    public void sendsOnlyToTheConnectedDeviceAndRetriesFailedWrites() throws Exception {
        assertFalse(hapi.sale(AMOUNT, POUND, new Device("Other", "66:77:88:99:AA:BB", null, ConnectionMethod.BLUETOOTH)));
        HapiManager.Settings.SendToDeviceMaxAttempts = 2;
        Logger.setLogLevel(LogLevel.Debug);
        // Closing the sink under the terminal's link makes writes fail. With two attempts allowed,
        // the Debug log must show attempts 1 and 2 and no third, and the sale returns false.
        shadowOf(terminal.link()).getOutputStreamSink().close();
        assertFalse(hapi.sale(AMOUNT, POUND));
        recorder.await("log Attempt 1 to send SaleRequest failed");
        recorder.await("log Attempt 2 to send SaleRequest failed");
        assertThrows(AssertionError.class, () -> recorder.await("log Attempt 3"));
        assertFalse(HapiManager.inTransaction(till));
    }

    @Test
    public void cardsAreTokenized() throws InterruptedException {
        assertTrue(hapi.saleAndTokenizeCard(AMOUNT, POUND));
        assertEquals("result AUTHORISED null", recorder.await("result"));
        assertTrue(hapi.tokenizeCard(null));
        assertEquals("result AUTHORISED null", recorder.await("result"));
    }

    @Test
    public void terminalAnswersReachTheReportHandlers() throws InterruptedException {
        assertTrue(hapi.getEMVConfiguration());
        assertTrue(recorder.await("report").contains("name=\"EMVConfiguration\""));
        assertTrue(hapi.getStatus());
        assertTrue(recorder.await("report").startsWith("report <status>"));
        assertTrue(hapi.getBluetoothName());
        assertEquals("report <bluetoothName>Till 1</bluetoothName>", recorder.await("report"));
        // An empty report name gives false.
        assertFalse(hapi.getReport(""));
    }

    @Test
    public void logLevelIsKeptWithoutADeviceAndUnknownLevelsAreRefused() throws InterruptedException {
        hapi.disconnect();
        // Without a device, setLogLevel still returns true, and HapiManager keeps the level.
        assertTrue(hapi.setLogLevel(LogLevel.None, null));
        assertEquals(LogLevel.None, HapiManager.getLogLevel());
        hapi.getReport(null);
        assertTrue(hapi.setLogLevel(LogLevel.Info, null));
        hapi.getReport(null);
        assertEquals("log Need a value for the report parameter", recorder.await("log Need"));
        assertNull(LogLevel.getLogLevel(7));
        assertFalse(hapi.setLogLevel(LogLevel.getLogLevel(7)));
    }

    @Test
    public void undeliveredResultIsRecoveredOnRequest() throws Exception {
        // The terminal drops the link before sending the sale's result. The transaction stays
        // open, and after the link comes back the result is only pending until it is asked for.
        terminal.dropLinkBeforeNextResult = true;
        hapi.sale(AMOUNT, POUND);
        assertTrue(HapiManager.inTransaction(till));
        recorder.await("status Disconnected");
        shadowOf(Looper.getMainLooper()).idle();
        recorder.await("pending");
        assertTrue(HapiManager.isTransactionResultPending(till));
        // Asking fetches the result through transactionResultReady and clears the pending flag.
        assertTrue(hapi.getPendingTransaction());
        assertEquals("ready AUTHORISED", recorder.await("ready"));
        assertFalse(HapiManager.isTransactionResultPending(till));
    }

    @Test
    public void undeliveredResultIsRecoveredByItselfWithTheSetting() throws Exception {
        // With this setting on, the result comes back after the link returns without any call to
        // getPendingTransaction.
        HapiManager.Settings.autoRecoverTransactionResult = true;
        terminal.dropLinkBeforeNextResult = true;
        hapi.sale(AMOUNT, POUND);
        recorder.await("status Disconnected");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ready AUTHORISED", recorder.await("ready"));
    }
}
