/*
 * Class-level Bean Validation check that at most one of the fields named in the ExclusiveMembers
 * annotation holds a non-null value. isValid reads the names from the bean's own annotation and
 * keeps those whose value isNonNull reads as non-null. When two or more remain, it replaces the
 * default violation with one violation per set field, each carrying the annotation's message. A
 * null bean passes.
 */
package com.brisavio.itserr.marketplace.core.web.validation;

import com.brisavio.itserr.marketplace.core.web.validation.annotation.ExclusiveMembers;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.springframework.util.ReflectionUtils;

public class ExclusiveMembersValidator implements ConstraintValidator<ExclusiveMembers, Object> {
    private String message;

    @Override
    public void initialize(final ExclusiveMembers ann) {
        message = ann.message();
    }

    @Override
    public boolean isValid(final Object bean, final ConstraintValidatorContext ctx) {
        if (bean == null) {
            return true;
        }
        ExclusiveMembers annotation = bean.getClass().getAnnotation(ExclusiveMembers.class);
        String[] fields = annotation.fields();

        // Example: fields {a, b, c} with a and c set gives [a, c], so two violations are reported,
        // on a and on c; with only b set the list has one name and the bean passes.
        List<String> nonNullFields = Arrays.stream(fields).filter(fieldName -> isNonNull(bean, fieldName)).toList();

        if (nonNullFields.size() > 1) {
            ctx.disableDefaultConstraintViolation();
            for (String fieldName : nonNullFields) {
                ctx.buildConstraintViolationWithTemplate(message)
                        .addPropertyNode(fieldName).addConstraintViolation();
            }
            return false;
        }

        return true;
    }

    /**
     * Names that do not match a field, or values that cannot be read, count as null.
     * Fields declared on the bean's superclasses are found too.
     */
    private boolean isNonNull(final Object bean, final String fieldName) {
        Field field;
        try {
            field = Objects.requireNonNull(ReflectionUtils.findField(bean.getClass(), fieldName));
        } catch (Exception e) {
            return false;
        }

        var originalCanAccess = field.canAccess(bean);
        try {
            field.setAccessible(true);
            return field.get(bean) != null;
        } catch (Exception e) {
            return false;
        } finally {
            // Restores the accessibility the field had before the read, whether or not the read
            // succeeded.
            field.setAccessible(originalCanAccess);
        }
    }
}
