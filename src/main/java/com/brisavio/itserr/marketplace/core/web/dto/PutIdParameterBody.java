package com.brisavio.itserr.marketplace.core.web.dto;

/**
 * Functional interface for a put request body that provides the id to use.
 */
@FunctionalInterface
public interface PutIdParameterBody {

    /**
     * Get the Id to be used.
     *
     * @return to be used id
     */
    String getPutId();

}
