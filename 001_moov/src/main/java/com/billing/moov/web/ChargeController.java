/*
 * Takes a JSON charge request, has Bean Validation check it, and passes a valid one to
 * MoovChargeService, returning the response the service builds. A body that breaks a constraint
 * never reaches the service; the handler below answers it with status 400 and a FAILED
 * ChargeResponse.
 */
package com.billing.moov.web;

import com.billing.moov.service.MoovChargeService;

import jakarta.validation.Valid;

import java.util.stream.Collectors;

import org.springframework.context.support.DefaultMessageSourceResolvable;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/** {@code POST /api/charge} : debit valide puis transmis a Moov (jeton Bearer requis). */
@RestController
public class ChargeController {

    private final MoovChargeService service;

    public ChargeController(MoovChargeService service) {
        this.service = service;
    }

    @PostMapping("/api/charge")
    public ChargeResponse charge(@Valid @RequestBody ChargeRequest req) {
        return service.charge(req);
    }

    /** 400 : the request's requestId and msisdn as sent, FAILED, and the constraint messages. */
    @ExceptionHandler(MethodArgumentNotValidException.class)
    ResponseEntity<ChargeResponse> invalid(MethodArgumentNotValidException e) {
        // The binding target is the deserialized request, so requestId and msisdn come back as
        // sent even when they broke a constraint.
        ChargeRequest req = (ChargeRequest) e.getBindingResult().getTarget();
        // Sorting makes the text independent of the order validation reports errors in: with a bad
        // amount and a bad msisdn, the amount message comes first, then "; ", then the msisdn one.
        String message = e.getBindingResult().getAllErrors().stream()
            .map(DefaultMessageSourceResolvable::getDefaultMessage)
            .sorted()
            .collect(Collectors.joining("; "));
        return ResponseEntity.badRequest()
            .body(new ChargeResponse(req.requestId(), "FAILED", req.msisdn(), message));
    }
}
