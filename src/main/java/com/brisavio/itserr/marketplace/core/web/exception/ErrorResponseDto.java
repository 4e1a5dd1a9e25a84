/*
 * Record carrying error messages, stack trace lines and request URI.
 */
package com.brisavio.itserr.marketplace.core.web.exception;

import java.util.List;

public record ErrorResponseDto(List<String> messages, List<String> stackTrace, String requestUri) {
}
