package com.brisavio.itserr.marketplace.core.web.exception;

/**
 * Exception class wrapping a failure raised during an execution.
 */
public class WP2ExecutionException extends WP2BusinessException {

    private static final long serialVersionUID = 1L;

    /**
     * Has no handler of its own, so it is answered as a generic business error with 500. The
     * message comes from the cause.
     */
    public WP2ExecutionException(Throwable cause) {
        super(cause);
    }
}
