package com.brisavio.itserr.marketplace.core.web.exception;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.context.request.WebRequest;

/**
 * Utility class for exceptions and {@link ResponseEntity} creation.
 */
@Slf4j
public class ExceptionUtils {

    /**
     * The %s is filled with the request's toString(), so what gets logged depends on the request
     * implementation.
     */
    private static final String LOG_ERROR_MESSAGE = "Error occurred for request: %s";

    /**
     * Static helpers only; this class is never instantiated.
     */
    private ExceptionUtils() {}

    /**
     * Log an error for the provided {@link Exception}.
     *
     * @param ex      the {@link Exception}
     * @param request the {@link WebRequest} involved in the {@link Exception}
     */
    public static void logError(Exception ex, WebRequest request) {
        String errorMessage = LOG_ERROR_MESSAGE.formatted(request);
        log.error(errorMessage, ex);
    }

    /**
     * Create a {@link ResponseEntity} with a single error message.
     *
     * @param httpStatus the {@link HttpStatus}
     * @param message    the error message
     * @return the {@link ResponseEntity} with a single error message
     */
    public static ResponseEntity<ErrorResponseDto> createResponseEntityError(HttpStatus httpStatus, String message) {
        // List.of throws NullPointerException on a null message, so callers must pass a non-null
        // string.
        return createResponseEntityError(httpStatus, List.of(message));
    }

    /**
     * Create a {@link ResponseEntity} with the error messages.
     *
     * @param httpStatus the {@link HttpStatus}
     * @param messages    the error messages
     * @return the {@link ResponseEntity} with the error messages
     */
    public static ResponseEntity<ErrorResponseDto> createResponseEntityError(HttpStatus httpStatus, List<String> messages) {
        // This variant has no request, so the body always has an empty stack trace and no request
        // URI.
        ErrorResponseDto errorResponseDto = new ErrorResponseDto(messages, List.of(), "");
        return ResponseEntity.status(httpStatus).body(errorResponseDto);
    }

    /**
     * Log an error for the provided {@link Exception}.
     *
     * @param ex      the {@link Exception}
     * @param request the {@link HttpServletRequest} involved in the {@link Exception}
     */
    public static void logError(Exception ex, HttpServletRequest request) {
        String errorMessage = LOG_ERROR_MESSAGE.formatted(request);
        log.error(errorMessage, ex);
    }

    /**
     * Create a {@link ResponseEntity} with a single error message for the provided {@link Exception}.
     *
     * @param httpStatus the {@link HttpStatus}
     * @param message    the error message
     * @param ex         the {@link Exception} that generated the error
     * @param request the {@link HttpServletRequest} involved in the {@link Exception}
     * @return the {@link ResponseEntity} with the error message
     */
    public static ResponseEntity<ErrorResponseDto> createResponseEntityError(HttpStatus httpStatus,
                                                                             String message,
                                                                             Exception ex,
                                                                             HttpServletRequest request) {
        return createResponseEntityError(httpStatus, List.of(message), ex, request);
    }

    /**
     * Create a {@link ResponseEntity} with error messages for the provided {@link Exception}.
     *
     * @param httpStatus the {@link HttpStatus}
     * @param messages    the error messages
     * @param ex         the {@link Exception} that generated the error
     * @param request the {@link HttpServletRequest} involved in the {@link Exception}
     * @return the {@link ResponseEntity} with the error messages
     */
    public static ResponseEntity<ErrorResponseDto> createResponseEntityError(HttpStatus httpStatus,
                                                                             List<String> messages,
                                                                             Exception ex,
                                                                             HttpServletRequest request) {
        // getRequestURI returns the path without the query string, e.g. "/items" for
        // "/items?page=2".
        String requestUri = request.getRequestURI();

        // The stack trace is always sent empty, so exception details only reach the log.
        ErrorResponseDto errorResponseDto = new ErrorResponseDto(messages, List.of(), requestUri);
        return ResponseEntity.status(httpStatus).body(errorResponseDto);
    }

}
