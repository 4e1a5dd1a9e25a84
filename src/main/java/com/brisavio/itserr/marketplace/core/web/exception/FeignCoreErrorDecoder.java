/*
 * Turns a failed Feign response into an exception. When client error replay is on, it reads the
 * body, parses it as an ErrorResponseDto and wraps it with the response status in a
 * WP2FeignClientException, logging any read or parse failure as a warning. Otherwise, or after
 * such a failure, it builds a FeignException and maps 401, 404 and 409 to matching business
 * exceptions, returning the FeignException itself for any other status.
 */
package com.brisavio.itserr.marketplace.core.web.exception;

import com.fasterxml.jackson.databind.ObjectMapper;

import feign.FeignException;
import feign.Response;
import feign.codec.ErrorDecoder;

import java.io.InputStream;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;

/**
 * Feign {@link ErrorDecoder} implementation for handling HTTP errors.
 */
@RequiredArgsConstructor
@Slf4j
public class FeignCoreErrorDecoder implements ErrorDecoder {

    private final ObjectMapper objectMapper;
    /**
     * When true, decode first tries to pass the downstream error body through instead of mapping
     * by status alone.
     */
    private final boolean enableClientErrorReplay;

    private static final int HTTP_UNAUTHORIZED = 401;
    private static final int HTTP_NOT_FOUND = 404;
    private static final int HTTP_CONFLICT = 409;

    @Override
    public Exception decode(final String methodKey, Response response) {
        if (enableClientErrorReplay) {
            try (InputStream responseInputStream = response.body().asInputStream()) {
                // Any failure opening or parsing the body is caught below, and decoding falls
                // through to the status mapping, which still gets the body read here.
                byte[] body = responseInputStream.readAllBytes();
                response = response.toBuilder().body(body).build();
                ErrorResponseDto errorResponseDto = objectMapper.readValue(body, ErrorResponseDto.class);
                // A status code HttpStatus cannot resolve, such as 599, is reported as 500.
                return new WP2FeignClientException(
                        Optional.ofNullable(HttpStatus.resolve(response.status())).orElse(HttpStatus.INTERNAL_SERVER_ERROR),
                        errorResponseDto);
            } catch (Exception ex) {
                log.warn("Error decoding response", ex);
            }
        }
        FeignException feignException = FeignException.errorStatus(methodKey, response);
        // For example a 500 makes the switch yield null, so orElse returns the plain
        // FeignException and the error log below is skipped; only the three mapped statuses are
        // logged here.
        return Optional.<WP2BusinessException>ofNullable(switch (response.status()) {
                    case HTTP_UNAUTHORIZED -> new WP2AuthenticationException("", feignException);

                    case HTTP_NOT_FOUND -> new WP2ResourceNotFoundException("Resource not found", feignException);

                    case HTTP_CONFLICT -> new WP2DuplicateResourceException(List.of("Resource already exists"), feignException);

                    default -> null;
                })
                .map(ex -> {
                    log.error("Feign client error", feignException);
                    return (Exception) ex;
                })
                .orElse(feignException);
    }

}
