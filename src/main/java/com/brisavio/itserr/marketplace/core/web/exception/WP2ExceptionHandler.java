package com.brisavio.itserr.marketplace.core.web.exception;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.ConstraintViolationException;
import jakarta.validation.ElementKind;
import jakarta.validation.Path;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.catalina.connector.ClientAbortException;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.internal.engine.path.PathImpl;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.context.request.async.AsyncRequestNotUsableException;
import org.springframework.web.method.annotation.HandlerMethodValidationException;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;

/**
 * Exception handlers mapping errors to {@link ResponseEntity}s.
 */
@Slf4j
@RequiredArgsConstructor
public class WP2ExceptionHandler {

    /**
     * Sent as the sole message when the request body cannot be read or parsed.
     */
    private static final String VALIDATION_OBJECT_ERROR = "object not valid";
    private static final String VALIDATION_ERROR_ARGUMENT_SEPARATOR = ": ";
    /**
     * These two values are sent as keys rather than readable text, e.g. "page:
     * missing_request_parameter".
     */
    private static final String MISSING_REQUEST_PARAMETER_MESSAGE_KEY = "missing_request_parameter";
    private static final String ARGUMENT_INVALID_TYPE_MESSAGE_KEY = "argument_invalid_type";

    /**
     * Only the method-validation settings are read.
     */
    private final WP2ExceptionHandlerProperties wp2ExceptionHandlerProperties;

    /**
     * Handle any unhandled exceptions.
     *
     * @param ex the {@link Exception} to handle
     * @return the Internal Server Error {@link ResponseEntity} with the error message
     */
    @ExceptionHandler(Exception.class)
    public ResponseEntity<ErrorResponseDto> handleException(final Exception ex, final HttpServletRequest request) {
        ExceptionUtils.logError(ex, request);
        // The response message is empty; the exception itself goes only to the log.
        return ExceptionUtils.createResponseEntityError(HttpStatus.INTERNAL_SERVER_ERROR, "", ex, request);
    }

    /**
     * Handle {@link MethodArgumentNotValidException}s.
     *
     * @param ex the {@link MethodArgumentNotValidException} to handle
     * @return the Bad Request {@link ResponseEntity} with the error messages
     */
    @ExceptionHandler({ MethodArgumentNotValidException.class })
    public ResponseEntity<ErrorResponseDto> handleMethodArgumentNotValidException(final MethodArgumentNotValidException ex,
                                                                          final HttpServletRequest request) {
        ExceptionUtils.logError(ex, request);
        // Field errors come first, then global errors, each as "name: message", e.g. "email: must
        // not be blank".
        List<String> errors = new LinkedList<>();

        ex.getBindingResult().getFieldErrors().stream()
                .map(fieldError -> {
                    String fieldName = fieldError.getField();
                    String errorMessage = fieldError.getDefaultMessage();
                    return fieldName + VALIDATION_ERROR_ARGUMENT_SEPARATOR + errorMessage;
                })
                .forEach(errors::add);

        ex.getBindingResult().getGlobalErrors().stream()
                .map(globalError -> {
                    // Global errors have no field, so the object name is used instead, e.g.
                    // "userDto: ...".
                    String fieldName = globalError.getObjectName();
                    String errorMessage = globalError.getDefaultMessage();
                    return fieldName + VALIDATION_ERROR_ARGUMENT_SEPARATOR + errorMessage;
                })
                .forEach(errors::add);

        return ExceptionUtils.createResponseEntityError(HttpStatus.BAD_REQUEST, errors, ex, request);
    }

    /**
     * Handle {@link MethodArgumentTypeMismatchException}s.
     *
     * @param ex the {@link MethodArgumentTypeMismatchException} to handle
     * @return the Bad Request {@link ResponseEntity} with the error messages
     */
    @ExceptionHandler({ MethodArgumentTypeMismatchException.class })
    public ResponseEntity<ErrorResponseDto> handleMethodArgumentTypeMismatchException(final MethodArgumentTypeMismatchException ex,
                                                                              final HttpServletRequest request) {
        ExceptionUtils.logError(ex, request);
        List<String> errors = new LinkedList<>();

        // Produces e.g. "id: argument_invalid_type" when a path or query value cannot be
        // converted.
        errors.add(ex.getPropertyName() +
                VALIDATION_ERROR_ARGUMENT_SEPARATOR +
                ARGUMENT_INVALID_TYPE_MESSAGE_KEY);

        return ExceptionUtils.createResponseEntityError(HttpStatus.BAD_REQUEST, errors, ex, request);
    }

    /**
     * Handle {@link HttpMessageNotReadableException}s.
     *
     * @param ex the {@link HttpMessageNotReadableException} to handle
     * @return the Bad Request {@link ResponseEntity} with the error messages
     */
    @ExceptionHandler({ HttpMessageNotReadableException.class })
    public ResponseEntity<ErrorResponseDto> handleHttpMessageNotReadableException(final HttpMessageNotReadableException ex,
                                                                           final HttpServletRequest request) {
        ExceptionUtils.logError(ex, request);
        return ExceptionUtils.createResponseEntityError(HttpStatus.BAD_REQUEST, VALIDATION_OBJECT_ERROR, ex, request);
    }


    /**
     * Handle {@link MissingServletRequestParameterException}s.
     *
     * @param ex the {@link MissingServletRequestParameterException} to handle
     * @return the Bad Request {@link ResponseEntity} with the error messages
     */
    @ExceptionHandler({ MissingServletRequestParameterException.class })
    public ResponseEntity<ErrorResponseDto> handleMissingServletRequestParameterException(final MissingServletRequestParameterException ex,
                                                                                  final HttpServletRequest request) {
        ExceptionUtils.logError(ex, request);

        List<String> errors = new LinkedList<>();
        errors.add(ex.getParameterName() +
                VALIDATION_ERROR_ARGUMENT_SEPARATOR +
                MISSING_REQUEST_PARAMETER_MESSAGE_KEY);

        return ExceptionUtils.createResponseEntityError(HttpStatus.BAD_REQUEST, errors, ex, request);
    }

    /**
     * Handle {@link HandlerMethodValidationException}s.
     *
     * @param ex the {@link HandlerMethodValidationException} to handle
     * @return the Bad Request {@link ResponseEntity} with the error messages
     */
    @ExceptionHandler({ HandlerMethodValidationException.class })
    public ResponseEntity<ErrorResponseDto> handleHandlerMethodValidationException(final HandlerMethodValidationException ex,
                                                                        final HttpServletRequest request) {
        ExceptionUtils.logError(ex, request);
        List<String> errors = new LinkedList<>();

        ex.getParameterValidationResults().stream()
                .flatMap(validationResult ->
                        validationResult.getResolvableErrors().stream()
                                .map(error -> {
                                    // By default the method parameter name is reported, e.g. "dto:
                                    // must not be blank".
                                    String fieldName = validationResult.getMethodParameter().getParameterName();
                                    String errorMessage = error.getDefaultMessage();

                                    // With field-name-on-field-error enabled, bean field errors
                                    // report the field instead, e.g. "email: must not be blank".
                                    if (wp2ExceptionHandlerProperties.methodValidationException().fieldNameOnFieldError() &&
                                            error instanceof FieldError fieldError) {
                                        fieldName = fieldError.getField();
                                    }
                                    return fieldName + VALIDATION_ERROR_ARGUMENT_SEPARATOR + errorMessage;
                                }))
                .forEach(errors::add);

        return ExceptionUtils.createResponseEntityError(HttpStatus.BAD_REQUEST, errors, ex, request);
    }


    /**
     * Handle {@link ConstraintViolationException}s.
     *
     * @param ex the {@link ConstraintViolationException} to handle
     * @return the Bad Request {@link ResponseEntity} with the error messages
     */
    @ExceptionHandler({ ConstraintViolationException.class })
    public ResponseEntity<ErrorResponseDto> handleConstraintViolationException(final ConstraintViolationException ex,
                                                                           final HttpServletRequest request) {
        ExceptionUtils.logError(ex, request);
        List<String> errors = new LinkedList<>();

        ex.getConstraintViolations().stream()
                .map(cv -> {
                    // Collects the path prefix up to and including the first parameter node. For
                    // method validation that is the method name and the parameter name.
                    List<String> parameterPath = new ArrayList<>();
                    for (Path.Node node : cv.getPropertyPath()) {
                        if (StringUtils.isNotBlank(node.getName())) {
                            parameterPath.add(node.getName());
                        }
                        if(node.getKind() == ElementKind.PARAMETER || node.getKind() == ElementKind.CROSS_PARAMETER) {
                            break;
                        }
                    }

                    // Worked example: a path "create.dto.address.city" gives the prefix
                    // "create.dto" and the relative path ".address.city". An empty path, as from a
                    // class-level constraint on a directly validated bean, gives an empty relative path.
                    String nodeFullPath = cv.getPropertyPath().toString();
                    String[] pathParts = nodeFullPath.split(String.join(".", parameterPath), 2);
                    String relativePath = pathParts[pathParts.length - 1];
                    // This cast requires Hibernate Validator's PathImpl as the property path.
                    String field = ((PathImpl) cv.getPropertyPath()).getLeafNode().asString();
                    // For ".address.city", the leaf is "city" and the parent is ".address", which
                    // is not blank, so ".address.city" is reported, leading dot included. For
                    // "create.dto.name" the parent is blank and just "name" is reported.
                    String parentPath = relativePath.split("\\." + field, 2)[0];
                    String fieldName;
                    if (StringUtils.isNotBlank(parentPath)) {
                        fieldName = relativePath;
                    } else {
                        fieldName = field;
                    }
                    return fieldName + VALIDATION_ERROR_ARGUMENT_SEPARATOR + cv.getMessage();
                })
                .forEach(errors::add);

        return ExceptionUtils.createResponseEntityError(HttpStatus.BAD_REQUEST, errors, ex, request);
    }

    /**
     * Handle {@link WP2ValidationException}s.
     *
     * @param ex the {@link WP2ValidationException} to handle
     * @return the Bad Request {@link ResponseEntity} with the error messages
     */
    @ExceptionHandler({ WP2ValidationException.class })
    public ResponseEntity<ErrorResponseDto> handleWP2ValidationException(final WP2ValidationException ex,
                                                              final HttpServletRequest request) {
        ExceptionUtils.logError(ex, request);
        // Answers 400 with the exception message.
        return ExceptionUtils.createResponseEntityError(HttpStatus.BAD_REQUEST, ex.getMessage(), ex, request);
    }


    /**
     * Handle {@link WP2BusinessException}s.
     *
     * @param ex the {@link WP2BusinessException} to handle
     * @return the Internal Server Error {@link ResponseEntity} with the error messages
     */
    @ExceptionHandler({ WP2BusinessException.class })
    public ResponseEntity<ErrorResponseDto> handleWP2BusinessException(final WP2BusinessException ex,
                                                              final HttpServletRequest request) {
        ExceptionUtils.logError(ex, request);
        // Also catches subclasses that have no handler of their own, such as
        // WP2ExecutionException, and answers them with 500.
        return ExceptionUtils.createResponseEntityError(HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage(), ex, request);
    }

    /**
     * Handle {@link WP2ResourceNotFoundException}s.
     *
     * @param ex the {@link WP2ResourceNotFoundException} to handle
     * @return the Not Found {@link ResponseEntity} with the error messages
     */
    @ExceptionHandler({ WP2ResourceNotFoundException.class })
    public ResponseEntity<ErrorResponseDto> handleWP2ResourceNotFoundException(final WP2ResourceNotFoundException ex,
                                                                        final HttpServletRequest request) {
        ExceptionUtils.logError(ex, request);
        // Decoded downstream 404s also arrive here, carrying "Resource not found".
        return ExceptionUtils.createResponseEntityError(HttpStatus.NOT_FOUND, ex.getMessage(), ex, request);
    }

    /**
     * Handle {@link WP2AuthenticationException}s.
     *
     * @param ex the {@link WP2AuthenticationException} to handle
     * @return the Unauthorized {@link ResponseEntity} with the error message
     */
    @ResponseBody
    @ExceptionHandler({ WP2AuthenticationException.class })
    public ResponseEntity<ErrorResponseDto> handleWP2AuthenticationException(final WP2AuthenticationException ex,
                                                                         final HttpServletRequest request) {
        ExceptionUtils.logError(ex, request);
        return ExceptionUtils.createResponseEntityError(HttpStatus.UNAUTHORIZED, "Unauthorized", ex, request);
    }

    /**
     * Handle {@link WP2DuplicateResourceException}s.
     *
     * @param ex the {@link WP2DuplicateResourceException} to handle
     * @return the Conflict {@link ResponseEntity} with the error messages
     */
    @ExceptionHandler({ WP2DuplicateResourceException.class })
    public ResponseEntity<ErrorResponseDto> handleWP2DuplicateResourceException(final WP2DuplicateResourceException ex,
                                                                         final HttpServletRequest request) {
        ExceptionUtils.logError(ex, request);
        // The message may contain newlines when the exception was built from several messages.
        return ExceptionUtils.createResponseEntityError(HttpStatus.CONFLICT, ex.getMessage(), ex, request);
    }

    /**
     * Handle {@link WP2FeignClientException}s.
     *
     * @param ex the {@link WP2FeignClientException} to handle
     * @return the {@link ResponseEntity} with the status and error body carried by the exception
     */
    @ExceptionHandler({ WP2FeignClientException.class })
    public ResponseEntity<ErrorResponseDto> handleWP2FeignClientException(final WP2FeignClientException ex,
                                                                   final HttpServletRequest request) {
        ExceptionUtils.logError(ex, request);
        // Status and body come straight from the downstream service. The body is not rebuilt, so
        // its requestUri is the downstream one.
        return ResponseEntity.status(ex.getHttpStatus()).body(ex.getErrorResponseDto());
    }

    /**
     * Handle {@link MissingRoleException}s.
     *
     * @param ex the {@link MissingRoleException} to handle
     * @return the Forbidden {@link ResponseEntity} with the error message
     */
    @ExceptionHandler(MissingRoleException.class)
    public ResponseEntity<ErrorResponseDto> handleMissingRoleException(final MissingRoleException ex, final WebRequest request) {
        ExceptionUtils.logError(ex, request);
        // Built without the request, so the body carries no request URI, unlike most handlers
        // here.
        return ExceptionUtils.createResponseEntityError(HttpStatus.FORBIDDEN, ex.getMessage());
    }

    /**
     * Handle {@link WP2AuthorizationException}s.
     *
     * @param ex the {@link WP2AuthorizationException} to handle
     * @return the Forbidden {@link ResponseEntity} with the error message
     */
    @ExceptionHandler({ WP2AuthorizationException.class })
    public ResponseEntity<ErrorResponseDto> handleWP2AuthorizationException(final WP2AuthorizationException ex,
                                                                     final WebRequest request) {
        ExceptionUtils.logError(ex, request);
        return ExceptionUtils.createResponseEntityError(HttpStatus.FORBIDDEN, ex.getMessage());
    }

    /**
     * Handle {@link AsyncRequestNotUsableException} and {@link ClientAbortException}s.
     *
     * @param ex the {@link Exception} to handle
     */
    @ExceptionHandler({ AsyncRequestNotUsableException.class, ClientAbortException.class })
    public void handleClientAbortException(final Exception ex) {
        // Logged only at debug level, with no error body, since the client connection can no
        // longer be written to.
        log.debug("Client disconnected while writing response: {}", ex.getMessage());
    }

}
