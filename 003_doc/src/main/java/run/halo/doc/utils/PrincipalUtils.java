/*
 * Reads the current user from Reactor's security context: the username with anonymous users
 * filtered out, the raw authentication, and roles derived from an authentication's authorities.
 */
package run.halo.doc.utils;

import java.security.Principal;
import java.util.Set;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;

import reactor.core.publisher.Mono;

import run.halo.app.infra.AnonymousUserConst;

public class PrincipalUtils {

    /**
     * Completes empty when there is no security context or when the name belongs to the anonymous
     * user.
     */
    public static Mono<String> currentUsername() {
        return ReactiveSecurityContextHolder.getContext()
            .map(SecurityContext::getAuthentication)
            .map(Principal::getName)
            .filter(name -> !AnonymousUserConst.isAnonymousUser(name));
    }

    public static Mono<Authentication> getAuthenticated() {
        return ReactiveSecurityContextHolder.getContext()
            .map(SecurityContext::getAuthentication);
    }

    /**
     * A null authentication yields an empty set without the delegated call.
     */
    public static Set<String> convertToRoles(Authentication auth) {
        if (auth == null) {
            return Set.of();
        }
        return AuthorityUtils.authoritiesToRoles(auth.getAuthorities());
    }
}
