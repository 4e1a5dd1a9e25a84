package com.brisavio.itserr.marketplace.core.web.validation.annotation;

import com.brisavio.itserr.marketplace.core.web.validation.ExclusiveMembersValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Class-level constraint: at most one of the named fields may be set.
 */
@Target(ElementType.TYPE)
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = ExclusiveMembersValidator.class)
public @interface ExclusiveMembers {

    /**
     * Names of the mutually exclusive fields.
     */
    String[] fields();

    String message() default "{validation.annotation.ExclusiveMembers.message}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
