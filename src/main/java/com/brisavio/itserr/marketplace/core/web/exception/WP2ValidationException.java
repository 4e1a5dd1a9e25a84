/*
 * Validation business exception; its no-argument form uses a generic validation message instead of
 * the parent's, and the cause-only form takes the cause's toString as message.
 */
package com.brisavio.itserr.marketplace.core.web.exception;

/**
 * Exception class representing a validation business exception.
 */
public class WP2ValidationException extends WP2BusinessException {

    private static final String EXCEPTION_MESSAGE = "validation generic error";

    public WP2ValidationException() {
        super(EXCEPTION_MESSAGE);
    }

    public WP2ValidationException(String message) {
        super(message);
    }

    public WP2ValidationException(Throwable cause) {
        super(cause);
    }

    public WP2ValidationException(String message, Throwable cause) {
        super(message, cause);
    }

}
