/*
 * Not-found business exception built from a message, a cause, a resource id, or a message with a
 * cause.
 */
package com.brisavio.itserr.marketplace.core.web.exception;

import java.util.UUID;

/**
 * Exception class representing a resource not found business exception.
 */
public class WP2ResourceNotFoundException extends WP2BusinessException {

    private static final String EXCEPTION_GENERIC_MESSAGE = "resource not found";
    private static final String EXCEPTION_MESSAGE = "resource with id: '%s' not found";

    public WP2ResourceNotFoundException(String message) {
        super(message);
    }

    /**
     * A cause alone still gets the fixed generic message rather than the cause's text.
     */
    public WP2ResourceNotFoundException(Throwable cause) {
        super(EXCEPTION_GENERIC_MESSAGE, cause);
    }

    /**
     * A null id formats as "resource with id: 'null' not found"; otherwise the UUID's standard
     * string is inserted.
     */
    public WP2ResourceNotFoundException(UUID id) {
        super(EXCEPTION_MESSAGE.formatted(id));
    }

    public WP2ResourceNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

}
