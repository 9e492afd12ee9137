package com.billing.moov.service;

import java.util.Optional;

/**
 * Offres du service. Le montant du debit (FCFA) correspond a l'offre et au
 * {@code transactionCode} associe :
 * <ul>
 *   <li>{@code playjour} : 100 FCFA</li>
 *   <li>{@code playhebdo} : 500 FCFA</li>
 *   <li>{@code playmois} : 1000 FCFA</li>
 * </ul>
 */
public enum Offer {
    JOUR(100L, "playjour"),
    HEBDO(500L, "playhebdo"),
    MOIS(1000L, "playmois");

    private final long amount;
    private final String transactionCode;

    Offer(long amount, String transactionCode) {
        this.amount = amount;
        this.transactionCode = transactionCode;
    }

    public String transactionCode() {
        return transactionCode;
    }

    /** Offre correspondant au montant debite, le cas echeant. */
    public static Optional<Offer> forAmount(Long amount) {
        // Each amount belongs to a single offer, so the first match is the only one. For example,
        // 500 gives HEBDO.
        for (Offer o : values()) {
            // The null test must come first, because comparing with a long unboxes amount. A null
            // amount gives an empty result.
            if (amount != null && o.amount == amount) {
                return Optional.of(o);
            }
        }
        return Optional.empty();
    }
}
