/*
 * Registers web-layer beans and loads default settings from a YAML property source named core-web:
 * an exception-handling controller advice, an empty default filter-property map, and an actuator
 * sanitizing function. Binding of the exception-handler and actuator properties is switched on
 * through the two nested configuration classes. The advice imports its properties configuration so
 * that its constructor can receive the bound WP2ExceptionHandlerProperties. An application can
 * supply its own filterPropertyMap bean, which then replaces the default.
 */
package com.brisavio.itserr.marketplace.core.web.autoconfigure;

import com.brisavio.itserr.marketplace.core.common.io.YamlPropertySourceFactory;
import com.brisavio.itserr.marketplace.core.web.actuator.SensitiveKeySanitizer;
import com.brisavio.itserr.marketplace.core.web.actuator.WP2ActuatorProperties;
import com.brisavio.itserr.marketplace.core.web.bean.FilterProperties;
import com.brisavio.itserr.marketplace.core.web.exception.WP2ExceptionHandler;
import com.brisavio.itserr.marketplace.core.web.exception.WP2ExceptionHandlerProperties;

import java.util.Map;

import org.springframework.boot.actuate.endpoint.SanitizingFunction;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.PropertySource;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Auto {@link org.springframework.context.annotation.Configuration @Configuration} for web concerns.
 * It includes:
 * <ol>
 *   <li>Exception handler</li>
 * </ol>
 */
@Configuration
@PropertySource(value = "classpath:/core-web-library.yaml", factory = YamlPropertySourceFactory.class, name = "core-web")
public class CoreWebAutoConfiguration {

  @Configuration
  @EnableConfigurationProperties({
      WP2ExceptionHandlerProperties.class
  })
  public static class WP2ExceptionHandlerPropertiesConfiguration {

  }

  /**
   * The advice is registered unless web.exception-handler.enabled is set to a value other than
   * "true"; a missing property counts as enabled.
   */
  @RestControllerAdvice
  @ConditionalOnProperty(prefix = "web.exception-handler", name = "enabled", havingValue = "true", matchIfMissing = true)
  @Import({
      WP2ExceptionHandlerPropertiesConfiguration.class
  })
  public static final class WP2ExceptionHandlerBeanClass extends WP2ExceptionHandler {
    public WP2ExceptionHandlerBeanClass(WP2ExceptionHandlerProperties wp2ExceptionHandlerProperties) {
      super(wp2ExceptionHandlerProperties);
    }
  }

  /**
   * Created only when no bean with this name exists, so an application-defined map takes
   * precedence; the fallback is an immutable empty map.
   */
  @ConditionalOnMissingBean(name = "filterPropertyMap")
  @Bean("filterPropertyMap")
  public Map<String, FilterProperties> filterPropertyMap() {
    return Map.of();
  }


  @Configuration
  @EnableConfigurationProperties(WP2ActuatorProperties.class)
  public static class WP2ActuatorPropertiesConfiguration {
  }

  /**
   * Registered without conditions; hands the configured key set and the replacement value from the
   * actuator properties to the sanitizer.
   */
  @Bean
  public SanitizingFunction sensitiveKeySanitizer(WP2ActuatorProperties actuatorProperties) {
    return new SensitiveKeySanitizer(actuatorProperties.keysToSanitize(), actuatorProperties.sanitizedValue());
  }

}
