package com.brisavio.itserr.marketplace.core.web.security.jwt;

/**
 * Provides qualifiers for bean injection.
 */
public final class JwtQualifier {

    /**
     * Bean name constant <em>jwtProvider</em> for JWT retrieval.
     */
    public static final String JWT_PROVIDER = "jwtProvider";

    /**
     * Bean name constant <em>jwtLenientProvider</em> for no-fail lenient JWT retrieval.
     */
    public static final String LENIENT_JWT_PROVIDER = "jwtLenientProvider";

    /**
     * Bean name constant <em>jwtRequestInterceptor</em> for JWT HTTP header injection in HTTP calls.
     */
    public static final String JWT_REQUEST_INTERCEPTOR = "jwtRequestInterceptor";

    /**
     * Bean name constant <em>jwtLenientRequestInterceptor</em> for no-fail lenient JWT HTTP header injection in HTTP calls.
     */
    public static final String LENIENT_JWT_REQUEST_INTERCEPTOR = "jwtLenientRequestInterceptor";
}
