/*
 * Binds the moov.* configuration properties into an immutable record: endpoint URL, credentials,
 * the values assembled into USSD_PARAM, and connect and read timeouts.
 */
package com.billing.moov.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "moov")
public record MoovProperties(
        String url,
        String username,
        String password,
        String usercode,
        String serviceCode,
        String productDescription,
        String transactionType,
        int connectTimeoutMs,
        int readTimeoutMs) {}
