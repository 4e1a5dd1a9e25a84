package com.brisavio.itserr.marketplace.core.web.autoconfigure;

/**
 * Type of API Client.
 */
public enum ApiClientType {
    /**
     * REST and FEIGN instances are registered by separate registration factories.
     */
    REST, FEIGN
}
