/*
 * Spring Boot application behind the web tests: controllers that exercise the module's validation,
 * filtering, JWT access, serialization and error handling, plus a client interface pointed at
 * those same endpoints. One RSA key is made when the class loads, and only its public part is
 * served at /jwks. The filter settings bean, keyed "items", supplies the ";" separator that the
 * list endpoint's validator and parser both use. ItemsController shares one call counter across
 * requests so that /flaky fails and succeeds in turn, and /errors throws a chosen exception so
 * that each error mapping can be reached over HTTP.
 */
package com.brisavio.itserr.marketplace.core.web;

import com.brisavio.itserr.marketplace.core.web.bean.FilterProperties;
import com.brisavio.itserr.marketplace.core.web.bean.QueryFilter;
import com.brisavio.itserr.marketplace.core.web.dto.PutIdParameterBody;
import com.brisavio.itserr.marketplace.core.web.exception.ErrorResponseDto;
import com.brisavio.itserr.marketplace.core.web.exception.MissingRoleException;
import com.brisavio.itserr.marketplace.core.web.exception.WP2AuthenticationException;
import com.brisavio.itserr.marketplace.core.web.exception.WP2DuplicateResourceException;
import com.brisavio.itserr.marketplace.core.web.exception.WP2FeignClientException;
import com.brisavio.itserr.marketplace.core.web.exception.WP2ResourceNotFoundException;
import com.brisavio.itserr.marketplace.core.web.security.jwt.JwtTokenHolder;
import com.brisavio.itserr.marketplace.core.web.utils.FilterUtils;
import com.brisavio.itserr.marketplace.core.web.utils.TimestampToDateSerializer;
import com.brisavio.itserr.marketplace.core.web.validation.annotation.ExclusiveMembers;
import com.brisavio.itserr.marketplace.core.web.validation.annotation.ValidPutIdParameters;
import com.brisavio.itserr.marketplace.core.web.validation.annotation.ValidQueryFilter;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;

import jakarta.validation.Constraint;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.ConstraintViolationException;
import jakarta.validation.Payload;
import jakarta.validation.Valid;
import jakarta.validation.Validation;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The host service of the tests: its controllers are also the downstream of its own API clients.
 */
@SpringBootApplication
public class TestApplication {

    /**
     * Made once when the class loads; jwks() publishes only its public half, under key ID "test".
     */
    static final RSAKey SIGNING_KEY = generateKey();

    /**
     * Key generation throws a checked exception, which a static field initializer can't pass on,
     * so it is rethrown unchecked.
     */
    private static RSAKey generateKey() {
        try {
            return new RSAKeyGenerator(2048).keyID("test").generate();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Bean
    Map<String, FilterProperties> filterPropertyMap() {
        return Map.of("items", FilterProperties.builder().separator(";").build());
    }

    /**
     * Marks price and discount as exclusive members. get() fills price and leaves discount null.
     */
    @ExclusiveMembers(fields = {"price", "discount"})
    public record Item(String id, @NotBlank String name, Integer price, Integer discount,
                       @JsonSerialize(using = TimestampToDateSerializer.class) Long createdAt) implements PutIdParameterBody {
        // Exposes the body's id through PutIdParameterBody; put() names its path variable "id" in
        // @ValidPutIdParameters.
        @Override
        public String getPutId() {
            return id;
        }
    }

    /**
     * A class-level constraint: on a directly validated bean its violation has an empty property path.
     */
    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    @Constraint(validatedBy = TitledValidator.class)
    @interface Titled {
        String message() default "must have a title";

        Class<?>[] groups() default {};

        Class<? extends Payload>[] payload() default {};
    }

    /**
     * A draft is valid just when its title is non-null, so Draft(null) in error() yields one
     * violation.
     */
    public static class TitledValidator implements ConstraintValidator<Titled, Draft> {
        @Override
        public boolean isValid(Draft draft, ConstraintValidatorContext context) {
            return draft.title() != null;
        }
    }

    @Titled
    public record Draft(String title) {
    }

    public interface ItemsApi {
        // Read as a map: createdAt comes back as the formatted date the server writes.
        @GetMapping("/items/{id}")
        Map<String, Object> get(@PathVariable("id") String id);

        /**
         * Takes no header argument, so any Authorization the echo returns is added outside this
         * method's parameters.
         */
        @GetMapping("/echo/authorization")
        String authorization();

        /**
         * The client sends a LocalDate but the server reads a String and returns it, so the reply
         * is the text the client wrote for the date.
         */
        @GetMapping("/echo/date")
        String date(@RequestParam("at") LocalDate at);

        @GetMapping("/flaky")
        String flaky();
    }

    /**
     * Keeps the failure that caused it; get() reports the cause's simple class name in the name
     * field, and the other methods return null.
     */
    public record ItemsApiFallback(Exception cause) implements ItemsApi {
        public Map<String, Object> get(String id) {
            return Map.of("id", id, "name", "fallback after " + cause.getClass().getSimpleName());
        }

        public String authorization() {
            return null;
        }

        public String date(LocalDate at) {
            return null;
        }

        public String flaky() {
            return null;
        }
    }

    @RestController
    @Validated
    static class ItemsController {

        /**
         * Shared by every request to the controller, hence atomic.
         */
        final AtomicInteger flakyCalls = new AtomicInteger();

        @GetMapping("/items")
        List<QueryFilter> list(@RequestParam(required = false) @ValidQueryFilter(configKey = "items") String filter) {
            // The filter is optional; a ";" separator splits values, and a title key is renamed to
            // name.
            return FilterUtils.buildQueryFilters(filter, ";", null, null, Map.of("title", "name"));
        }

        @GetMapping("/items/{id}")
        Item get(@PathVariable String id) {
            // Only id "1" exists; any other id throws the not-found exception.
            if (!id.equals("1")) {
                throw new WP2ResourceNotFoundException("item " + id + " not found");
            }
            // createdAt 0 is written through TimestampToDateSerializer, and discount stays null.
            return new Item(id, "first", 3, null, 0L);
        }

        @PutMapping("/items/{id}")
        @ValidPutIdParameters(pathIdParam = "id")
        Item put(@PathVariable String id, @RequestBody @Valid Item item) {
            return item;
        }

        @GetMapping("/me")
        Map<String, Object> me() {
            // Every value is read from the current request's token through JwtTokenHolder.
            return Map.of("id", JwtTokenHolder.getUserIdOrThrow(), "name", JwtTokenHolder.getNameOrThrow(),
                    "preferredUsername", JwtTokenHolder.getPreferredUsernameOrThrow(),
                    "givenName", JwtTokenHolder.getGivenNameOrThrow(), "familyName", JwtTokenHolder.getFamilyNameOrThrow(),
                    "locale", JwtTokenHolder.getLocaleOrThrow(), "email", JwtTokenHolder.getEmailOrThrow());
        }

        @GetMapping("/echo/authorization")
        String authorization(@RequestHeader(value = HttpHeaders.AUTHORIZATION, required = false) String authorization) {
            return authorization == null ? "none" : authorization;
        }

        @GetMapping("/echo/date")
        String date(@RequestParam String at) {
            return at;
        }

        @GetMapping("/flaky")
        String flaky() {
            // getAndIncrement returns the count before the increment, so calls 0, 2 and 4 fail and
            // calls 1 and 3 return "ok": a first call fails and a second one succeeds.
            if (flakyCalls.getAndIncrement() % 2 == 0) {
                throw new IllegalStateException("flaky");
            }
            return "ok";
        }

        @GetMapping("/jwks")
        Map<String, Object> jwks() {
            // Serves only the public part of the signing key as a JWK set map.
            return new JWKSet(SIGNING_KEY.toPublicJWK()).toJSONObject();
        }

        @GetMapping("/errors/{kind}")
        void error(@PathVariable String kind) {
            // Each kind selects one exception type; any other kind, including a misspelt one,
            // gives the generic IllegalStateException.
            throw switch (kind) {
                case "401" -> new WP2AuthenticationException("no token");
                case "403" -> new MissingRoleException("missing role");
                case "409" -> new WP2DuplicateResourceException("a");
                // Validates Draft(null) directly, so the violation comes from the class-level
                // Titled constraint.
                case "constraint" -> new ConstraintViolationException(
                        Validation.buildDefaultValidatorFactory().getValidator().validate(new Draft(null)));
                // Carries a status and an error DTO of the kind the decoder builds when it passes
                // a downstream error on.
                case "418" -> new WP2FeignClientException(HttpStatus.I_AM_A_TEAPOT,
                        new ErrorResponseDto(List.of("downstream"), List.of(), "/downstream"));
                default -> new IllegalStateException("secret detail");
            };
        }
    }

    /**
     * Not @Validated: its parameter constraints go through Spring MVC's own method validation.
     */
    @RestController
    static class PlainController {
        @GetMapping("/plain")
        String plain(@RequestParam @Min(1) int n) {
            return "ok";
        }

        @PutMapping("/plain/{n}")
        Item plainPut(@PathVariable @Min(1) int n, @RequestBody @Valid Item item) {
            return item;
        }
    }
}
