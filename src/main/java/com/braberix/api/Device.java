/*
 * Describes one terminal; its address identifies it, since ConnectionManager matches connections
 * and shared secrets by address, not by object or name.
 */
package com.braberix.api;

/**
 * A terminal the SDK can connect to.
 */
public class Device {
    /**
     * The only mutable field; changing it alters log lines and events but not how the device is
     * matched.
     */
    private String name;
    private final String address;
    private final String port;
    private final ConnectionMethod connectionMethod;

    public Device(String name, String address, String port, ConnectionMethod connectionMethod) {
        this.name = name;
        this.address = address;
        this.port = port;
        this.connectionMethod = connectionMethod;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public String getPort() {
        return port;
    }

    public ConnectionMethod getConnectionMethod() {
        return connectionMethod;
    }
}
