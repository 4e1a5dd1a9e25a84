/*
 * Runs caller-supplied work against a preconfigured RestClient, either with no result or returning
 * one, optionally with a fallback that turns a failure into a value.
 */
package com.brisavio.itserr.marketplace.core.web.client;

import java.util.function.Consumer;
import java.util.function.Function;

import org.springframework.lang.Nullable;
import org.springframework.web.client.RestClient;

public interface ApiRestClient {

    public void execute(Consumer<RestClient> restClientConsumer) ;

    public <T> T executeAndReturn(Function<RestClient, T> restClientFunction);

    public <T> T executeAndReturn(Function<RestClient, T> restClientFunction, @Nullable Function<Throwable, T> fallbackHandler);
}
