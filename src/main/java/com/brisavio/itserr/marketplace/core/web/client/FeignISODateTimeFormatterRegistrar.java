/*
 * Registers Spring's date and time formatters with the registry in ISO mode, so Feign writes
 * temporal request parameters in ISO form.
 */
package com.brisavio.itserr.marketplace.core.web.client;

import org.springframework.cloud.openfeign.FeignFormatterRegistrar;
import org.springframework.format.FormatterRegistry;
import org.springframework.format.datetime.standard.DateTimeFormatterRegistrar;
import org.springframework.lang.NonNull;

public class FeignISODateTimeFormatterRegistrar implements FeignFormatterRegistrar {

    /**
     * With ISO mode, a LocalDate parameter is written as yyyy-MM-dd and a LocalDateTime uses the
     * ISO date-time pattern.
     */
    public void registerFormatters(@NonNull final FormatterRegistry registry) {
        DateTimeFormatterRegistrar registrar = new DateTimeFormatterRegistrar();
        registrar.setUseIsoFormat(true); // without this, a weird, localized format is used.
        registrar.registerFormatters(registry);
    }
}
