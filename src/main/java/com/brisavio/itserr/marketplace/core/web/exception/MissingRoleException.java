/*
 * Business exception for a user lacking required roles, with a fixed generic message when only a
 * cause is given.
 */
package com.brisavio.itserr.marketplace.core.web.exception;

import java.util.Set;
import java.util.UUID;

/**
 * Exception class representing a missing role business exception.
 */
public class MissingRoleException extends WP2BusinessException {

    private static final String EXCEPTION_GENERIC_MESSAGE = "User is missing required roles.";
    private static final String EXCEPTION_MESSAGE = "User with id '%s' is missing the following roles: [%s]";

    public MissingRoleException(String message) {
        super(message);
    }

    public MissingRoleException(Throwable cause) {
        super(EXCEPTION_GENERIC_MESSAGE, cause);
    }

    /**
     * For example roles {admin} format as "...roles: [[admin]]", because the set's own toString
     * already adds brackets.
     */
    public MissingRoleException(UUID id, Set<String> roles) {
        super(EXCEPTION_MESSAGE.formatted(id, roles));
    }

}
