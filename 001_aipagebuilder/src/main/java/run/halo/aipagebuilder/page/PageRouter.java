/*
 * Registers a public route function that serves published pages as HTML. It matches only GET
 * requests that accept text/html, whose path passes PagePaths.allowed and has a published page;
 * for anything else it yields empty so other routes can handle the request. The handler reads the
 * viewer from the reactive security context, applies the page's member rules, and renders with
 * visit tracking on. Super administrators get scripts disabled, and anonymous viewers get a
 * PageCacheResponse wrapper.
 */
package run.halo.aipagebuilder.page;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.reactive.resource.NoResourceFoundException;

import reactor.core.publisher.Mono;

import run.halo.aipagebuilder.model.ThemePage;

@Configuration(proxyBeanMethods = false)
public class PageRouter {
    private static final String ROLE_PREFIX = "ROLE_";

    @Bean
    RouterFunction<ServerResponse> aiPageBuilderPublicRoutes(PageService service, PageRenderer renderer) {
        return request -> {
            // An empty Mono from a RouterFunction means "no match", so unrelated requests fall
            // through to other handlers.
            if (request.method() != HttpMethod.GET
                    || !RequestPredicates.accept(MediaType.TEXT_HTML).test(request)) {
                return Mono.empty();
            }
            var path = request.requestPath().pathWithinApplication().value();
            // "/about" becomes the slug "about".
            var slug = path.startsWith("/") ? path.substring(1) : path;
            if (!PagePaths.allowed(slug)) return Mono.empty();
            // When no published page exists the Mono is empty and the route does not match.
            return service.findPublished(slug)
                    .map(detail -> incoming -> viewer().flatMap(viewer -> {
                        if (!canRead(detail.page(), viewer)) {
                            // A denied reader gets the same not-found error as a missing page, so
                            // restricted pages look absent.
                            return Mono.error(new NoResourceFoundException(incoming.uri(), slug));
                        }
                        return renderer.render(incoming, detail.page().name(), detail.page().slug(),
                                detail.page().themeLayout(), detail.document(), detail.page().title(),
                                detail.page().description(), viewer.superAdmin(), true)
                                .map(response -> viewer.anonymous()
                                        ? new PageCacheResponse(response) : response);
                    }));
        };
    }

    /**
     * Unauthenticated and anonymous-token requests, and requests with no security context, all map
     * to ANONYMOUS. The super-admin flag is set by either ROLE_super-role or
     * ROLE_PREVIOUS_ADMINISTRATOR.
     */
    private static Mono<Viewer> viewer() {
        return ReactiveSecurityContextHolder.getContext()
                .map(SecurityContext::getAuthentication)
                .filter(authentication -> authentication.isAuthenticated()
                        && !(authentication instanceof AnonymousAuthenticationToken))
                .map(authentication -> new Viewer(authentication.getName(),
                        roles(authentication.getAuthorities()),
                        authentication.getAuthorities().stream().anyMatch(authority ->
                                "ROLE_super-role".equals(authority.getAuthority())
                                        || "ROLE_PREVIOUS_ADMINISTRATOR".equals(authority.getAuthority()))))
                .defaultIfEmpty(Viewer.ANONYMOUS);
    }

    /**
     * Keeps only authorities carrying the ROLE_ prefix and strips it, e.g. "ROLE_editor" becomes
     * "editor" while "SCOPE_read" is dropped.
     */
    private static Set<String> roles(Collection<? extends GrantedAuthority> authorities) {
        return authorities.stream()
                .map(GrantedAuthority::getAuthority)
                .filter(authority -> authority.startsWith(ROLE_PREFIX))
                .map(authority -> authority.substring(ROLE_PREFIX.length()))
                .collect(Collectors.toSet());
    }

    /**
     * Open pages and super administrators always pass. Otherwise a named viewer must match a USER
     * member by username or a ROLE member by stripped role name; null members are skipped, and a
     * null member list or anonymous viewer is denied.
     */
    private static boolean canRead(PageApi.PageSummary page, Viewer viewer) {
        if (!page.authorizeRequired()) return true;
        if (viewer.superAdmin()) return true;
        if (viewer.username() == null || page.members() == null) return false;
        return page.members().stream()
                .filter(member -> member != null && member.name() != null)
                .anyMatch(member -> member.kind() == ThemePage.MemberType.USER
                        ? viewer.username().equals(member.name())
                        : member.kind() == ThemePage.MemberType.ROLE && viewer.roles().contains(member.name()));
    }

    private record Viewer(String username, Set<String> roles, boolean superAdmin) {
        static final Viewer ANONYMOUS = new Viewer(null, Set.of(), false);

        boolean anonymous() { return username == null; }
    }
}
