package com.brisavio.itserr.marketplace.core.web.autoconfigure;

import com.brisavio.itserr.marketplace.core.web.client.ApiRestClientImpl;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.Environment;
import org.springframework.lang.NonNull;

/**
 * Registration factory for the API REST clients.
 * <p>
 * Registers all the REST client instances found in the API client properties into the application context
 * as {@link ApiRestClientImpl} beans.
 */
public class ApiRestClientBeanRegistrationFactory implements BeanDefinitionRegistryPostProcessor {

    private static final String DEFAULT_BEAN_NAME_SUFFIX = "ApiRestClient";

    private final ApiClientProperties apiClientProperties;

    /**
     * Binds straight from the Environment because this post-processor runs before
     * configuration-properties beans exist. Nothing bound under api.client leaves the properties null.
     */
    public ApiRestClientBeanRegistrationFactory(Environment environment) {
        Binder binder = Binder.get(environment);
        this.apiClientProperties = binder.bind(ApiClientProperties.PROPERTY_PREFIX, Bindable.of(ApiClientProperties.class)).orElse(null);
    }

    @Override
    public void postProcessBeanDefinitionRegistry(@NonNull BeanDefinitionRegistry registry) throws BeansException {
        if (apiClientProperties != null && apiClientProperties.enabled() && apiClientProperties.instances() != null) {
            apiClientProperties.instances().forEach((name, apiClientInstanceProperties) -> {
                // Only REST instances; FEIGN ones are handled by
                // ApiFeignClientBeanRegistrationFactory.
                if (apiClientInstanceProperties.clientType() == ApiClientType.REST) {
                    BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(ApiRestClientImpl.class);
                    // ApiRestClientImpl receives the instance key and that instance's full
                    // properties as its constructor arguments.
                    builder.addConstructorArgValue(name);
                    builder.addConstructorArgValue(apiClientInstanceProperties);

                    var beanName = apiClientInstanceProperties.beanName();
                    // Default name: instance key "orders" gives "ordersApiRestClient".
                    if (beanName == null) {
                        beanName = name + DEFAULT_BEAN_NAME_SUFFIX;
                    }

                    // Two instances ending up with the same bean name clash here, which fails
                    // startup when overriding is disabled.
                    registry.registerBeanDefinition(beanName, builder.getBeanDefinition());
                }
            });
        }
    }
}
