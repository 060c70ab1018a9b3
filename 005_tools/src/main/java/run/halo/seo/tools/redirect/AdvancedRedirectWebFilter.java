/*
 * Redirects browser page requests according to the plugin's SEO settings, and does nothing unless
 * the crawler setting is enabled. When it is, the redirection items are tried in list order. The
 * first item whose target parses as a URI and whose source pattern matches a GET request that
 * accepts HTML, outside the protected paths, ends the exchange with the item's status and a
 * Location header. Every other request is handed to the rest of the filter chain.
 */
package run.halo.seo.tools.redirect;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.server.PathContainer;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.MimeTypeUtils;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilterChain;
import org.springframework.web.util.pattern.PathPatternParser;

import reactor.core.publisher.Mono;

import run.halo.app.plugin.ReactiveSettingFetcher;
import run.halo.app.security.AdditionalWebFilter;
import run.halo.seo.tools.model.SeoSetting;

@Component
@RequiredArgsConstructor
public class AdvancedRedirectWebFilter implements AdditionalWebFilter {

    private static final Set<String> NO_REDIRECT_PATHS = Set.of(
        "/login",
        "/logout",
        "/console", "/console/**",
        "/actuator/**",
        "/error",
        "/404",
        "/api/**",
        "/apis/**"
    );

    private final ReactiveSettingFetcher settingFetcher;

    @NonNull
    @Override
    public Mono<Void> filter(@NonNull final ServerWebExchange exchange,
                            @NonNull final WebFilterChain chain) {
        // A missing crawler setting counts as disabled.
        return SeoSetting.getCrawler(settingFetcher)
            .map(SeoSetting.Crawler::isEnabled)
            .defaultIfEmpty(false)
            .filter(Boolean::booleanValue)
            .switchIfEmpty(chain.filter(exchange).then(Mono.empty()))
            .flatMap(v -> matchRedirectionRequest(exchange))
            .flatMap((matchResult) -> {
                // On a match the response is completed directly and the chain is never called, so
                // no later filter or handler sees the request.
                if (matchResult.matched()) {
                    exchange.getResponse().setStatusCode(matchResult.status());
                    exchange.getResponse().getHeaders().setLocation(matchResult.location());
                    return exchange.getResponse().setComplete();
                }
                return chain.filter(exchange);
            });
    }

    /**
     * Always emits a result: a missing or disabled redirection setting yields a mismatch, so the
     * request continues down the chain.
     */
    private Mono<MatchResult> matchRedirectionRequest(final ServerWebExchange exchange) {
        return SeoSetting.getRedirection(settingFetcher)
            .filter(redirection -> BooleanUtils.isTrue(redirection.getEnabled()))
            .map(redirection -> matchRequest(exchange, redirection.getItems()))
            .defaultIfEmpty(MatchResult.mismatch());
    }
    
    private MatchResult matchRequest(final ServerWebExchange exchange,
                                     final List<SeoSetting.RedirectItem> items) {
        // Covers both a null and an empty item list.
        if (CollectionUtils.isEmpty(items)) {
            return MatchResult.mismatch();
        }

        // Items with a blank or unparseable target are skipped before matching, which lets
        // URI.create below parse the target without throwing. The first item that passes all three
        // request checks wins.
        return items.stream()
            .filter(item -> isUri(item.getTo()))
            .filter(item -> httpMethodPredicate(HttpMethod.GET)
                .and(pathPredicate(item.getFrom()))
                .and(acceptPredicate(MediaType.TEXT_HTML))
                .test(exchange.getRequest())
            )
            .map(item -> new MatchResult(true, getHttpStatus(item.getType()), URI.create(item.getTo())))
            .findFirst()
            .orElse(MatchResult.mismatch());
    }
    
    /**
     * Only the listed methods match; with GET alone, HEAD and POST requests are never redirected.
     */
    Predicate<ServerHttpRequest> httpMethodPredicate(final HttpMethod... httpMethods) {
        return request -> {
            final var method = request.getMethod();
            return Set.of(httpMethods).contains(method);
        };
    }

    /* 
     * example pathPattern: /**, /hello, /hello/**, /foo/{bar}, etc
     * example request path: /hello, /1.jpg, /1.png, /favicon.ico, etc.
     */
    Predicate<ServerHttpRequest> pathPredicate(final String pattern) {
        // The pattern is normalised and parsed again on every test; initFullPathPattern adds a
        // leading slash when it is missing, so "hello" becomes "/hello".
        return request -> {
            final var parser = PathPatternParser.defaultInstance;
            final var fullPathPattern = parser.initFullPathPattern(pattern);
            // The path excludes the context path and the query string, so "/hello?x=1" is tested
            // as "/hello".
            final var pathContainer = request.getPath().pathWithinApplication();

            final var pathPattern = parser.parse(fullPathPattern);
            return pathPattern.matches(pathContainer) && isNotProtectedPath(pathContainer);
        };
    }

    static boolean isNotProtectedPath(final PathContainer pathContainer) {
        return NO_REDIRECT_PATHS.stream()
            .noneMatch(item -> {
                final var parser = PathPatternParser.defaultInstance;
                final var noRedirectPathPattern = parser.parse(parser.initFullPathPattern(item));
                return noRedirectPathPattern.matches(pathContainer);
            });
    }

    /**
     * Returns a predicate that checks the Accept header of the request contains
     * at least one of the given media types.
     * 
     * @param mediaTypes the media types to match
     * @return the predicate
     */
    Predicate<ServerHttpRequest> acceptPredicate(MediaType ...mediaTypes) {
        return new AcceptPredicate(Set.of(mediaTypes));
    }

    static class AcceptPredicate implements Predicate<ServerHttpRequest> {
        private final Set<MediaType> mediaTypes;

        public AcceptPredicate(Set<MediaType> mediaTypes) {
            this.mediaTypes = mediaTypes;
        }

        @Override
        public boolean test(final ServerHttpRequest request) {
            // The parsed Accept list is empty when the header is absent.
            var acceptedTypes = request.getHeaders().getAccept();
            var acceptedMediaTypes = acceptedMediaTypes(acceptedTypes);
            return acceptedMediaTypes.stream()
                .anyMatch(acceptedMediaType -> mediaTypes.stream()
                .anyMatch(acceptedMediaType::isCompatibleWith));
        }

        private static List<MediaType> acceptedMediaTypes(final List<MediaType> acceptedMediaTypes) {
            var mediaTypes = acceptedMediaTypes;

            // A request without an Accept header is treated as accepting everything, so it can
            // still be redirected. Sorting by specificity does not change the anyMatch result in
            // test.
            if (acceptedMediaTypes.isEmpty()) {
                mediaTypes = Collections.singletonList(MediaType.ALL);
            } else {
                MimeTypeUtils.sortBySpecificity(acceptedMediaTypes);
            }
            return mediaTypes;
        }
    }
    
    /**
     * Relative targets such as "/new-page" also parse as URIs and pass this check.
     */
    boolean isUri(final String uri) {
        if (StringUtils.isBlank(uri)) {
            return false;
        }
        try {
            new URI(uri);
            return true;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Returns the HTTP status code based on the redirect type.
     * 
     * @param type The redirect type, which is the HTTP status code.
     * @return The corresponding HttpStatus for the given type. If the type is null or unrecognized, returns HttpStatus.FOUND.
     */
    static HttpStatus getHttpStatus(final Integer type) {
        // Example: 301 gives MOVED_PERMANENTLY, while null, 302 or an unlisted code such as 200
        // gives FOUND.
        if (type == null) {
            return HttpStatus.FOUND;
        }

        return switch (type) {
            case 301 -> HttpStatus.MOVED_PERMANENTLY;
            case 303 -> HttpStatus.SEE_OTHER;
            case 307 -> HttpStatus.TEMPORARY_REDIRECT;
            case 308 -> HttpStatus.PERMANENT_REDIRECT;
            default ->
                // 302
                HttpStatus.FOUND;
        };
    }

    /**
     * A mismatch carries OK and a null location; those values are never written, because the
     * filter reads status and location only when matched is true.
     */
    record MatchResult(boolean matched, HttpStatus status, URI location) {
        public static MatchResult mismatch() {
            return new MatchResult(false, HttpStatus.OK, null);
        }
    }
}
