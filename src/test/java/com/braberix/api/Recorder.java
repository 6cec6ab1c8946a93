/*
 * Turns every SDK callback into one text line on a thread-safe queue, so a test can wait for
 * events whatever thread raises them. Each line is a fixed word followed by the callback's key
 * values, such as status Connected. addTo and removeFrom cover all five handler kinds together, so
 * a test that uses one must also use the other.
 */
package com.braberix.api;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Test handler of every event: each becomes a line such as "status Connected", awaited by its start. */
class Recorder implements Events.Required, Events.Status, Events.Log, Events.PendingResults, Events.ReportResult {
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    /** The next event line starting with prefix, passing over others; fails after 5 s. */
    String await(String prefix) throws InterruptedException {
        // The deadline is fixed once, so skipped lines use up the same five seconds instead of
        // restarting the wait.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        String event;
        // poll returns null when the remaining time is used up, which ends the loop; a negative
        // remaining time makes it return at once.
        while ((event = events.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS)) != null) {
            // Lines that do not match are dropped for good, so a later await cannot see them, and
            // tests must await events in the order they arrive.
            if (event.startsWith(prefix)) return event;
        }
        throw new AssertionError("No event " + prefix);
    }

    void addTo(Hapi hapi) {
        hapi.addRequiredEventHandler(this);
        hapi.addStatusNotificationEventHandler(this);
        hapi.addLogEventHandler(this);
        hapi.addPendingResultsEventHandler(this);
        hapi.addReportResultEventHandler(this);
    }

    void removeFrom(Hapi hapi) {
        hapi.removeRequiredEventHandler(this);
        hapi.removeStatusNotificationEventHandler(this);
        hapi.removeLogEventHandler(this);
        hapi.removePendingResultsEventHandler(this);
        hapi.removeReportResultEventHandler(this);
    }

    public void endOfTransaction(TransactionResult result, Device device) {
        // A null error message is written as the word null, so a successful sale reads result
        // AUTHORISED null.
        events.add("result " + result.getFinStatus() + " " + result.getErrorMessage());
    }

    public void deviceDiscoveryFinished(List<Device> devices) {
        events.add("devices " + devices.size());
    }

    public void signatureRequired(SignatureRequest signatureRequest, Device device) {
        events.add("signature");
    }

    public void connectionStatusChanged(ConnectionStatus connectionStatus, Device device) {
        events.add("status " + connectionStatus);
    }

    public void currentTransactionStatus(StatusInfo statusInfo, Device device) {
        events.add("progress " + statusInfo.getMessage());
    }

    public void deviceLogsReady(String logs, Device device) {
        events.add("logs " + logs);
    }

    public void onMessageLogged(LogLevel logLevel, String message) {
        events.add("log " + message);
    }

    public void pendingTransactionResult(Device device) {
        events.add("pending");
    }

    public void transactionResultReady(TransactionResult result, Device device) {
        events.add("ready " + result.getFinStatus());
    }

    public void reportResult(String report, Device device) {
        events.add("report " + report);
    }
}
