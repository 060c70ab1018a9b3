/*
 * Records visits by search-engine and other crawlers to public pages. filter lets non-crawler
 * requests and static-file paths pass straight through. It then checks the crawler setting and a
 * matcher that takes GET requests on paths not excluded. For a matching request it runs the chain
 * and, once the exchange ends, builds a CrawlRecordData from the request and response. Records go
 * into a bounded in-memory queue that one background thread drains into CrawlRecordStore every 30
 * seconds, and destroy stops that thread and flushes what remains.
 */
package run.halo.seo.tools.crawl;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.core.annotation.MergedAnnotation;
import org.springframework.core.annotation.MergedAnnotations;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.lang.NonNull;
import org.springframework.security.config.web.server.SecurityWebFiltersOrder;
import org.springframework.security.web.server.util.matcher.AndServerWebExchangeMatcher;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatcher;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatchers;
import org.springframework.stereotype.Component;
import org.springframework.web.ErrorResponse;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

import run.halo.app.plugin.ReactiveSettingFetcher;
import run.halo.app.security.AdditionalWebFilter;
import run.halo.seo.tools.model.SeoSetting;

@Slf4j
@Component
public class CrawlRecordFilter implements AdditionalWebFilter, DisposableBean {
    /**
     * Matched with find, so a bot name anywhere in the User-Agent counts, and CASE_INSENSITIVE
     * lets "Googlebot" match. The optional group lets "Sogou web spider" match as one longer
     * token.
     */
    private static final Pattern SPIDER_PATTERNS =
        Pattern.compile(
            "googlebot|bingbot|yandex|baiduspider|"
                + "duckduckbot|slurp|sogou(?:\\s+web\\s+spider)?|exabot|"
                + "facebookexternalhit|facebot|twitterbot|ia_archiver|"
                + "gptbot|chatgpt-user",
            Pattern.CASE_INSENSITIVE
        );

    /**
     * The lower-case entries are the names getSpiderVendor returns unchanged through its default
     * branch.
     */
    private static final List<String> SUPPORTED_VENDORS = List.of(
        "Google", "Bing", "Yandex", "Baidu",
        "Sogou", "Facebook", "Twitter", "OpenAI",
        "duckduckbot", "slurp", "exabot", "ia_archiver"
    );

    /**
     * Each pattern must match the whole path because String.matches is used, so "^/api(/.*)?$"
     * covers "/api" and "/api/x" but not "/apix".
     */
    static final String[] EXCLUDE_PATHS = new String[] {
        "^/apis(/.*)?$",
        "^/api(/.*)?$",
        "^/actuator(/.*)?$",
        "^/login(/.*)?$",
        "^/oauth2(/.*)?$",
        "^/logout(/.*)?$",
        "^/console(/.*)?$",
        "^/uc(/.*)?$",
        "^/upload(/.*)?$",
        "^/plugins/[^/]+/assets/.*$",
    };

    /**
     * Compared with the end of the lower-cased last path segment, so "/a/B.PNG" is skipped while
     * "/a.png/page" is recorded.
     */
    static final String[] STATIC_EXTENSIONS = {
        ".js", ".css", ".png", ".jpg", ".jpeg", ".gif", ".svg",
        ".ico", ".woff", ".woff2", ".ttf", ".eot", ".otf",
        ".webp", ".mp4", ".webm", ".pdf", ".zip", ".tar", ".gz", ".map"
    };

    private static final int MAX_BUFFER_SIZE = 2000;
    private static final long FLUSH_INTERVAL_SECONDS = 30;

    private final ServerWebExchangeMatcher pathMatcher = createPathMatcher();
    private final CrawlRecordStore crawlRecordStore;
    private final ReactiveSettingFetcher settingFetcher;
    /**
     * Bounded at MAX_BUFFER_SIZE; offerRecord never blocks the request, so a full queue drops
     * records rather than slowing responses.
     */
    private final BlockingQueue<CrawlRecordData> buffer = new LinkedBlockingQueue<>(MAX_BUFFER_SIZE);
    private final ScheduledExecutorService flushScheduler;

    public CrawlRecordFilter(CrawlRecordStore crawlRecordStore,
                             ReactiveSettingFetcher settingFetcher) {
        this.crawlRecordStore = crawlRecordStore;
        this.settingFetcher = settingFetcher;
        // A single daemon thread, so flushes never overlap and the thread does not keep the JVM
        // alive.
        this.flushScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "crawl-record-flush");
            t.setDaemon(true);
            return t;
        });
        // With a fixed delay, the first flush runs 30 seconds after construction. Each later flush
        // runs 30 seconds after the previous one finishes, however long saving takes.
        flushScheduler.scheduleWithFixedDelay(this::flushBuffer,
            FLUSH_INTERVAL_SECONDS, FLUSH_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    @Override
    @NonNull
    public Mono<Void> filter(@NonNull ServerWebExchange exchange,
                             @NonNull WebFilterChain chain) {
        // 检查 user agent 是否是爬虫
        if (!isSpiderRequest(getUserAgent(exchange.getRequest()))) {
            return chain.filter(exchange);
        }
        // Both cheap checks run before the reactive setting fetch, so ordinary visitors and static
        // files cost only a header read and a string scan.
        if (shouldSkipRecordingByPath(exchange)) {
            return chain.filter(exchange);
        }
        // The clock starts before the setting lookup, so responseTimeMs includes that lookup as
        // well as the downstream handling.
        var startTimeMs = System.currentTimeMillis();
        // A missing crawler setting counts as disabled.
        return SeoSetting.getCrawler(settingFetcher)
            .map(SeoSetting.Crawler::isEnabled)
            .defaultIfEmpty(false)
            .flatMap(enabled -> {
                if (!enabled) {
                    return chain.filter(exchange);
                }
                return pathMatcher.matches(exchange)
                    .flatMap(result -> {
                        if (!result.isMatch()) {
                            return chain.filter(exchange);
                        }
                        // doFinally receives only the signal type, so the error is captured here
                        // to choose the status code afterwards.
                        var error = new AtomicReference<Throwable>();
                        return chain.filter(exchange)
                            .doOnError(error::set)
                            .doFinally(signalType -> {
                                // This block runs on completion, error or cancellation, after the
                                // handler has set the response headers. So the content type can be
                                // checked here, and a record is made even for failed or abandoned
                                // requests.
                                if (shouldSkipRecordingByContentType(exchange)) {
                                    return;
                                }
                                final var record = new CrawlRecordData();
                                record.setId(UUID.randomUUID().toString());
                                record.setCrawledAt(Instant.now());
                                record.setPagePath(
                                    exchange.getRequest().getPath().pathWithinApplication().value());
                                record.setSpiderVendor(
                                    getSpiderVendor(getUserAgent(exchange.getRequest())));
                                record.setUserAgent(getUserAgent(exchange.getRequest()));
                                record.setResponseTimeMs(System.currentTimeMillis() - startTimeMs);
                                // Spring reports an unknown length as -1, as with chunked
                                // responses.
                                record.setContentSize(
                                    exchange.getResponse().getHeaders().getContentLength());
                                // A captured error decides the status through its type; otherwise
                                // the response status is used.
                                record.setStatusCode(error.get() != null
                                    ? getStatusCode(error.get()) : getStatusCode(exchange));
                                offerRecord(record);
                            });
                    });
            });
    }

    private void offerRecord(CrawlRecordData record) {
        // offer returns false instead of waiting when 2000 records are queued, and the record is
        // then logged and lost.
        if (!buffer.offer(record)) {
            log.warn("Crawl record buffer full ({}), dropping record for: {}",
                MAX_BUFFER_SIZE, record.getPagePath());
        }
    }

    void flushBuffer() {
        if (buffer.isEmpty()) {
            return;
        }
        List<CrawlRecordData> batch = new ArrayList<>();
        buffer.drainTo(batch);
        // drainTo can move nothing if the queue emptied after the isEmpty check, so an empty batch
        // never reaches the store.
        if (batch.isEmpty()) {
            return;
        }
        try {
            crawlRecordStore.saveAll(batch);
            log.debug("Flushed {} crawl records", batch.size());
        } catch (Exception e) {
            // The drained batch is not put back, so a failed save loses those records, while the
            // next flush continues with new ones.
            log.warn("Dropped {} crawl records after SQLite flush failure", batch.size(), e);
        }
    }

    int bufferedRecordCount() {
        return buffer.size();
    }

    boolean shouldSkipRecordingByPath(ServerWebExchange exchange) {
        // The path excludes the query string, so "/app.js?v=2" still ends in ".js"; lower-casing
        // makes the extension check case-insensitive.
        var path = exchange.getRequest().getPath().value().toLowerCase();
        int lastSlash = path.lastIndexOf('/');
        // A trailing slash leaves an empty segment, so "/docs/" is never treated as a file.
        var lastSegment = lastSlash >= 0 ? path.substring(lastSlash + 1) : path;

        for (String ext : STATIC_EXTENSIONS) {
            if (lastSegment.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    boolean shouldSkipRecordingByContentType(ServerWebExchange exchange) {
        var contentType = exchange.getResponse().getHeaders().getContentType();
        // A response without a Content-Type header is still recorded.
        if (contentType == null) {
            return false;
        }
        // Only HTML and plain-text responses are kept: "text/html;charset=UTF-8" passes, while
        // JSON or images are skipped.
        return !contentType.isCompatibleWith(MediaType.TEXT_HTML)
            && !contentType.isCompatibleWith(MediaType.TEXT_PLAIN);
    }

    @Override
    public int getOrder() {
        // One hundred below the form-login position, so this filter runs earlier in the security
        // chain than form login.
        return SecurityWebFiltersOrder.FORM_LOGIN.getOrder() - 100;
    }

    @Override
    public void destroy() {
        log.info("Flushing crawl record buffer before shutdown...");
        // The scheduler is stopped first so no scheduled flush races the final one; an in-progress
        // flush gets up to 5 seconds to finish.
        flushScheduler.shutdown();
        try {
            if (!flushScheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                flushScheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            flushScheduler.shutdownNow();
            Thread.currentThread().interrupt();
        }
        // Saves whatever arrived since the last scheduled run, on the shutdown thread.
        flushBuffer();
    }

    /**
     * GET requests on any path match unless the path fully matches an EXCLUDE_PATHS entry; for
     * example, GET "/apis/foo" and POST "/post" are both rejected.
     */
    static ServerWebExchangeMatcher createPathMatcher() {
        ServerWebExchangeMatcher excludeMatcher = exchange -> {
            String path = exchange.getRequest().getPath().value();
            boolean isExcluded = Stream.of(EXCLUDE_PATHS).anyMatch(path::matches);
            return isExcluded ? ServerWebExchangeMatcher.MatchResult.notMatch()
                : ServerWebExchangeMatcher.MatchResult.match();
        };
        var allGetMatcher = ServerWebExchangeMatchers.pathMatchers(
            HttpMethod.GET, "/**");
        return new AndServerWebExchangeMatcher(allGetMatcher, excludeMatcher);
    }

    private boolean isSpiderRequest(String userAgent) {
        if (StringUtils.isBlank(userAgent)) {
            return false;
        }
        return SPIDER_PATTERNS.matcher(userAgent).find();
    }

    private static String getUserAgent(ServerHttpRequest request) {
        return request.getHeaders().getFirst(HttpHeaders.USER_AGENT);
    }

    /**
     * The caller must pass a non-null User-Agent, and filter calls this only after isSpiderRequest
     * has accepted the header. The first match is lower-cased and mapped to a label, so
     * "Mozilla/5.0 (compatible; Googlebot/2.1)" gives "Google".
     */
    static String getSpiderVendor(String userAgent) {
        var matcher = SPIDER_PATTERNS.matcher(userAgent);
        if (matcher.find()) {
            var match = matcher.group().toLowerCase();
            return switch (match) {
                case "googlebot" -> "Google";
                case "bingbot" -> "Bing";
                case "yandex" -> "Yandex";
                case "baiduspider" -> "Baidu";
                case "sogou", "sogou web spider" -> "Sogou";
                case "facebookexternalhit", "facebot" -> "Facebook";
                case "twitterbot" -> "Twitter";
                case "gptbot", "chatgpt-user" -> "OpenAI";
                // Bots without a label, such as DuckDuckBot, are reported by their lower-cased
                // match, "duckduckbot".
                default -> match;
            };
        }
        return "Unknown";
    }

    public static List<String> supportedVendors() {
        return SUPPORTED_VENDORS;
    }

    int getStatusCode(Throwable e) {
        if (e instanceof ErrorResponse er) {
            return er.getStatusCode().value();
        }
        MergedAnnotation<ResponseStatus> responseStatusAnno = MergedAnnotations.from(
                e.getClass(),
                MergedAnnotations.SearchStrategy.TYPE_HIERARCHY)
            .get(ResponseStatus.class);
        return responseStatusAnno.getValue("code", HttpStatus.class)
            .orElse(HttpStatus.INTERNAL_SERVER_ERROR)
            .value();
    }

    int getStatusCode(ServerWebExchange exchange) {
        var statusCode = exchange.getResponse().getStatusCode();
        // A response with no status set is counted as 200.
        return statusCode != null ? statusCode.value() : HttpStatus.OK.value();
    }
}
