package com.braberix.api;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Process-wide singleton created eagerly. The private constructor makes getInstance the only way
 * to reach it. Nothing here works until setup has supplied a ConnectionManager.
 */
public class Hapi {
    private static Hapi INSTANCE = new Hapi();
    /**
     * The HapiManager members used in this class are static, so this field is only an instance
     * handle to them.
     */
    public static HapiManager hapiManager = new HapiManager();
    protected ConnectionManager connectionManager;

    private Hapi() {
    }

    public static Hapi getInstance() {
        return INSTANCE;
    }

    /**
     * This must run before any other call. Until it does, connectionManager is null and every
     * method that reaches getConnectionManager fails. The manager is also published to HapiManager
     * so its static helpers see the same instance. Hardware monitoring starts last, once both
     * references are set.
     */
    void setup(@NotNull ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
        HapiManager.connectionManager = connectionManager;
        connectionManager.startHardwareMonitor();
    }

    /**
     * Set the default shared secret for this session
     *
     * @param sharedSecret the shared secret to use by default
     */
    @NotNull
    public Hapi defaultSharedSecret(@Nullable String sharedSecret) {
        // A null secret is logged and ignored, leaving any earlier default in place. The instance
        // is still returned so calls can be chained.
        if (sharedSecret == null) {
            Logger.Log(LogLevel.Info, "Unable to set a null default shared secret");
            return this;
        }
        getConnectionManager().defaultSharedSecret(sharedSecret);
        return this;
    }

    /**
     * Connect to a device.
     *
     * @param device Device to connect to
     */
    public synchronized boolean connect(@Nullable Device device) {
        if (device == null) {
            Logger.Log(LogLevel.Info, "Unable to use a null device");
            return false;
        }
        return getConnectionManager().connect(device);
    }


    /**
     * Same as connect, but it discards the connect result and returns this for chaining. A failed
     * connection is not reported to the caller here.
     */
    @NotNull
    public synchronized Hapi useDevice(@Nullable Device device) {
        if (device == null) {
            Logger.Log(LogLevel.Info, "Unable to use a null device");
            return this;
        }
        getConnectionManager().connect(device);
        return this;
    }

    @NotNull
    ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    /**
     * Add an event handler and expose all the events
     *
     * @param eventHandler Events.Required
     */
    public boolean addRequiredEventHandler(@Nullable Events.Required eventHandler) {
    	// Registration and removal are delegated to the single EventHandler, and the boolean is
    	// whatever it reports.
    	return EventHandler.getInstance().registerEvents(eventHandler);
    }

    /**
     * Add an event handler and expose all the events
     *
     * @param eventHandler Events.Status
     */
    public boolean addStatusNotificationEventHandler(@Nullable Events.Status eventHandler) {
        return EventHandler.getInstance().registerEvents(eventHandler);
    }

    /**
     * Add an event handler and expose all the events
     *
     * @param eventHandler Events.Log
     */
    public boolean addLogEventHandler(@Nullable Events.Log eventHandler) {
        return EventHandler.getInstance().registerEvents(eventHandler);
    }

    /**
     * Add an event handler and expose all the events
     *
     * @param eventHandler Events.PendingResults
     */
    public boolean addPendingResultsEventHandler(@Nullable Events.PendingResults eventHandler) {
        return EventHandler.getInstance().registerEvents(eventHandler);
    }

    /**
     * Add an event handler and expose all the events
     *
     * @param eventHandler Events.ReportResult
     */
    public boolean addReportResultEventHandler(@Nullable Events.ReportResult eventHandler) {
        return EventHandler.getInstance().registerEvents(eventHandler);
    }


    /**
     * Remove an event handler and stop the events from firing
     *
     * @param eventHandler Events.Required
     */
    public boolean removeRequiredEventHandler(@Nullable Events.Required eventHandler) {
        return EventHandler.getInstance().unregisterEvents(eventHandler);
    }

    /**
     * Remove an event handler and stop the events from firing
     *
     * @param eventHandler Events.Status
     */
    public boolean removeStatusNotificationEventHandler(@Nullable Events.Status eventHandler) {
        return EventHandler.getInstance().unregisterEvents(eventHandler);
    }

    /**
     * Remove an event handler and stop the events from firing
     *
     * @param eventHandler Events.Log
     */
    public boolean removeLogEventHandler(@Nullable Events.Log eventHandler) {
        return EventHandler.getInstance().unregisterEvents(eventHandler);
    }

    /**
     * Remove an event handler and stop the events from firing
     *
     * @param eventHandler Events.PendingResults
     */
    public boolean removePendingResultsEventHandler(@Nullable Events.PendingResults eventHandler) {
        return EventHandler.getInstance().unregisterEvents(eventHandler);
    }

    /**
     * Remove an event handler and stop the events from firing
     *
     * @param eventHandler Events.ReportResult
     */
    public boolean removeReportResultEventHandler(@Nullable Events.ReportResult eventHandler) {
        return EventHandler.getInstance().unregisterEvents(eventHandler);
    }

    /**
     * List the available devices.
     *
     * @param connectionMethod the connection method to search with
     */
    public final void listDevices(@Nullable ConnectionMethod connectionMethod) {
        // This only starts the search; no device list is returned from here.
        if (connectionMethod == null) {
            Logger.Log(LogLevel.Info, "Unable to list devices. Please provide a connectionMethod.");
            return;
        }
        getConnectionManager().listDevicesAsync(connectionMethod);
    }

    /**
     * Disconnect the default device
     */
    public final synchronized boolean disconnect() {
        // Each no-device overload resolves the default device at call time. If none is set, the
        // device overload logs and returns false.
        return disconnect(getConnectionManager().getDefaultDevice());
    }

    /**
     * Disconnects from the device passed in as the parameter
     *
     * @param device the device to disconnect from
     */
    public final boolean disconnect(@Nullable Device device) {
        if (device == null) {
            Logger.Log(LogLevel.Info, "Unable to disconnect from a null device.");
            return false;
        }
        return getConnectionManager().disconnect(device);
    }

    /**
     * Force the updating of host settings using the default device
     */
    public final boolean update() {
        return update(getConnectionManager().getDefaultDevice());
    }

    /**
     * Force the updating of host settings
     */
    public final boolean update(@Nullable Device device) {
        if (device == null) {
            Logger.Log(LogLevel.Info, "Unable to update a null device.");
            return false;
        }
        // An empty data map is sent; the request code alone selects the operation.
        return getConnectionManager().sendToDevice(device, Frame.Code.FinancialInitialisationRequest, new HashMap<String, Object>());
    }

    /**
     * Set the parameter into the default terminal
     *
     * @param parameter DeviceParameter and the value
     */
    public final boolean setParameter(@Nullable DeviceParameter parameter,
                                      @Nullable String value) {
        return setParameter(parameter, value, getConnectionManager().getDefaultDevice());
    }

    /**
     * Set the parameter into a particular terminal
     *
     * @param parameter DeviceParameter and the value
     */
    public final boolean setParameter(@Nullable DeviceParameter parameter,
                                      @Nullable String value,
                                      @Nullable Device device) {
        if (device == null){
            Logger.Log(LogLevel.Info, "Unable to set parameters to a null device.");
            return false;
        }
        if (parameter == null || value == null) {
            Logger.Log(LogLevel.Info, "Unable to set parameters. Invalid values");
            return false;
        }
        // The value is keyed by the parameter's tag. The command name is "set" plus the enum
        // constant name, so BluetoothName gives setBluetoothName.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(parameter.tag(), value);

        boolean result = getConnectionManager().sendToDevice(
                device,
                Frame.Code.CommandRequest,
                Util.simpleDataMap(
                        Parser.mapToXML(
                                "set" + parameter.name(),
                                map)));

        // The local Device name changes only after the send succeeded, and only for the Bluetooth
        // name parameter.
        if (result && parameter == DeviceParameter.BluetoothName) {
                device.setName(value);
        }
        return result;
    }

    /**
     * Set the hapi log level
     *
     * @param logLevel the log level to set
     */
    public final boolean setLogLevel(@Nullable LogLevel logLevel) {
        return setLogLevel(logLevel, getConnectionManager().getDefaultDevice());
    }

    public final boolean setLogLevel(@Nullable LogLevel logLevel,
                                     @Nullable Device device) {
        if (logLevel == null) {
            Logger.Log(LogLevel.Info, "Unable to set logLevel. Invalid level");
            return false;
        }
        // The level is applied locally and stored in HapiManager before the device check. A null
        // device therefore still returns true, with the level kept.
        Logger.setLogLevel(logLevel);
        HapiManager.logLevel = logLevel;
        if (device == null) {
            Logger.Log(LogLevel.Info, "Unable to set logLevel to a null device. " +
                    "The logLevel will be saved and sent when a connection has been made");

            return true;
        }

        return getConnectionManager().sendToDevice(
                device,
                Frame.Code.SetLogLevelRequest,
                Util.simpleDataMap(logLevel.getLevel()));
    }

    /**
     * Get the device logs
     */
    public final boolean getDeviceLogs() {
        return getDeviceLogs(getConnectionManager().getDefaultDevice());
    }

    /**
     * Get the device logs for a particular terminal
     */
    public final boolean getDeviceLogs(@Nullable Device device) {
        if (device == null) {
            Logger.Log(LogLevel.Info, "Unable to get device logs on a null device.");
            return false;
        }
        return getConnectionManager().sendToDevice(
                device,
                Frame.Code.GetLogInfoRequest,
                new HashMap<String, Object>());
    }

    /**
     * Get the terminal EMV configuration
     */
    public final boolean getEMVConfiguration() {
        return getEMVConfiguration(getConnectionManager().getDefaultDevice());
    }

    /**
     * Get the terminal EMV configuration for a particular terminal
     */
    public final boolean getEMVConfiguration(@Nullable Device device) {
        // Shorthand for requesting the report named EMVConfiguration.
        return getReport(device, "EMVConfiguration");
    }

    /**
     * Get a report
     *
     * @param reportName String
     */
    public final boolean getReport(String reportName) {
        return getReport(getConnectionManager().getDefaultDevice(), reportName);
    }

    /**
     * Get a report for a particular terminal
     *
     * @param reportName String
     */
    public final boolean getReport(@Nullable Device device, String reportName) {
        if (device == null) {
            Logger.Log(LogLevel.Info, "Unable to get device logs on a null device.");
            return false;
        }

        // Null and empty report names are both rejected before anything is sent.
        if (reportName == null || reportName.isEmpty()) {
            Logger.Log(LogLevel.Info, "Need a value for the report parameter");
            return false;
        }

        Map<String, Object> data = new HashMap<>();
        data.put("name", reportName);

        return getConnectionManager().sendToDevice(
                device,
                Frame.Code.CommandRequest,
                Util.simpleDataMap(
                        Parser.mapToXML(
                                "getReport",
                                data)));
    }

    /**
     * Get the status of the default device
     */
    public final boolean getStatus() {
        return getStatus(getConnectionManager().getDefaultDevice());
    }

    /**
     * Get the status of a particular terminal
     */
    public final boolean getStatus(@Nullable Device device) {
        if (device == null) {
            Logger.Log(LogLevel.Info, "Unable to get device logs on a null device.");
            return false;
        }
        // getStatus carries no data, so null is passed as the map.
        return getConnectionManager().sendToDevice(
                device,
                Frame.Code.CommandRequest,
                Util.simpleDataMap(
                        Parser.mapToXML(
                                "getStatus",
                                null)));
    }

    /**
     * Get the bluetooth name for the default device
     */
    public final boolean getBluetoothName() {
        return getBluetoothName(getConnectionManager().getDefaultDevice());
    }

    /**
     * Get the bluetooth name for a particular terminal
     */
    public final boolean getBluetoothName(@Nullable Device device) {
        if (device == null) {
            Logger.Log(LogLevel.Info, "Unable to get device logs on a null device.");
            return false;
        }
        return getConnectionManager().sendToDevice(
                device,
                Frame.Code.CommandRequest,
                Util.simpleDataMap(
                        Parser.mapToXML(
                                "getBluetoothName",
                                null)));
    }

    /**
     * Set a shared secret
     *
     * @param sharedSecret String
     */
    public final void setSharedSecret(@Nullable String sharedSecret) {
        setSharedSecret(sharedSecret, getConnectionManager().getDefaultDevice());
    }

    /**
     * Set a shared secret in a particular terminal
     */
    public final void setSharedSecret(@Nullable String sharedSecret,
                                      @Nullable Device device) {
        if (device == null) {
            Logger.Log(LogLevel.Info, "Unable to set a shared secret on a null " +
                    "device.");
            return;
        }

        // The device is checked before the secret. Neither failure reaches the caller, since this
        // method returns nothing.
        if (sharedSecret == null) {
            Logger.Log(LogLevel.Info, "Unable to set parameters. Invalid sharedSecret");
            return;
        }

        getConnectionManager().setSharedSecret(device, sharedSecret);
    }

    /**
     * Start monitoring connections
     */
    public final void startMonitoringConnections() {
        getConnectionManager().startHardwareMonitor();
    }

    /**
     * Stop monitoring connections
     */
    public final void stopMonitoringConnections() {
        getConnectionManager().stopHardwareMonitor();
    }


    /**
     * Requests recovery of the last transaction using the default device.
     *
     * @return true if the request was sent
     */
    public boolean getPendingTransaction() {
        return getPendingTransaction(getConnectionManager().getDefaultDevice());
    }

    /**
     * @param device of choice
     */
    public boolean getPendingTransaction(@Nullable Device device) {
        if (device == null) {
            Logger.Log(LogLevel.Info, "Unable to fetch pending transaction on a null device.");
            return false;
        }
        // An empty data map is sent; the request code alone asks for the last transaction.
        return getConnectionManager().sendToDevice(device, Frame.Code.RecoverLostTransactionRequest, new HashMap<String, Object>());
    }

    /**
     * Make a sale
     *
     * @param amount   BigInteger amount
     * @param currency Currency
     */
    public final boolean sale(@Nullable BigInteger amount, @Nullable Currency currency) {
        // The cast to Map selects the ticket overload. An uncast null would match both the Map and
        // the Device three-argument overloads and would be ambiguous.
        return sale(amount, currency, (Map) null);
    }

    /**
     * Make a sale with a particular terminal device
     *
     * @param amount   BigInteger amount
     * @param currency Currency
     * @param device   Device
     */
    public final boolean sale(@Nullable BigInteger amount, @Nullable Currency currency, @Nullable Device device) {
        return sale(amount, currency, null, device);
    }

    /**
     * Make a sale
     *
     * @param amount   BigInteger amount
     * @param currency Currency
     */
    public final boolean sale(@Nullable BigInteger amount, @Nullable Currency currency, @Nullable Map transParams) {
            return sale(amount, currency, transParams, getConnectionManager().getDefaultDevice());

    }

    /**
     * Make a sale with a map of transaction parameter values
     *
     * @param amount   BigInteger amount
     * @param currency Currency
     * @param ticket   map containing transaction parameter values
     */
    public final boolean sale(@Nullable BigInteger amount, @Nullable Currency currency, @Nullable Map ticket, @Nullable Device device) {

        if (device == null) {
            Logger.Log(LogLevel.Info, "Unable to start transaction to a null device.");
            return false;
        }

        // The device is checked before the amounts. Both currency and amount are required, but
        // zero or negative amounts are not rejected here.
        if (currency == null || amount == null) {
            Logger.Log(
                    LogLevel.Debug,
                    "Unable to start transaction. Please set a valid currency " +
                            "or amount.");
            return false;
        }

        Map<String, Object> request = new HashMap<String, Object>();

        // Amount and currency are put in first, so a ticket holding the same keys overrides them
        // when it is merged. A BigInteger of 1050 is sent as the string "1050".
        request.put(ParsingRule.TRANS_AMOUNT.getName(), String.valueOf(amount));
        request.put(ParsingRule.CURRENCY_CODE.getName(), currency.getSendableCurrencyCode());

        //Add all the ticket values
        if (ticket != null) request.putAll(ticket);

        return getConnectionManager().sendToDevice(
                device,
                Frame.Code.SaleRequest,
                request);
    }

    /**
     * Starts from a fresh empty map, so only the tokenize flag is added to the sale.
     */
    public final boolean saleAndTokenizeCard(@Nullable BigInteger amount, @Nullable Currency currency) {
        return saleAndTokenizeCard(amount, currency, new HashMap<String, Object>());
    }

    /**
     * Makes a sale and tokenizes the card.
     *
     * @param amount   BigInteger amount
     * @param currency Currency
     * @param ticket   map containing transaction parameter values
     */
    public final boolean saleAndTokenizeCard(@Nullable BigInteger amount, @Nullable Currency currency, @Nullable Map ticket) {
        if (ticket == null) ticket = new HashMap<String, Object>();
        // The flag is written into the caller's own map, so it stays there after the call. A null
        // ticket gets a fresh map instead.
        ticket.put("tokenizeCard", "1");
        // This overload takes no device, so the sale goes to the default device.
        return sale(amount, currency, ticket);
    }

    /**
     * Refund an amount
     *
     * @param amount   BigInteger amount
     * @param currency Currency
     */
    public final boolean refund(@Nullable BigInteger amount, @Nullable Currency currency) {
        // The cast to Map selects the ticket overload. An uncast null would match both the Map and
        // the Device three-argument overloads.
        return refund(amount, currency, (Map) null);
    }

    /**
     * refund an amount with a particular terminal
     *
     * @param amount   BigInteger amount
     * @param currency Currency
     * @param device   Device
     */
    public final boolean refund(@Nullable BigInteger amount, @Nullable Currency currency, @Nullable Device device) {
        return refund(amount, currency, null, device);
    }

    /**
     * refund an amount
     *
     * @param amount     BigInteger amount
     * @param currency   Currency
     * @param transParams parameters for the refund
     */
    public final boolean refund(@Nullable BigInteger amount, @Nullable Currency currency, @Nullable Map transParams) {
        return refund(amount, currency, transParams, getConnectionManager().getDefaultDevice());
    }

    /**
     * Refund an amount with a map of transaction parameter values
     *
     * @param amount   BigInteger amount
     * @param currency Currency
     * @param ticket   map containing transaction parameter values
     */
    public final boolean refund(@Nullable BigInteger amount, @Nullable Currency currency, @Nullable Map ticket, @Nullable Device device) {
        Map<String, Object> request = new HashMap<String, Object>();

        if (device == null) {
            Logger.Log(LogLevel.Info, "Unable to start transaction to a null device.");
            return false;
        }

        if (currency == null || amount == null) {
            Logger.Log(LogLevel.Debug, "Unable to start transaction. Please set a valid currency or amount.");
            return false;
        }

        // Amount and currency are put in first, so ticket entries with the same keys replace them
        // when merged.
        request.put(ParsingRule.TRANS_AMOUNT.getName(), String.valueOf(amount));
        request.put(ParsingRule.CURRENCY_CODE.getName(), currency.getSendableCurrencyCode());

        //Add all the ticket values
        if (ticket != null) request.putAll(ticket);

        return getConnectionManager().sendToDevice(device, Frame.Code.RefundRequest, request);
    }


    /**
     * Refund reversal for an amount
     *
     * @param amount                BigInteger amount
     * @param currency              Currency
     * @param originalTransactionId ID of transaction being modified
     */
    public final boolean refundReversal(@Nullable BigInteger amount, @Nullable Currency currency, @Nullable String originalTransactionId) {
        // The cast to Map selects the ticket overload. An uncast null would match both the Map and
        // the Device four-argument overloads.
        return refundReversal(amount, currency, originalTransactionId, (Map) null);
    }

    /**
     * Refund reversal for an amount
     *
     * @param amount                BigInteger amount
     * @param currency              Currency
     * @param originalTransactionId ID of transaction being modified
     * @param device                Device
     */
    public final boolean refundReversal(@Nullable BigInteger amount, @Nullable Currency currency, @Nullable String originalTransactionId, @Nullable Device device) {
        return refundReversal(amount, currency, originalTransactionId, null, device);
    }

    /**
     * Refund reversal for an amount
     *
     * @param amount                BigInteger amount
     * @param currency              Currency
     * @param originalTransactionId ID of transaction being modified
     * @param ticket                map containing transaction parameter values
     */
    public final boolean refundReversal(@Nullable BigInteger amount, @Nullable Currency currency, @Nullable String originalTransactionId, @Nullable Map ticket) {
        return refundReversal(amount, currency, originalTransactionId, ticket, getConnectionManager().getDefaultDevice());
    }

    /**
     * Refund reversal for an amount
     *
     * @param amount                BigInteger amount
     * @param currency              Currency
     * @param originalTransactionId ID of transaction being modified
     * @param ticket                map containing transaction parameter values
     * @param device                Device
     */
    public final boolean refundReversal(@Nullable BigInteger amount, @Nullable Currency currency, @Nullable String originalTransactionId, @Nullable Map ticket, @Nullable Device device) {
        Map<String, Object> request = new HashMap<String, Object>();

        if (device == null) {
            Logger.Log(LogLevel.Info, "Unable to start transaction to a null device.");
            return false;
        }

        // Only null is rejected for originalTransactionId; an empty string is sent as is.
        if (currency == null || amount == null || originalTransactionId == null) {
            Logger.Log(LogLevel.Debug, "Unable to start transaction. Please set a valid currency, amount or transactionId.");
            return false;
        }

        // The three required values go in before the ticket, so ticket entries with the same keys
        // replace them when merged.
        request.put(ParsingRule.TRANS_AMOUNT.getName(), String.valueOf(amount));
        request.put(ParsingRule.CURRENCY_CODE.getName(), currency.getSendableCurrencyCode());
        request.put(ParsingRule.ORIG_TRANS_ID.getName(), originalTransactionId);

        //Add all the ticket values
        if (ticket != null) request.putAll(ticket);

        return getConnectionManager().sendToDevice(device, Frame.Code.RefundReversalRequest, request);
    }

    /**
     * Sale reversal for an amount
     *
     * @param amount                BigInteger amount
     * @param currency              Currency
     * @param originalTransactionId ID of transaction being modified
     */
    public final boolean saleReversal(@Nullable BigInteger amount, @Nullable Currency currency, @Nullable String originalTransactionId) {
        // The cast to Map selects the ticket overload. An uncast null would match both the Map and
        // the Device four-argument overloads.
        return saleReversal(amount, currency, originalTransactionId, (Map) null);
    }

    /**
     * Sale reversal for an amount
     *
     * @param amount                BigInteger amount
     * @param currency              Currency
     * @param originalTransactionId ID of transaction being modified
     * @param device                Device
     */
    public final boolean saleReversal(@Nullable BigInteger amount, @Nullable Currency currency, @Nullable String originalTransactionId, @Nullable Device device) {
        return saleReversal(amount, currency, originalTransactionId, null, device);
    }

    /**
     * Sale reversal for an amount
     *
     * @param amount                BigInteger amount
     * @param currency              Currency
     * @param originalTransactionId ID of transaction being modified
     * @param ticket                map containing transaction parameter values
     */
    public final boolean saleReversal(@Nullable BigInteger amount, @Nullable Currency currency, @Nullable String originalTransactionId, @Nullable Map ticket) {
        return saleReversal(amount, currency, originalTransactionId, ticket, getConnectionManager().getDefaultDevice());
    }

    /**
     * Sale reversal for an amount
     *
     * @param amount                BigInteger amount
     * @param currency              Currency
     * @param originalTransactionId ID of transaction being modified
     * @param ticket                map containing transaction parameter values
     * @param device                Device
     */
    public final boolean saleReversal(@Nullable BigInteger amount, @Nullable Currency currency, @Nullable String originalTransactionId, @Nullable Map ticket, @Nullable Device device) {
        Map<String, Object> request = new HashMap<String, Object>();

        if (device == null) {
            Logger.Log(LogLevel.Info, "Unable to start transaction to a null device.");
            return false;
        }

        // Only null is rejected for originalTransactionId; an empty string is sent as is.
        if (currency == null || amount == null || originalTransactionId == null) {
            Logger.Log(LogLevel.Debug, "Unable to start transaction. Please set a valid currency, amount or transactionId.");
            return false;
        }

        // The three required values go in before the ticket, so ticket entries with the same keys
        // replace them when merged.
        request.put(ParsingRule.TRANS_AMOUNT.getName(), String.valueOf(amount));
        request.put(ParsingRule.CURRENCY_CODE.getName(), currency.getSendableCurrencyCode());
        request.put(ParsingRule.ORIG_TRANS_ID.getName(), originalTransactionId);

        //Add all the ticket values
        if (ticket != null) request.putAll(ticket);

        return getConnectionManager().sendToDevice(device, Frame.Code.SaleReversalRequest, request);
    }

    /**
     * Unlike the other operations, this returns a FinancialStatus and does not go through a device
     * connection. It uses the global shared secret instead.
     */
    public final FinancialStatus tipAdjustment(@Nullable BigDecimal adjustmentAmount, @Nullable String originalTransactionId) {
        final String defaultSharedSecret = getConnectionManager().getGlobalSharedSecret();

        if (originalTransactionId == null || originalTransactionId.isEmpty()) {
            Logger.Log(LogLevel.Info, "Invalid originalTransactionId");
            return FinancialStatus.FAILED;

        }

        // Null and negative amounts return FAILED. Zero passes, since only a signum of -1 is
        // refused.
        if (adjustmentAmount == null || adjustmentAmount.signum() == -1) {
            Logger.Log(LogLevel.Info, "Negative tips not accepted");
            return FinancialStatus.FAILED;

        }

        // Checked after the argument checks, so a bad id or amount is reported first.
        if (defaultSharedSecret.isEmpty()) {
            Logger.Log(LogLevel.Info, "Shared secret not set, use SetGlobalSharedSecret");
            return FinancialStatus.FAILED;
        }
        return RemoteHostOperations.sendTipAdjustmentRequest(adjustmentAmount, originalTransactionId, defaultSharedSecret);
    }

    /**
     * Sends the signature result to the terminal
     *
     * @param isSignatureValid true if the signature was accepted, false otherwise
     */
    public final boolean signatureResult(boolean isSignatureValid) {
        return signatureResult(isSignatureValid, getConnectionManager().getDefaultDevice());
    }

    /**
     * Sends the signature result to the terminal
     *
     * @param isSignatureValid true if the signature was accepted, false otherwise
     */
    public final boolean signatureResult(boolean isSignatureValid, @Nullable Device device) {
        if (device == null) {
            Logger.Log(LogLevel.Info, "Unable to send signature result to a null device.");
            return false;
        }
        // The boolean decision is wrapped in a simple data map as the response payload.
        return getConnectionManager().sendToDevice(device, Frame.Code.SignatureRequiredResponse, Util.simpleDataMap(isSignatureValid));
    }

    /**
     * Get connection status
     */
    public final ConnectionStatus getConnectionStatus() {
        // NotConfigured is returned whenever there is no active connection. Otherwise the
        // connection's own status is reported.
        ConnectionStatus status = ConnectionStatus.NotConfigured;
        if (getConnectionManager().activeConnection != null) {
            status = getConnectionManager().activeConnection.connectionStatus;
        }

        return status;
    }

    /**
     * Uses only the default device and passes data unchanged, null included. No amount or currency
     * is added.
     */
    public final boolean tokenizeCard(@Nullable Map data) {
        Device device = getConnectionManager().getDefaultDevice();
        if (device == null) {
            Logger.Log(LogLevel.Info, "Unable to start transaction to a null device.");
            return false;
        }

        return getConnectionManager().sendToDevice(device, Frame.Code.CardTokenizationRequest, data);
    }

}
