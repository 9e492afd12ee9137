/*
 * Sets up stateless bearer-token security around one shared HMAC key. jwtKey checks the configured
 * secret and builds the key, and both the encoder and the HS256-only decoder use it, so tokens
 * issued here verify here. Only POST /oauth/token is open; every other request needs a valid JWT.
 * Authentication and access failures get a JSON error body shaped like a ChargeResponse.
 */
package com.billing.moov.config;

import com.nimbusds.jose.jwk.source.ImmutableSecret;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.oauth2.jose.jws.MacAlgorithm;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.JwtEncoder;
import org.springframework.security.oauth2.jwt.NimbusJwtDecoder;
import org.springframework.security.oauth2.jwt.NimbusJwtEncoder;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.access.AccessDeniedHandler;

@Configuration
@EnableWebSecurity
public class SecurityConfig {

    private static final Logger log = LoggerFactory.getLogger(SecurityConfig.class);

    @Bean
    SecretKey jwtKey(AuthProperties props) {
        String secret = props.jwtSecret();
        // Counts UTF-8 bytes rather than characters, because HS256 needs a key of at least 256
        // bits; a missing or shorter secret stops startup here instead of failing at the first
        // signing.
        if (secret == null || secret.getBytes(StandardCharsets.UTF_8).length < 32) {
            throw new IllegalStateException("auth.jwt-secret doit etre defini (au moins 32 caracteres) dans config/application.properties");
        }
        // An empty client list only logs a warning, so the service still starts; AuthProperties
        // makes sure the list is never null.
        if (props.clients().isEmpty()) {
            log.warn("Aucun client OAuth configure (auth.clients[0].client-id / client-secret) : personne ne pourra obtenir de jeton");
        }
        return new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
    }

    @Bean
    JwtEncoder jwtEncoder(SecretKey jwtKey) {
        return new NimbusJwtEncoder(new ImmutableSecret<>(jwtKey));
    }

    @Bean
    JwtDecoder jwtDecoder(SecretKey jwtKey) {
        // Pinning HS256 makes the decoder reject tokens whose header names any other algorithm.
        return NimbusJwtDecoder.withSecretKey(jwtKey).macAlgorithm(MacAlgorithm.HS256).build();
    }

    @Bean
    SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        AuthenticationEntryPoint unauthorized = (req, res, ex) -> {
            // A 401 for bearer authentication carries this challenge header, and it is set before
            // the body is written.
            res.setHeader("WWW-Authenticate", "Bearer");
            writeJson(res, HttpStatus.UNAUTHORIZED, "Unauthorized");
        };
        AccessDeniedHandler forbidden = (req, res, ex) ->
                writeJson(res, HttpStatus.FORBIDDEN, "Forbidden");

        // CSRF is disabled and no session is created, so each protected request must carry its own
        // token. Both handlers are registered in general exception handling and on the resource
        // server, so a missing token and a rejected token get the same JSON reply.
        http.csrf(csrf -> csrf.disable())
                .sessionManagement(s -> s.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .authorizeHttpRequests(a -> a
                        .requestMatchers(HttpMethod.POST, "/oauth/token").permitAll()
                        .anyRequest().authenticated())
                .exceptionHandling(e -> e
                        .authenticationEntryPoint(unauthorized)
                        .accessDeniedHandler(forbidden))
                .oauth2ResourceServer(o -> o
                        .jwt(Customizer.withDefaults())
                        .authenticationEntryPoint(unauthorized)
                        .accessDeniedHandler(forbidden));
        return http.build();
    }

    /** Writes an error body in the ChargeResponse shape. */
    private static void writeJson(HttpServletResponse res, HttpStatus status, String message) throws IOException {
        res.setStatus(status.value());
        res.setContentType("application/json");
        res.setCharacterEncoding("UTF-8");
        // The message is written into the JSON unescaped, so it must not contain quotes or
        // backslashes; both callers pass a single plain word.
        res.getWriter().write("{\"requestId\":null,\"status\":\"FAILED\",\"msisdn\":null,\"message\":\"" + message + "\"}");
    }
}
