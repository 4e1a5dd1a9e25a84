/*
 * Unchecked base of the business exceptions, so callers need not declare them.
 */
package com.brisavio.itserr.marketplace.core.web.exception;

/**
 * Generic exception class representing global business exceptions.
 */
public class WP2BusinessException extends RuntimeException {

    private static final String EXCEPTION_MESSAGE = "application generic error";

    public WP2BusinessException() {
        super(EXCEPTION_MESSAGE);
    }

    public WP2BusinessException(String message) {
        super(message);
    }

    /**
     * With only a cause, RuntimeException sets the message to the cause's toString, or null for a
     * null cause.
     */
    public WP2BusinessException(Throwable cause) {
        super(cause);
    }

    public WP2BusinessException(String message, Throwable cause) {
        super(message, cause);
    }

}
