/*
 * Creates a Feign client proxy of the given interface for a named, configured client, with an
 * optional fallback factory.
 */
package com.brisavio.itserr.marketplace.core.web.client;

import java.util.function.Function;

import org.springframework.lang.Nullable;

public interface ApiFeignClientBuilder {
    <T> T buildApiClient(String name, Class<T> clazz,  @Nullable Function<Exception, T> fallbackFactory);
}
