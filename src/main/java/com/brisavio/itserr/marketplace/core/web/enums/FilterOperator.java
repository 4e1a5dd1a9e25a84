/*
 * Maps the comparison symbols used in filter strings to enum constants and finds which one splits
 * a filter expression. Both the split regex and the detection try operators from longest to
 * shortest via getSortedValues, so a two-character symbol like <= is recognised before its
 * one-character prefix. A symbol preceded by a backslash is treated as escaped and ignored.
 */
package com.brisavio.itserr.marketplace.core.web.enums;

import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * The FilterOperators that allows filtering.
 */
@Getter
public enum FilterOperator {
    EQ("="),
    LT("<"),
    GT(">"),
    LTE("<="),
    GTE(">=");

    private final String operator;

    FilterOperator(String operator) {
        this.operator = operator;
    }

    /**
     * Exact symbol match by linear scan; an unknown or null symbol falls through to the exception.
     */
    public static FilterOperator byOperator(String operator) {
        for (FilterOperator filterOperator : FilterOperator.values()) {
            if (filterOperator.operator.equals(operator)) {
                return filterOperator;
            }
        }

        throw new IllegalArgumentException("Unknown operator: " + operator);
    }

    /**
     * Builds an alternation such as ((?<!\\)<=)|((?<!\\)>=)|((?<!\\)=)|..., usable to split an
     * expression around its unescaped operator.
     */
    public static String getFilterOperatorRegex() {
        FilterOperator[] sortedValues = getSortedValues();
        StringBuilder regex = new StringBuilder();
        for (FilterOperator filterOperator : sortedValues) {
            if (!regex.isEmpty()) {
                regex.append("|");
            }
            regex.append("((?<!\\\\)").append(filterOperator.operator).append(")");
        }
        return regex.toString();
    }

    public static FilterOperator getFilterOperator(String filterString) {
        if (StringUtils.isNotBlank(filterString)) {
            FilterOperator[] sortedValues = getSortedValues();
            StringBuilder regex = new StringBuilder();
            for (FilterOperator filterOperator : sortedValues) {
                // The whole input must match, with at least one character on each side; for
                // example, price<=10 matches LTE before EQ is tried, while a\=b matches nothing
                // and ends in the exception.
                regex.append(".+(?<!\\\\)").append(filterOperator.operator).append(".+");
                Pattern pattern = Pattern.compile(regex.toString());
                Matcher matcher = pattern.matcher(filterString);
                if (matcher.matches()) {
                    return filterOperator;
                }
                regex.setLength(0);
            }
        }
        throw new IllegalArgumentException("No filter operator found for input: " + filterString);
    }

    private static FilterOperator[] getSortedValues() {
        FilterOperator[] sortedValues = new FilterOperator[FilterOperator.values().length];
        System.arraycopy(FilterOperator.values(), 0, sortedValues, 0, FilterOperator.values().length);
        // Arrays.sort on objects is stable, so equal-length symbols keep declaration order: LTE,
        // GTE, then EQ, LT, GT.
        Arrays.sort(sortedValues, Comparator.comparingInt((FilterOperator fo) -> fo.operator.length()).reversed());
        return sortedValues;
    }
}
