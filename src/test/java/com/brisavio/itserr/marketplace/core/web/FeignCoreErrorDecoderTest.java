/*
 * Checks how the Feign error decoder turns HTTP error responses into the module's exceptions, in
 * both modes chosen by its second constructor argument. The response helper builds each failing
 * response, and each test passes it to decode and checks the exception type it gets back. With the
 * flag false, 401 and 409 become business exceptions while 500 stays a Feign exception. With it
 * true, a body that reads as the error DTO is passed on with its status, and any other body falls
 * back to the status mapping.
 */
package com.brisavio.itserr.marketplace.core.web;

import static org.assertj.core.api.Assertions.assertThat;

import com.brisavio.itserr.marketplace.core.web.exception.ErrorResponseDto;
import com.brisavio.itserr.marketplace.core.web.exception.FeignCoreErrorDecoder;
import com.brisavio.itserr.marketplace.core.web.exception.WP2AuthenticationException;
import com.brisavio.itserr.marketplace.core.web.exception.WP2DuplicateResourceException;
import com.brisavio.itserr.marketplace.core.web.exception.WP2FeignClientException;
import com.fasterxml.jackson.databind.ObjectMapper;

import feign.FeignException;
import feign.Request;
import feign.Response;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;

class FeignCoreErrorDecoderTest {

    /**
     * Ties the body to a fixed GET of /items with no headers, so only the status and the body
     * differ between cases.
     */
    static Response response(int status, String body) {
        Request request = Request.create(Request.HttpMethod.GET, "http://localhost/items", Map.of(), null,
                StandardCharsets.UTF_8, null);
        return Response.builder().request(request).status(status).headers(Map.of())
                .body(body, StandardCharsets.UTF_8).build();
    }

    @Test
    void statusesMapToBusinessExceptions() {
        FeignCoreErrorDecoder decoder = new FeignCoreErrorDecoder(new ObjectMapper(), false);
        assertThat(decoder.decode("get", response(401, ""))).isInstanceOf(WP2AuthenticationException.class);
        // Besides the type, the 409 exception carries a fixed message, whatever the body says
        // (here it is empty).
        assertThat(decoder.decode("get", response(409, ""))).isInstanceOf(WP2DuplicateResourceException.class)
                .hasMessage("Resource already exists");
        // With replay off, even a body shaped like the error DTO is ignored, and a 500 stays
        // Feign's own InternalServerError.
        assertThat(decoder.decode("get", response(500, "{\"messages\":[\"x\"]}")))
                .isInstanceOf(FeignException.InternalServerError.class);
    }

    @Test
    void replayPassesTheDownstreamErrorOnAndFallsBackOnOtherBodies() {
        FeignCoreErrorDecoder decoder = new FeignCoreErrorDecoder(new ObjectMapper(), true);
        // The body holds all three DTO fields, so it is read back whole and the 422 status is kept
        // as UNPROCESSABLE_ENTITY.
        Exception replayed = decoder.decode("get",
                response(422, "{\"messages\":[\"bad\"],\"stackTrace\":[],\"requestUri\":\"/items\"}"));
        assertThat(replayed).isInstanceOfSatisfying(WP2FeignClientException.class, e -> {
            assertThat(e.getHttpStatus()).isEqualTo(HttpStatus.UNPROCESSABLE_ENTITY);
            assertThat(e.getErrorResponseDto()).isEqualTo(new ErrorResponseDto(List.of("bad"), List.of(), "/items"));
        });
        // A body that isn't JSON can't be read as the DTO, so even with replay on, 409 maps as it
        // does without replay.
        assertThat(decoder.decode("get", response(409, "not json"))).isInstanceOf(WP2DuplicateResourceException.class);
    }
}
