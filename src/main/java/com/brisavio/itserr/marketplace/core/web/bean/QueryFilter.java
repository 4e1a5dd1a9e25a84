/*
 * Immutable record of a field name, a FilterOperator and a list of string values, with a
 * Lombok-generated builder.
 */
package com.brisavio.itserr.marketplace.core.web.bean;

import com.brisavio.itserr.marketplace.core.web.enums.FilterOperator;

import java.util.List;

import lombok.Builder;

@Builder
public record QueryFilter(String fieldName, FilterOperator operator, List<String> filterValues) {
}
