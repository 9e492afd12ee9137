/*
 * Binds the auth.* properties: the JWT signing secret, the token lifetime in seconds and the list
 * of OAuth client id and secret pairs.
 */
package com.billing.moov.config;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "auth")
public record AuthProperties(String jwtSecret, Long tokenTtlSeconds, List<Client> clients) {

    public record Client(String clientId, String clientSecret) {}

    /**
     * Fills defaults when a property is absent: 3600 seconds of token lifetime, and an empty
     * client list so callers never get null.
     */
    public AuthProperties {
        if (tokenTtlSeconds == null) tokenTtlSeconds = 3600L;
        if (clients == null) clients = List.of();
    }
}
