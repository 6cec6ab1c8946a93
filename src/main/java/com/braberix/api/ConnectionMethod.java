/*
 * The ways a Device can be reached; listDevicesAsync stores the given one on each device it finds.
 */
package com.braberix.api;

public enum ConnectionMethod {
    BLUETOOTH
}
