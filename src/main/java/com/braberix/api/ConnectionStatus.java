/*
 * NotConfigured holds until connect sets Connecting; linkLost and isConnected act only on
 * Connected.
 */
package com.braberix.api;

public enum ConnectionStatus {
    NotConfigured, Connecting, Connected, Disconnected
}
