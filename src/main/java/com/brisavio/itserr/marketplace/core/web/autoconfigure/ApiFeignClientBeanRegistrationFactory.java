/*
 * During bean-definition registration, adds one definition for each configured instance whose type
 * is FEIGN, reading api.client directly from the Environment. Each definition names no bean class.
 * Instead it calls buildApiClient on the feignClientBuilder bean, passing the instance name, the
 * loaded service interface and a fallback factory, which may be null.
 */
package com.brisavio.itserr.marketplace.core.web.autoconfigure;

import java.beans.Introspector;
import java.lang.reflect.Constructor;
import java.util.function.Function;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.Environment;
import org.springframework.lang.NonNull;
import org.springframework.util.ClassUtils;

/**
 * Registration factory for the API Feign clients.
 * <p>
 * Registers all the Feign client instances found in the API client properties into the application context,
 * built through the {@code buildApiClient} factory method of the {@code feignClientBuilder} bean.
 */
public class ApiFeignClientBeanRegistrationFactory implements BeanDefinitionRegistryPostProcessor {

    private final ApiClientProperties apiClientProperties;

    /**
     * Binds straight from the Environment because post-processors run before
     * configuration-properties beans exist. Nothing bound under api.client leaves the properties
     * null.
     */
    public ApiFeignClientBeanRegistrationFactory(Environment environment) {
        Binder binder = Binder.get(environment);
        this.apiClientProperties = binder.bind(ApiClientProperties.PROPERTY_PREFIX, Bindable.of(ApiClientProperties.class)).orElse(null);
    }

    @Override
    public void postProcessBeanDefinitionRegistry(@NonNull BeanDefinitionRegistry registry) throws BeansException {
        // All three conditions must hold. Instances whose clientType is REST or unset are skipped
        // here, and REST ones are left to ApiRestClientBeanRegistrationFactory.
        if (apiClientProperties != null && apiClientProperties.enabled() && apiClientProperties.instances() != null) {
            apiClientProperties.instances().forEach((name, apiClientInstanceProperties) -> {
                if (apiClientInstanceProperties.clientType() == ApiClientType.FEIGN) {
                    BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition();
                    Function<Exception, ?> fallbackFactory = null;

                    // Spring's default class loader, normally the thread context loader, resolves
                    // interfaces on the application classpath. The true argument initializes the
                    // loaded class.
                    var classLoader = ClassUtils.getDefaultClassLoader();

                    Class<?> serviceClazz;
                    try {
                        // A missing or misspelled interface name stops context startup with an
                        // IllegalArgumentException.
                        serviceClazz = Class.forName(apiClientInstanceProperties.serviceInterfaceClass(), true, classLoader);
                    } catch (ClassNotFoundException e) {
                        throw new IllegalArgumentException("Service Interface not found", e);
                    }

                    try {
                        // The fallback is optional. When it is given, the class must declare a
                        // constructor whose single parameter is exactly Exception. The function
                        // invokes that constructor with whatever Exception it receives, and wraps
                        // any failure in a RuntimeException.
                        if (apiClientInstanceProperties.serviceInterfaceFallbackClass() != null) {
                            Class<?> serviceFallbackClazz = Class.forName(apiClientInstanceProperties.serviceInterfaceFallbackClass());
                            Constructor<?> serviceFallbackConstructor = serviceFallbackClazz.getDeclaredConstructor(Exception.class);
                            fallbackFactory = t -> {
                                try {
                                    return serviceFallbackConstructor.newInstance(t);
                                } catch (Exception e) {
                                    throw new RuntimeException("Service Fallback instance could not be created", e);
                                }
                            };
                        }
                    } catch (ClassNotFoundException e) {
                        throw new IllegalArgumentException("Service Interface not found", e);
                    } catch (NoSuchMethodException e) {
                        throw new IllegalArgumentException("Service Fallback method not found", e);
                    }

                    var beanName = apiClientInstanceProperties.beanName();
                    // Without an explicit beanName, the simple class name is decapitalized, so
                    // interface UserService becomes bean userService. Introspector leaves names
                    // that start with two capitals unchanged, so URLService stays URLService.
                    if (beanName == null) {
                        // process to decapitalize prefix
                        beanName = Introspector.decapitalize(serviceClazz.getSimpleName());
                    }

                    // Indexed arguments handed to buildApiClient in this order: instance name,
                    // service class, fallback factory (possibly null).
                    builder.addConstructorArgValue(name);
                    builder.addConstructorArgValue(serviceClazz);
                    builder.addConstructorArgValue(fallbackFactory);
                    // Spring creates the client by invoking buildApiClient on the
                    // feignClientBuilder bean, so that bean must exist when the clients are
                    // instantiated.
                    builder.setFactoryMethodOnBean("buildApiClient", "feignClientBuilder");

                    // Bean names must be unique in the context. Two FEIGN instances that share an
                    // interface and lack a beanName derive the same name and collide here.
                    registry.registerBeanDefinition(beanName, builder.getBeanDefinition());
                }
            });
        }
    }
}
