/*
 * Wraps the receipt the terminal sends with a signature request; toString gives that receipt back
 * unchanged.
 */
package com.braberix.api;

/**
 * The terminal asks for the cardholder's signature on the receipt it holds.
 */
public class SignatureRequest {
    private final String receipt;

    SignatureRequest(String receipt) {
        this.receipt = receipt;
    }

    @Override
    public String toString() {
        return receipt;
    }
}
