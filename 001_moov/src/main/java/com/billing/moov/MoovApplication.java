package com.billing.moov;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationPropertiesScan;

/** Point d'entree : passerelle de debit Moov (USSD), reglages dans config/application.properties. */
@SpringBootApplication
@ConfigurationPropertiesScan
public class MoovApplication {

    public static void main(String[] args) {
        SpringApplication.run(MoovApplication.class, args);
    }
}
