/*
 * Root of the api.client settings: a master switch plus a map from instance name to settings,
 * whose key is passed as the first constructor argument of each registered client.
 */
package com.brisavio.itserr.marketplace.core.web.autoconfigure;

import java.util.Map;

import lombok.Builder;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Properties configuration of API clients
 */
@ConfigurationProperties(prefix = ApiClientProperties.PROPERTY_PREFIX)
@Builder
public record ApiClientProperties(boolean enabled,
                                  Map<String, ApiClientInstanceProperties> instances) {

    public static final String PROPERTY_PREFIX = "api.client";
}
