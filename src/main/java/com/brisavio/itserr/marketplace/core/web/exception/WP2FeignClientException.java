/*
 * Business exception carrying a downstream HTTP status and error body, exposed through Lombok
 * getters so a handler can return them unchanged.
 */
package com.brisavio.itserr.marketplace.core.web.exception;

import java.util.Objects;

import lombok.Getter;

import org.springframework.http.HttpStatus;
import org.springframework.lang.NonNull;

/**
 * Exception class representing a Feign client business exception.
 */
@Getter
public class WP2FeignClientException extends WP2BusinessException {

    private static final String EXCEPTION_GENERIC_MESSAGE = "feign client call failed";

    private final HttpStatus httpStatus;
    private final ErrorResponseDto errorResponseDto;

    public WP2FeignClientException(@NonNull HttpStatus httpStatus, @NonNull ErrorResponseDto dto) {
        super(EXCEPTION_GENERIC_MESSAGE);
        // The NonNull annotations do not enforce anything at runtime, so these checks fail fast
        // with a NullPointerException naming the argument.
        Objects.requireNonNull(httpStatus, "httpStatus must not be null");
        Objects.requireNonNull(dto, "errorResponseDto must not be null");
        this.httpStatus = httpStatus;
        this.errorResponseDto = dto;
    }

}
