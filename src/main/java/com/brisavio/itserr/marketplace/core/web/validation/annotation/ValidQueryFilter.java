/*
 * Declares a Bean Validation constraint for parameters and fields, checked by
 * QueryFilterValidator. RUNTIME retention is what lets the validator see it, and message, groups
 * and payload are the members every constraint annotation must declare.
 */
package com.brisavio.itserr.marketplace.core.web.validation.annotation;

import com.brisavio.itserr.marketplace.core.web.validation.QueryFilterValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Validates a query filter string with the separators of the {@code filterPropertyMap} entry named
 * by {@link #configKey()}.
 */
@Target({ElementType.PARAMETER, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = QueryFilterValidator.class)
public @interface ValidQueryFilter {

    // Pointing at the validator's constant keeps the default key defined in one place.
    String configKey() default QueryFilterValidator.DEFAULT_CONFIG_KEY;

    String message() default "{validation.annotation.ValidQueryFilter.message}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
