/*
 * Each constant carries the wire tag for its parameter, read through tag().
 */
package com.braberix.api;

/**
 * A parameter that can be set in a terminal. Hapi.setParameter sends the value keyed by the tag.
 */
public enum DeviceParameter {
    BluetoothName("bluetoothName");

    private final String tag;

    DeviceParameter(String tag) {
        this.tag = tag;
    }

    public String tag() {
        return tag;
    }
}
