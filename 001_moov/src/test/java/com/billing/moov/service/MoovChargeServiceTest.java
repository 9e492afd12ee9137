/*
 * Checks how MoovChargeService.parse turns a raw Moov reply into a ChargeResponse that keeps the
 * request's requestId and msisdn.
 */
package com.billing.moov.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.billing.moov.web.ChargeRequest;
import com.billing.moov.web.ChargeResponse;

import java.util.List;

import org.junit.jupiter.api.Test;

class MoovChargeServiceTest {

    @Test
    void parseReadsTheStatusSpellingsAndTheLastField() {
        ChargeRequest req = new ChargeRequest("22997000000", 500L, "debit", "p1");
        // Case, spaces around the reply and an accented spelling don't matter: each of these maps
        // to SUCCESS with the fixed message "Debit successful", not the reply's own last field.
        for (String body : List.of("Success|1|OK", " SUCCES|1|OK ", "Succ\u00c8s|1|OK")) {
            assertEquals(new ChargeResponse("p1", "SUCCESS", "22997000000", "Debit successful"),
                MoovChargeService.parse(req, body));
        }
        assertEquals(new ChargeResponse("p1", "FAILED", "22997000000", "Low balance"),
            MoovChargeService.parse(req, "Error|42|Low balance"));
        // A reply with no pipe is treated as a failure whose message is the whole text, trimmed of
        // spaces and the newline.
        assertEquals(new ChargeResponse("p1", "FAILED", "22997000000", "Service down"),
            MoovChargeService.parse(req, " Service down \n"));
    }
}
