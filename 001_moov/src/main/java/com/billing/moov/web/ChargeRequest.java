package com.billing.moov.web;

import com.billing.moov.service.Offer;
import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

/**
 * Corps du debit entrant ({@code operationType}, {@code msisdn},
 * {@code amount}, {@code requestId}). Le {@code msisdn} est au format
 * international COMPLET, indicatif pays inclus et SANS '+' : 11 (229xxxxxxxx)
 * ou 13 (22901xxxxxxxx) chiffres.
 */
public record ChargeRequest(
    @NotBlank @Pattern(regexp = "\\d{11,13}",
        message = "msisdn must be 11 to 13 digits incl. country code, without '+' (229xxxxxxxx or 22901xxxxxxxx)") String msisdn,
    @NotNull @Min(1) Long amount,
    @NotBlank @Pattern(regexp = "debit", message = "operationType must be 'debit'") String operationType,
    @NotBlank @Pattern(regexp = "[A-Za-z0-9_-]{1,64}", message = "requestId must be alphanumeric (max 64)") String requestId) {

    /**
     * JsonIgnore keeps this getter from being serialized as an "amountAllowed" property.
     */
    @JsonIgnore
    @AssertTrue(message = "amount must be 100, 500 or 1000")
    public boolean isAmountAllowed() {
        // A null amount passes here so that only NotNull reports it, not two errors. Otherwise the
        // amount must be 100, 500 or 1000.
        return amount == null || Offer.forAmount(amount).isPresent();
    }
}
