/*
 * Counts GET page visits that come from a detected search, advertising or referral source, and
 * keeps the counts in memory before saving them. filter() skips crawler user agents, static-file
 * paths, non-GET methods and requests with no detected source, then checks the plugin setting.
 * After the downstream chain finishes, it adds one to a count keyed by day, page path and source
 * fields. That map is shared and guarded by bufferLock. A single daemon thread calls flushBuffer()
 * every five minutes, which swaps the map for an empty one and writes the snapshot through
 * SearchTrafficStore.upsertAll; destroy() stops that thread and flushes once more.
 */
package run.halo.seo.tools.traffic;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.lang.NonNull;
import org.springframework.security.config.web.server.SecurityWebFiltersOrder;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;
import reactor.core.publisher.SignalType;

import run.halo.app.plugin.ReactiveSettingFetcher;
import run.halo.app.security.AdditionalWebFilter;
import run.halo.seo.tools.model.SeoSetting;

@Component
@Slf4j
public class SearchTrafficFilter implements AdditionalWebFilter, DisposableBean {

    /**
     * Used with find(), so a match anywhere in the user agent counts, in any letter case. For
     * example, "Mozilla/5.0 (compatible; Googlebot/2.1)" is treated as a crawler and passed
     * through without counting.
     */
    private static final Pattern SPIDER_PATTERNS = Pattern.compile(
            "googlebot|bingbot|yandex|baiduspider|duckduckbot|slurp|sogou(?:\\s+web\\s+spider)?|exabot"
                    + "|facebookexternalhit|facebot|twitterbot|ia_archiver|gptbot|chatgpt-user",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * Compared only against the lowercased last path segment. So "/assets/app.JS" matches ".js",
     * while "/posts/js-guide" does not.
     */
    private static final String[] STATIC_EXTENSIONS = {
            ".js", ".css", ".png", ".jpg", ".jpeg", ".gif", ".svg", ".ico",
            ".woff", ".woff2", ".ttf", ".eot", ".otf",
            ".webp", ".mp4", ".webm", ".pdf", ".zip", ".tar", ".gz", ".map"
    };

    /** Flush interval in seconds (5 minutes) */
    private static final long FLUSH_INTERVAL_SECONDS = 300;

    /** Maximum distinct keys in buffer before dropping new entries */
    static final int MAX_BUFFER_SIZE = 2000;

    private final SearchTrafficStore searchTrafficStore;
    private final ReactiveSettingFetcher settingFetcher;

    /**
     * A separate monitor is needed because flushBuffer reassigns the buffer field; locking on the
     * map itself would let two threads hold different monitors.
     */
    private final Object bufferLock = new Object();
    /** Buffered visit counts: key -> count. Protected by bufferLock for swap atomicity. */
    private Map<BufferKey, Long> buffer = new HashMap<>();
    private final ScheduledExecutorService flushScheduler;

    /**
     * Without a setting fetcher, isSearchTrafficEnabled always reports true.
     */
    SearchTrafficFilter(SearchTrafficStore searchTrafficStore) {
        this(searchTrafficStore, null);
    }

    @Autowired
    public SearchTrafficFilter(SearchTrafficStore searchTrafficStore,
                               ReactiveSettingFetcher settingFetcher) {
        this.searchTrafficStore = searchTrafficStore;
        this.settingFetcher = settingFetcher;
        // The daemon thread does not keep the JVM alive. The first flush runs after 300 seconds,
        // and because the delay is fixed, each later run starts 300 seconds after the previous one
        // ends, so slow store writes never overlap.
        this.flushScheduler =
                Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread t = new Thread(r, "search-traffic-flush");
                    t.setDaemon(true);
                    return t;
                });
        this.flushScheduler.scheduleWithFixedDelay(
                this::flushBuffer, FLUSH_INTERVAL_SECONDS, FLUSH_INTERVAL_SECONDS, TimeUnit.SECONDS
        );
    }

    @Override
    @NonNull
    public Mono<Void> filter(@NonNull ServerWebExchange exchange,
                             @NonNull WebFilterChain chain) {
        // The cheap local checks run before any setting lookup, so requests that are never counted
        // cost no fetch.
        String userAgent = getUserAgent(exchange.getRequest());

        if (isSpiderRequest(userAgent)) {
            return chain.filter(exchange);
        }

        if (isStaticResource(exchange)) {
            return chain.filter(exchange);
        }

        if (exchange.getRequest().getMethod() != HttpMethod.GET) {
            return chain.filter(exchange);
        }

        TrafficSourceMatch detectedSource = detectSource(exchange);
        if (detectedSource == null) {
            return chain.filter(exchange);
        }

        // The count is added in doFinally, whatever the signal type, so a page load that
        // completes, errors or is cancelled downstream is counted once.
        return isSearchTrafficEnabled()
                .flatMap(enabled -> {
                    if (!enabled) {
                        return chain.filter(exchange);
                    }
                    return chain.filter(exchange)
                            .doFinally((SignalType signalType) -> {
                                // The query string is not part of this path, so "/post?a=1" and
                                // "/post?a=2" share one key.
                                String pagePath = exchange.getRequest()
                                        .getPath()
                                        .pathWithinApplication()
                                        .value();
                                // The date is taken when the request finishes, in the server's
                                // default time zone, in the ISO yyyy-MM-dd form from
                                // LocalDate.toString.
                                String today = LocalDate.now().toString();
                                BufferKey key = new BufferKey(
                                        today,
                                        detectedSource.legacyEngine(),
                                        pagePath,
                                        detectedSource.sourceCategory(),
                                        detectedSource.sourceProvider(),
                                        detectedSource.sourceProduct(),
                                        detectedSource.detectionMethod()
                                );
                                // Keys already in the buffer keep counting when it is full; only
                                // new keys are dropped. With 2000 keys held, a repeat visit to a
                                // known page adds 1, while a visit to an unseen page is logged and
                                // lost until the next flush empties the buffer.
                                synchronized (bufferLock) {
                                    // Drop new entries when buffer is full to prevent OOM
                                    if (buffer.containsKey(key)
                                            || buffer.size() < MAX_BUFFER_SIZE) {
                                        buffer.merge(key, 1L, Long::sum);
                                    } else {
                                        log.warn("Search traffic buffer full ({}), dropping"
                                                + " aggregate for: {}", MAX_BUFFER_SIZE, pagePath);
                                    }
                                }
                            });
                });
    }

    /**
     * A missing setting and a failed fetch both count as enabled, so counting goes on when the
     * setting cannot be read.
     */
    Mono<Boolean> isSearchTrafficEnabled() {
        if (settingFetcher == null) {
            return Mono.just(true);
        }
        return SeoSetting.getSearchTraffic(settingFetcher)
                .map(SeoSetting.SearchTraffic::isEnabled)
                .defaultIfEmpty(true)
                .onErrorReturn(true);
    }

    /** Places this filter relative to Spring Security's form-login filter. */
    @Override
    public int getOrder() {
        // Lower orders run earlier, so subtracting 99 places this filter ahead of form login.
        return SecurityWebFiltersOrder.FORM_LOGIN.getOrder() - 99;
    }

    @Override
    public void destroy() {
        log.info("Flushing search traffic buffer before shutdown...");
        // shutdown stops further periodic runs. The scheduler then waits up to 5 seconds for a
        // flush already running before interrupting it, and the thread's interrupt flag is
        // restored if the wait itself is interrupted.
        flushScheduler.shutdown();
        try {
            if (!flushScheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                flushScheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            flushScheduler.shutdownNow();
            Thread.currentThread().interrupt();
        }
        // Runs on the calling thread after the scheduler has stopped, and writes the visits
        // recorded since the last scheduled flush.
        flushBuffer();
    }

    /**
     * Aggregate-visit key for a search or advertising traffic source.
     *
     * @param date Aggregate date in YYYY-MM-DD format
     * @param engine Legacy search-engine compatibility value
     * @param pagePath Landing path within the application
     * @param sourceCategory Source category
     * @param sourceProvider Source provider
     * @param sourceProduct Source product
     * @param detectionMethod Detection confidence marker
     */
    private record BufferKey(String date, String engine, String pagePath,
                             String sourceCategory, String sourceProvider,
                             String sourceProduct, String detectionMethod) {
    }

    /**
     * Swaps the buffer atomically and writes aggregated records to the store.
     * Records are dropped, not re-queued, when the write fails.
     */
    void flushBuffer() {
        Map<BufferKey, Long> snapshot;
        // Only the swap happens under the lock. Building records and writing to the store happen
        // outside it, so request threads never wait on store I/O; visits counted after the swap go
        // into the new map and are written at the next flush.
        synchronized (bufferLock) {
            if (buffer.isEmpty()) {
                return;
            }
            snapshot = buffer;
            buffer = new HashMap<>();
        }

        List<SearchTrafficRecord> records = new ArrayList<>();
        for (var entry : snapshot.entrySet()) {
            BufferKey key = entry.getKey();
            SearchTrafficRecord record = new SearchTrafficRecord();
            record.setDate(key.date());
            record.setEngine(key.engine());
            record.setPagePath(key.pagePath());
            // Every record gets the literal source "referer"; the actual detection kind travels in
            // detectionMethod.
            record.setSource("referer");
            record.setSourceCategory(key.sourceCategory());
            record.setSourceProvider(key.sourceProvider());
            record.setSourceProduct(key.sourceProduct());
            record.setDetectionMethod(key.detectionMethod());
            record.setVisits(entry.getValue());
            records.add(record);
        }

        if (!records.isEmpty()) {
            // On failure the snapshot is not put back, so its counts are lost; the next flush
            // writes only what built up since the swap.
            try {
                searchTrafficStore.upsertAll(records);
                log.debug("Flushed {} search traffic records", records.size());
            } catch (Exception e) {
                log.warn(
                        "Dropped {} search traffic records after SQLite flush failure",
                        records.size(),
                        e
                );
            }
        }
    }

    /** Package-private: get current buffer size. */
    int bufferedRecordCount() {
        // Locking here is needed because the buffer reference may be swapped by the flush thread
        // at the same moment.
        synchronized (bufferLock) {
            return buffer.size();
        }
    }

    private boolean isSpiderRequest(String userAgent) {
        // A missing or blank user agent is not treated as a crawler, so such requests can still be
        // counted.
        if (StringUtils.isBlank(userAgent)) {
            return false;
        }
        return SPIDER_PATTERNS.matcher(userAgent).find();
    }

    private boolean isStaticResource(ServerWebExchange exchange) {
        // Uses the full request path, lowercased; if the path has no slash, the whole path is
        // checked.
        String path = exchange.getRequest().getPath().value().toLowerCase();
        int lastSlash = path.lastIndexOf('/');
        String lastSegment = lastSlash >= 0 ? path.substring(lastSlash + 1) : path;
        for (String ext : STATIC_EXTENSIONS) {
            if (lastSegment.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    private static String getUserAgent(ServerHttpRequest request) {
        return request.getHeaders().getFirst("User-Agent");
    }

    private static String getReferer(ServerHttpRequest request) {
        return request.getHeaders().getFirst("Referer");
    }

    /**
     * Detects one traffic-source match. Advertiser identities take priority over
     * Referer-based detection.
     */
    private TrafficSourceMatch detectSource(ServerWebExchange exchange) {
        // Advertiser query parameters are checked first, and the Referer header only when they
        // give no match. The method returns null when neither matches, which filter treats as "do
        // not count".
        return TrafficSourceRegistry.detectAdvertiser(exchange.getRequest().getQueryParams())
                .or(() -> TrafficSourceRegistry.detectReferer(getReferer(exchange.getRequest())))
                .orElse(null);
    }

    /** Package-private helper.
     * @param exchange current request exchange
     * @return true when advertiser detection resolves to Google Ads
     */
    boolean isGoogleAds(ServerWebExchange exchange) {
        // Runs advertiser detection alone, so the Referer header has no effect. Returns true only
        // when the detected product equals "google-ads".
        return TrafficSourceRegistry.detectAdvertiser(exchange.getRequest().getQueryParams())
                .map(TrafficSourceMatch::sourceProduct)
                .filter(product -> "google-ads".equals(product))
                .isPresent();
    }

    /** Package-private helper.
     * @param medium utm_medium value
     * @return true when the registry treats the medium as paid
     */
    boolean isPaidMedium(String medium) {
        return TrafficSourceRegistry.isPaidMedium(medium);
    }
}
