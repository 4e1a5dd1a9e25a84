/*
 * Spring-managed validator for query filter strings. initialize looks up the FilterProperties for
 * the annotation's configKey in the injected map and copies its three separators. isValid passes
 * them, with an error prefix, to FilterUtils.validateQueryFilters. It turns each returned error
 * into a violation at its property, inside an iterable at the filter's index. The string is valid
 * only when no errors come back, so a null or empty string passes.
 */
package com.brisavio.itserr.marketplace.core.web.validation;

import com.brisavio.itserr.marketplace.core.web.bean.FilterProperties;
import com.brisavio.itserr.marketplace.core.web.bean.FilterValidationError;
import com.brisavio.itserr.marketplace.core.web.utils.FilterUtils;
import com.brisavio.itserr.marketplace.core.web.validation.annotation.ValidQueryFilter;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class QueryFilterValidator implements ConstraintValidator<ValidQueryFilter, String> {

    public static final String DEFAULT_CONFIG_KEY = "default";
    public static final String FILTER_PROPERTY_MAP_BEAN_NAME = "filterPropertyMap";

    private final Map<String, FilterProperties> filterPropertiesMap;
    private String separator;
    private String keyValueSeparator;
    private String valueSeparator;
    private String errorPrefix;

    public QueryFilterValidator(@Qualifier(FILTER_PROPERTY_MAP_BEAN_NAME) Map<String, FilterProperties> filterPropertiesMap) {
        this.filterPropertiesMap = filterPropertiesMap;
    }

    @Override
    public void initialize(ValidQueryFilter constraintAnnotation) {
        String configKey = constraintAnnotation.configKey();

        // If the map has no entry for the key, the separators keep their current values, null on a
        // fresh instance, and FilterUtils falls back to its defaults.
        Optional.ofNullable(
                filterPropertiesMap.get(configKey)
        ).ifPresent(filterProperties -> {
            this.separator = filterProperties.separator();
            this.keyValueSeparator = filterProperties.keyValueSeparator();
            this.valueSeparator = filterProperties.valueSeparator();
        });

        // Example: configKey "default" gives "default_error", so a blank key is reported as
        // "default_error_query_filter_blank_key".
        errorPrefix = "%s_error".formatted(configKey);
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        context.disableDefaultConstraintViolation();
        List<FilterValidationError> filterValidationErrors = FilterUtils.validateQueryFilters(value, separator, keyValueSeparator, valueSeparator, errorPrefix);
        filterValidationErrors.forEach(error -> context.buildConstraintViolationWithTemplate(error.error())
                .addPropertyNode(error.property())
                .inIterable().atIndex(error.index())
                .addConstraintViolation());

        return filterValidationErrors.isEmpty();
    }
}
