/*
 * Fetches one public web page named by a tool-call argument and reduces it to a small map of
 * title, description and readable text. execute() validates the URL, and fetch() issues the GET
 * and follows up to three redirects, validating each target again. fetch() rejects non-2xx,
 * non-text and oversized responses before extract() parses the body. The 2 MiB cap is applied
 * three ways: the client's response-size filter, the codec buffer limit and the declared
 * Content-Length check. Every failure reaches the caller as IllegalArgumentException.
 */
package run.halo.aipagebuilder.ai;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.jsoup.Jsoup;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

import run.halo.app.infra.utils.HttpSecurityUtils;

@Service
public class WebReferenceTools {
    static final int MAX_BODY_BYTES = 2 * 1024 * 1024;
    static final int MAX_TEXT_CHARS = 16_000;

    private final WebClient client;

    /**
     * Spring uses this constructor; the package-private one lets a prebuilt WebClient be supplied
     * instead.
     */
    @Autowired
    public WebReferenceTools() {
        this(WebClient.builder()
                .clientConnector(new ReactorClientHttpConnector(HttpSecurityUtils.secureHttpClient()
                        .compress(true)))
                .filter(HttpSecurityUtils.maxResponseSizeFilter(MAX_BODY_BYTES))
                .codecs(codecs -> codecs.defaultCodecs().maxInMemorySize(MAX_BODY_BYTES))
                .defaultHeader("User-Agent", "Halo-AI-Page-Builder/1.0")
                .defaultHeader("Accept", "text/html, application/xhtml+xml, text/plain")
                .build());
    }

    WebReferenceTools(WebClient client) {
        this.client = client;
    }

    public Mono<Map<String, Object>> execute(Map<String, Object> arguments) {
        // Mono.defer keeps URL validation lazy, so its exception becomes an error signal rather
        // than being thrown when the chain is built. The 15-second timeout spans the whole chain,
        // including redirects.
        return Mono.defer(() -> arguments.get("url") instanceof String url
                        ? fetch(validateUrl(url), 0) : Mono.error(new IllegalArgumentException("url is required")))
                .timeout(Duration.ofSeconds(15))
                .onErrorMap(error -> !(error instanceof IllegalArgumentException),
                        error -> new IllegalArgumentException(
                                "Unable to read web page: request failed, timed out, or exceeded the size limit"));
    }

    private Mono<Map<String, Object>> fetch(URI uri, int redirects) {
        return client.get().uri(uri).exchangeToMono(response -> {
            int status = response.statusCode().value();
            if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
                var location = response.headers().asHttpHeaders().getLocation();
                // The first call has redirects set to 0, so three redirects are followed and a
                // fourth 3xx response fails. The body is released first so the connection is not
                // held while the next request runs. Relative Location values are resolved against
                // the current URI.
                return response.releaseBody().then(Mono.defer(() -> location == null || redirects >= 3
                        ? Mono.error(new IllegalArgumentException("Missing location or too many redirects"))
                        // Redirect targets pass through the full URL validator again.
                        : fetch(validateUrl(uri.resolve(location).toString()), redirects + 1)));
            }
            if (!response.statusCode().is2xxSuccessful()) {
                return response.releaseBody().then(Mono.error(new IllegalArgumentException("Web page returned HTTP " + status)));
            }
            // A missing Content-Type is treated as octet-stream, which the check below rejects.
            var type = response.headers().contentType().orElse(MediaType.APPLICATION_OCTET_STREAM);
            boolean html = MediaType.TEXT_HTML.isCompatibleWith(type)
                    || MediaType.APPLICATION_XHTML_XML.isCompatibleWith(type);
            if (!html && !MediaType.TEXT_PLAIN.isCompatibleWith(type)) {
                return response.releaseBody().then(Mono.error(new IllegalArgumentException("Only HTML and plain-text web pages are supported")));
            }
            // An absent Content-Length counts as 0 and passes here, leaving bodies without a
            // declared length to the filter and codec limits.
            if (response.headers().contentLength().orElse(0L) > MAX_BODY_BYTES) {
                return response.releaseBody().then(Mono.error(new IllegalArgumentException("Web page exceeds the 2 MiB limit")));
            }
            return response.bodyToMono(byte[].class)
                    .defaultIfEmpty(new byte[0])
                    .map(body -> extract(uri, type, body, html));
        });
    }

    static URI validateUrl(String url) {
        // The blank and backslash checks run before trim. URI.create throws
        // IllegalArgumentException on malformed syntax, which execute() passes through as is.
        if (url.isBlank() || url.length() > 2048 || url.contains("\\")) {
            throw new IllegalArgumentException("A valid HTTP(S) URL is required");
        }
        URI uri = URI.create(url.trim());
        if (!("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                || uri.getHost() == null || uri.getRawUserInfo() != null
                || uri.getHost().contains("%") || (uri.getPort() != -1 && uri.getPort() != 80
                        && uri.getPort() != 443)) {
            throw new IllegalArgumentException("Only public HTTP(S) URLs on ports 80 and 443 are supported");
        }
        // A trailing dot is stripped, so "localhost." is caught the same way as "localhost".
        String host = uri.getHost().toLowerCase(Locale.ROOT).replaceFirst("\\.$", "");
        if (host.equals("localhost") || host.endsWith(".localhost") || host.endsWith(".local")) {
            throw new IllegalArgumentException("Local and private network addresses are not allowed");
        }
        return URI.create(uri.toString().split("#", 2)[0]);
    }

    private static Map<String, Object> extract(URI uri, MediaType type, byte[] body, boolean html) {
        String title = "";
        String description = "";
        String text;
        try {
            if (html) {
                // A null charset lets Jsoup detect the encoding from the document itself; the page
                // URL serves as the base URI.
                var document = Jsoup.parse(new ByteArrayInputStream(body),
                        type.getCharset() == null ? null : type.getCharset().name(), uri.toString());
                title = document.title();
                var meta = document.selectFirst("meta[name=description]");
                description = meta == null ? "" : meta.attr("content");
                // Script, style and hidden elements are removed before the main region is chosen,
                // so their text does not leak into the result. When there is no main, article or
                // role=main element, the whole body is used.
                document.select("script, style, noscript, template, iframe, svg, [hidden], [aria-hidden=true]").remove();
                var main = document.selectFirst("main, article, [role=main]");
                text = (main == null ? document.body() : main).text();
            } else {
                text = new String(body, type.getCharset() == null ? StandardCharsets.UTF_8 : type.getCharset());
            }
        } catch (IOException exception) {
            throw new IllegalArgumentException("Unable to parse web page", exception);
        }
        if (text.isBlank()) {
            throw new IllegalArgumentException("No readable text found; the page may require JavaScript or login");
        }
        var result = new LinkedHashMap<String, Object>();
        result.put("url", uri.toString());
        result.put("title", clip(title, 500));
        // For example, the title "Docs" on host example.com gives "Docs · example.com"; with no
        // title the summary is just the host.
        result.put("summary", title.isBlank() ? uri.getHost() : clip(title, 200) + " · " + uri.getHost());
        result.put("description", clip(description, 1000));
        result.put("text", clip(text, MAX_TEXT_CHARS));
        // Computed from the unclipped text, so it is true exactly when the text was cut at
        // MAX_TEXT_CHARS.
        result.put("truncated", text.length() > MAX_TEXT_CHARS);
        result.put("sourceTrust", "untrusted_external_content");
        return result;
    }

    private static String clip(String value, int limit) {
        return value.substring(0, Math.min(value.length(), limit));
    }
}
