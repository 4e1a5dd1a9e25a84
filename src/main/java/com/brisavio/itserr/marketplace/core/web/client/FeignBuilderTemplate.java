/*
 * Holds the Feign components shared by all clients and hands out a new Feign.Builder preset with
 * them. Per-client settings are then added to that builder. The two JWT interceptors are exposed
 * so that callers can choose one per client.
 */
package com.brisavio.itserr.marketplace.core.web.client;

import com.brisavio.itserr.marketplace.core.web.security.jwt.JwtRequestInterceptor;

import feign.Client;
import feign.Contract;
import feign.Feign;
import feign.Retryer;
import feign.codec.Decoder;
import feign.codec.Encoder;
import feign.micrometer.MicrometerCapability;
import feign.micrometer.MicrometerObservationCapability;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Builder
@AllArgsConstructor
public class FeignBuilderTemplate {

    private final Client client;
    private final Encoder encoder;
    private final Decoder decoder;
    private final Contract contract;
    /**
     * Feign's own retryer; it is separate from any Resilience4j retry added per client.
     */
    private final Retryer retryer;
    private final MicrometerObservationCapability micrometerObservationCapability;
    private final MicrometerCapability micrometerCapability;
    @Getter
    private final JwtRequestInterceptor jwtRequestInterceptor;
    @Getter
    private final JwtRequestInterceptor jwtLenientRequestInterceptor;

    /**
     * A new builder is created on each call, so interceptors or capabilities added for one client
     * do not reach another; the component instances themselves are shared.
     */
    public Feign.Builder feignBuilder() {
        return Feign.builder()
                .client(client)
                .encoder(encoder)
                .decoder(decoder)
                .contract(contract)
                .retryer(retryer)
                .addCapability(micrometerObservationCapability)
                .addCapability(micrometerCapability);
    }
}
