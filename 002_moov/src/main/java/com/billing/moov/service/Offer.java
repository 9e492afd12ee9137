/*
 * Maps each supported charge amount to the transaction code that the charge service places in
 * USSD_PARAM.
 */
package com.billing.moov.service;

import java.util.Optional;

public enum Offer {
    JOUR(100, "playjour"),
    HEBDO(500, "playhebdo"),
    MOIS(1000, "playmois");

    private final long amount;
    private final String transactionCode;

    Offer(long amount, String transactionCode) {
        this.amount = amount;
        this.transactionCode = transactionCode;
    }

    /** Offer-specific transaction code placed in USSD_PARAM. */
    public String transactionCode() { return transactionCode; }

    public static Optional<Offer> forAmount(Long amount) {
        for (Offer o : values()) {
            // The null check must come first because o.amount == amount unboxes amount; a null or
            // unmatched amount yields empty, which orElseThrow in the charge service turns into an
            // exception.
            if (amount != null && o.amount == amount) return Optional.of(o);
        }
        return Optional.empty();
    }
}
