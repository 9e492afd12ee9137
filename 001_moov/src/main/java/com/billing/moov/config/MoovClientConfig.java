package com.billing.moov.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestClient;

/** Client HTTP vers Moov : URL {@code moov.url}, delais et identifiants Basic de {@code moov.*}. */
@Configuration
public class MoovClientConfig {

    @Bean
    RestClient moovRestClient(MoovProperties props) {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(props.connectTimeoutMs());
        factory.setReadTimeout(props.readTimeoutMs());
        // Every call carries the Basic credentials; the service posts to the base URL itself.
        return RestClient.builder()
            .baseUrl(props.url())
            .requestFactory(factory)
            .defaultHeaders(h -> h.setBasicAuth(props.username(), props.password()))
            .build();
    }
}
