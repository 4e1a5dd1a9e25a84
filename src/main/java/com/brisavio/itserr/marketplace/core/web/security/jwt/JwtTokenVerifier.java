package com.brisavio.itserr.marketplace.core.web.security.jwt;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.jwk.source.JWKSourceBuilder;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.proc.ConfigurableJWTProcessor;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;

import java.net.MalformedURLException;
import java.net.URI;
import java.text.ParseException;

import org.springframework.lang.NonNull;

/**
 * Verifies a JWT: its signature against the identity provider's keys published at
 * {@link JwtVerifierProperties#jwkSetUri()}, and its expiry.
 */
public class JwtTokenVerifier {

    private final ConfigurableJWTProcessor<SecurityContext> jwtProcessor = new DefaultJWTProcessor<>();

    public JwtTokenVerifier(@NonNull final JwtVerifierProperties jwtVerifierProperties) {
        final JWKSource<SecurityContext> keySource;
        try {
            keySource = JWKSourceBuilder.create(URI.create(jwtVerifierProperties.jwkSetUri()).toURL()).build();
        } catch (final MalformedURLException e) {
            throw new IllegalArgumentException("Invalid JWK set URI: " + jwtVerifierProperties.jwkSetUri(), e);
        }
        // The default claims verifier rejects an expired (or not yet valid) token.
        jwtProcessor.setJWSKeySelector(new JWSVerificationKeySelector<>(JWSAlgorithm.Family.SIGNATURE, keySource));
    }

    /**
     * Verifies the token.
     * @param token raw JWT.
     * @throws ParseException if the token is not a JWT.
     * @throws BadJOSEException if the signature, the algorithm or the expiry is rejected.
     * @throws JOSEException if the token could not be processed.
     */
    public void verify(@NonNull final String token) throws ParseException, BadJOSEException, JOSEException {
        jwtProcessor.process(token, null);
    }
}
