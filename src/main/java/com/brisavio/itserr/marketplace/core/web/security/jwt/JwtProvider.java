package com.brisavio.itserr.marketplace.core.web.security.jwt;

import java.util.Optional;

/**
 * Provider of the JWT sent on by outgoing calls.
 */
@FunctionalInterface
public interface JwtProvider {

    /**
     * Gets the JWT to send on.
     * @return the raw token, or empty when there is none and the provider is lenient.
     */
    Optional<String> getJwt();
}
