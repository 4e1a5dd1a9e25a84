/*
 * Tests the four core-web auto-configurations in isolation using a WebApplicationContextRunner. It
 * checks which beans exist by default and under property switches, and how the observation
 * predicate treats server and client requests. Each test gets a fresh context from the shared
 * runner. tokenSeenInRequest drives JwtFilter directly and records the holder's token from inside
 * the chain, and CoreWebApplicationTest reuses that helper.
 */
package com.brisavio.itserr.marketplace.core.web;

import static org.assertj.core.api.Assertions.assertThat;

import com.brisavio.itserr.marketplace.core.web.autoconfigure.ApiClientAutoConfiguration;
import com.brisavio.itserr.marketplace.core.web.autoconfigure.CoreWebAutoConfiguration;
import com.brisavio.itserr.marketplace.core.web.autoconfigure.SecurityAutoConfiguration;
import com.brisavio.itserr.marketplace.core.web.autoconfigure.TracingAutoConfiguration;
import com.brisavio.itserr.marketplace.core.web.client.FeignBuilderTemplate;
import com.brisavio.itserr.marketplace.core.web.exception.WP2ExceptionHandler;
import com.brisavio.itserr.marketplace.core.web.security.jwt.JwtFilter;
import com.brisavio.itserr.marketplace.core.web.security.jwt.JwtTokenHolder;

import io.micrometer.observation.ObservationPredicate;

import java.net.URI;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.observation.ClientRequestObservationContext;
import org.springframework.http.server.observation.ServerRequestObservationContext;
import org.springframework.mock.http.client.MockClientHttpRequest;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The auto-configurations' switches, without the rest of a service.
 */
class AutoConfigurationTest {

    /**
     * withPropertyValues returns a new runner instead of changing this one, so tests can build
     * variants from this field without affecting each other.
     */
    final WebApplicationContextRunner runner = new WebApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(CoreWebAutoConfiguration.class, SecurityAutoConfiguration.class,
                    TracingAutoConfiguration.class, ApiClientAutoConfiguration.class));

    @Test
    void defaultsGiveTheHandlerAndAnUnverifiedJwtFilterButNoApiClients() {
        runner.run(context -> {
            // By default there is neither a bean named jwtVerifier nor a FeignBuilderTemplate, but
            // the filter is still present.
            assertThat(context).hasSingleBean(WP2ExceptionHandler.class).doesNotHaveBean("jwtVerifier")
                    .doesNotHaveBean(FeignBuilderTemplate.class);
            // unsigned is not a JWT at all, so finding it in the holder proves no verification
            // ran. The Bearer prefix is stripped, leaving unsigned.
            assertThat(tokenSeenInRequest(context.getBean(JwtFilter.class), "Bearer unsigned")).isEqualTo("unsigned");
        });
    }

    /**
     * Runs a request with the given Authorization header through the filter.
     * @return the token JwtTokenHolder held while the request went on.
     */
    static String tokenSeenInRequest(JwtFilter jwtFilter, String authorization) throws Exception {
        // An AtomicReference is needed because the anonymous chain below can only capture
        // effectively final variables, yet it must hand a value back.
        AtomicReference<String> seen = new AtomicReference<>();
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader(HttpHeaders.AUTHORIZATION, authorization);
        jwtFilter.doFilter(request, new MockHttpServletResponse(), new MockFilterChain() {
            @Override
            public void doFilter(jakarta.servlet.ServletRequest req, jakarta.servlet.ServletResponse res) {
                // The token is read inside the chain because that is where the holder is meant to
                // hold it. The application test checks that the holder is empty again after
                // doFilter returns.
                seen.set(JwtTokenHolder.getToken());
            }
        });
        return seen.get();
    }

    @Test
    void handlerAndJwtFilterCanBeSwitchedOff() {
        // Switching both properties off removes both beans, which shows each bean depends on its
        // own property.
        runner.withPropertyValues("web.exception-handler.enabled=false", "web.security.jwt-filter.enabled=false")
                .run(context -> assertThat(context).doesNotHaveBean(WP2ExceptionHandler.class)
                        .doesNotHaveBean(JwtFilter.class));
    }

    @Test
    void observationsAreDroppedForIgnoredUrisAndTheAdminServer() {
        // These two properties feed the single ObservationPredicate bean that is tested below.
        runner.withPropertyValues("web.tracing.ignored-server-request-uris=/actuator",
                        "spring.boot.admin.client.url=http://admin.test:8080")
                .run(context -> {
                    ObservationPredicate predicate = context.getBean(ObservationPredicate.class);
                    // /api/actuator/health is dropped even though it starts with /api, so the
                    // ignored value is not a plain prefix test on the full request URI.
                    assertThat(predicate.test("http.server.requests", new ServerRequestObservationContext(
                            new MockHttpServletRequest("GET", "/api/actuator/health"), new MockHttpServletResponse())))
                            .isFalse();
                    assertThat(predicate.test("http.server.requests", new ServerRequestObservationContext(
                            new MockHttpServletRequest("GET", "/items"), new MockHttpServletResponse()))).isTrue();
                    // A client call to the admin server's host and port is dropped.
                    assertThat(predicate.test("http.client.requests", new ClientRequestObservationContext(
                            new MockClientHttpRequest(HttpMethod.POST, URI.create("http://admin.test:8080/instances")))))
                            .isFalse();
                    // Here the admin address appears only in the path of another host, and the
                    // call is still observed, so matching is not a search for that text anywhere
                    // in the URI.
                    assertThat(predicate.test("http.client.requests", new ClientRequestObservationContext(
                            new MockClientHttpRequest(HttpMethod.GET, URI.create("http://other.test/admin.test:8080")))))
                            .isTrue();
                });
    }
}
