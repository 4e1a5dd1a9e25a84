package com.brisavio.itserr.marketplace.core.web.security.jwt;

import com.brisavio.itserr.marketplace.core.web.exception.WP2AuthenticationException;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.text.ParseException;
import java.util.Optional;
import java.util.UUID;

import lombok.Builder;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;

/**
 * JWT token holder.
 * <p>This class holds, if present, the JWT extracted by the JwtFilter using the Authorization header.</p>
 * <p>The JWT is saved in a {@link ThreadLocal} for later retrieval anywhere in the current thread.</p>
 */
@Slf4j
public final class JwtTokenHolder {

    @Builder
    private record TokenInfo(String raw, SignedJWT jwt, JWTClaimsSet claims, UUID subjectId, String name,
                             String preferredUsername, String givenName, String locale, String familyName, String email) {
    }

    private static final ThreadLocal<TokenInfo> holder = new ThreadLocal<>();

    /**
     * Private constructor making the class not instantiable.
     */
    private JwtTokenHolder() {
        throw new UnsupportedOperationException("Cannot instantiate");
    }

    private static Optional<TokenInfo> getTokenInfo() {
        return Optional.ofNullable(holder.get());
    }

    /**
     * Parses and sets the token for the current execution thread.
     * <p>If parsing fails (e.g. data is not a JWT token), only the raw token is kept.
     * If the token is {@code null}, the holder is cleared.</p>
     * @param token token to set in the context holder.
     */
    public static void setToken(final String token) {
        if (token != null) {
            final TokenInfo processedToken = parseToken(token);
            holder.set(processedToken);
        } else {
            holder.remove();
        }
    }

    @NonNull
    private static TokenInfo parseToken(
        @NonNull
        final String token) {
        final var tokenInfoBuilder = TokenInfo.builder().raw(token);
        try {
            final var signedJWT = SignedJWT.parse(token);
            final JWTClaimsSet claims = signedJWT.getJWTClaimsSet();
            tokenInfoBuilder.jwt(signedJWT)
                .claims(claims)
                .subjectId(getUserIdClaimAsUuid(claims))
                .name(getClaimAsString(claims, "name"))
                .preferredUsername(getClaimAsString(claims, "preferred_username"))
                .givenName(getClaimAsString(claims, "given_name"))
                .locale(getClaimAsString(claims, "locale"))
                .familyName(getClaimAsString(claims, "family_name"))
                .email(getClaimAsString(claims, "email"))
                .build();
        } catch (final Exception e) {
            log.warn("Invalid JWT token (value not logged for security reasons)", e);
        }
        return tokenInfoBuilder.build();
    }

    @Nullable
    private static String getClaimAsString(
        @NonNull
        final JWTClaimsSet claims,
        @NonNull
        final String name) {
        try {
            return claims.getStringClaim(name);
        } catch (final ParseException e) {
            log.warn(e.getMessage(), e);
            return null;
        }
    }

    @Nullable
    private static UUID getUserIdClaimAsUuid(
        @NonNull
        final JWTClaimsSet claims) {
        final String userIdString = claims.getSubject();
        UUID userId = null;
        if (userIdString != null) {
            try {
                userId = UUID.fromString(userIdString);
            } catch (final Exception e) {
                log.warn("JWT token has invalid user id: {}", userIdString, e);
            }
        }
        return userId;
    }

    /**
     * Gets the token as {@link Optional}  for the current execution thread.
     * @return {@link Optional} only if defined (if not, it is empty).
     */
    @Nonnull
    public static Optional<String> getTokenOptional() {
        return Optional.ofNullable(getToken());
    }

    /**
     * Gets the raw token (as {@link String}) for the current execution thread.
     * <p>The raw token can be {@code null} if it was not set!</p>
     * @return token or {@code null} if undefined.
     */
    @Nullable
    public static String getToken() {
        return getTokenInfo().map(TokenInfo::raw)
            .orElse(null);
    }

    /**
     * Gets the token as {@link String} for the current execution thread.
     * @return Token.
     * @throws WP2AuthenticationException if the token is missing.
     */
    @Nonnull
    public static String getTokenOrThrow() {
        return getTokenOptional().orElseThrow(WP2AuthenticationException::new);
    }

    /**
     * Gets the parsed user id from the JWT for the current thread.
     * <p><b>CAUTION:</b> This value is extracted from a <b>valid</b> JWT token only. If you want to get the
     * raw token use {@link #getToken()} instead!</p>
     * @return {@link Optional} only if defined (if not, it is empty).
     */
    @NonNull
    public static Optional<UUID> getUserId() {
        return getTokenInfo().map(TokenInfo::subjectId);
    }

    /**
     * Gets the parsed user id from the JWT for the current thread.
     * @return user id.
     * @throws WP2AuthenticationException if the user id is missing or invalid.
     */
    @NonNull
    public static UUID getUserIdOrThrow() {
        return getUserId().orElseThrow(WP2AuthenticationException::new);
    }

    /**
     * Gets the parsed {@code name} from the JWT for the current thread.
     * <p><b>CAUTION:</b> This value is extracted from a <b>valid</b> JWT token only. If you want to get the
     * raw token use {@link #getToken()} instead!</p>
     * @return {@link Optional} only if defined (if not, it is empty).
     */
    @NonNull
    public static Optional<String> getName() {
        return getTokenInfo().map(TokenInfo::name);
    }

    /**
     * Gets the parsed {@code name} from the JWT for the current thread.
     * @return user name.
     * @throws WP2AuthenticationException if the user name is missing or invalid.
     */
    @NonNull
    public static String getNameOrThrow() {
        return getName().orElseThrow(WP2AuthenticationException::new);
    }

    /**
     * Gets the parsed {@code preferred_username} from the JWT for the current thread.
     * <p><b>CAUTION:</b> This value is extracted from a <b>valid</b> JWT token only. If you want to get the
     * raw token use {@link #getToken()} instead!</p>
     * @return {@link Optional} only if defined (if not, it is empty).
     */
    @NonNull
    public static Optional<String> getPreferredUsername() {
        return getTokenInfo().map(TokenInfo::preferredUsername);
    }

    /**
     * Gets the parsed {@code preferred_username} from the JWT for the current thread.
     * @return user preferred user name.
     * @throws WP2AuthenticationException if the user preferred user name is missing or invalid.
     */
    @NonNull
    public static String getPreferredUsernameOrThrow() {
        return getPreferredUsername().orElseThrow(WP2AuthenticationException::new);
    }

    /**
     * Gets the parsed {@code given_name} from the JWT for the current thread.
     * <p><b>CAUTION:</b> This value is extracted from a <b>valid</b> JWT token only. If you want to get the
     * raw token use {@link #getToken()} instead!</p>
     * @return {@link Optional} only if defined (if not, it is empty).
     */
    @NonNull
    public static Optional<String> getGivenName() {
        return getTokenInfo().map(TokenInfo::givenName);
    }

    /**
     * Gets the parsed {@code given_name} from the JWT for the current thread.
     * @return user given name.
     * @throws WP2AuthenticationException if the user given name is missing or invalid.
     */
    @NonNull
    public static String getGivenNameOrThrow() {
        return getGivenName().orElseThrow(WP2AuthenticationException::new);
    }

    /**
     * Gets the parsed {@code locale} from the JWT for the current thread.
     * <p><b>CAUTION:</b> This value is extracted from a <b>valid</b> JWT token only. If you want to get the
     * raw token use {@link #getToken()} instead!</p>
     * @return {@link Optional} only if defined (if not, it is empty).
     */
    @NonNull
    public static Optional<String> getLocale() {
        return getTokenInfo().map(TokenInfo::locale);
    }

    /**
     * Gets the parsed {@code locale} from the JWT for the current thread.
     * @return user locale.
     * @throws WP2AuthenticationException if the user locale is missing or invalid.
     */
    @NonNull
    public static String getLocaleOrThrow() {
        return getLocale().orElseThrow(WP2AuthenticationException::new);
    }

    /**
     * Gets the parsed {@code family_name} from the JWT for the current thread.
     * <p><b>CAUTION:</b> This value is extracted from a <b>valid</b> JWT token only. If you want to get the
     * raw token use {@link #getToken()} instead!</p>
     * @return {@link Optional} only if defined (if not, it is empty).
     */
    @NonNull
    public static Optional<String> getFamilyName() {
        return getTokenInfo().map(TokenInfo::familyName);
    }

    /**
     * Gets the parsed {@code family_name} from the JWT for the current thread.
     * @return user family name.
     * @throws WP2AuthenticationException if the user family name is missing or invalid.
     */
    @NonNull
    public static String getFamilyNameOrThrow() {
        return getFamilyName().orElseThrow(WP2AuthenticationException::new);
    }

    /**
     * Gets the parsed {@code email} from the JWT for the current thread.
     * <p><b>CAUTION:</b> This value is extracted from a <b>valid</b> JWT token only. If you want to get the
     * raw token use {@link #getToken()} instead!</p>
     * @return {@link Optional} only if defined (if not, it is empty).
     */
    @NonNull
    public static Optional<String> getEmail() {
        return getTokenInfo().map(TokenInfo::email);
    }

    /**
     * Gets the parsed {@code email} from the JWT for the current thread.
     * @return user email.
     * @throws WP2AuthenticationException if the user email is missing or invalid.
     */
    @NonNull
    public static String getEmailOrThrow() {
        return getEmail().orElseThrow(WP2AuthenticationException::new);
    }
}
