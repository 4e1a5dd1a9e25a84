/*
 * Assembles a Feign client proxy from a shared base builder and the properties of one named client
 * instance. Resilience4j circuit breaker, retry and fallback decorators are added when enabled,
 * along with a strict or lenient JWT interceptor, a named error decoder and the exception mapping
 * capability. The proxy is then bound to the instance's base URL.
 */
package com.brisavio.itserr.marketplace.core.web.client;

import com.brisavio.itserr.marketplace.core.web.autoconfigure.ApiClientInstanceProperties;
import com.brisavio.itserr.marketplace.core.web.autoconfigure.ApiClientProperties;

import feign.Feign;
import feign.Logger;
import feign.codec.ErrorDecoder;
import feign.slf4j.Slf4jLogger;

import io.github.resilience4j.circuitbreaker.CircuitBreakerRegistry;
import io.github.resilience4j.feign.FeignDecorators;
import io.github.resilience4j.feign.Resilience4jFeign;
import io.github.resilience4j.retry.RetryRegistry;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import lombok.AllArgsConstructor;
import lombok.Builder;

import org.springframework.lang.Nullable;

@Builder
@AllArgsConstructor
public class ApiFeignClientBuilderImpl implements ApiFeignClientBuilder {

    private final ApiClientProperties apiClientProperties;
    private final CircuitBreakerRegistry circuitBreakerRegistry;
    private final RetryRegistry retryRegistry;
    private final FeignBuilderTemplate feignBuilderTemplate;
    private final Map<String, ErrorDecoder> errorDecodersByName;

    @Override
    public <T> T buildApiClient(String name, Class<T> clazz, @Nullable Function<Exception, T> fallbackFactory) {
        Feign.Builder feignBuilder = feignBuilderTemplate.feignBuilder();

        // A name missing from the instances map gives null here, and the first property read below
        // then throws NullPointerException.
        ApiClientInstanceProperties apiClientInstanceProperties = apiClientProperties.instances().get(name);

        FeignDecorators.Builder feignDecoratorBuilder = FeignDecorators.builder();
        if (apiClientInstanceProperties.circuitBreakerEnabled()) {
            // The circuit breaker and retry are looked up in their registries under the same
            // client name, so their settings are keyed by that name.
            feignDecoratorBuilder.withCircuitBreaker(circuitBreakerRegistry.circuitBreaker(name));
        }
        if (apiClientInstanceProperties.retryEnabled()) {
            feignDecoratorBuilder.withRetry(retryRegistry.retry(name));
        }
        if (fallbackFactory != null) {
            // The fallback factory receives the exception and returns an implementation of the
            // client interface whose result is used instead.
            feignDecoratorBuilder.withFallbackFactory(fallbackFactory);
        }
        FeignDecorators decorators = feignDecoratorBuilder.build();

        if (apiClientInstanceProperties.jwtRequestInterceptorEnabled()) {
            if (apiClientInstanceProperties.jwtRequestInterceptorLenient()) {
                feignBuilder.requestInterceptor(feignBuilderTemplate.getJwtLenientRequestInterceptor());
            } else {
                feignBuilder.requestInterceptor(feignBuilderTemplate.getJwtRequestInterceptor());
            }
        }

        // A decoder is applied only when the name is present and not blank and a decoder map was
        // supplied. For example, null gives orElse(true) and "  " gives isBlank true, and both
        // skip this block.
        if (!Optional.ofNullable(apiClientInstanceProperties.errorDecoderBeanName())
                .map(String::isBlank)
                .orElse(true) && errorDecodersByName != null) {
            ErrorDecoder errorDecoder = errorDecodersByName.get(apiClientInstanceProperties.errorDecoderBeanName());
            if (errorDecoder == null) {
                // A configured decoder name with no matching bean fails when the client is built,
                // not at the first call.
                throw new IllegalStateException("No error decoder found for name " + apiClientInstanceProperties.errorDecoderBeanName());
            }
            feignBuilder.errorDecoder(errorDecoder);
        }

        feignBuilder.addCapability(Resilience4jFeign.capability(decorators));
        // Matches the null check in ApiExceptionMapCapability.wrap; without an exceptions section,
        // adding the capability would have no effect.
        if (apiClientInstanceProperties.exceptions() != null) {
            feignBuilder.addCapability(new ApiExceptionMapCapability(apiClientInstanceProperties));
        }

        // Logs full requests and responses through an SLF4J logger named after the client
        // interface.
        return feignBuilder
                .logger(new Slf4jLogger(clazz))
                .logLevel(Logger.Level.FULL)
                .target(clazz, apiClientInstanceProperties.baseUrl());
    }
}
