/*
 * Jackson serializer that writes a Long epoch-millisecond timestamp as a string, formatted with
 * the pattern and time zone from the utils.date-formatter properties, and writes JSON null for a
 * null value.
 */
package com.brisavio.itserr.marketplace.core.web.utils;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.springframework.beans.factory.annotation.Value;

public class TimestampToDateSerializer extends JsonSerializer<Long> {


    @Value("${utils.date-formatter.format}")
    private String format;
    @Value("${utils.date-formatter.zone}")
    private String timeZone;

    @Override
    public void serialize(Long value, JsonGenerator gen, SerializerProvider serializers) throws IOException {

        // The formatter is built on each call, before the null check, from the injected pattern
        // and zone strings.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format).withZone(ZoneId.of(timeZone));
        if (value != null) {
            String formattedDate = formatter.format(Instant.ofEpochMilli(value));
            gen.writeString(formattedDate);
        } else {
            gen.writeNull();
        }
    }
}
