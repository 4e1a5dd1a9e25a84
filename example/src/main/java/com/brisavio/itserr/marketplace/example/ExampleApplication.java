/*
 * Starts a Spring Boot service and publishes an OpenAPI bean titled for the example. The bean is
 * passed to OpenApiUtils.configureErrorResponse before it is returned, so that customisation is
 * already in place by the time any consumer of the bean sees it.
 */
package com.brisavio.itserr.marketplace.example;

import com.brisavio.itserr.marketplace.core.web.utils.OpenApiUtils;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Info;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * A service that adds core-web: its controllers, API client interfaces and settings, and no more.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    OpenAPI openApi() {
        OpenAPI openApi = new OpenAPI().info(new Info().title("core-web example").version("1"));
        OpenApiUtils.configureErrorResponse(openApi);
        return openApi;
    }
}
