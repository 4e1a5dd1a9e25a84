/*
 * Binds settings under web.exception-handler into an immutable record that can also be built
 * through Lombok's builder.
 */
package com.brisavio.itserr.marketplace.core.web.exception;

import lombok.Builder;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Properties used by {@link WP2ExceptionHandler}.
 */
@Builder
@ConfigurationProperties(WP2ExceptionHandlerProperties.PROPERTY_PREFIX)
public record WP2ExceptionHandlerProperties(MethodValidationExceptionProperties methodValidationException) {

    public static final String PROPERTY_PREFIX = "web.exception-handler";

    /**
     * When true, method validation errors that are field errors report the field name instead of
     * the method parameter name.
     */
    public record MethodValidationExceptionProperties(boolean fieldNameOnFieldError) {

    }

}
