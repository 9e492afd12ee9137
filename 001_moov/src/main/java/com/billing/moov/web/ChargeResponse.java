package com.billing.moov.web;

/** Reponse d'un debit : {@code status} vaut {@code SUCCESS} ou {@code FAILED}. */
public record ChargeResponse(String requestId, String status, String msisdn, String message) {
}
