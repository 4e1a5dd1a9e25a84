/*
 * Stand-in for the YamlPropertySourceFactory of the maker's common library, which no registry serves.
 * It loads a YAML resource named by @PropertySource into one property source, handing the parsing to
 * Spring Boot's YamlPropertySourceLoader.
 */
package com.brisavio.itserr.marketplace.core.common.io;

import java.io.IOException;

import org.springframework.boot.env.YamlPropertySourceLoader;
import org.springframework.core.env.CompositePropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.core.io.support.PropertySourceFactory;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;

public class YamlPropertySourceFactory implements PropertySourceFactory {

    @Override
    @NonNull
    public PropertySource<?> createPropertySource(@Nullable String name, @NonNull EncodedResource resource) throws IOException {
        String sourceName = name != null ? name : resource.getResource().getDescription();
        CompositePropertySource propertySource = new CompositePropertySource(sourceName);
        // One property source for each YAML document of the resource, the first one winning.
        new YamlPropertySourceLoader().load(sourceName, resource.getResource()).forEach(propertySource::addPropertySource);
        return propertySource;
    }
}
