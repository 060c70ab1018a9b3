/*
 * Turns Spring Security authorities into bare role names and checks a set of role names for the
 * super role.
 */
package run.halo.doc.utils;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.security.core.GrantedAuthority;

public class AuthorityUtils {

    public static final String ROLE_PREFIX = "ROLE_";

    public static final String SUPER_ROLE_NAME = "super-role";

    /**
     * Keeps the role authorities only, without their prefix: ROLE_editor gives editor.
     */
    public static Set<String> authoritiesToRoles(
        Collection<? extends GrantedAuthority> authorities) {
        // Null authorities and those without the prefix are dropped, and duplicates collapse.
        // ROLE_editor twice plus SCOPE_read give just editor.
        return authorities.stream()
            .map(GrantedAuthority::getAuthority)
            .filter(authority -> authority != null && authority.startsWith(ROLE_PREFIX))
            .map(authority -> authority.substring(ROLE_PREFIX.length()))
            .collect(Collectors.toSet());
    }

    /**
     * This is an exact, case-sensitive match on the bare name, so pass it the output of
     * authoritiesToRoles rather than prefixed authorities.
     */
    public static boolean containsSuperRole(Collection<String> roles) {
        return roles.contains(SUPER_ROLE_NAME);
    }
}
