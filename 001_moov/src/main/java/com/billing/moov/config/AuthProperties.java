package com.billing.moov.config;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Configuration {@code auth.*} : secret de signature des jetons, duree de vie
 * des jetons (3600 s par defaut) et clients OAuth autorises (liste vide par
 * defaut).
 */
@ConfigurationProperties(prefix = "auth")
public record AuthProperties(String jwtSecret, Long tokenTtlSeconds, List<Client> clients) {

    /**
     * Compact constructor: a missing TTL becomes 3600 s and missing clients an empty list, so
     * neither accessor ever returns null.
     */
    public AuthProperties {
        if (tokenTtlSeconds == null) {
            tokenTtlSeconds = 3600L;
        }
        clients = clients == null ? List.of() : clients;
    }

    public record Client(String clientId, String clientSecret) {
    }
}
