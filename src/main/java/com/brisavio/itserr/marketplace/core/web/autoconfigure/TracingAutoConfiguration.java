/*
 * Registers an ObservationPredicate that suppresses HTTP observations whose URIs match configured
 * ignore lists. Server requests are checked by substring against ignoredServerRequestUris. Client
 * requests are checked against ignoreClientServerUris and then against the Spring Boot Admin
 * client URL. Observations with any other name, or with a context of an unexpected type, are
 * always kept.
 */
package com.brisavio.itserr.marketplace.core.web.autoconfigure;

import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationPredicate;

import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.observation.ClientRequestObservationContext;
import org.springframework.http.server.observation.ServerRequestObservationContext;

@Configuration
@EnableConfigurationProperties(TracingProperties.class)
@Slf4j
public class TracingAutoConfiguration {

  @Bean
  public ObservationPredicate skipHttpRequestObservationPredicate(TracingProperties tracingProperties, Environment environment) {
    // Read once when the bean is created; the empty default turns off the admin-URL check further
    // down.
    String adminClientUrl = environment.getProperty("spring.boot.admin.client.url", "");
    return (String name, Observation.Context context) -> {
      // Blank entries are filtered out because an empty string is contained in every URI and would
      // suppress everything. For example, with {"/actuator"} and the URI /actuator/health, a match
      // is found and false is returned, so the request is not observed.
      if (name.equals("http.server.requests") && (context instanceof ServerRequestObservationContext serverContext)) {
        var requestURI = serverContext.getCarrier().getRequestURI();
        log.trace("Observation Server RequestURI: {}", requestURI);
      return Optional.ofNullable(tracingProperties.ignoredServerRequestUris()).orElse(Set.of()).stream()
          .filter(StringUtils::isNotBlank)
          .noneMatch(requestURI::contains);
      }
      if (name.equals("http.client.requests") && (context instanceof ClientRequestObservationContext clientContext)) {
        // A missing carrier yields "", which contains no non-blank entry and starts with no
        // non-blank admin URL, so the observation is kept.
        var serverURI = Optional.ofNullable(clientContext.getCarrier())
            .map(ClientHttpRequest::getURI)
            .map(String::valueOf)
            .orElse("");
        log.trace("Observation Client ServerURI: {}", serverURI);
        if (Optional.ofNullable(tracingProperties.ignoreClientServerUris()).orElse(Set.of()).stream()
            .filter(StringUtils::isNotBlank)
            .anyMatch(serverURI::contains)) {
          return false;
        }
        if (StringUtils.isNotBlank(adminClientUrl) && serverURI.startsWith(adminClientUrl)) {
          return false;
        }
      }
      return true;
    };
  }
}
