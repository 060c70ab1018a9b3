/*
 * Emits the current user's name only for an authenticated, non-anonymous principal holding
 * ROLE_super-role, and completes empty otherwise, including when there is no security context.
 * Unlike the page router's viewer check, ROLE_PREVIOUS_ADMINISTRATOR alone does not qualify.
 */
package run.halo.aipagebuilder.security;

import java.security.Principal;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;

import reactor.core.publisher.Mono;

public final class PageAccess {
    private PageAccess() {
    }

    public static Mono<String> superAdministrator() {
        return ReactiveSecurityContextHolder.getContext()
                .flatMap(context -> Mono.justOrEmpty(context.getAuthentication()))
                .filter(authentication -> authentication.isAuthenticated()
                        && !(authentication instanceof AnonymousAuthenticationToken))
                .filter(authentication -> authentication.getAuthorities().stream()
                        .anyMatch(authority -> "ROLE_super-role".equals(authority.getAuthority())))
                .map(Principal::getName);
    }
}
