package com.brisavio.itserr.marketplace.core.web.autoconfigure;

import java.util.Set;

import lombok.Builder;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Tracing properties.
 *
 * @param ignoredServerRequestUris Ignored server request URIs (everything that _contains_ the URI string will be ignored)
 * @param ignoreClientServerUris   Ignored client request server URIs
 */
@ConfigurationProperties(prefix = TracingProperties.PROPERTY_PREFIX)
@Builder
public record TracingProperties(Set<String> ignoredServerRequestUris, Set<String> ignoreClientServerUris) {

  /**
   * Bound under web.tracing. Either set stays null when not configured; the tracing predicate
   * treats null as empty.
   */
  public static final String PROPERTY_PREFIX = "web.tracing";

}
