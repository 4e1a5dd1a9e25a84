/*
 * Replaces a Feign call's failure with an instance of a configured exception class when the
 * failure comes from a refused connection or a socket timeout. enrich wraps the handler that Feign
 * builds for each client method, so every invocation passes through wrap. wrap finds the mapping
 * settings and looks one layer under the thrown exception for the root cause. The second wrap
 * builds the replacement by reflection. Any other failure, or a client without mapping settings,
 * is rethrown unchanged.
 */
package com.brisavio.itserr.marketplace.core.web.client;

import com.brisavio.itserr.marketplace.core.web.autoconfigure.ApiClientInstanceProperties;

import feign.Capability;
import feign.InvocationHandlerFactory;
import feign.RetryableException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;

/**
 * Capability to map API exceptions.
 * This capability is used to map exceptions thrown by the API client to custom exceptions.
 * If an exception is not mapped, it is rethrown as is.
 *
 * For now, it only maps ConnectException and SocketTimeoutException exception to a custom exception.
 */
@RequiredArgsConstructor
@Slf4j
public class ApiExceptionMapCapability implements Capability {

    /**
     * May be null, or may carry no exceptions section; in both cases wrap returns the original
     * throwable.
     */
    private final ApiClientInstanceProperties config;

    @Override
    public InvocationHandlerFactory enrich(InvocationHandlerFactory invocationHandlerFactory) {
        return (target, dispatch) -> {
            InvocationHandler originalHandler = invocationHandlerFactory.create(target, dispatch);
            // Catching Throwable routes errors as well as exceptions through wrap, which returns
            // either the same object or its replacement.
            return (proxy, method, args) -> {
                try {
                    return originalHandler.invoke(proxy, method, args);
                } catch (Throwable t) {
                    throw wrap(t);
                }
            };
        };
    }

    private Throwable wrap(final Throwable t) {
        ApiClientInstanceProperties.ErrorMapping mappingConfig = Optional.ofNullable(config)
                .map(ApiClientInstanceProperties::exceptions)
                .orElse(null);

        if (mappingConfig == null) {
            return t;
        }

        // Only one layer is removed: a RetryableException caused by a SocketTimeoutException is
        // mapped, while a ConnectException nested two levels deep is not.
        Throwable cause = unwrap(t);
        if (!(cause instanceof ConnectException)
                && !(cause instanceof SocketTimeoutException)) {
            return t;
        }

        // The outer exception t, not the unwrapped cause, is passed to the new exception, so the
        // full chain stays available as its cause.
        return wrap(mappingConfig.connection(), t);
    }

    @NonNull
    private Throwable wrap(@Nullable final Class<? extends Throwable> wrappingClass, @NonNull final Throwable t) {
        if (wrappingClass == null) {
            return t;
        }

        // 1. try to use constructor with cause argument
        Throwable mappedThrowable = null;
        try {
            // getConstructor finds only a public constructor whose single parameter is exactly
            // Throwable; a constructor taking Exception does not match and falls through to step
            // 2.
            Constructor<? extends Throwable> constructor = wrappingClass.getConstructor(Throwable.class);
            mappedThrowable = constructor.newInstance(t);
        } catch (Exception ignored) {
            // ignoring on purpose
        }

        // 2. try to use default constructor
        if (mappedThrowable == null) {
            try {
                // An instance built this way has no cause, so the original failure is not attached
                // to it.
                mappedThrowable = wrappingClass.getDeclaredConstructor().newInstance();
            } catch (Exception ignored) {
                // ignoring on purpose
            }
        }

        if (mappedThrowable == null) {
            log.error("Feign is configured to map exceptions into {} class, but this class has no default or cause argument constructor", wrappingClass.getSimpleName());
            return t;
        }

        return mappedThrowable;
    }

    /**
     * Looks under InvocationTargetException or RetryableException only, and only when a cause
     * exists; otherwise t itself is returned.
     */
    private static Throwable unwrap(@NonNull final Throwable t) {
        Throwable cause = t;
        if ((cause instanceof InvocationTargetException || cause instanceof RetryableException)
                && cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause;
    }
}
