/*
 * Provides a CheckedRunnable version of a time limiter decoration, for callers whose work returns
 * no value. The runnable runs on another thread while the caller waits up to the configured
 * timeout. Success, timeout and failure are each reported to the time limiter before control
 * returns.
 */
package com.brisavio.itserr.marketplace.core.web.client;

import io.github.resilience4j.core.functions.CheckedRunnable;
import io.github.resilience4j.timelimiter.TimeLimiter;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Resilience4j helpers.
 */
public final class Resilience4jUtils {

    private Resilience4jUtils() {
        throw new UnsupportedOperationException("instantiation of utility class is not allowed");
    }

    /**
     * Runs the runnable asynchronously and waits for it up to the time limiter timeout,
     * reporting the outcome to the time limiter.
     */
    public static CheckedRunnable decorateCheckedRunnable(TimeLimiter timeLimiter, Runnable runnable) {
        return () -> {
            // runAsync with no executor uses CompletableFuture's default async pool; the calling
            // thread blocks in get below.
            CompletableFuture<Void> future = CompletableFuture.runAsync(runnable);
            try {
                // The timeout is read from the limiter's configuration on every run, so a limiter
                // with a 2 s timeout makes the caller wait at most about 2000 ms.
                future.get(timeLimiter.getTimeLimiterConfig().getTimeoutDuration().toMillis(), TimeUnit.MILLISECONDS);
                timeLimiter.onSuccess();
            } catch (TimeoutException e) {
                // The TimeoutException is rebuilt with the limiter's name, and the original is
                // kept as its cause.
                TimeoutException timeoutException = TimeLimiter.createdTimeoutExceptionWithName(timeLimiter.getName(), e);
                timeLimiter.onError(timeoutException);
                if (!future.isDone() && timeLimiter.getTimeLimiterConfig().shouldCancelRunningFuture()) {
                    future.cancel(true);
                }

                throw timeoutException;
            } catch (ExecutionException e) {
                // The runnable's own exception is unwrapped, so outer layers such as the circuit
                // breaker predicate see, for example, an HttpClientErrorException rather than an
                // ExecutionException.
                Throwable cause = e.getCause();
                if (cause == null) {
                    timeLimiter.onError(e);
                    throw e;
                } else {
                    timeLimiter.onError(cause);
                    throw cause;
                }
            }
        };
    }
}
