/*
 * Authentication failure in the business exception family; each constructor passes its arguments
 * straight to WP2BusinessException, so the no-argument form gets that class's generic message.
 */
package com.brisavio.itserr.marketplace.core.web.exception;

/**
 * Exception class representing an authentication business exception.
 */
public class WP2AuthenticationException extends WP2BusinessException {

    public WP2AuthenticationException() {
        super();
    }

    public WP2AuthenticationException(String message) {
        super(message);
    }

    public WP2AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }

    public WP2AuthenticationException(Throwable cause) {
        super(cause);
    }

}
