/*
 * Decides which exceptions a circuit breaker counts as failures: Spring's 4xx client-error
 * exceptions are excluded, and every other throwable counts.
 */
package com.brisavio.itserr.marketplace.core.web.client;

import java.util.function.Predicate;

import org.springframework.web.client.HttpClientErrorException;

public class CircuitBreakerRecordFailurePredicate implements Predicate<Throwable>  {

    @Override
    public boolean test(Throwable throwable) {
        if (throwable instanceof HttpClientErrorException) {
            // HttpClientErrorException is not a failure but business exception.
            return false;
        }
        // Server errors, timeouts and connection failures all reach this line and count against
        // the circuit.
        return true;
    }
}
