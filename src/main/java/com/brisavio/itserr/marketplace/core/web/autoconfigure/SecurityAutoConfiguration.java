/*
 * Wires JWT support beans: a request filter, two token providers that differ only in the boolean
 * they are built with, each paired with its own request interceptor, and an optional token
 * verifier. The verifier exists only when web.security.jwt-verifier.enabled is explicitly "true",
 * so the filter receives it as an Optional and can be built without one. Each bean backs off when
 * the application defines its own bean of the same name, or of the same type for the filter.
 */
package com.brisavio.itserr.marketplace.core.web.autoconfigure;

import com.brisavio.itserr.marketplace.core.web.security.jwt.JwtFilter;
import com.brisavio.itserr.marketplace.core.web.security.jwt.JwtProvider;
import com.brisavio.itserr.marketplace.core.web.security.jwt.JwtRequestInterceptor;
import com.brisavio.itserr.marketplace.core.web.security.jwt.JwtTokenHolderProvider;
import com.brisavio.itserr.marketplace.core.web.security.jwt.JwtTokenVerifier;
import com.brisavio.itserr.marketplace.core.web.security.jwt.JwtVerifierProperties;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

@Configuration
@EnableConfigurationProperties({
    JwtVerifierProperties.class
})
public class SecurityAutoConfiguration {

  // Enabled unless web.security.jwt-filter.enabled is set to a value other than "true", and
  // ordered at highest precedence.
  @ConditionalOnMissingBean(JwtFilter.class)
  @ConditionalOnProperty(prefix = "web.security.jwt-filter", value = "enabled", havingValue = "true", matchIfMissing = true)
  @Bean
  @Order(Ordered.HIGHEST_PRECEDENCE)
  public JwtFilter jwtFilter(Optional<JwtTokenVerifier> jwtVerifier) {
    return new JwtFilter(jwtVerifier);
  }

  // Built with false, while jwtLenientProvider below passes true.
  @ConditionalOnMissingBean(name = "jwtProvider")
  @Bean("jwtProvider")
  public JwtProvider jwtProvider() {
    return new JwtTokenHolderProvider(false);
  }

  // The qualifier is required because two JwtProvider beans exist; without it, injection by type
  // would be ambiguous.
  @ConditionalOnMissingBean(name = "jwtRequestInterceptor")
  @Bean("jwtRequestInterceptor")
  public JwtRequestInterceptor jwtRequestInterceptor(@Qualifier("jwtProvider") JwtProvider jwtProvider) {
    return new JwtRequestInterceptor(jwtProvider);
  }

  @ConditionalOnMissingBean(name = "jwtLenientProvider")
  @Bean("jwtLenientProvider")
  public JwtProvider jwtLenientProvider() {
    return new JwtTokenHolderProvider(true);
  }

  @ConditionalOnMissingBean(name = "jwtLenientRequestInterceptor")
  @Bean("jwtLenientRequestInterceptor")
  public JwtRequestInterceptor jwtLenientRequestInterceptor(@Qualifier("jwtLenientProvider") JwtProvider jwtLenientProvider) {
    return new JwtRequestInterceptor(jwtLenientProvider);
  }

  // Has no matchIfMissing, so it is off by default; when it is absent, jwtFilter receives an empty
  // Optional.
  @ConditionalOnProperty(prefix = "web.security.jwt-verifier", value = "enabled", havingValue = "true")
  @ConditionalOnMissingBean(name = "jwtVerifier")
  @Bean("jwtVerifier")
  public JwtTokenVerifier jwtVerifier(JwtVerifierProperties jwtVerifierProperties) {
    return new JwtTokenVerifier(jwtVerifierProperties);
  }
  
}
