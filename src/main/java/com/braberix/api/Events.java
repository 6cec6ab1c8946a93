/*
 * Groups the callbacks by the set EventHandler keeps them in, so a handler receives only the
 * groups it was added for. Callbacks run on the thread that fires them. That is the connection's
 * reader for frame events and the discovery thread for deviceDiscoveryFinished. Log lines and
 * status changes arrive on whichever thread produced them.
 */
package com.braberix.api;

import java.util.List;

/**
 * The events the SDK raises. A handler implements one or more of these and is added through the
 * matching Hapi.add…EventHandler call.
 */
public interface Events {

    interface Required {
        void endOfTransaction(TransactionResult transactionResult, Device device);

        void deviceDiscoveryFinished(List<Device> devices);

        void signatureRequired(SignatureRequest signatureRequest, Device device);
    }

    interface Status {
        void connectionStatusChanged(ConnectionStatus connectionStatus, Device device);

        void currentTransactionStatus(StatusInfo statusInfo, Device device);
    }

    interface Log {
        void deviceLogsReady(String logs, Device device);

        void onMessageLogged(LogLevel logLevel, String message);
    }

    interface PendingResults {
        void pendingTransactionResult(Device device);

        void transactionResultReady(TransactionResult transactionResult, Device device);
    }

    interface ReportResult {
        /**
         * The terminal's answer to a command or report request, as the XML it sent.
         */
        void reportResult(String report, Device device);
    }
}
