/*
 * Conflict exception for a resource that already exists, built from a cause, a business key or a
 * list of messages; a cause alone gets a fixed generic message.
 */
package com.brisavio.itserr.marketplace.core.web.exception;

import java.util.List;

/**
 * Exception class representing a duplicate resource business exception.
 */
public class WP2DuplicateResourceException extends WP2BusinessException {

    private static final String EXCEPTION_GENERIC_MESSAGE = "resource already exists";
    private static final String EXCEPTION_MESSAGE = "resource with key: '%s' already exists";

    public WP2DuplicateResourceException(Throwable cause) {
        super(EXCEPTION_GENERIC_MESSAGE, cause);
    }

    public WP2DuplicateResourceException(String businessKey) {
        super(EXCEPTION_MESSAGE.formatted(businessKey));
    }

    /**
     * One message is used as is; otherwise they are joined by newlines, so ["a", "b"] gives "a\nb"
     * and an empty list gives an empty message.
     */
    public WP2DuplicateResourceException(List<String> messages) {
        super(messages.size() == 1 ? messages.getFirst() : String.join("\n", messages));
    }

    public WP2DuplicateResourceException(List<String> messages, Throwable cause) {
        super(messages.size() == 1 ? messages.getFirst() : String.join("\n", messages), cause);
    }

}
