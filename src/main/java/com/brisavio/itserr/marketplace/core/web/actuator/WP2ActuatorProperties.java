package com.brisavio.itserr.marketplace.core.web.actuator;

import lombok.Builder;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Boot configuration properties for WP2 actuators
 */
@ConfigurationProperties(prefix = "web.actuator")
@Builder
public record WP2ActuatorProperties(String[] keysToSanitize, String sanitizedValue) {

}
