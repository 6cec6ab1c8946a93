/*
 * Each constant holds the key string its field has in the maps sent to and read from the terminal;
 * code always looks keys up through getName(), never through the constant's own name.
 */
package com.braberix.api;

/**
 * The names of the fields that requests to and answers from the terminal carry.
 */
public enum ParsingRule {
    DATA("data"),
    TRANS_AMOUNT("amount"),
    CURRENCY_CODE("currency"),
    ORIG_TRANS_ID("originalTransactionId"),
    TRANS_ID("transactionId"),
    FIN_STATUS("financialStatus"),
    STATUS_MESSAGE("statusMessage"),
    ERROR_MESSAGE("errorMessage"),
    CUSTOMER_RECEIPT("customerReceipt"),
    MERCHANT_RECEIPT("merchantReceipt");

    private final String name;

    ParsingRule(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
