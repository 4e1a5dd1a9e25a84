/*
 * Cross-parameter constraint on a method's arguments. When the second argument is a
 * PutIdParameterBody, the first argument's toString() must equal the body's putId; otherwise one
 * violation is reported on the node named by the annotation's pathIdParam. Fewer than two
 * arguments, a null in either position, or a second argument of another type all pass.
 */
package com.brisavio.itserr.marketplace.core.web.validation;

import com.brisavio.itserr.marketplace.core.web.dto.PutIdParameterBody;
import com.brisavio.itserr.marketplace.core.web.validation.annotation.ValidPutIdParameters;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.constraintvalidation.SupportedValidationTarget;
import jakarta.validation.constraintvalidation.ValidationTarget;

@SupportedValidationTarget(ValidationTarget.PARAMETERS)
public class PutIdParametersValidator implements ConstraintValidator<ValidPutIdParameters, Object[]> {

    private String pathIdParam;

    @Override
    public void initialize(ValidPutIdParameters constraintAnnotation) {
        ConstraintValidator.super.initialize(constraintAnnotation);
        pathIdParam = constraintAnnotation.pathIdParam();
    }

    @Override
    public boolean isValid(Object[] value, ConstraintValidatorContext context) {
        context.disableDefaultConstraintViolation();
        if (value == null || value.length < 2) {
            return true;
        }

        if (value[0] == null || value[1] == null) {
            return true;
        }

        if (value[1] instanceof PutIdParameterBody body) {
            // Comparison is by string form: a path id of 42 gives "42", which matches a putId
            // equal to "42" but not "042".
            if (!value[0].toString().equals(body.getPutId())) {
                context.buildConstraintViolationWithTemplate("{validation.annotation.ValidPutIdParameters.message}")
                        .addPropertyNode(pathIdParam)
                        .addConstraintViolation();
                return false;
            }
        }

        return true;
    }
}
