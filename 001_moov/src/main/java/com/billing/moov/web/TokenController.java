/*
 * Issues signed access tokens in a client-credentials exchange. The client_id and client_secret
 * form fields must form a pair listed in auth.clients. A JwtEncoder then signs an HS256 token
 * whose subject is the client id and which expires tokenTtlSeconds after issue. A failed match
 * gets a 401 with an invalid_client body and no token.
 */
package com.billing.moov.web;

import com.billing.moov.config.AuthProperties;

import java.time.Instant;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.oauth2.jose.jws.MacAlgorithm;
import org.springframework.security.oauth2.jwt.JwsHeader;
import org.springframework.security.oauth2.jwt.JwtClaimsSet;
import org.springframework.security.oauth2.jwt.JwtEncoder;
import org.springframework.security.oauth2.jwt.JwtEncoderParameters;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** {@code POST /oauth/token} : jeton HS256 pour un client de {@code auth.clients}. */
@RestController
public class TokenController {

    private final AuthProperties props;
    private final JwtEncoder encoder;

    public TokenController(AuthProperties props, JwtEncoder encoder) {
        this.props = props;
        this.encoder = encoder;
    }

    @PostMapping("/oauth/token")
    public ResponseEntity<Map<String, Object>> token(
            @RequestParam(name = "client_id", required = false) String clientId,
            @RequestParam(name = "client_secret", required = false) String clientSecret) {
        // A missing field matches no client, so it gets the same 401 as a wrong secret.
        if (clientId == null || clientSecret == null
                || !props.clients().contains(new AuthProperties.Client(clientId, clientSecret))) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(Map.of("error", "invalid_client"));
        }
        // A single Instant feeds both claims, so expiry minus issue time is exactly the TTL: with
        // a TTL of 3600, a token issued at t expires at t + 3600 s.
        Instant now = Instant.now();
        JwtClaimsSet claims = JwtClaimsSet.builder()
            .subject(clientId)
            .issuedAt(now)
            .expiresAt(now.plusSeconds(props.tokenTtlSeconds()))
            .build();
        // The JWS header must name HS256 to match the MAC algorithm; getTokenValue gives the
        // compact JWT string that is returned as access_token.
        String token = encoder.encode(
            JwtEncoderParameters.from(JwsHeader.with(MacAlgorithm.HS256).build(), claims)).getTokenValue();
        // token_type Bearer tells the caller to send the value as "Authorization: Bearer <token>",
        // which /api/charge requires; expires_in is the full TTL in seconds, not the time left.
        return ResponseEntity.ok(Map.of(
            "access_token", token, "token_type", "Bearer", "expires_in", props.tokenTtlSeconds()));
    }
}
