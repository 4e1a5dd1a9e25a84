package com.brisavio.itserr.marketplace.core.web.security.jwt;

import lombok.Builder;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * JWT verifier properties.
 *
 * @param jwkSetUri URI where the identity provider publishes its signing keys (JWK set)
 */
@ConfigurationProperties(prefix = JwtVerifierProperties.PROPERTY_PREFIX)
@Builder
public record JwtVerifierProperties(String jwkSetUri) {

    /**
     * The verifier itself is on only when web.security.jwt-verifier.enabled is true.
     */
    public static final String PROPERTY_PREFIX = "web.security.jwt-verifier";
}
