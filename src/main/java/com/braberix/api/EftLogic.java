/*
 * Runs on the connection's reader thread for incoming frames: handle switches on the frame code,
 * builds the result object from the frame's string map and fires it to the matching handlers.
 * ConnectionManager.sendToDevice calls sending around each outgoing request. So communicating is
 * true from the moment a financial request is written until a result, a recovered result, a
 * refusal or a failed send clears it. transactionResultPending is set when the terminal announces
 * a held result and cleared only by a recovered one.
 */
package com.braberix.api;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Turns a terminal's frames into events, and tracks whether a financial request awaits its result
 * and whether the terminal holds a result it could not deliver.
 */
class EftLogic {
    /**
     * The requests after which a result is awaited; only these change communicating in sending.
     */
    private static final Set<Frame.Code> FINANCIAL = EnumSet.of(Frame.Code.SaleRequest, Frame.Code.RefundRequest,
            Frame.Code.SaleReversalRequest, Frame.Code.RefundReversalRequest, Frame.Code.CardTokenizationRequest,
            Frame.Code.FinancialInitialisationRequest, Frame.Code.RecoverLostTransactionRequest);

    private final EftConnection connection;
    /**
     * Volatile because it is set on the sending thread and cleared on the reader thread.
     */
    private volatile boolean communicating;
    private volatile boolean transactionResultPending;

    EftLogic(EftConnection connection) {
        this.connection = connection;
    }

    boolean isCommunicating() {
        return communicating;
    }

    boolean isTransactionResultPending() {
        return transactionResultPending;
    }

    /**
     * Called before a request goes out (underway true) and when it could not be sent (false).
     */
    void sending(Frame.Code code, boolean underway) {
        if (FINANCIAL.contains(code)) communicating = underway;
    }

    void handle(Frame frame) {
        Device device = connection.device;
        Map<String, String> data = frame.data;
        EventHandler events = EventHandler.getInstance();
        switch (frame.code) {
            case TransactionStatus:
                StatusInfo status = new StatusInfo(data.get(ParsingRule.STATUS_MESSAGE.getName()));
                events.fire(Events.Status.class, handler -> handler.currentTransactionStatus(status, device));
                break;
            case SignatureRequiredRequest:
                SignatureRequest request = new SignatureRequest(data.get(ParsingRule.MERCHANT_RECEIPT.getName()));
                events.fire(Events.Required.class, handler -> handler.signatureRequired(request, device));
                break;
            case TransactionResult:
                // Cleared before firing, so a handler that starts another transaction finds the
                // flag already down.
                communicating = false;
                TransactionResult result = new TransactionResult(data);
                events.fire(Events.Required.class, handler -> handler.endOfTransaction(result, device));
                break;
            case TransactionResultPending:
                transactionResultPending = true;
                events.fire(Events.PendingResults.class, handler -> handler.pendingTransactionResult(device));
                // With autoRecoverTransactionResult on, the recovery request goes out from the
                // reader thread; its answer arrives as RecoverLostTransactionResponse and clears
                // both flags.
                if (HapiManager.Settings.autoRecoverTransactionResult) {
                    connection.manager.sendToDevice(device, Frame.Code.RecoverLostTransactionRequest, new HashMap<String, Object>());
                }
                break;
            case RecoverLostTransactionResponse:
                communicating = false;
                transactionResultPending = false;
                TransactionResult recovered = new TransactionResult(data);
                events.fire(Events.PendingResults.class, handler -> handler.transactionResultReady(recovered, device));
                break;
            case CommandResponse:
                events.fire(Events.ReportResult.class, handler -> handler.reportResult(data.get(ParsingRule.DATA.getName()), device));
                break;
            case GetLogInfoResponse:
                events.fire(Events.Log.class, handler -> handler.deviceLogsReady(data.get(ParsingRule.DATA.getName()), device));
                break;
            case Refused:
                // Every refusal is logged; only one arriving while a financial request is underway
                // also ends a transaction, so a refused command fires no event.
                Logger.Log(LogLevel.Info, "The device refused the request: " + data.get(ParsingRule.ERROR_MESSAGE.getName()));
                // A refused financial request ends its transaction as FAILED.
                if (communicating) {
                    communicating = false;
                    TransactionResult failed = new TransactionResult(data);
                    events.fire(Events.Required.class, handler -> handler.endOfTransaction(failed, device));
                }
                break;
            default:
                // Codes with no case here, such as the request codes, are only logged at Debug.
                Logger.Log(LogLevel.Debug, "Unexpected frame " + frame.code);
        }
    }
}
