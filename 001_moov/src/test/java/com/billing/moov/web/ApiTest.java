/*
 * Runs the whole application through MockMvc against a local JDK HttpServer that plays Moov. The
 * server logs each request it receives into calls as its Authorization header plus body, and
 * answers with moovStatus and moovAnswer, which each test resets to a paid 200 reply. Tests first
 * fetch a token, then call /api/charge. They assert both the HTTP reply and what, if anything,
 * reached the fake Moov.
 */
package com.billing.moov.web;

import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** The service as it starts with the shipped settings, Moov played by a small server that answers paid. */
@SpringBootTest
@AutoConfigureMockMvc
class ApiTest {

    /**
     * The server's handler thread writes this list while the test thread reads it, hence a
     * thread-safe list; each entry is the Authorization value, a space, then the form body.
     */
    static final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * volatile, so values a test sets are seen by the handler thread serving the next Moov call.
     */
    static volatile int moovStatus;
    static volatile String moovAnswer;
    /**
     * Started once when the test class initialises, so it is already listening before the Spring
     * context built with moovUrl sends it anything.
     */
    static final HttpServer moov = startMoov();

    @Autowired
    MockMvc mvc;

    @Autowired
    JwtDecoder decoder;

    static HttpServer startMoov() {
        try {
            // Port 0 lets the system pick a free port, which moovUrl reads back from the address.
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            // Context "/" catches every path, including the /ussd path the service is pointed at.
            server.createContext("/", exchange -> {
                calls.add(exchange.getRequestHeaders().getFirst("Authorization") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // moovAnswer is read on each call, so a test can change the reply between charges;
                // the length passed is in bytes, not characters.
                byte[] answer = moovAnswer.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(moovStatus, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            });
            server.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @DynamicPropertySource
    static void moovUrl(DynamicPropertyRegistry registry) {
        // Overrides moov.url so the service's RestClient posts to this server instead of the
        // configured Moov address.
        registry.add("moov.url", () -> "http://localhost:" + moov.getAddress().getPort() + "/ussd");
    }

    @BeforeEach
    void paidMoov() {
        // Resetting before each test keeps a previous test's logged calls, or a 500 status it set,
        // from leaking into the next.
        calls.clear();
        moovStatus = 200;
        moovAnswer = "Success|0|OK";
    }

    ResultActions token(String secret) throws Exception {
        // Form-encoded, because TokenController reads client_id and client_secret as request
        // parameters; "partner" must be a client known to the settings.
        return mvc.perform(post("/oauth/token").contentType(MediaType.APPLICATION_FORM_URLENCODED)
            .content("client_id=partner&client_secret=" + secret));
    }

    String token() throws Exception {
        // Pulls only the access_token value out of a successful token reply.
        return JsonPath.read(token("partner-secret").andReturn().getResponse().getContentAsString(), "$.access_token");
    }

    ResultActions charge(String token, String body) throws Exception {
        return mvc.perform(post("/api/charge").header("Authorization", "Bearer " + token)
            .contentType(MediaType.APPLICATION_JSON).content(body));
    }

    /**
     * 22997000000 has 11 digits, inside the 11-to-13 rule, and the amount must be 100, 500 or 1000
     * for the body to pass validation.
     */
    static String debit(String requestId, long amount) {
        return "{\"msisdn\":\"22997000000\",\"amount\":" + amount
            + ",\"operationType\":\"debit\",\"requestId\":\"" + requestId + "\"}";
    }

    @Test
    void clientGetsABearerTokenForItsIdThatLastsTheTtl() throws Exception {
        String json = token("partner-secret").andExpect(status().isOk())
            .andExpect(jsonPath("$.token_type").value("Bearer"))
            .andExpect(jsonPath("$.expires_in").value(3600))
            .andReturn().getResponse().getContentAsString();
        Jwt jwt = decoder.decode(JsonPath.read(json, "$.access_token"));
        assertEquals("partner", jwt.getSubject());
        // Checks the lifetime inside the token itself, not just expires_in: exp minus iat must be
        // 3600 s.
        assertEquals(Duration.ofSeconds(3600), Duration.between(jwt.getIssuedAt(), jwt.getExpiresAt()));
    }

    @Test
    void wrongSecretGetsInvalidClient() throws Exception {
        token("wrong").andExpect(status().isUnauthorized())
            .andExpect(content().json("{\"error\":\"invalid_client\"}", true));
    }

    @Test
    void missingOrTamperedTokenGets401WithBearerChallenge() throws Exception {
        // Appending a character breaks the signature, so this token must be refused just like a
        // missing header.
        String tampered = token() + "x";
        for (MockHttpServletRequestBuilder req : List.of(post("/api/charge"),
                post("/api/charge").header("Authorization", "Bearer " + tampered))) {
            // Both cases must stop before the controller: a 401, a bare Bearer challenge, and a
            // FAILED body with null requestId and msisdn.
            mvc.perform(req.contentType(MediaType.APPLICATION_JSON).content(debit("t1", 500)))
                .andExpect(status().isUnauthorized())
                .andExpect(header().string("WWW-Authenticate", "Bearer"))
                .andExpect(content().json(
                    "{\"requestId\":null,\"status\":\"FAILED\",\"msisdn\":null,\"message\":\"Unauthorized\"}", true));
        }
        // A rejected request must never reach Moov.
        assertTrue(calls.isEmpty());
    }

    @Test
    void debitIsPostedToMoovOnceAndReplayedForTheSameRequestId() throws Exception {
        String token = token();
        // Sending the same requestId twice must give two identical SUCCESS replies.
        for (int i = 0; i < 2; i++) {
            charge(token, debit("r1", 500)).andExpect(status().isOk()).andExpect(content().json(
                "{\"requestId\":\"r1\",\"status\":\"SUCCESS\",\"msisdn\":\"22997000000\",\"message\":\"Debit successful\"}",
                true));
        }
        String basic = HttpHeaders.encodeBasicAuth("moov-user", "moov-pass", StandardCharsets.UTF_8);
        // A single logged call for two charges shows the second was answered without asking Moov
        // again. The body shows the form the service builds, with 500 as the second USSD_PARAM
        // field.
        assertEquals(List.of("Basic " + basic + " msisdn=22997000000"
            + "&USSD_PARAM=serviceCode*500*productDescription*0*0*0*0*playhebdo*transactionType*usercode"
            + "&SessionOp=new"), calls);
    }

    @Test
    void moovFailureIsNotStoredSoARetryReachesMoov() throws Exception {
        String token = token();
        // A 500 from Moov must surface as a 200 response carrying FAILED and an "unreachable or
        // timeout" message, not as an HTTP error from the service.
        moovStatus = 500;
        charge(token, debit("r2", 100)).andExpect(status().isOk())
            .andExpect(jsonPath("$.status").value("FAILED"))
            .andExpect(jsonPath("$.message").value(startsWith("Moov unreachable or timeout: ")));
        moovStatus = 200;
        charge(token, debit("r2", 100)).andExpect(jsonPath("$.status").value("SUCCESS"));
        // Two calls: the failed attempt was not remembered for r2, so the retry was posted to Moov
        // again.
        assertEquals(2, calls.size());
    }

    @Test
    void badBodyGets400WithTheConstraintMessagesAndNoMoovCall() throws Exception {
        // msisdn "123" is too short and 250 is not an allowed amount, so both messages come back
        // sorted and joined with "; ", and nothing is sent to Moov.
        charge(token(), "{\"msisdn\":\"123\",\"amount\":250,\"operationType\":\"debit\",\"requestId\":\"r3\"}")
            .andExpect(status().isBadRequest())
            .andExpect(jsonPath("$.requestId").value("r3"))
            .andExpect(jsonPath("$.status").value("FAILED"))
            .andExpect(jsonPath("$.msisdn").value("123"))
            .andExpect(jsonPath("$.message").value("amount must be 100, 500 or 1000; msisdn must be 11 to 13 digits"
                + " incl. country code, without '+' (229xxxxxxxx or 22901xxxxxxxx)"));
        assertTrue(calls.isEmpty());
    }
}
