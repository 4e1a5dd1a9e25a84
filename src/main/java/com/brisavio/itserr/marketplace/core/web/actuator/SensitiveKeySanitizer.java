/*
 * Masks actuator values whose key fully matches any of a set of regular expressions, ignoring
 * case, by replacing the value with one fixed string. The patterns are compiled once, at
 * construction, and reused on every apply call.
 */
package com.brisavio.itserr.marketplace.core.web.actuator;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.springframework.boot.actuate.endpoint.SanitizableData;
import org.springframework.boot.actuate.endpoint.SanitizingFunction;
import org.springframework.lang.NonNull;

/**
 * A sanitizing function that replaces the value of sensitive keys with a sanitized value.
 * The keys are specified as a list of regular expressions.
 */
public class SensitiveKeySanitizer implements SanitizingFunction {

    /**
     * Compiled once so that each apply call only runs matchers; their order does not matter
     * because any single match is enough.
     */
    private final Pattern[] keysToSanitize;
    private final String sanitizedValue;

    public SensitiveKeySanitizer(String[] keysToSanitize, String sanitizedValue) {
        this.keysToSanitize = createPatterns(keysToSanitize);
        this.sanitizedValue = sanitizedValue;
    }

    private static Pattern[] createPatterns(String... keysToSanitize) {
        // Each expression must match the whole key, because matches() is used rather than find().
        // For example, "password" masks "PASSWORD" but not "db.password". A malformed expression
        // makes construction fail with PatternSyntaxException.
        return Arrays.stream(keysToSanitize).map(key -> Pattern.compile(key, Pattern.CASE_INSENSITIVE))
                .toArray(Pattern[]::new);
    }

    @Override
    public @NonNull SanitizableData apply(@NonNull SanitizableData data) {
        // Null and non-String values, such as numbers or nested maps, pass through unchanged even
        // when the key matches.
        if (data.getValue() == null || !(data.getValue() instanceof String)) {
            return data;
        }

        boolean matchesAnyPattern = Arrays.stream(keysToSanitize)
                .anyMatch(pattern -> pattern.matcher(data.getKey()).matches());

        if (matchesAnyPattern) {
            return data.withValue(sanitizedValue);
        }
       return data;
    }

}
