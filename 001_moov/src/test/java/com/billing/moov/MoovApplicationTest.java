/*
 * Checks the startup guard on auth.jwt-secret. A 31-character ASCII secret stops the start with
 * the given message. Sixteen "é" characters, each two bytes in UTF-8, let it start, so the length
 * is counted in bytes, not characters.
 */
package com.billing.moov;

import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;

class MoovApplicationTest {

    @Test
    void jwtSecretIsCountedInBytesAndUnder32StopsTheStart() {
        assertThatThrownBy(() -> SpringApplication.run(MoovApplication.class,
                "--server.port=0", "--auth.jwt-secret=0123456789abcdef0123456789abcde"))
            .rootCause()
            .hasMessage("auth.jwt-secret doit etre defini (au moins 32 caracteres) dans config/application.properties");
        // 16 two-byte characters make 32 bytes: the service starts.
        SpringApplication.run(MoovApplication.class, "--server.port=0", "--auth.jwt-secret=" + "\u00e9".repeat(16))
            .close();
    }
}
