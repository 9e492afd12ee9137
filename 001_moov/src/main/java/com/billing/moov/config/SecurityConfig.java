/*
 * Sets up stateless JWT security signed with HMAC-SHA256. jwtKey checks the configured secret and
 * turns it into one key, which the encoder and decoder beans share, so tokens the encoder signs
 * are the ones the decoder accepts. The filter chain lets only POST /oauth/token through without a
 * token. Both the 401 and 403 paths end in writeJson. The handlers are registered on exception
 * handling and again on the resource server, so bearer-token failures and other access failures
 * give the same JSON body.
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

/**
 * Spring Security :
 * <ul>
 *   <li>API stateless OBLIGATOIREMENT protegee par un jeton Bearer (JWT
 *   HMAC-SHA256) obtenu sur {@code POST /oauth/token} ;</li>
 *   <li>401 : jeton absent / invalide / expire ({@code WWW-Authenticate: Bearer}) ;</li>
 *   <li>403 : jeton valide mais ressource non autorisee (reponse JSON {@code FAILED}) ;</li>
 *   <li>point de terminaison public : {@code POST /oauth/token} uniquement.</li>
 * </ul>
 */
@Configuration
@EnableWebSecurity
public class SecurityConfig {

    private static final Logger log = LoggerFactory.getLogger(SecurityConfig.class);

    /** Cle de signature HS256, derivee du secret configure (au moins 32 octets). */
    @Bean
    SecretKey jwtKey(AuthProperties props) {
        String secret = props.jwtSecret();
        // The length is counted in UTF-8 bytes, not characters, and 32 bytes gives the 256-bit key
        // HS256 needs. A missing or shorter secret throws, so the key bean is never created and
        // startup stops.
        if (secret == null || secret.getBytes(StandardCharsets.UTF_8).length < 32) {
            throw new IllegalStateException(
                "auth.jwt-secret doit etre defini (au moins 32 caracteres) dans config/application.properties");
        }
        // An empty client list is only logged as a warning, and startup goes on.
        if (props.clients().isEmpty()) {
            log.warn("Aucun client OAuth configure (auth.clients[0].client-id / client-secret) : "
                + "personne ne pourra obtenir de jeton");
        }
        // The same UTF-8 bytes that were length-checked above become the raw HMAC key material.
        return new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
    }

    @Bean
    JwtEncoder jwtEncoder(SecretKey jwtKey) {
        return new NimbusJwtEncoder(new ImmutableSecret<>(jwtKey));
    }

    @Bean
    JwtDecoder jwtDecoder(SecretKey jwtKey) {
        // The decoder is fixed to HS256, the algorithm this key was built for, so it matches what
        // the shared key signs.
        return NimbusJwtDecoder.withSecretKey(jwtKey).macAlgorithm(MacAlgorithm.HS256).build();
    }

    @Bean
    SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        AuthenticationEntryPoint unauthorized = (req, res, ex) -> {
            // The header is set before writeJson writes the body, because headers can no longer be
            // added once the response is committed.
            res.setHeader("WWW-Authenticate", "Bearer");
            writeJson(res, HttpStatus.UNAUTHORIZED, "Unauthorized");
        };
        AccessDeniedHandler forbidden =
            (req, res, ex) -> writeJson(res, HttpStatus.FORBIDDEN, "Forbidden");

        // No session is ever created, so every request except the token endpoint must carry its
        // own Bearer token. CSRF protection is turned off because no session cookie exists.
        http.csrf(csrf -> csrf.disable())
            .sessionManagement(s -> s.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
            .authorizeHttpRequests(a -> a
                .requestMatchers(HttpMethod.POST, "/oauth/token").permitAll()
                .anyRequest().authenticated())
            .exceptionHandling(e -> e
                .authenticationEntryPoint(unauthorized)
                .accessDeniedHandler(forbidden))
            .oauth2ResourceServer(o -> o.jwt(Customizer.withDefaults())
                .authenticationEntryPoint(unauthorized)
                .accessDeniedHandler(forbidden));
        return http.build();
    }

    /** Reponse d'erreur JSON au format {@code requestId / status / msisdn / message}. */
    private static void writeJson(HttpServletResponse res, HttpStatus status, String message)
            throws IOException {
        res.setStatus(status.value());
        res.setContentType("application/json");
        res.setCharacterEncoding("UTF-8");
        // The body is built by string concatenation. requestId and msisdn are always null here
        // because no request data is read, and message is one of the two literals passed in above.
        res.getWriter().write(
            "{\"requestId\":null,\"status\":\"FAILED\",\"msisdn\":null,\"message\":\""
                + message + "\"}");
    }
}
