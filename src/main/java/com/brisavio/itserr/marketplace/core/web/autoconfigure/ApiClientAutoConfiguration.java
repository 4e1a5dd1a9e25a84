/*
 * Wires the API client infrastructure, and only when api.client.enabled is true. A shared
 * FeignBuilderTemplate gathers the Feign client, codecs, contract, metrics capabilities and the
 * two JWT interceptors. The ApiFeignClientBuilder combines that template with the resilience4j
 * circuit-breaker and retry registries and with every ErrorDecoder bean. Two static registration
 * factories turn each configured instance into a bean definition, and Feign definitions are built
 * by calling buildApiClient on the feignClientBuilder bean. This class is ordered after the
 * resilience4j and OpenFeign configurations so that their registries and codec beans exist first.
 */
package com.brisavio.itserr.marketplace.core.web.autoconfigure;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.brisavio.itserr.marketplace.core.web.client.ApiFeignClientBuilder;
import com.brisavio.itserr.marketplace.core.web.client.ApiFeignClientBuilderImpl;
import com.brisavio.itserr.marketplace.core.web.client.FeignBuilderTemplate;
import com.brisavio.itserr.marketplace.core.web.client.FeignISODateTimeFormatterRegistrar;
import com.brisavio.itserr.marketplace.core.web.exception.FeignCoreErrorDecoder;
import com.brisavio.itserr.marketplace.core.web.security.jwt.JwtRequestInterceptor;

import feign.Client;
import feign.Contract;
import feign.Retryer;
import feign.codec.Decoder;
import feign.codec.Encoder;
import feign.codec.ErrorDecoder;
import feign.micrometer.MicrometerCapability;
import feign.micrometer.MicrometerObservationCapability;

import io.github.resilience4j.circuitbreaker.CircuitBreakerRegistry;
import io.github.resilience4j.retry.RetryRegistry;
import io.github.resilience4j.springboot3.circuitbreaker.autoconfigure.CircuitBreakerAutoConfiguration;
import io.github.resilience4j.springboot3.retry.autoconfigure.RetryAutoConfiguration;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.observation.ObservationRegistry;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.openfeign.FeignClientsConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.Environment;

/**
 * Importing FeignClientsConfiguration supplies Spring Cloud OpenFeign's encoder, decoder and
 * contract beans, which feignBuilderTemplate injects.
 */
@Slf4j
@Configuration
@ConditionalOnProperty(prefix = "api.client", name = "enabled", havingValue = "true")
@Import(FeignClientsConfiguration.class)
@AutoConfigureAfter({CircuitBreakerAutoConfiguration.class, RetryAutoConfiguration.class,
        FeignClientsConfiguration.class})
@EnableConfigurationProperties(ApiClientProperties.class)
public class ApiClientAutoConfiguration {

    // Both interceptors have the same type, so the qualifiers select the strict and the lenient
    // bean by name, and the template receives both.
    @Bean
    public FeignBuilderTemplate feignBuilderTemplate(Client feignClient,
                                                     Encoder encoder,
                                                     Decoder decoder,
                                                     Contract contract,
                                                     ObservationRegistry observationRegistry,
                                                     MeterRegistry meterRegistry,
                                                     @Qualifier("jwtRequestInterceptor") JwtRequestInterceptor
                                                             jwtRequestInterceptor,
                                                     @Qualifier("jwtLenientRequestInterceptor") JwtRequestInterceptor
                                                                 jwtLenientRequestInterceptor) {
        // Feign's own retrying is switched off with NEVER_RETRY so that a failed call is not
        // retried twice, once by Feign and again by resilience4j.
        return FeignBuilderTemplate.builder()
                .client(feignClient)
                .encoder(encoder)
                .decoder(decoder)
                .contract(contract)
                .retryer(Retryer.NEVER_RETRY) // resilience retry controls retries
                .micrometerObservationCapability(new MicrometerObservationCapability(observationRegistry))
                .micrometerCapability(new MicrometerCapability(meterRegistry))
                .jwtRequestInterceptor(jwtRequestInterceptor)
                .jwtLenientRequestInterceptor(jwtLenientRequestInterceptor)
                .build();
    }

    // Backs off if the application defines its own ApiFeignClientBuilder. The method name sets the
    // bean name feignClientBuilder, which ApiFeignClientBeanRegistrationFactory uses as the
    // factory bean, so renaming this method breaks every Feign client definition.
    @ConditionalOnMissingBean(ApiFeignClientBuilder.class)
    @Bean
    public ApiFeignClientBuilder feignClientBuilder(ApiClientProperties apiClientProperties,
                                                    CircuitBreakerRegistry circuitBreakerRegistry,
                                                    RetryRegistry retryRegistry,
                                                    FeignBuilderTemplate feignBuilderTemplate,
                                                    ApplicationContext applicationContext
    ) {

        // Collected as a map from bean name to decoder, which includes feignCoreErrorDecoder
        // unless another bean with that name replaces it.
        var errorDecodersByName = applicationContext.getBeansOfType(ErrorDecoder.class);
        return ApiFeignClientBuilderImpl.builder()
                .apiClientProperties(apiClientProperties)
                .circuitBreakerRegistry(circuitBreakerRegistry)
                .retryRegistry(retryRegistry)
                .feignBuilderTemplate(feignBuilderTemplate)
                .errorDecodersByName(errorDecodersByName)
                .build();
    }

    // Static because the returned objects are BeanDefinitionRegistryPostProcessors. A static
    // factory method lets Spring create them early without first instantiating this configuration
    // class.
    @Bean
    static ApiRestClientBeanRegistrationFactory restClientBeanRegistrationFactory(Environment environment) {
        return new ApiRestClientBeanRegistrationFactory(environment);
    }

    @Bean
    static ApiFeignClientBeanRegistrationFactory feignClientBeanRegistrationFactory(Environment environment) {
        return new ApiFeignClientBeanRegistrationFactory(environment);
    }

    // Registered only when no bean is named feignCoreErrorDecoder, so an application can replace
    // it by using that name. Client-error replay is false when
    // web.feign.error-decoder.client-error-replay is unset.
    @ConditionalOnMissingBean(name = "feignCoreErrorDecoder")
    @Bean
    public ErrorDecoder feignCoreErrorDecoder(ObjectMapper objectMapper,
                                              @Value("${web.feign.error-decoder.client-error-replay:false}") boolean enableClientErrorReplay) {
        return new FeignCoreErrorDecoder(objectMapper, enableClientErrorReplay);
    }

    @Bean
    public FeignISODateTimeFormatterRegistrar feignISODateTimeFormatterRegistrar() {
        return new FeignISODateTimeFormatterRegistrar();
    }

}
