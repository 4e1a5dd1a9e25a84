/*
 * Immutable record of three separator strings, with a Lombok-generated builder.
 */
package com.brisavio.itserr.marketplace.core.web.bean;

import lombok.Builder;

@Builder
public record FilterProperties(String separator, String keyValueSeparator, String valueSeparator) {
}
