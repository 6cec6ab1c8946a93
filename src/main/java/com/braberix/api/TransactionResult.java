/*
 * Copies one answer map into final fields when built, so later changes to the map do not reach the
 * result. Only the status is checked; every other field is null when its key is absent.
 */
package com.braberix.api;

import java.util.Map;

/**
 * The outcome of a financial request, read from the terminal's answer. A missing or unknown
 * status reads as FAILED.
 */
public class TransactionResult {
    private final FinancialStatus finStatus;
    private final String eFTTransactionID;
    private final String statusMessage;
    private final String errorMessage;
    private final String customerReceipt;
    private final String merchantReceipt;

    TransactionResult(Map<String, String> data) {
        // FAILED is kept whenever valueOf throws, either on a null status or on a name that
        // matches no constant, such as authorised in lower case.
        FinancialStatus status = FinancialStatus.FAILED;
        try {
            status = FinancialStatus.valueOf(data.get(ParsingRule.FIN_STATUS.getName()));
        } catch (RuntimeException e) {
            // The rejected value goes only to the Debug log, and the result itself gives no sign
            // of why it reads FAILED.
            Logger.Log(LogLevel.Debug, "Unknown financial status " + data.get(ParsingRule.FIN_STATUS.getName()));
        }
        finStatus = status;
        eFTTransactionID = data.get(ParsingRule.TRANS_ID.getName());
        statusMessage = data.get(ParsingRule.STATUS_MESSAGE.getName());
        errorMessage = data.get(ParsingRule.ERROR_MESSAGE.getName());
        customerReceipt = data.get(ParsingRule.CUSTOMER_RECEIPT.getName());
        merchantReceipt = data.get(ParsingRule.MERCHANT_RECEIPT.getName());
    }

    public FinancialStatus getFinStatus() {
        return finStatus;
    }

    public String geteFTTransactionID() {
        return eFTTransactionID;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getCustomerReceipt() {
        return customerReceipt;
    }

    public String getMerchantReceipt() {
        return merchantReceipt;
    }
}
