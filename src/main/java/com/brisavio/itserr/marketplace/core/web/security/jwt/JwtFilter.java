package com.brisavio.itserr.marketplace.core.web.security.jwt;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpHeaders;
import org.springframework.lang.NonNull;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Filter for the JWT authentication.
 * <p>This filter is a Spring web filter that is executed for every request.</p>
 * <p>The filter checks the Authorization header and set the JWT token in the concurrent holding context
 * {@link JwtTokenHolder} for later parsing at need.
 */
@Slf4j
public class JwtFilter extends OncePerRequestFilter {

    private final Optional<JwtTokenVerifier> jwtVerifier;

    /**
     * Filter for the JWT authentication.
     * @param jwtVerifier Verifier of the token; when present, a token that fails it is not set in the holder.
     */
    public JwtFilter(final Optional<JwtTokenVerifier> jwtVerifier) {
        this.jwtVerifier = jwtVerifier;
    }

    /**
     * Filter for the JWT authentication.
     * @param request HTTP request.
     * @param response HTTP response.
     * @param filterChain Filter chain.
     * @throws ServletException Error in filter logic.
     * @throws IOException Error in filter logic.
     */
    @Override
    protected void doFilterInternal(
        @NonNull
        final HttpServletRequest request,
        @NonNull
        final HttpServletResponse response,
        @NonNull
        final FilterChain filterChain) throws ServletException, IOException {
        // Reset the token in the context holder
        JwtTokenHolder.setToken(null);
        // Handle the Authorization header to set the token in the holder
        try {
            handleAuthorizationHeader(request);
            // Continue filter processing
            filterChain.doFilter(request, response);
        } finally {
            // Reset token in the context holder
            JwtTokenHolder.setToken(null);
        }
    }

    /**
     * Parses the Authorization header and if valid set the extracted JWT token in the token holder.
     * <p>To avoid security issues, exceptions, log messages and logged values are sanitized and non-verbose.</p>
     * @param request HTTP request.
     */
    private void handleAuthorizationHeader(
        @NonNull
        final HttpServletRequest request) {
        final String authorization = request.getHeader(HttpHeaders.AUTHORIZATION);
        // No or blank Authorization header
        if (authorization == null || authorization.isBlank()) {
            log.debug("No or blank Authorization header found");
        } else try {
            log.debug("Checking authorization header for JWT token");
            final String token = JwtUtils.getBearerTokenFromAuthorizationHeader(authorization);
            if (jwtVerifier.isPresent()) {
                jwtVerifier.get().verify(token);
            }
            log.debug("JWT Token found: setting in the holding context");
            JwtTokenHolder.setToken(token);
        } catch (final Exception e) {
            // We don't log the exception or the header as they might contain sensitive information
            log.debug("Invalid Authorization header (value not logged for security reasons)");
        }
    }
}
