package com.billing.moov.service;

import com.billing.moov.config.MoovProperties;
import com.billing.moov.web.ChargeRequest;
import com.billing.moov.web.ChargeResponse;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;

@Service
public class MoovChargeService {

    private static final Logger log = LoggerFactory.getLogger(MoovChargeService.class);

    private final RestClient client;
    private final MoovProperties props;
    // In-memory results per requestId. A stored result is replayed instead of calling
    // Moov again; a concurrent duplicate blocks on computeIfAbsent while the first
    // Moov call is in flight.
    private final ConcurrentHashMap<String, ChargeResponse> processed = new ConcurrentHashMap<>();

    public MoovChargeService(RestClient moovRestClient, MoovProperties props) {
        this.client = moovRestClient;
        this.props = props;
    }

    /**
     * At most one Moov call per requestId once a result is stored: a retry with the same
     * requestId returns the stored response. Unreachable/timeout failures are not stored,
     * so a retry re-attempts Moov instead of replaying the failure.
     */
    public ChargeResponse charge(ChargeRequest req) {
        try {
            // Every result callMoov returns is stored, including a FAILED parse. Only
            // MoovUnreachableException, or any other exception, leaves the requestId unstored. A
            // null requestId makes ConcurrentHashMap throw NullPointerException.
            return processed.computeIfAbsent(req.requestId(), id -> callMoov(req));
        } catch (MoovUnreachableException e) {
            return e.response;
        }
    }

    private ChargeResponse callMoov(ChargeRequest req) {
        // This value is sent to Moov. A second copy with *** in place of the usercode is built
        // only for the log.
        String ussdParam = ussdParam(req, props.usercode());
        // The usercode is masked in the log
        log.info("Moov request requestId={} msisdn={} USSD_PARAM={}",
                req.requestId(), req.msisdn(), ussdParam(req, "***"));

        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("msisdn", req.msisdn());
        form.add("USSD_PARAM", ussdParam);
        form.add("SessionOp", "new");

        try {
            byte[] raw = client.post()
                    .contentType(MediaType.APPLICATION_FORM_URLENCODED)
                    .body(form)
                    .retrieve()
                    .body(byte[].class);
            // A null body becomes "", which parse turns into FAILED with an empty message.
            String body = raw == null ? "" : new String(raw, StandardCharsets.UTF_8);
            log.info("Moov raw response requestId={} body={}", req.requestId(), body);
            return parse(req, body);
        } catch (RestClientException e) {
            // retrieve() also throws RestClientException on 4xx and 5xx statuses, so HTTP errors
            // are treated like timeouts and are not stored.
            log.error("Moov call failed requestId={}", req.requestId(), e);
            // Thrown out of computeIfAbsent so nothing is stored for this requestId
            throw new MoovUnreachableException(new ChargeResponse(req.requestId(), "FAILED", req.msisdn(),
                    "Moov unreachable or timeout: " + e.getMessage()));
        }
    }

    /**
     * An amount other than 100, 500 or 1000 throws NoSuchElementException, which escapes charge
     * uncaught and stores nothing. Example: amount 500 gives
     * serviceCode*500*productDescription*0*0*0*0*playhebdo*transactionType*usercode.
     */
    private String ussdParam(ChargeRequest req, String usercode) {
        // Transaction code of the offer matching the amount
        String code = Offer.forAmount(req.amount()).orElseThrow().transactionCode();
        return String.join("*", props.serviceCode(),
                String.valueOf(req.amount()),
                props.productDescription(),
                "0",
                "0",
                "0",
                "0",
                code,
                props.transactionType(),
                usercode);
    }

    /**
     * Expects status|...|detail, with the status checked case-insensitively against three
     * spellings. Example: "Success|12|OK" gives SUCCESS. "Error|42|Low balance" gives FAILED with
     * "Low balance". A body without '|' gives FAILED with the whole trimmed body as the message.
     */
    static ChargeResponse parse(ChargeRequest req, String body) {
        String raw = body == null ? "" : body.trim();
        String[] parts = raw.split("\\|");
        String status = parts[0].trim().toLowerCase();
        boolean ok = status.equals("success") || status.equals("succes") || status.equals("succ\u00e8s");
        String detail = parts.length > 1 ? parts[parts.length - 1].trim() : raw;
        return new ChargeResponse(req.requestId(), ok ? "SUCCESS" : "FAILED", req.msisdn(),
                ok ? "Debit successful" : detail);
    }

    /** Carries the failure response of an unreachable Moov out of computeIfAbsent. */
    private static final class MoovUnreachableException extends RuntimeException {
        /**
         * Marked transient because exceptions are Serializable and ChargeResponse need not be.
         */
        private final transient ChargeResponse response;

        MoovUnreachableException(ChargeResponse response) {
            this.response = response;
        }
    }

}
