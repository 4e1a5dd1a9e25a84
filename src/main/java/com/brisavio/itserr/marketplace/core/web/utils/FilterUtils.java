package com.brisavio.itserr.marketplace.core.web.utils;

import com.brisavio.itserr.marketplace.core.web.bean.FilterValidationError;
import com.brisavio.itserr.marketplace.core.web.bean.QueryFilter;
import com.brisavio.itserr.marketplace.core.web.enums.FilterOperator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;

/**
 * Utility class for query filters<br>
 * Offers methods for building and validating filters from their string representation
 */
public final class FilterUtils {

    public static final String DEFAULT_FILTER_SEPARATOR = "&";
    public static final String DEFAULT_VALUE_SEPARATOR = ",";
    /**
     * A filter using one of these operators may carry only a single value.
     */
    public static final EnumSet<FilterOperator> RANGE_FILTER_OPERATORS = EnumSet.of(FilterOperator.GT, FilterOperator.GTE, FilterOperator.LT, FilterOperator.LTE);

    /**
     * Codes are formatted with the caller's prefix. For example, prefix "x_error" gives
     * "x_error_query_filter_blank_key".
     */
    private static final String ERROR_INVALID_KEY_VALUE_PAIR_FORMAT = "%s_query_filter_invalid_key_value_pair";
    private static final String ERROR_BLANK_KEY_FORMAT = "%s_query_filter_blank_key";
    private static final String ERROR_BLANK_VALUE_FORMAT = "%s_query_filter_blank_value";
    private static final String ERROR_INVALID_VALUE_FORMAT = "%s_query_filter_invalid_value";
    private static final String ERROR_MULTIPLE_VALUE_FORMAT = "%s_query_filter_multiple_value";
    private static final String ERROR_INVALID_OPERATOR_FORMAT = "%s_query_filter_invalid_operator";

    /**
     * Throwing here also blocks instantiation through reflection.
     */
    private FilterUtils() {
        throw new UnsupportedOperationException("FilterUtils cannot be instantiated");
    }

    /**
     * Performs a set of validations on the provided string representing a list of filters
     *
     * @param filters          The filters to validate. In this case these are set of key value pairs,
     *                         where alone in each pair the key remains unique and the value can contain identical elements (for simple filters it generally is a single value)
     *                         joined (key value pair elements and values) by the provided separators. Valid formatting are like filter=value or filter>value or filter<value
     * @param separator        The filters separator. If {@code null} defaults to {@link #DEFAULT_FILTER_SEPARATOR}
     * @param keyValueSeparator The key value elements separator. If {@code null} defaults to {@link FilterOperator#getFilterOperatorRegex()}
     * @param valueSeparator   The filter values separator. If {@code null} defaults to {@link #DEFAULT_VALUE_SEPARATOR}
     * @param errorPrefix      A prefix for every error message code for easier i18n
     * @return A list of validation errors
     */
    @NonNull
    public static List<FilterValidationError> validateQueryFilters(String filters, String separator, String keyValueSeparator, String valueSeparator, String errorPrefix) {
        // Null or empty input yields no errors. A blank but non-empty string is still split and
        // checked.
        if (filters == null || filters.isEmpty()) {
            return Collections.emptyList();
        }

        List<FilterValidationError> filterValidationErrors = new ArrayList<>();
        // Separators are regular expressions passed to String.split, so metacharacters must be
        // escaped. Trailing empty parts are dropped, so "a=1&" yields a single filter.
        String[] filterKeyValues = filters.split(Optional.ofNullable(separator).orElse(DEFAULT_FILTER_SEPARATOR));
        String keyValueSeparatorToUse = Optional.ofNullable(keyValueSeparator).orElse(FilterOperator.getFilterOperatorRegex());
        String valueSeparatorToUse = Optional.ofNullable(valueSeparator).orElse(DEFAULT_VALUE_SEPARATOR);

        // The loop index is the filter's position after splitting, and it is reported as the error
        // index.
        for (int i = 0; i < filterKeyValues.length; i++) {
            String filter = filterKeyValues[i];

            FilterOperator operator;
            try {
                // The operator is resolved from the whole filter text. If it is unrecognised, the
                // remaining checks for that filter are skipped.
                operator = FilterOperator.getFilterOperator(filter);
            } catch (IllegalArgumentException ex) {
                filterValidationErrors.add(FilterValidationError.builder()
                        .index(i)
                        .property("operator")
                        .error(ERROR_INVALID_OPERATOR_FORMAT.formatted(errorPrefix))
                        .build());
                continue;
            }

            // Splitting without a limit means "a=b=c" yields three parts. "a=" yields one part,
            // because the trailing empty part is dropped. Both are reported as an invalid pair
            // rather than a blank value.
            String[] filterKeyValue = filter.split(keyValueSeparatorToUse);
            if (filterKeyValue.length != 2) {
                filterValidationErrors.add(FilterValidationError.builder()
                        .index(i)
                        .property("filter")
                        .error(ERROR_INVALID_KEY_VALUE_PAIR_FORMAT.formatted(errorPrefix))
                        .build());
            } else if (StringUtils.isBlank(filterKeyValue[0])) {
                // Reached for input such as "=x", which splits into "" and "x".
                filterValidationErrors.add(
                        FilterValidationError.builder()
                                .index(i)
                                .property("key")
                                .error(ERROR_BLANK_KEY_FORMAT.formatted(errorPrefix))
                                .build());
            } else if (StringUtils.isBlank(filterKeyValue[1])) {
                // Reached for input such as "a= ", where the value is whitespace only.
                filterValidationErrors.add(
                        FilterValidationError.builder()
                                .index(i)
                                .property("value")
                                .error(ERROR_BLANK_VALUE_FORMAT.formatted(errorPrefix))
                                .build());
            } else {
                // "a=1,,2" gives "1", "" and "2", which is an invalid value. "a=1," gives only "1"
                // and passes.
                String[] values = filterKeyValue[1].split(valueSeparatorToUse);
                // Single-value filters skip both the blank-element check and the range-operator
                // check.
                if (values.length > 1) {
                    if (StringUtils.isAnyBlank(values)) {
                        filterValidationErrors.add(FilterValidationError.builder()
                                .index(i)
                                .property("value")
                                .error(ERROR_INVALID_VALUE_FORMAT.formatted(errorPrefix))
                                .build());
                    } else if (RANGE_FILTER_OPERATORS.contains(operator)) {
                        // For example, "price>1,2" uses a range operator with two values.
                        filterValidationErrors.add(FilterValidationError.builder()
                                .index(i)
                                .property("value")
                                .error(ERROR_MULTIPLE_VALUE_FORMAT.formatted(errorPrefix))
                                .build());
                    }
                }
            }
        }

        return filterValidationErrors;
    }

    /**
     * Builds a list of filters from the provided string
     *
     * @param filters          The filters to build. In this case these are set of key value pairs,
     *                         where alone in each pair the key remains unique and the value can contain  identical elements (for simple filters it generally is a single value)
     *                         joined (key value pair elements and values) by the provided separators. Valid formatting are like filter=value or filter>value or filter<value
     * @param separator        The filters separator. If {@code null} defaults to {@link #DEFAULT_FILTER_SEPARATOR}
     * @param keyValueSeparator The key value elements separator. If {@code null} defaults to {@link FilterOperator#getFilterOperatorRegex()}
     * @param valueSeparator   The filter values separator. If {@code null} defaults to {@link #DEFAULT_VALUE_SEPARATOR}
     * @param fieldNameMap     A map for replacing values of the filter keys
     * @return The list of built filters
     */
    @NonNull
    public static List<QueryFilter> buildQueryFilters(String filters, String separator, String keyValueSeparator, String valueSeparator, @Nullable Map<String, String> fieldNameMap) {
        // No validation happens here. Entries without a key-value separator are skipped silently.
        List<QueryFilter> queryFilters = new ArrayList<>();
        if (StringUtils.isNotBlank(filters)) {
            String keyValueSeparatorToUse = Optional.ofNullable(keyValueSeparator).orElse(FilterOperator.getFilterOperatorRegex());
            String valueSeparatorToUse = Optional.ofNullable(valueSeparator).orElse(DEFAULT_VALUE_SEPARATOR);
            // Only the whole input is trimmed. Individual entries and values keep their
            // surrounding spaces.
            Arrays.stream(filters.trim().split(Optional.ofNullable(separator).orElse(DEFAULT_FILTER_SEPARATOR)))
                    .map(s -> Pair.of(s, s.split(keyValueSeparatorToUse, 2)))
                    .forEach(resultPair -> {
                        String[] filterKeyValue = resultPair.getRight();
                        if (filterKeyValue.length == 2) {
                            String fieldName = filterKeyValue[0];
                            // Arrays.asList returns a fixed-size list, so the filter values cannot
                            // be added to or removed.
                            List<String> values = Arrays.asList(filterKeyValue[1].split(valueSeparatorToUse));

                            // Only keys present in the map are renamed. All other keys pass
                            // through unchanged.
                            if (fieldNameMap != null && fieldNameMap.containsKey(fieldName)) {
                                fieldName = fieldNameMap.get(fieldName);
                            }

                            // This may throw IllegalArgumentException, as the catch in
                            // validateQueryFilters shows. It is not caught here, so input should
                            // pass validateQueryFilters first.
                            FilterOperator operator = FilterOperator.getFilterOperator(resultPair.getLeft());

                            queryFilters.add(QueryFilter.builder()
                                    .fieldName(fieldName)
                                    .operator(operator)
                                    .filterValues(values)
                                    .build());
                        }
                    });
        }

        return queryFilters;
    }

    /**
     * Joins the given list of values
     *
     * @param valueSeparator The separator to use for joining values. If {@code null} defaults to {@link #DEFAULT_VALUE_SEPARATOR}.
     * @param values         The list of values to join. It it is {@code null} or empty then returns an empty string.
     * @return The joined values
     */
    @NonNull
    public static String combineValues(String valueSeparator, List<String> values) {
        // For example, ["a", "b"] with a null separator gives "a,b". A null or empty list gives
        // "".
        return values != null && !values.isEmpty() ? StringUtils.join(values, Optional.ofNullable(valueSeparator).orElse(DEFAULT_VALUE_SEPARATOR)) : "";
    }
}
