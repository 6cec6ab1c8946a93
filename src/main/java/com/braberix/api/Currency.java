/*
 * Wraps java.util.Currency so callers name a currency by its ISO 4217 number and the terminal
 * receives it as three digits.
 */
package com.braberix.api;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * An ISO 4217 currency, found by its numeric code.
 */
public final class Currency {
    private final java.util.Currency currency;

    private Currency(java.util.Currency currency) {
        this.currency = currency;
    }

    /**
     * @return the currency with this ISO 4217 numeric code, or null for an unknown code
     */
    @Nullable
    public static Currency getCurrency(@Nullable Integer numericCode) {
        if (numericCode == null) return null;
        // A linear search over all available currencies on every call.
        for (java.util.Currency currency : java.util.Currency.getAvailableCurrencies()) {
            if (currency.getNumericCode() == numericCode) return new Currency(currency);
        }
        return null;
    }

    /**
     * The three-digit numeric code that the terminal expects, such as "826".
     */
    public String getSendableCurrencyCode() {
        // Zero-padded to three digits, so a numeric code of 36 becomes "036".
        return String.format(Locale.ROOT, "%03d", currency.getNumericCode());
    }
}
