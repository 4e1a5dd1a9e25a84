/*
 * Authorization failure in the business exception family; each constructor delegates unchanged to
 * WP2BusinessException, so the no-argument form carries that class's generic message.
 */
package com.brisavio.itserr.marketplace.core.web.exception;

/**
 * Exception class representing an authorization business exception.
 */
public class WP2AuthorizationException extends WP2BusinessException {

    public WP2AuthorizationException() {
        super();
    }

    public WP2AuthorizationException(String message) {
        super(message);
    }

    public WP2AuthorizationException(String message, Throwable cause) {
        super(message, cause);
    }

    public WP2AuthorizationException(Throwable cause) {
        super(cause);
    }

}
