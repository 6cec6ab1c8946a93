/*
 * The four financial outcomes, as named constants.
 */
package com.braberix.api;

public enum FinancialStatus {
    AUTHORISED, DECLINED, PROCESSED, FAILED
}
