/*
 * Owns the Bluetooth socket and the status of one device. open stores the socket, reports
 * Connected and starts a daemon reader thread that decodes frames and passes each to received,
 * which subclasses fill in. Writes come from other threads and are serialised on the object.
 * However reading stops, the reader then hands the connection to its ConnectionManager's linkLost,
 * which acts only if the status is still Connected.
 */
package com.braberix.api;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The link to one device: it writes frames to the device and reads the device's frames on a
 * thread of its own, handing each to received.
 */
public class Connection {
    final Device device;
    final ConnectionManager manager;
    /**
     * Changed only through setStatus, which also reports each change to the Status handlers.
     */
    volatile ConnectionStatus connectionStatus = ConnectionStatus.NotConfigured;
    /**
     * Set when the link was lost rather than closed on request.
     */
    volatile boolean dropped;
    private BluetoothSocket socket;
    /**
     * A Thread starts only once, so a Connection can be opened only once; reconnecting builds a
     * new one.
     */
    private final Thread reader = new Thread(this::readFrames, "hapi-reader");

    Connection(Device device, ConnectionManager manager) {
        this.device = device;
        this.manager = manager;
    }

    boolean isCommunicating() {
        // No financial exchange is tracked at this level; EftConnection answers from its logic.
        return false;
    }

    void setStatus(ConnectionStatus status) {
        connectionStatus = status;
        Logger.Log(LogLevel.Info, device.getName() + ": " + status);
        EventHandler.getInstance().fire(Events.Status.class, handler -> handler.connectionStatusChanged(status, device));
    }

    void open(BluetoothSocket socket) {
        this.socket = socket;
        // Connected is set before the reader starts, so a link that fails at once still reaches
        // linkLost as a connected one and is reported.
        setStatus(ConnectionStatus.Connected);
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Synchronised so frames written from a caller's thread and from requests the reader itself
     * sends never interleave on the stream.
     */
    synchronized void write(byte[] frame) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(frame);
        out.flush();
    }

    void received(Frame frame) {
    }

    /**
     * Closing the socket does not end a blocked read, so the reader is interrupted too.
     */
    void close() {
        reader.interrupt();
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            Logger.Log(LogLevel.Debug, "Unable to close the link: " + e.getMessage());
        }
    }

    private void readFrames() {
        try {
            InputStream in = socket.getInputStream();
            while (!Thread.currentThread().isInterrupted()) {
                Frame frame = Frame.read(in);
                Logger.Log(LogLevel.Debug, "Received " + frame.code + " from " + device.getName());
                received(frame);
            }
        } catch (IOException e) {
            Logger.Log(LogLevel.Debug, "Link to " + device.getName() + " ended: " + e.getMessage());
        }
        // Reached on every exit, including after close. linkLost ignores a connection that is no
        // longer Connected, and because it shares the manager's lock with disconnect it waits
        // until disconnect has set Disconnected.
        manager.linkLost(this);
    }
}
