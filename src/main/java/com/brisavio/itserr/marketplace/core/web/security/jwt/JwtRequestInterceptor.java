package com.brisavio.itserr.marketplace.core.web.security.jwt;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpHeaders;

/**
 * Feign interceptor sending the provider's JWT as {@code Authorization: Bearer <token>}, when there is
 * one.
 */
@RequiredArgsConstructor
public class JwtRequestInterceptor implements RequestInterceptor {

    private final JwtProvider jwtProvider;

    @Override
    public void apply(final RequestTemplate template) {
        jwtProvider.getJwt()
            .ifPresent(token -> template.header(HttpHeaders.AUTHORIZATION, JwtUtils.BEARER_PREFIX + token));
    }
}
