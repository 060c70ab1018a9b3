/*
 * Static helpers over Spring Security's reactive context. currentUsername completes empty when
 * there is no context or authentication, when the authentication is not authenticated, or when it
 * is an anonymous token, so callers can use switchIfEmpty for guests.
 */
package run.halo.app.ecommerce.util;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;

import reactor.core.publisher.Mono;

public final class SecurityUtils {

    private SecurityUtils() {
    }

    /**
     * The signed-in user's name; empty for anonymous callers.
     */
    public static Mono<String> currentUsername() {
        return ReactiveSecurityContextHolder.getContext()
            .mapNotNull(SecurityContext::getAuthentication)
            .filter(Authentication::isAuthenticated)
            .filter(authentication -> !(authentication instanceof AnonymousAuthenticationToken))
            .map(Authentication::getName);
    }
}
