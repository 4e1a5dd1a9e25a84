package com.brisavio.itserr.marketplace.core.web.security.jwt;

import com.brisavio.itserr.marketplace.core.web.exception.WP2AuthenticationException;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

/**
 * {@link JwtProvider} reading the token of the current request from {@link JwtTokenHolder}.
 * <p>A strict provider fails with {@link WP2AuthenticationException} when there is no token; a lenient
 * one never fails and gives no token.</p>
 */
@RequiredArgsConstructor
public class JwtTokenHolderProvider implements JwtProvider {

    private final boolean lenient;

    @Override
    public Optional<String> getJwt() {
        return lenient ? JwtTokenHolder.getTokenOptional() : Optional.of(JwtTokenHolder.getTokenOrThrow());
    }
}
