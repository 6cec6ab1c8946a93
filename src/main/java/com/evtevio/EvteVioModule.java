/*
 * A React Native module, exposed to JavaScript as EvteVio, that forwards calls to the Hapi payment
 * terminal API and sends the API's callbacks back as events. initApi must run first: it creates
 * api and registers this object for four event groups. Most other methods use api without a null
 * check, so they throw NullPointerException if called before it. listDevices starts a discovery
 * whose result arrives in deviceDiscoveryFinished, which stores the list for
 * connectToDeviceByName, while connect builds a Bluetooth device from explicit values. Every
 * callback that reaches JavaScript uses the single event name BraberixEvent.
 */
package com.evtevio;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;
import com.braberix.api.ConnectionMethod;
import com.braberix.api.ConnectionStatus;
import com.braberix.api.Currency;
import com.braberix.api.Device;
import com.braberix.api.DeviceParameter;
import com.braberix.api.Events;
import com.braberix.api.Hapi;
import com.braberix.api.HapiFactory;
import com.braberix.api.LogLevel;
import com.braberix.api.SignatureRequest;
import com.braberix.api.StatusInfo;
import com.braberix.api.TransactionResult;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event bridging module
 */
class EvteVioModule extends ReactContextBaseJavaModule implements Events.Required, Events.Status, Events.Log, Events.PendingResults {
    private static final String TAG = "EvteVioModule";


    /**
     * Null until initApi assigns it. connect and connectToDeviceByName replace it with the object
     * useDevice returns.
     */
    Hapi api;

    /**
     * Guards most of the logging here. Calls that do not check it always log.
     */
    Boolean DEBUG = false;

    Context context;
    /**
     * Holds the list from the most recent deviceDiscoveryFinished and is empty before any
     * discovery finishes. connectToDeviceByName searches only this list.
     */
    List<Device> myListOfDevices = new ArrayList<>();
    /**
     * The device chosen most recently by connect or connectToDeviceByName.
     */
    Device device;

    public EvteVioModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Init the API
     */

   @ReactMethod
    private void initApi(String sharedSecret) throws Throwable {
        // A failure here is only printed. If the factory call throws, api keeps its old value,
        // null on a first call, and later calls fail.
        try {
            if (DEBUG)
            Log.d("Braberix", "initApi called");
            api = HapiFactory.getAsyncInterface(this, getReactApplicationContext())
                .defaultSharedSecret(sharedSecret);
            // Must come after api is assigned, because registration goes through api.
            setEventsHandler();
        } catch (Throwable e) {
                e.printStackTrace();
               
            }
    }

    /**
     * Perform a sale
     */
    @ReactMethod
    public void sale(Integer amount, Integer currency) throws Throwable {
        // The Integer goes through its text form into BigInteger, so 1250 becomes 1250. A null
        // amount becomes "null", and BigInteger rejects it with NumberFormatException.
        if (api.sale(new BigInteger(String.valueOf(amount)), Currency.getCurrency(currency))) {
            if (DEBUG)
            Log.d("Braberix", "sale");
        } else {
            if (DEBUG)
            Log.d("Braberix", "Can't send sale operation to device");
            // When the API refuses the sale, JavaScript receives the failure text under
            // currentTransactionStatus, the same key used for progress updates.
            WritableMap event = Arguments.createMap();
            event.putString("currentTransactionStatus", "Can't send sale operation to device");
           sendEvent(getReactApplicationContext(), "BraberixEvent", event);
        }
    }

    /**
     * Perform a sale reversal
     */
    @ReactMethod
    public void saleReversal(ReadableMap payload) throws Throwable {
        // A missing key throws, and amount must be an integer string: "10.50" throws
        // NumberFormatException.
        if (api.saleReversal(new BigInteger(payload.getString("amount")), Currency.getCurrency(payload.getInt("currency")), payload.getString("originalTransactionID"))) {
            Log.d("Braberix", "ok");
        } else {
            Log.d("Braberix", "Can't send saleReversal operation to device");
        }
    }

    /**
     * Perform a refund
     */
    @ReactMethod
    public void refund(ReadableMap payload) throws Throwable {
        // The amount arrives as a string and the currency as an int code, which
        // Currency.getCurrency maps.
        if (api.refund(new BigInteger(payload.getString("amount")), Currency.getCurrency(payload.getInt("currency")))) {
            Log.d("Braberix", "ok");
        } else {
            Log.d("Braberix", "Can't send refund operation to device");
        }
    }

    /**
     * Perform a refund reversal
     */
    @ReactMethod
    public void refundReversal(ReadableMap payload) throws Throwable {
        if (api.refundReversal(new BigInteger(payload.getString("amount")), Currency.getCurrency(payload.getInt("currency")), payload.getString("originalTransactionID"))) {
            Log.d("Braberix", "ok");
        } else {
            Log.d("Braberix", "Can't send refundReversal operation to device");
        }
    }

    /**
     * Tip adjustment; does nothing
     */
    public void tipAdjustment(JSONObject payload) throws Throwable {


    }

    /**
     * Cancel request; only logs the call
     */
    public void cancelRequest(JSONObject payload) throws Throwable {
        Log.d("Braberix", "cancelRequest");
    }

    /**
     * Send the signature result to device
     */
    @ReactMethod
    public void signatureResult(ReadableMap payload) throws Throwable {
        // getBoolean throws if the accepted key is absent.
        if (api.signatureResult(payload.getBoolean("accepted"))) {
            if (DEBUG)
            Log.d("Braberix", "signatureResult ok");
        } else {
            if (DEBUG)
            Log.d("Braberix", "Can't send signatureResult operation to device");
        }
    }

    /**
     * Tell the SDK which device it should use
     */
    @ReactMethod
    public void connect(String name, String address, String port) throws Throwable {
        try {
            if (DEBUG)
                Log.d("Braberix", "Connect to braberix called");

             // The port is passed as text, and the connection method is always Bluetooth.
             device = new Device(name, address, port, ConnectionMethod.BLUETOOTH);
            // If initApi never ran, this throws NullPointerException, which is caught below and
            // printed only when DEBUG is on.
            api = api.useDevice(device);
        } catch (Throwable e) {
            if (DEBUG)
            e.printStackTrace();
        }
    }

    /**
     * Used to connect to device by name.
     * @param deviceName device name
     */
    @ReactMethod
    public void connectToDeviceByName(String deviceName) {
        // The loop does not stop at a match, so if names repeat the last match wins, after
        // useDevice runs once for each match. With no match, device and api are left unchanged.
        for(Device device : myListOfDevices) {
            if(device.getName().equals(deviceName)){
                if (DEBUG)
                Log.d("Braberix", "Connected to: " + device.getName());
                // The explicit this is needed because the loop variable hides the field.
                this.device = device;
                api = api.useDevice(device);
            }
        }
    }

    /**
     * Disconnect from the device
     */
    @ReactMethod
    public void disconnect() throws Throwable {

       // This is the only method that checks api for null before using it.
       if(api != null) {
           if (api.disconnect()) {
               if (DEBUG)
                   Log.d("Braberix", "Disconnected ok");
           } else {
               if (DEBUG)
                   Log.d("Braberix", "Can't disconnect from device");
           }
       }
    }

    /**
     * Set the shared secret used to communicate with the device
     */
    @ReactMethod
    public void setSharedSecret(ReadableMap payload) throws Throwable {

            // The return value is ignored here, unlike in initApi, so api is not replaced.
            api.setSharedSecret(payload.getString("sharedSecret"));
            if (DEBUG)
                Log.d("Braberix", "Set shared secret ok");


    }

    /**
     * Set a parameter used by the device
     */
    @ReactMethod
    public void setParameter(ReadableMap payload) throws Throwable {

        // The param text must exactly match a DeviceParameter constant name, or valueOf throws
        // IllegalArgumentException.
        if (api.setParameter(DeviceParameter.valueOf(payload.getString("param")), payload.getString("value"))) {
            Log.d("Braberix", "ok");
        } else {
            Log.d("Braberix", "Can't send setParameter operation to device");
        }
    }

    /**
     * Set the log level of the Braberix SDK
     */
    @ReactMethod
    public void setLogLevel(ReadableMap payload) throws Throwable {

        // The level arrives as an int and is mapped by LogLevel.getLogLevel.
        if (api.setLogLevel(LogLevel.getLogLevel(payload.getInt("level")))) {
            Log.d("Braberix", "ok");
        } else {
            Log.d("Braberix", "Can't send setLogLevel operation to device");
        }
    }

    /**
     * Get logs from device
     */
    @ReactMethod
    public void getDeviceLogs(ReadableMap payload) throws Throwable {

        // The payload is not read.
        if (api.getDeviceLogs()) { //ok
            Log.d("Braberix", "ok");
        } else {
            Log.d("Braberix", "Can't send getDeviceLogs operation to device");
        }
    }

    /**
     * Get pending transaction
     */
    @ReactMethod
    public void getPendingTransaction(ReadableMap payload) throws Throwable {

        if (api.getPendingTransaction()) {
            if (DEBUG)
                Log.d("Braberix", "Get pending transaction ok");
        } else {
            if (DEBUG)
                Log.d("Braberix", "Can't send getPendingTransaction operation to device");
        }
    }

    /**
     * Check for updates
     */
    @ReactMethod
    public void checkForUpdates() throws Throwable {
        if (api.update()) { //ok
            if (DEBUG)
                Log.d("Braberix", "Check for updates ok");
        } else {
            if (DEBUG)
                Log.d("Braberix", "Can't send update operation to device");
            // A refused update is reported under the updateResult key, so JavaScript can tell it
            // apart from transaction events.
            WritableMap event = Arguments.createMap();
            event.putString("updateResult", "Can't send update operation to device");
            sendEvent(getReactApplicationContext(), "BraberixEvent", event);
        }
    }

    /**
     * Discover devices over bluetooth
     */

    @ReactMethod
    public void listDevices() throws Throwable {
        try {
                if (DEBUG)
                Log.d("Braberix", "listDevices");
                // Any exception is only printed, and the devices arrive later through
                // deviceDiscoveryFinished.
                api.listDevices(ConnectionMethod.BLUETOOTH); //Returns the list of devices in an event
            } catch (Throwable e) {
                e.printStackTrace();
                
            }
    }

    /**
     * Cancel request; only logs the call
     */
    @ReactMethod
    public void cancelRequest() throws Throwable {
        Log.d("Braberix", "cancelRequest");
    }

    /**
     * Send the signature result to device
     */
    @ReactMethod
    public void acceptSignature() throws Throwable {
        if (DEBUG)
            Log.d("Braberix", "acceptSignature");
            // Unlike signatureResult, this ignores whether the API accepted the call.
            api.signatureResult(true);
    }


    public void startMonitoringConnections(JSONObject payload) throws Throwable {

        api.startMonitoringConnections();
        Log.d("Braberix", "startMonitoringConnections");
    }

    public void stopMonitoringConnections(JSONObject payload) throws Throwable {

        api.stopMonitoringConnections();
        Log.d("Braberix", "ok");
    }

    /**
     * Event implementations
     */

    @Override
    public void endOfTransaction (TransactionResult transactionResult, Device device){
        // All events share the name BraberixEvent; JavaScript tells them apart by which keys the
        // map holds.
        WritableMap event = Arguments.createMap();
        // If getFinStatus returns null, the name call below throws before the event is sent.
        event.putString("customerReceipt", transactionResult.getCustomerReceipt());
        event.putString("merchantReceipt", transactionResult.getMerchantReceipt());
        event.putString("statusMessage", transactionResult.getStatusMessage());
        event.putString("errorMessage", transactionResult.getErrorMessage());
        event.putString("EFTTransactionID", transactionResult.geteFTTransactionID());
        event.putString("finStatus", transactionResult.getFinStatus().name());
        sendEvent(getReactApplicationContext(), "BraberixEvent", event);

        if (DEBUG)
            Log.d("Braberix", "endOfTransaction");
    }

    @Override
    public void deviceDiscoveryFinished (List <Device> list){
        if (DEBUG)
            Log.d("Braberix", "deviceDiscoveryFinished");
        // Stores the callback's list itself, replacing the previous one.
        myListOfDevices = list;

        WritableMap event = Arguments.createMap();
        try {
            // If conversion throws JSONException, the event is still sent, but without a devices
            // key.
            event.putArray("devices", ArrayUtils.getDevicesAsWritableArray(list));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendEvent(getReactApplicationContext(), "BraberixEvent", event);

        if (DEBUG)
            Log.d("Braberix", String.valueOf(list));
    }

    @Override
    public void signatureRequired (SignatureRequest signatureRequest, Device device){
        WritableMap event = Arguments.createMap();
        // The request is sent only as its toString text. JavaScript answers through
        // signatureResult or acceptSignature.
        event.putString("signatureRequest", signatureRequest.toString());
        sendEvent(getReactApplicationContext(), "BraberixEvent", event);

        if (DEBUG)
            Log.d("Braberix", "signatureRequired");
    }

    @Override
    public void connectionStatusChanged (ConnectionStatus connectionStatus, Device device){
        // The device's name, address and port are nested under connectedDevice, next to the status
        // text.
        WritableMap connectedDeviceMap = Arguments.createMap();
        WritableMap event = Arguments.createMap();
        event.putString("connectionStatus", String.valueOf(connectionStatus));
        connectedDeviceMap.putString("name", device.getName());
        connectedDeviceMap.putString("address", device.getAddress());
        connectedDeviceMap.putString("port", device.getPort());
        event.putMap("connectedDevice", connectedDeviceMap);
        sendEvent(getReactApplicationContext(), "BraberixEvent", event);

        if (DEBUG)
            Log.d("Braberix", "connectionStatusChanged");
    }

    @Override
    public void currentTransactionStatus (StatusInfo statusInfo, Device device){
        WritableMap event = Arguments.createMap();
        event.putString("currentTransactionStatus", statusInfo.getMessage());
        sendEvent(getReactApplicationContext(), "BraberixEvent", event);

        if (DEBUG)
            Log.d("Braberix", "currentTransactionStatus");
    }

    @Override
    public void deviceLogsReady (String s, Device device){
        // Device logs go only to Logcat and are never forwarded to JavaScript.
        Log.d("Braberix", "deviceLogsReady");
        Log.d("Braberix", s);
    }

    @Override
    public void onMessageLogged (LogLevel logLevel, String s){
        WritableMap event = Arguments.createMap();
        // The log level is dropped, and only the message text is sent.
        event.putString("onMessageLogged", String.valueOf(s));
        sendEvent(getReactApplicationContext(), "BraberixEvent", event);

        if (DEBUG)
            Log.d("Braberix", "onMessageLogged");
    }

    @Override
    public void pendingTransactionResult (Device device){
        // These two callbacks only log, so pending and ready results never reach JavaScript.
        Log.d("Braberix", "pendingTransactionResult");
    }

    @Override
    public void transactionResultReady (TransactionResult transactionResult, Device device){
        Log.d("Braberix", "transactionResultReady");
    }

    @Override
    protected void finalize () {
        // Removes this object from the same four handler groups that setEventsHandler added it to.
        api.removeRequiredEventHandler(this);
        api.removeStatusNotificationEventHandler(this);
        api.removeLogEventHandler(this);
        api.removePendingResultsEventHandler(this);
    }

    private void setEventsHandler () {
        // The same object is registered as the handler for all four groups, which is why the class
        // implements all four interfaces.
        api.addRequiredEventHandler(this);
        api.addStatusNotificationEventHandler(this);
        api.addLogEventHandler(this);
        api.addPendingResultsEventHandler(this);
    }

    /**
     * JS Bridging
     */
    @Override
    public String getName () {
        // JavaScript finds this module under this name among the native modules.
        return "EvteVio";
    }

    private void sendEvent (ReactContext reactContext, String eventName, @Nullable WritableMap params){
        // Emits through RCTNativeAppEventEmitter, and params may be null.
        reactContext
                .getJSModule(RCTNativeAppEventEmitter.class)
                .emit(eventName, params);
    }
}
