/*
 * Holds one progress message from the terminal unchanged, for handlers to read.
 */
package com.braberix.api;

/**
 * A progress message from the terminal during a transaction.
 */
public class StatusInfo {
    private final String message;

    StatusInfo(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
