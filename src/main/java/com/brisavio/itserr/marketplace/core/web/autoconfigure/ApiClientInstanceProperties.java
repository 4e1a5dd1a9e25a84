/*
 * Holds the settings bound for one named client: its type, base URL, and its service interface and
 * optional fallback given as fully qualified class names. It also holds the resilience and JWT
 * switches and its error handling. Boolean switches that are left unset bind as false.
 */
package com.brisavio.itserr.marketplace.core.web.autoconfigure;

import lombok.Builder;

/**
 * Properties configuration of a single client instance.
 */

@Builder
public record ApiClientInstanceProperties(String beanName,
                                          ApiClientType clientType,
                                          String baseUrl,
                                          String serviceInterfaceClass,
                                          String serviceInterfaceFallbackClass,
                                          boolean circuitBreakerEnabled,
                                          boolean retryEnabled,
                                          boolean timeLimiterEnabled,
                                          boolean jwtRequestInterceptorEnabled,
                                          boolean jwtRequestInterceptorLenient,
                                          String errorDecoderBeanName,
                                          ErrorMapping exceptions) {

    /**
     * Names the exception type used for connection failures, and is bound from the instance's
     * exceptions.connection property.
     */
    @Builder
    public record ErrorMapping(Class<? extends Throwable> connection) {
    }
}
