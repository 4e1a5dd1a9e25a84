/*
 * Adds shared error responses to an OpenAPI document. configureErrorResponse asks swagger's
 * ModelConverters for the schema of ErrorResponseDto and registers it as a named schema. It then
 * adds five reusable responses to the components: bad request, unauthorized, not found, conflict
 * and internal server error. Each has a description and an application/json body that points at
 * that one schema. The class holds no state and cannot be instantiated.
 */
package com.brisavio.itserr.marketplace.core.web.utils;

import com.brisavio.itserr.marketplace.core.web.exception.ErrorResponseDto;

import io.swagger.v3.core.converter.ModelConverters;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.responses.ApiResponse;

import java.util.Map;

/**
 * Utility class for OpenApi configurations
 */
public final class OpenApiUtils {

    /**
     * Names under which the five error responses are stored in the components' responses map.
     */
    public static final String RESPONSE_BAD_REQUEST = "BadRequest";
    public static final String RESPONSE_UNAUTHORIZED = "Unauthorized";
    public static final String RESPONSE_NOT_FOUND = "NotFound";
    public static final String RESPONSE_CONFLICT = "Conflict";
    public static final String RESPONSE_INTERNAL_SERVER_ERROR = "InternalServerError";

    private OpenApiUtils() {
        throw new UnsupportedOperationException("OpenApiUtils cannot be instantiated");
    }

    /**
     * Utility method for instructing to generate the documentation for the error responses
     *
     * @param openApi the {@link OpenAPI} bean
     */
    public static void configureErrorResponse(OpenAPI openApi) {
        Map.Entry<String, Schema> errorResponseSchemaEntry = errorResponseSchemaEntry();
        Schema errorResponseSchema = errorResponseSchemaEntry.getValue();
        // The schema call is evaluated before its argument getComponents(), so the components read
        // there already contain the error schema. The responses are then added to that same
        // components object and set back on the document.
        openApi.schema(errorResponseSchemaEntry.getKey(), errorResponseSchemaEntry.getValue())
                .components(openApi.getComponents()
                                .addResponses(RESPONSE_BAD_REQUEST, errorApiResponse("Bad Request", errorResponseSchema))
                                .addResponses(RESPONSE_UNAUTHORIZED, errorApiResponse("Unauthorized", errorResponseSchema))
                                .addResponses(RESPONSE_NOT_FOUND, errorApiResponse("Not Found", errorResponseSchema))
                                .addResponses(RESPONSE_CONFLICT, errorApiResponse("Conflict", errorResponseSchema))
                                .addResponses(RESPONSE_INTERNAL_SERVER_ERROR, errorApiResponse("Internal Server Error", errorResponseSchema))
                );
    }

    @SuppressWarnings("rawtypes")
    private static Map.Entry<String, Schema> errorResponseSchemaEntry() {
        Map<String, Schema> errorResponseSchemaMap = ModelConverters.getInstance().read(ErrorResponseDto.class);
        // Takes the first entry the converter map yields; an empty map would make next() throw
        // NoSuchElementException.
        return errorResponseSchemaMap.entrySet().iterator().next();
    }

    @SuppressWarnings({"rawtypes", "java:S1452"})
    private static ApiResponse errorApiResponse(String description, Schema errorResponseSchema) {
        return new ApiResponse()
                .description(description)
                .content(new Content().addMediaType("application/json", new MediaType().schema(errorResponseSchema)));
    }
}
