/*
 * Boots the test application on a fixed free port and exercises it end to end. It covers error
 * responses, validation messages, query filters, put-id and exclusive-field checks, JWT
 * verification and the token holder, and Feign and rest clients calling back into the same server.
 * It also covers circuit-breaker counting, observation exclusions, actuator masking and date
 * serialization. Strict clients read the caller token from JwtTokenHolder, so tests set it before
 * calling them and clearToken resets it after each test. Most assertions go through exchange and
 * assertError, which decode every response as ErrorResponseDto.
 */
package com.brisavio.itserr.marketplace.core.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brisavio.itserr.marketplace.core.web.TestApplication.Item;
import com.brisavio.itserr.marketplace.core.web.TestApplication.ItemsApi;
import com.brisavio.itserr.marketplace.core.web.client.ApiRestClient;
import com.brisavio.itserr.marketplace.core.web.exception.ErrorResponseDto;
import com.brisavio.itserr.marketplace.core.web.exception.WP2AuthenticationException;
import com.brisavio.itserr.marketplace.core.web.exception.WP2ExecutionException;
import com.brisavio.itserr.marketplace.core.web.exception.WP2ResourceNotFoundException;
import com.brisavio.itserr.marketplace.core.web.security.jwt.JwtFilter;
import com.brisavio.itserr.marketplace.core.web.security.jwt.JwtTokenHolder;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import feign.RetryableException;

import io.github.resilience4j.circuitbreaker.CircuitBreakerRegistry;
import io.micrometer.core.instrument.MeterRegistry;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.client.HttpClientErrorException;

/**
 * The auto-configured jobs, in the test application that adds core-web as a service does. Its API
 * clients call its own server on loopback.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class CoreWebApplicationTest {

    /**
     * Binding port 0 asks the OS for a free port. DEFINED_PORT then starts the server on exactly
     * the port registered here rather than on a random one.
     */
    @DynamicPropertySource
    static void serverPort(DynamicPropertyRegistry registry) throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            int port = socket.getLocalPort();
            // The supplier only captures the number. The socket is closed when the
            // try-with-resources block ends, which frees the port for the server.
            registry.add("server.port", () -> port);
        }
    }

    @Autowired
    TestRestTemplate rest;
    @Autowired
    ItemsApi itemsApi;
    @Autowired
    @Qualifier("lenientItemsApi")
    ItemsApi lenientItemsApi;
    @Autowired
    @Qualifier("fallbackItemsApi")
    ItemsApi fallbackItemsApi;
    @Autowired
    @Qualifier("refusedItemsApi")
    ItemsApi refusedItemsApi;
    @Autowired
    @Qualifier("restApiRestClient")
    ApiRestClient restApiRestClient;
    @Autowired
    CircuitBreakerRegistry circuitBreakerRegistry;
    @Autowired
    MeterRegistry meterRegistry;
    @Autowired
    ObjectMapper objectMapper;
    @Autowired
    JwtFilter jwtFilter;

    /**
     * Tests set the holder directly, so clearing it after each test keeps one test's token from
     * reaching the next. A leftover token would, for example, stop the strict client in
     * strictClientsRefuse... from throwing.
     */
    @AfterEach
    void clearToken() {
        JwtTokenHolder.setToken(null);
    }

    /**
     * Builds an RS256 JWT signed with the given key and carrying that key's id, with the subject
     * and profile claims that /me reads back. expiresInSeconds may be negative: -60 gives a token
     * that expired a minute ago, which is used to test rejection.
     */
    static String token(RSAKey key, long expiresInSeconds) throws Exception {
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID()).build(),
                new JWTClaimsSet.Builder().subject("0b6f2a3e-0000-4000-8000-000000000001").claim("name", "Ada Lovelace")
                        .claim("preferred_username", "ada").claim("given_name", "Ada").claim("family_name", "Lovelace")
                        .claim("locale", "en").claim("email", "ada@example.org")
                        .expirationTime(new Date(System.currentTimeMillis() + expiresInSeconds * 1000)).build());
        jwt.sign(new RSASSASigner(key));
        return jwt.serialize();
    }

    /**
     * Every response is read as ErrorResponseDto, whether it succeeded or not. vars expand the URI
     * template and are encoded during that expansion, so a raw filter string containing ; and =
     * can be passed in as it is.
     */
    ResponseEntity<ErrorResponseDto> exchange(HttpMethod method, String uri, String token, Object body, Object... vars) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        if (token != null) {
            headers.setBearerAuth(token);
        }
        return rest.exchange(uri, method, new HttpEntity<>(body, headers), ErrorResponseDto.class, vars);
    }

    /**
     * Sends the request without a token, then checks the status and the exact set of messages in
     * any order. as(uri) puts the URI into the failure message.
     */
    void assertError(HttpMethod method, String uri, Object body, int status, String... messages) {
        ResponseEntity<ErrorResponseDto> response = exchange(method, uri, null, body);
        assertThat(response.getStatusCode().value()).as(uri).isEqualTo(status);
        assertThat(response.getBody().messages()).as(uri).containsExactlyInAnyOrder(messages);
    }

    // Job 1
    @Test
    void exceptionsAnswerTheirStatusWithAnErrorResponse() {
        assertError(HttpMethod.GET, "/errors/401", null, 401, "Unauthorized");
        assertError(HttpMethod.GET, "/errors/403", null, 403, "missing role");
        assertError(HttpMethod.GET, "/items/2", null, 404, "item 2 not found");
        assertError(HttpMethod.GET, "/errors/409", null, 409, "resource with key: 'a' already exists");
        // A 500 answers with a single empty message.
        assertError(HttpMethod.GET, "/errors/500", null, 500, "");
        // For /errors/418 the body reports the status, messages and requestUri /downstream instead
        // of the path that was called. The line after checks the usual case, where requestUri is
        // the called path.
        ResponseEntity<ErrorResponseDto> downstream = exchange(HttpMethod.GET, "/errors/418", null, null);
        assertThat(downstream.getStatusCode()).isEqualTo(HttpStatus.I_AM_A_TEAPOT);
        assertThat(downstream.getBody()).isEqualTo(new ErrorResponseDto(List.of("downstream"), List.of(), "/downstream"));
        assertThat(exchange(HttpMethod.GET, "/errors/500", null, null).getBody().requestUri()).isEqualTo("/errors/500");
    }

    @Test
    void validationFailuresAnswer400WithFieldAndMessage() {
        // A missing, an unconvertible and an out-of-range n each produce exactly one message in
        // the form parameter: reason.
        assertError(HttpMethod.GET, "/plain", null, 400, "n: missing_request_parameter");
        assertError(HttpMethod.GET, "/plain?n=abc", null, 400, "n: argument_invalid_type");
        assertError(HttpMethod.GET, "/plain?n=0", null, 400, "n: must be greater than or equal to 1");
        // field-name-on-field-error is on: a field of a method-validated body is named by itself
        assertError(HttpMethod.PUT, "/plain/1", Map.of("id", "1", "name", " "), 400, "name: must not be blank");
        assertError(HttpMethod.PUT, "/items/1", Map.of("id", "1", "name", " "), 400, "name: must not be blank");
        // A body that is not valid JSON gives a generic message with no field prefix.
        assertError(HttpMethod.PUT, "/items/1", "{", 400, "object not valid");
        // a class-level constraint of a bean validated by the service itself: its path is empty
        assertError(HttpMethod.GET, "/errors/constraint", null, 400, ": must have a title");
    }

    // Job 2, with the separators of the application's filterPropertyMap entry "items"
    @Test
    void queryFilterViolationsNameEachBadFilter() {
        // Passing the filter as {f} keeps ; and = out of template parsing. In the output the key
        // title comes back as name and >= as GTE, and comma-separated values are kept as a list.
        ResponseEntity<String> valid = rest.getForEntity("/items?filter={f}", String.class, "title=a,b;price>=3");
        assertThat(valid.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(valid.getBody()).isEqualTo("[{\"fieldName\":\"name\",\"operator\":\"EQ\",\"filterValues\":[\"a\",\"b\"]},"
                + "{\"fieldName\":\"price\",\"operator\":\"GTE\",\"filterValues\":[\"3\"]}]");
        // An absent filter and an empty filter both pass validation.
        assertThat(rest.getForEntity("/items", String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(rest.getForEntity("/items?filter=", String.class).getStatusCode()).isEqualTo(HttpStatus.OK);

        // The six parts split on ; fail in six different ways, and each message is indexed by its
        // part's position. A blank key gives [0], a blank value [1], and a second = gives [2]. Two
        // values after > give [3], the empty value in 1,,2 gives [4], and x with no operator gives
        // [5].
        ResponseEntity<ErrorResponseDto> invalid = exchange(HttpMethod.GET, "/items?filter={f}", null, null,
                " =x;a= ;a=b=c;p>1,2;a=1,,2;x");
        assertThat(invalid.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(invalid.getBody().messages()).containsExactlyInAnyOrder(
                "[0].key: items_error_query_filter_blank_key",
                "[1].value: items_error_query_filter_blank_value",
                "[2].filter: items_error_query_filter_invalid_key_value_pair",
                "[3].value: items_error_query_filter_multiple_value",
                "[4].value: items_error_query_filter_invalid_value",
                "[5].operator: items_error_query_filter_invalid_operator");
    }

    // Jobs 5 and 6
    @Test
    void putIdsMustMatchAndExclusiveMembersMustNotBeSetTogether() {
        // Only price is set, so the exclusive-field check passes. The same body sent to /items/2
        // then fails on the mismatched path id.
        Map<String, Object> item = Map.of("id", "1", "name", "first", "price", 3);
        assertThat(exchange(HttpMethod.PUT, "/items/1", null, item).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertError(HttpMethod.PUT, "/items/2", item, 400, "id: must match the id of the request body");
        // When price and discount are both set, the violation is reported once on each named
        // field, giving two messages.
        assertError(HttpMethod.PUT, "/items/1", Map.of("id", "1", "name", "first", "price", 3, "discount", 1), 400,
                "price: only one of these fields may be set", "discount: only one of these fields may be set");
    }

    // Jobs 7 and 8
    @Test
    void verifiedBearerTokenReachesTheHolderForTheRequestOnly() throws Exception {
        // A token valid for 60 seconds reaches /me, which returns each claim under its own key.
        // The raw Map type is enough for the equality check.
        ResponseEntity<Map> me = rest.exchange("/me", HttpMethod.GET,
                new HttpEntity<>(headers(token(TestApplication.SIGNING_KEY, 60))), Map.class);
        assertThat(me.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(me.getBody()).isEqualTo(Map.of("id", "0b6f2a3e-0000-4000-8000-000000000001", "name", "Ada Lovelace",
                "preferredUsername", "ada", "givenName", "Ada", "familyName", "Lovelace", "locale", "en",
                "email", "ada@example.org"));
        // The same endpoint without a token answers 401.
        assertError(HttpMethod.GET, "/me", null, 401, "Unauthorized");

        String token = token(TestApplication.SIGNING_KEY, 60);
        // The filter is driven directly here: the verified token is visible inside the chain, and
        // the holder is empty once doFilter has returned.
        assertThat(AutoConfigurationTest.tokenSeenInRequest(jwtFilter, "Bearer " + token)).isEqualTo(token);
        assertThat(JwtTokenHolder.getToken()).isNull();
    }

    @Test
    void tokensFailingVerificationNeverReachTheHolder() throws Exception {
        // Three tokens must each be rejected with 401: one signed by a freshly generated key, one
        // that expired a minute ago, and a string that is not a JWT.
        RSAKey otherKey = new RSAKeyGenerator(2048).keyID("test").generate();
        for (String token : List.of(token(otherKey, 60), token(TestApplication.SIGNING_KEY, -60), "not-a-jwt")) {
            assertThat(exchange(HttpMethod.GET, "/me", token, null).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        }
    }

    static HttpHeaders headers(String token) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(token);
        return headers;
    }

    // Job 9
    @Test
    void feignClientsFromPropertiesCallTheBaseUrl() {
        // The strict client takes the token from the holder, which is why it is set before the
        // call. The echoed header shows the token was sent with the Bearer prefix.
        JwtTokenHolder.setToken("caller-token");
        assertThat(itemsApi.get("1")).containsEntry("name", "first");
        assertThat(itemsApi.authorization()).isEqualTo("Bearer caller-token");
    }

    @Test
    void strictClientsRefuseWithoutTokenAndLenientOnesSendItWhenPresent() {
        // With no token, the strict client's interceptor throws before any request goes out. The
        // lenient client sends no header, and the echo reports none.
        assertThrows(WP2AuthenticationException.class, () -> itemsApi.get("1"));
        assertThat(lenientItemsApi.authorization()).isEqualTo("none");
        JwtTokenHolder.setToken("caller-token");
        assertThat(lenientItemsApi.authorization()).isEqualTo("Bearer caller-token");
    }

    @Test
    void feignResilienceRetriesFallsBackAndMapsRefusedConnections() {
        JwtTokenHolder.setToken("caller-token");
        // flaky is expected to end with ok, relying on the client's retries.
        assertThat(itemsApi.flaky()).isEqualTo("ok");
        // The fallback instance turns the not-found error into a value whose name includes the
        // exception class.
        assertThat(fallbackItemsApi.get("2").get("name")).isEqualTo("fallback after WP2ResourceNotFoundException");
        // A refused connection surfaces as WP2ExecutionException with Feign's RetryableException
        // as its cause.
        WP2ExecutionException refused = assertThrows(WP2ExecutionException.class, () -> refusedItemsApi.get("1"));
        assertThat(refused.getCause()).isInstanceOf(RetryableException.class);
    }

    // Jobs 10 and 11
    @Test
    void feignErrorsAreDecodedAndDatesSentInIsoForm() {
        JwtTokenHolder.setToken("caller-token");
        // The server's 404 is decoded back into WP2ResourceNotFoundException on the client side.
        assertThrows(WP2ResourceNotFoundException.class, () -> itemsApi.get("2"));
        // The LocalDate is sent in ISO form, and the server echoes it as 2024-01-31.
        assertThat(itemsApi.date(LocalDate.of(2024, 1, 31))).isEqualTo("2024-01-31");
    }

    // Job 12
    @Test
    void restClientsCallTheBaseUrlAndWrapFailures() {
        assertThat(restApiRestClient.<Map>executeAndReturn(client -> client.get().uri("/items/{id}", "1").retrieve()
                .body(Map.class))).containsEntry("name", "first");
        // execute wraps the 404 in WP2ExecutionException and keeps
        // HttpClientErrorException.NotFound as the cause.
        WP2ExecutionException notFound = assertThrows(WP2ExecutionException.class,
                () -> restApiRestClient.execute(client -> client.get().uri("/items/2").retrieve().toBodilessEntity()));
        assertThat(notFound.getCause()).isInstanceOf(HttpClientErrorException.NotFound.class);
        // When a fallback function is supplied, the 500 is replaced by that function's result
        // instead of being thrown.
        assertThat(restApiRestClient.<String>executeAndReturn(client -> client.get().uri("/errors/500").retrieve()
                .body(String.class), t -> "fallback")).isEqualTo("fallback");
    }

    @Test
    void circuitBreakerCountsServerErrorsButNotClientErrors() {
        // The count is taken before the calls because other tests use the same breaker, so only
        // the difference is meaningful.
        var metrics = circuitBreakerRegistry.circuitBreaker("rest").getMetrics();
        int failed = metrics.getNumberOfFailedCalls();
        assertThrows(WP2ExecutionException.class,
                () -> restApiRestClient.executeAndReturn(client -> client.get().uri("/items/2").retrieve().body(Map.class)));
        // A 404 leaves the failed-call count unchanged.
        assertThat(metrics.getNumberOfFailedCalls()).isEqualTo(failed);
        // A 500 does count, raising the failed-call total above its earlier value.
        assertThrows(WP2ExecutionException.class,
                () -> restApiRestClient.executeAndReturn(client -> client.get().uri("/errors/500").retrieve().body(String.class)));
        assertThat(metrics.getNumberOfFailedCalls()).isGreaterThan(failed);
    }

    // Job 13
    @Test
    void ignoredUrisAreNotObserved() {
        // Both calls go through the rest client, so each one yields both a server and a client
        // observation unless it is ignored. Only /echo/authorization is missing, on both sides,
        // and the uri tag holds the template /items/{id} rather than the expanded path.
        restApiRestClient.execute(client -> client.get().uri("/echo/authorization").retrieve().toBodilessEntity());
        restApiRestClient.execute(client -> client.get().uri("/items/{id}", "1").retrieve().toBodilessEntity());
        assertThat(meterRegistry.find("http.server.requests").tag("uri", "/echo/authorization").timer()).isNull();
        assertThat(meterRegistry.find("http.client.requests").tag("uri", "/echo/authorization").timer()).isNull();
        assertThat(meterRegistry.find("http.server.requests").tag("uri", "/items/{id}").timer()).isNotNull();
        assertThat(meterRegistry.find("http.client.requests").tag("uri", "/items/{id}").timer()).isNotNull();
    }

    // Job 14
    @Test
    void actuatorEnvSanitizesSensitiveKeysOnly() {
        // The key named password is masked as ****** while its source is still shown. test.plain
        // stays visible, so only sensitive keys are masked.
        assertThat(rest.getForObject("/actuator/env/test.db.password", Map.class).get("property"))
                .isEqualTo(Map.of("source", "Config resource 'class path resource [application.yaml]' via location 'optional:classpath:/'",
                        "value", "******"));
        assertThat(((Map<?, ?>) rest.getForObject("/actuator/env/test.plain", Map.class).get("property")).get("value"))
                .isEqualTo("visible");
    }

    // Job 16
    @Test
    void epochMillisAreWrittenAsFormattedDates() throws Exception {
        // 0L is the epoch, which is written as 1970-01-01T00:00:00.000Z. Reading the JSON back as
        // a Map checks the written string itself.
        assertThat(objectMapper.readValue(objectMapper.writeValueAsString(new Item("1", "first", null, null, 0L)), Map.class))
                .containsEntry("createdAt", "1970-01-01T00:00:00.000Z");
        // A null createdAt is written as JSON null rather than left out.
        assertThat(objectMapper.writeValueAsString(new Item("1", "first", null, null, null))).contains("\"createdAt\":null");
    }
}
