/*
 * Immutable record of an integer index, a property name and an error text, built via Lombok.
 */
package com.brisavio.itserr.marketplace.core.web.bean;

import lombok.Builder;

@Builder
public record FilterValidationError(int index, String property, String error) {
}
