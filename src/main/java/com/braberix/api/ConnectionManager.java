/*
 * Owns the single active EftConnection and the secrets used to prove frames. listDevicesAsync
 * reports bonded devices from a thread of its own. connect closes a connected predecessor, opens
 * an RFCOMM socket and pushes the log level. sendToDevice encodes a frame with the device's secret
 * and writes it with retries. Dropped links reach linkLost both from the connection's reader and
 * from the ACL broadcast receiver, and the Connected status decides which report acts. connect,
 * disconnect and linkLost share the object's lock, while sendToDevice and the receiver read
 * activeConnection without it.
 */
package com.braberix.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds, connects and watches the terminals over Bluetooth through the Context that the SDK was
 * given, and sends them requests that prove the shared secret of each device.
 */
public class ConnectionManager {
    /**
     * The serial port profile, over which the terminals take RFCOMM connections.
     */
    static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Context context;
    /**
     * Per-device secrets keyed by address; a device without an entry uses globalSharedSecret.
     */
    private final Map<String, String> sharedSecrets = new ConcurrentHashMap<>();
    private volatile String globalSharedSecret = "";
    /**
     * Set by connect even when the link then fails to open.
     */
    private volatile Device defaultDevice;
    /**
     * Guarded by the object's lock, so the receiver is registered and unregistered at most once
     * each.
     */
    private boolean monitoring;
    /**
     * Replaced by each connect and kept after a failed connect or a disconnect; callers check its
     * status and device address through isConnected.
     */
    volatile EftConnection activeConnection;

    /**
     * The hardware monitor: a dropped link of the connected device is reported and, with
     * AutomaticReconnection on, connected again.
     */
    private final BroadcastReceiver monitor = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            EftConnection connection = activeConnection;
            // Only a disconnect of the active connection's device address matters; broadcasts for
            // other devices return here.
            if (bluetoothDevice == null || connection == null
                    || !bluetoothDevice.getAddress().equals(connection.device.getAddress())) return;
            // If the reader thread got there first, this call does nothing, but dropped is already
            // set, so the reconnect below still happens. A disconnect asked for through disconnect
            // leaves dropped false, and no reconnect follows.
            linkLost(connection);
            if (connection.dropped && HapiManager.Settings.AutomaticReconnection) {
                Logger.Log(LogLevel.Info, "Reconnecting to " + connection.device.getName());
                // connect blocks on socket.connect while holding the manager's lock, so it runs on
                // its own thread rather than on the receiver's.
                new Thread(() -> connect(connection.device), "hapi-reconnect").start();
            }
        }
    };

    public ConnectionManager(Context context) {
        this.context = context;
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    synchronized void startHardwareMonitor() {
        if (monitoring) return;
        context.registerReceiver(monitor, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        monitoring = true;
    }

    synchronized void stopHardwareMonitor() {
        if (!monitoring) return;
        context.unregisterReceiver(monitor);
        monitoring = false;
    }

    void defaultSharedSecret(String sharedSecret) {
        globalSharedSecret = sharedSecret;
    }

    /**
     * The default shared secret; empty until one is set.
     */
    String getGlobalSharedSecret() {
        return globalSharedSecret;
    }

    void setSharedSecret(Device device, String sharedSecret) {
        // Keyed by address, so any Device object with the same address shares the secret.
        sharedSecrets.put(device.getAddress(), sharedSecret);
    }

    private String sharedSecret(Device device) {
        String sharedSecret = sharedSecrets.get(device.getAddress());
        return sharedSecret != null ? sharedSecret : globalSharedSecret;
    }

    Device getDefaultDevice() {
        return defaultDevice;
    }

    /**
     * Finds the paired devices on a thread of its own and hands them to deviceDiscoveryFinished.
     */
    void listDevicesAsync(ConnectionMethod connectionMethod) {
        new Thread(() -> {
            List<Device> devices = new ArrayList<>();
            try {
                // A RuntimeException here, such as one from an absent adapter, ends the listing
                // early; the handler still gets the devices found so far, possibly none.
                for (BluetoothDevice bluetoothDevice : adapter().getBondedDevices()) {
                    devices.add(new Device(bluetoothDevice.getName(), bluetoothDevice.getAddress(),
                            SERIAL_PORT.toString(), connectionMethod));
                }
            } catch (RuntimeException e) {
                Logger.Log(LogLevel.Info, "Unable to list devices: " + e.getMessage());
            }
            EventHandler.getInstance().fire(Events.Required.class, handler -> handler.deviceDiscoveryFinished(devices));
        }, "hapi-discovery").start();
    }

    /**
     * Opens the link to a device, first closing the one in use, and makes it the default device.
     */
    synchronized boolean connect(Device device) {
        EftConnection previous = activeConnection;
        // Only a connected predecessor is closed. Reporting Disconnected while holding the lock
        // means its reader's linkLost, which needs the same lock, later finds it not Connected and
        // does not treat the close as a drop.
        if (previous != null && previous.connectionStatus == ConnectionStatus.Connected) {
            previous.close();
            previous.setStatus(ConnectionStatus.Disconnected);
        }
        defaultDevice = device;
        EftConnection connection = new EftConnection(device, this);
        // Made active before the socket opens, so sendToDevice and the receiver see it, though
        // isConnected rejects it until open reports Connected.
        activeConnection = connection;
        connection.setStatus(ConnectionStatus.Connecting);
        try {
            BluetoothSocket socket = adapter().getRemoteDevice(device.getAddress())
                    .createRfcommSocketToServiceRecord(SERIAL_PORT);
            // Blocks until the RFCOMM link is up or fails.
            socket.connect();
            connection.open(socket);
        } catch (IOException | RuntimeException e) {
            Logger.Log(LogLevel.Info, "Unable to connect to " + device.getName() + ": " + e.getMessage());
            // The failed connection stays active, with status Disconnected.
            connection.setStatus(ConnectionStatus.Disconnected);
            return false;
        }
        // The log level kept while no device was connected reaches the device now.
        sendToDevice(device, Frame.Code.SetLogLevelRequest, Util.simpleDataMap(HapiManager.logLevel.getLevel()));
        return true;
    }

    synchronized boolean disconnect(Device device) {
        EftConnection connection = activeConnection;
        // The address check means asking to disconnect a device other than the connected one does
        // nothing and returns false.
        if (!isConnected(connection, device)) {
            Logger.Log(LogLevel.Info, "Device " + device.getName() + " is not connected.");
            return false;
        }
        connection.close();
        connection.setStatus(ConnectionStatus.Disconnected);
        return true;
    }

    synchronized void linkLost(Connection connection) {
        // Only the first report of a loss acts; later reports, and those for a connection closed
        // on request, find it not Connected.
        if (connection.connectionStatus != ConnectionStatus.Connected) return;
        connection.dropped = true;
        connection.close();
        connection.setStatus(ConnectionStatus.Disconnected);
    }

    private static boolean isConnected(Connection connection, Device device) {
        return connection != null && connection.connectionStatus == ConnectionStatus.Connected
                && connection.device.getAddress().equals(device.getAddress());
    }

    /**
     * Sends a request to a device, which must be the connected one, trying a failed write up to
     * SendToDeviceMaxAttempts times.
     */
    boolean sendToDevice(Device device, Frame.Code code, Map data) {
        EftConnection connection = activeConnection;
        if (!isConnected(connection, device)) {
            Logger.Log(LogLevel.Info, "Device " + device.getName() + " is not connected.");
            return false;
        }
        // The frame is built once with this device's secret, and the same bytes go out on every
        // attempt.
        byte[] frame = new Frame(code, data).toBytes(sharedSecret(device));
        // Marks a financial request as underway before the write, so an answer the reader handles
        // quickly clears the flag after it was set rather than before.
        connection.getLogic().sending(code, true);
        // With SendToDeviceMaxAttempts 3 and every write failing, three writes are tried, then the
        // flag is cleared and false returned; at 0 nothing is written.
        for (int attempt = 1; attempt <= HapiManager.Settings.SendToDeviceMaxAttempts; attempt++) {
            try {
                connection.write(frame);
                Logger.Log(LogLevel.Debug, "Sent " + code + " to " + device.getName());
                return true;
            } catch (IOException e) {
                Logger.Log(LogLevel.Debug, "Attempt " + attempt + " to send " + code + " failed: " + e.getMessage());
            }
        }
        connection.getLogic().sending(code, false);
        return false;
    }
}
