/*
 * Runs after Spring Security and acts only on requests to the preview token path. It sets
 * no-store, no-referrer and noindex response headers and removes Authorization and Cookie from the
 * request. The chain then continues with an anonymous principal, an anonymous security context and
 * a new in-memory session, while other paths pass through unchanged.
 */
package run.halo.aipagebuilder.page;

import org.springframework.http.HttpHeaders;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.ServerWebExchangeDecorator;
import org.springframework.web.server.WebFilterChain;
import org.springframework.web.server.WebSession;
import org.springframework.web.server.session.InMemoryWebSessionStore;

import reactor.core.publisher.Mono;

import run.halo.app.security.AfterSecurityWebFilter;

/// Prevents a valid login to the same Halo origin from leaking its API credential into the unauthenticated preview path.
@Component
public class PagePreviewIdentityFilter implements AfterSecurityWebFilter {
    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        // Matching uses the path within the application, so a context-path prefix does not stop
        // the match.
        if (!PagePreviewRoutes.PATH.matches(exchange.getRequest().getPath().pathWithinApplication())) {
            return chain.filter(exchange);
        }
        var headers = exchange.getResponse().getHeaders();
        headers.setCacheControl("no-store");
        headers.set("Referrer-Policy", "no-referrer");
        headers.set("X-Robots-Tag", "noindex, nofollow, noarchive");
        var visitor = new AnonymousAuthenticationToken("ai-page-builder-preview", "anonymousUser",
            AuthorityUtils.createAuthorityList("ROLE_anonymous"));
        var request = exchange.getRequest().mutate().headers(values -> {
            values.remove(HttpHeaders.AUTHORIZATION);
            values.remove(HttpHeaders.COOKIE);
        }).build();
        // A session from a fresh store replaces the visitor's own, so session reads and writes
        // during the preview never touch the logged-in session; cache() makes every getSession
        // call return this same instance.
        var session = new InMemoryWebSessionStore().createWebSession().cache();
        var anonymousExchange = new ServerWebExchangeDecorator(
            exchange.mutate().request(request).principal(Mono.just(visitor)).build()) {
            @Override
            public Mono<WebSession> getSession() {
                return session;
            }
        };
        // contextWrite makes ReactiveSecurityContextHolder yield the anonymous token inside the
        // chain, matching the principal set on the exchange.
        return chain.filter(anonymousExchange)
            .contextWrite(ReactiveSecurityContextHolder.withAuthentication(visitor));
    }
}
