package com.brisavio.itserr.marketplace.core.web.validation.annotation;

import com.brisavio.itserr.marketplace.core.web.validation.PutIdParametersValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Cross-parameter constraint: the path id (first argument) must equal the id of the
 * {@link com.brisavio.itserr.marketplace.core.web.dto.PutIdParameterBody} body (second argument).
 */
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = PutIdParametersValidator.class)
public @interface ValidPutIdParameters {

    /**
     * Name of the path parameter the violation is reported on.
     */
    String pathIdParam();

    String message() default "{validation.annotation.ValidPutIdParameters.message}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
