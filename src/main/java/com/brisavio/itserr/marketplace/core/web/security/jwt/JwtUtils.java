package com.brisavio.itserr.marketplace.core.web.security.jwt;

import org.springframework.lang.NonNull;

/**
 * JWT helpers.
 */
public final class JwtUtils {

    static final String BEARER_PREFIX = "Bearer ";

    /**
     * Private constructor making the class not instantiable.
     */
    private JwtUtils() {
        throw new UnsupportedOperationException("Cannot instantiate");
    }

    /**
     * Gets the token of a {@code Bearer <token>} Authorization header.
     * @param authorization Authorization header value.
     * @return the token.
     * @throws IllegalArgumentException if the header is not a Bearer header with a token.
     */
    @NonNull
    public static String getBearerTokenFromAuthorizationHeader(final String authorization) {
        if (authorization == null || !authorization.regionMatches(true, 0, BEARER_PREFIX, 0, BEARER_PREFIX.length())) {
            throw new IllegalArgumentException("Not a Bearer Authorization header");
        }
        final String token = authorization.substring(BEARER_PREFIX.length()).trim();
        if (token.isEmpty()) {
            throw new IllegalArgumentException("Empty Bearer token");
        }
        return token;
    }
}
