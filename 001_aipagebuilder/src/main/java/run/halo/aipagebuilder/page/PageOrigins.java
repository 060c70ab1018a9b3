/*
 * Derives two origin strings for a preview request from the configured external URL and from the
 * request itself. publicOrigin prefers the external URL and falls back to the request, while
 * servingOrigin prefers the request and falls back to the external URL. Every candidate goes
 * through checkedOrigin, which accepts only http or https with a narrow authority syntax and
 * returns null otherwise. The external form may keep a path, as long as each character is in a
 * small URL-path set, and one trailing slash is removed from it.
 */
package run.halo.aipagebuilder.page;

import java.net.URL;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;
import org.springframework.web.reactive.function.server.ServerRequest;

import run.halo.app.infra.ExternalUrlSupplier;

/// Converts Halo's external URL into a CSP-safe origin, with a request-derived fallback.
final class PageOrigins {
    private static final Set<String> WEB_SCHEMES = Set.of("http", "https");
    /**
     * Letters, digits, dot, underscore, hyphen, colon and brackets cover host names, ports and
     * bracketed IPv6 literals, while spaces, semicolons, quotes and commas are rejected.
     */
    private static final Pattern AUTHORITY = Pattern.compile("[A-Za-z0-9._\\-:\\[\\]]+");

    private final ExternalUrlSupplier externalUrlSupplier;

    PageOrigins(ExternalUrlSupplier externalUrlSupplier) {
        this.externalUrlSupplier = externalUrlSupplier;
    }

    String publicOrigin(ServerRequest request) {
        String external = externalOrigin(request);
        return external != null ? external : requestOrigin(request);
    }

    String servingOrigin(ServerRequest request) {
        String requestBase = requestOrigin(request);
        return requestBase != null ? requestBase : externalOrigin(request);
    }

    private String externalOrigin(ServerRequest request) {
        URL url = null;
        try {
            url = externalUrlSupplier.getURL(request.exchange().getRequest());
        } catch (RuntimeException error) {
            // A malformed external URL must not disable the whole preview; keep serving from the request origin.
            LoggerFactory.getLogger(PageOrigins.class)
                .debug("Unable to resolve the external URL; falling back to the request", error);
        }
        if (url == null) {
            return null;
        }
        // Only protocol and authority form the base, so any query or fragment in the external URL
        // is dropped.
        String base = checkedOrigin(url.getProtocol(), url.getAuthority());
        if (base == null) {
            return null;
        }
        String path = url.getPath();
        if (path == null || path.isBlank() || "/".equals(path)) {
            return base;
        }
        // The value is spliced into Content-Security-Policy, so only a single safe URL-path syntax is accepted.
        if (!path.matches("[A-Za-z0-9._~!$&'()*+=:@%/\\-]*")) {
            return null;
        }
        return base + (path.endsWith("/") ? path.substring(0, path.length() - 1) : path);
    }

    private static String requestOrigin(ServerRequest request) {
        String forwarded = request.headers().firstHeader("X-Forwarded-Proto");
        // X-Forwarded-Proto can hold a comma list when several proxies add to it, and only the
        // first value counts, so "https, http" yields https; with no scheme anywhere, http is
        // assumed.
        String scheme = forwarded != null ? forwarded.split(",", 2)[0].trim() : request.uri().getScheme();
        if (scheme == null || scheme.isBlank()) {
            scheme = "http";
        }
        // When the request URI carries no authority, the Host header is used instead, and either
        // value can still be rejected by checkedOrigin.
        String authority = request.uri().getRawAuthority();
        if (authority == null) {
            authority = request.headers().firstHeader("Host");
        }
        return checkedOrigin(scheme, authority);
    }

    private static String checkedOrigin(String scheme, String authority) {
        if (scheme == null || !WEB_SCHEMES.contains(scheme.toLowerCase(Locale.ROOT))) {
            return null;
        }
        if (authority == null || !AUTHORITY.matcher(authority).matches()) {
            return null;
        }
        // The scheme is lowercased, so HTTPS becomes https, while the authority is kept exactly as
        // given.
        return scheme.toLowerCase(Locale.ROOT) + "://" + authority;
    }
}
