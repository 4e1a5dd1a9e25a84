/*
 * Checks that configureErrorResponse adds an ErrorResponseDto schema with exactly its three fields
 * to a bare OpenAPI document, along with five named error responses.
 */
package com.brisavio.itserr.marketplace.core.web;

import static org.assertj.core.api.Assertions.assertThat;

import com.brisavio.itserr.marketplace.core.web.utils.OpenApiUtils;

import io.swagger.v3.oas.models.OpenAPI;

import org.junit.jupiter.api.Test;

class OpenApiUtilsTest {

    // Job 15
    @Test
    void documentHoldsTheErrorSchemaAndResponses() {
        OpenAPI openApi = new OpenAPI();
        OpenApiUtils.configureErrorResponse(openApi);

        assertThat(openApi.getComponents().getSchemas().get("ErrorResponseDto").getProperties())
                .containsOnlyKeys("messages", "stackTrace", "requestUri");
        assertThat(openApi.getComponents().getResponses())
                .containsOnlyKeys("BadRequest", "Unauthorized", "NotFound", "Conflict", "InternalServerError");
        // The NotFound response serves JSON whose schema has the DTO's messages field.
        assertThat(openApi.getComponents().getResponses().get("NotFound").getContent().get("application/json")
                .getSchema().getProperties()).containsKey("messages");
    }
}
