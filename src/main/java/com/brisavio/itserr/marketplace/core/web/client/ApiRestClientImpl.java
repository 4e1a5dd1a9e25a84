/*
 * Runs RestClient calls through Resilience4j guards that are each enabled per client in the
 * instance properties and looked up under the client name. From the outside in, retry wraps the
 * circuit breaker, which wraps the time limiter, which wraps the call; for calls that return a
 * value, a fallback wraps them all. Any failure that escapes is rethrown as WP2ExecutionException.
 */
package com.brisavio.itserr.marketplace.core.web.client;

import com.brisavio.itserr.marketplace.core.web.autoconfigure.ApiClientInstanceProperties;
import com.brisavio.itserr.marketplace.core.web.exception.WP2ExecutionException;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.circuitbreaker.CircuitBreakerRegistry;
import io.github.resilience4j.core.CallableUtils;
import io.github.resilience4j.core.functions.CheckedRunnable;
import io.github.resilience4j.retry.Retry;
import io.github.resilience4j.retry.RetryRegistry;
import io.github.resilience4j.timelimiter.TimeLimiter;
import io.github.resilience4j.timelimiter.TimeLimiterRegistry;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

import org.springframework.web.client.RestClient;

public class ApiRestClientImpl implements ApiRestClient {

    private final RestClient restClient;
    /**
     * This field and the two below are null when disabled, and each execute method then skips that
     * layer.
     */
    private final CircuitBreaker circuitBreaker;
    private final Retry retry;
    private final TimeLimiter timeLimiter;

    public ApiRestClientImpl(String name,
                             ApiClientInstanceProperties apiClientInstanceProperties,
                             RestClient.Builder restClientBuilder,
                             CircuitBreakerRegistry circuitBreakerRegistry,
                             RetryRegistry retryRegistry,
                             TimeLimiterRegistry timeLimiterRegistry) {
        // Spring's RestClient.Builder is mutable, so the builder passed in keeps this base URL
        // after construction.
        this.restClient = restClientBuilder.baseUrl(apiClientInstanceProperties.baseUrl()).build();
        if (apiClientInstanceProperties.circuitBreakerEnabled()) {
            this.circuitBreaker = circuitBreakerRegistry.circuitBreaker(name);
        } else {
            this.circuitBreaker = null;
        }
        if (apiClientInstanceProperties.retryEnabled()) {
            this.retry = retryRegistry.retry(name);
        } else {
            this.retry = null;
        }
        if (apiClientInstanceProperties.timeLimiterEnabled()) {
            this.timeLimiter = timeLimiterRegistry.timeLimiter(name);
        } else {
            this.timeLimiter = null;
        }
    }

    @Override
    public void execute(Consumer<RestClient> restClientConsumer) {
        CheckedRunnable checkedRunnable;
        if (this.timeLimiter != null) {
            checkedRunnable = Resilience4jUtils.decorateCheckedRunnable(this.timeLimiter, () -> restClientConsumer.accept(restClient));
        } else {
            checkedRunnable = () -> restClientConsumer.accept(restClient);
        }

        if (circuitBreaker != null) {
            // Decorating in this order puts retry outermost: each retry attempt passes through the
            // circuit breaker and gets its own timeout.
            checkedRunnable = CircuitBreaker.decorateCheckedRunnable(circuitBreaker, checkedRunnable);
        }

        if (retry != null) {
            checkedRunnable = Retry.decorateCheckedRunnable(retry, checkedRunnable);
        }


        try {
            checkedRunnable.run();
        } catch (Throwable t) {
            // Every failure is wrapped here, including a time limiter timeout and a call rejected
            // by an open circuit.
            throw new WP2ExecutionException(t);
        }
    }

    @Override
    public <T> T executeAndReturn(Function<RestClient, T> restClientFunction) {
        // With no fallback, every failure reaches the caller as WP2ExecutionException.
        return executeAndReturn(restClientFunction, null);
    }

    @Override
    public <T> T executeAndReturn(Function<RestClient, T> restClientFunction, Function<Throwable, T> fallbackHandler) {
        Callable<T> callable = () -> restClientFunction.apply(restClient);

        if (timeLimiter != null) {
            // The plain callable is replaced: with a time limiter, the function runs on
            // CompletableFuture's default async executor, and the caller waits up to the timeout.
            callable = TimeLimiter.decorateFutureSupplier(timeLimiter, () -> CompletableFuture.supplyAsync(() -> restClientFunction.apply(restClient)));
        }
        if (circuitBreaker != null) {
            callable = CircuitBreaker.decorateCallable(circuitBreaker, callable);
        }

        if (retry != null) {
            callable = Retry.decorateCallable(retry, callable);
        }

        if (fallbackHandler != null) {
            // Placed outermost, the fallback runs only after all retries fail, and its return
            // value replaces the exception.
            callable = CallableUtils.recover(callable, fallbackHandler);
        }

        try {
            return callable.call();
        } catch (Throwable t) {
            // An exception thrown by the fallback handler itself is wrapped here too.
            throw new WP2ExecutionException(t);
        }
    }
}
