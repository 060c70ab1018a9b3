/*
 * Builds a cached list of public plugin API routes by visiting every RouterFunction bean in the
 * plugin manager's root context with springdoc's visitor, keeping public paths and grouping them
 * under ids of the form "METHOD path". search ranks the cached route summaries, while details runs
 * a fresh scan and resolves full schemas through PublicApiSchemaResolver. A generation counter,
 * bumped by plugin state events and by close, invalidates the cached snapshot, which also expires
 * 60 seconds after it was built. Snapshot rebuilds and details calls each scan at most twice when
 * the generation moves during a scan, then throw.
 */
package run.halo.aipagebuilder.ai;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

import org.pf4j.PluginStateListener;
import org.pf4j.PluginWrapper;
import org.springdoc.core.fn.RouterFunctionData;
import org.springdoc.core.fn.builders.operation.Builder;
import org.springdoc.core.utils.Constants;
import org.springdoc.webflux.core.visitor.RouterFunctionVisitor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.reactive.function.server.RouterFunction;

import run.halo.app.plugin.SpringPluginManager;

/**
 * Automatic, bounded, and plugin-state-aware immutable catalog of currently public Halo plugin APIs.
 *
 * <p>The supported declaration surface is OpenAPI-annotated explicit route-function builders. The
 * catalog does not execute arbitrary router predicates, invoke handlers, evaluate authentication, or
 * persist anything.</p>
 */
@Component
public class PublicApiCatalog {
    /**
     * Kept in nanoseconds because it is compared with differences of the injected clock, which
     * defaults to System::nanoTime.
     */
    private static final long TTL = Duration.ofSeconds(60).toNanos();
    /**
     * Routes under these paths are still catalogued, but they add nothing to publicPathPrefixes.
     */
    private static final List<String> REDIRECTING_PATHS = List.of(
            "/apis/api.storage.halo.run/v1alpha1/thumbnails/-/via-uri");
    private final SpringPluginManager manager;
    private final LongSupplier clock;
    /**
     * Each snapshot records the value it was built at and counts as stale as soon as this moves.
     */
    private final AtomicLong generation = new AtomicLong();
    /**
     * Held in a field so that close can remove the same listener instance it registered.
     */
    private final PluginStateListener listener = event -> generation.incrementAndGet();
    private final Object rebuildLock = new Object();
    /**
     * Volatile so that snapshot() can return a fresh snapshot without taking rebuildLock.
     */
    private volatile Snapshot snapshot;
    private volatile boolean closed;

    @Autowired
    public PublicApiCatalog(ApplicationContext context) {
        // Reaches the plugin manager through the "pluginWrapper" bean and casts it to
        // SpringPluginManager.
        this((SpringPluginManager) context.getBean("pluginWrapper", PluginWrapper.class).getPluginManager(),
                System::nanoTime);
    }

    /**
     * The listener is registered at construction, so any plugin state change after this point
     * invalidates the cache.
     */
    PublicApiCatalog(SpringPluginManager manager, LongSupplier clock) {
        this.manager = manager;
        this.clock = clock;
        manager.addPluginStateListener(listener);
    }

    public List<String> publicPathPrefixes() {
        return snapshot().publicPathPrefixes();
    }

    /**
     * The query must be non-null because words() calls replaceAll on it. With no terms, every item
     * is kept with score 0 and ordered by id. For example, 15 matches with limit 10 give 10 items,
     * totalMatches 15 and truncated true.
     */
    public Map<String, Object> search(String query, int limit) {
        var current = snapshot();
        var terms = words(query);
        var matches = current.items().stream()
                .map(item -> new Match(item, score(item, query, terms)))
                .filter(match -> terms.isEmpty() || match.score() > 0)
                .sorted(Comparator.comparingInt(Match::score).reversed()
                        .thenComparing(match -> String.valueOf(match.item().get("id"))))
                .toList();
        var result = new LinkedHashMap<String, Object>();
        result.put("items", matches.stream().limit(limit).map(Match::item).toList());
        result.put("totalMatches", matches.size());
        result.put("truncated", matches.size() > limit);
        result.put("partial", current.partial());
        result.put("warnings", current.warnings());
        result.put("anonymousAccess", "unverified");
        return result;
    }

    /**
     * Skips the cached snapshot and scans again on each attempt, so the TTL never delays route
     * changes here. Each id must exactly match the "METHOD path" form built in scan().
     */
    public Map<String, Object> details(List<String> ids) {
        for (var attempt = 0; attempt < 2; attempt++) {
            ensureOpen();
            var version = generation.get();
            var scan = scan();
            var items = new ArrayList<Map<String, Object>>();
            for (String id : ids) {
                var candidates = scan.routes.get(id);
                if (candidates == null) {
                    items.add(failure(id, "not_found", "当前路由中未找到该公共接口"));
                    continue;
                }
                // More than one distinct metadata object for the same method and path is reported
                // instead of picking one of them.
                if (candidates.size() > 1) {
                    items.add(failure(id, "ambiguous", "同一路径和方法存在多个接口契约"));
                    continue;
                }
                var route = candidates.getFirst();
                if (route.operation() == null) {
                    items.add(failure(id, "unavailable", "接口未声明可读取的契约"));
                    continue;
                }
                try {
                    // Resolver output is merged over the summary, so any key it shares with the
                    // summary replaces the summary's value.
                    var detail = new LinkedHashMap<>(summary(id, route, false));
                    detail.putAll(new PublicApiSchemaResolver().resolve(route.operation()));
                    // Appends to any warnings the resolver returned, which are read here as a
                    // List.
                    if (!route.conditions().isEmpty()) {
                        detail.put("routeConditions", route.conditions());
                        detail.put("partial", true);
                        var warnings = new ArrayList<Object>((List<?>) detail.getOrDefault(
                                "warnings", List.of()));
                        warnings.add("Route predicates impose additional request conditions; " +
                                "routeConditions contains visitor metadata, not a complete parameter schema");
                        detail.put("warnings", warnings);
                    }
                    detail.put("status", "ok");
                    detail.put("anonymousAccess", "unverified");
                    items.add(detail);
                } catch (RuntimeException | LinkageError ex) {
                    items.add(failure(id, "unavailable", "接口契约无法完整解析：" + bounded(ex.getMessage(), 200)));
                }
            }
            ensureOpen();
            // The result is returned only if no plugin state event arrived during the scan;
            // otherwise the loop scans once more.
            if (version == generation.get()) {
                return Map.of("items", items,
                        "partial", scan.partial() || items.stream().anyMatch(item ->
                                !"ok".equals(item.get("status")) || Boolean.TRUE.equals(item.get("partial"))),
                        "warnings", scan.warnings(),
                        "anonymousAccess", "unverified");
            }
        }
        throw new IllegalStateException("接口目录正在变化，请重试");
    }

    /**
     * Double-checked: the unlocked read covers the common case, and the recheck under the lock
     * picks up a snapshot that another thread built while this one waited.
     */
    private Snapshot snapshot() {
        ensureOpen();
        var current = snapshot;
        if (fresh(current)) return current;
        synchronized (rebuildLock) {
            ensureOpen();
            current = snapshot;
            if (fresh(current)) return current;
            for (var attempt = 0; attempt < 2; attempt++) {
                var version = generation.get();
                var scan = scan();
                var items = scan.routes.entrySet().stream()
                        .map(entry -> summary(entry.getKey(), entry.getValue().getFirst(),
                                entry.getValue().size() > 1))
                        .toList();
                ensureOpen();
                if (version == generation.get()) {
                    // createdAt is taken after the scan finishes, so the 60-second TTL counts from
                    // the end of the build. The snapshot is partial if any item's contract is
                    // "missing" or "ambiguous".
                    current = new Snapshot(version, clock.getAsLong(), items,
                            scan.partial() || items.stream().anyMatch(item ->
                                    !"declared".equals(item.get("contract"))),
                            List.copyOf(scan.warnings()), scan.publicPathPrefixes());
                    snapshot = current;
                    return current;
                }
            }
            throw new IllegalStateException("接口目录正在变化，请重试");
        }
    }

    private boolean fresh(Snapshot current) {
        return current != null && current.generation() == generation.get() &&
                clock.getAsLong() - current.createdAt() < TTL;
    }

    /**
     * Builds a route map from scratch on each call; routes is a TreeMap, so ids come out sorted.
     */
    private Scan scan() {
        var routes = new TreeMap<String, List<Discovered>>();
        var warnings = new ArrayList<String>();
        var prefixes = new TreeSet<String>();
        var partial = false;
        var beans = manager.getRootContext().getBeansOfType(RouterFunction.class);
        for (var bean : beans.entrySet()) {
            var visitor = new RouterFunctionVisitor();
            try {
                // If the visitor throws, the bean is marked partial and any route data the visitor
                // collected before the exception is still read below.
                bean.getValue().accept(visitor);
            } catch (RuntimeException | LinkageError ex) {
                partial = true;
                warn(warnings, "部分路由无法遍历：" + bounded(bean.getKey(), 120));
            }
            for (var data : visitor.getRouterFunctionDatas()) {
                if (!publicPath(data.getPath())) continue;
                if (!REDIRECTING_PATHS.contains(data.getPath())) {
                    prefixes.addAll(pathSources(data.getPath()));
                }
                var attribute = data.getAttributes().get(Constants.OPERATION_ATTRIBUTE);
                Operation operation = null;
                try {
                    // Only springdoc's operation Builder yields an Operation; any other or missing
                    // attribute leaves it null, which later shows up as contract "missing".
                    if (attribute instanceof Builder builder) operation = builder.build().getOperation();
                } catch (RuntimeException | LinkageError ex) {
                    partial = true;
                    warn(warnings, "接口元数据无法读取：" + bounded(data.getPath(), 180));
                }
                if (operation != null && operation.hidden()) continue;
                // Without methods no id can be formed, so the route is dropped and the scan is
                // marked partial.
                if (data.getMethods() == null) {
                    partial = true;
                    continue;
                }
                for (var method : data.getMethods()) {
                    var id = method.name() + " " + data.getPath();
                    var candidates = routes.computeIfAbsent(id, ignored -> new ArrayList<>());
                    // The same metadata object reached again is compared by identity and added
                    // once. Routes with a null attribute are always added, so two such routes for
                    // one id make it ambiguous.
                    if (attribute == null || candidates.stream()
                            .noneMatch(candidate -> candidate.attribute() == attribute)) {
                        candidates.add(new Discovered(method.name(), data.getPath(), operation, attribute,
                                conditions(data)));
                    }
                }
            }
        }
        return new Scan(routes, partial, warnings, List.copyOf(prefixes));
    }

    private static List<String> pathSources(String path) {
        var variable = path.indexOf('{');
        var wildcard = path.indexOf("/**");
        // When both markers appear, the earlier one wins.
        var end = variable < 0 ? wildcard : wildcard < 0 ? variable : Math.min(variable, wildcard);
        if (end < 0) return List.of(path);
        var base = path.substring(0, end);
        if (base.endsWith("/")) return List.of(base);
        return List.of(base, base + "/");
    }

    /**
     * The result is empty when the visitor recorded none of these conditions, and details uses
     * that emptiness to decide whether to add routeConditions.
     */
    private static Map<String, Object> conditions(RouterFunctionData data) {
        var result = new LinkedHashMap<String, Object>();
        if (data.getQueryParams() != null && !data.getQueryParams().isEmpty()) {
            result.put("queryParams", Map.copyOf(data.getQueryParams()));
        }
        if (data.getHeaders() != null && data.getHeaders().length > 0) {
            result.put("headers", List.of(data.getHeaders()));
        }
        if (data.getConsumes() != null && data.getConsumes().length > 0) {
            result.put("consumes", List.of(data.getConsumes()));
        }
        if (data.getProduces() != null && data.getProduces().length > 0) {
            result.put("produces", List.of(data.getProduces()));
        }
        return Map.copyOf(result);
    }

    /**
     * For example, "/apis/api.content.halo.run/v1alpha1/posts" passes, while any path under
     * "/apis/api.console.halo.run/" and the notification userspaces and notifiers subtrees are
     * rejected.
     */
    static boolean publicPath(String path) {
        if (path == null) return false;
        var matcher = new AntPathMatcher();
        return matcher.match("/apis/api.*/**", path) &&
                !matcher.match("/apis/api.console.*/**", path) &&
                !matcher.match("/apis/api.notification.halo.run/*/userspaces/**", path) &&
                !matcher.match("/apis/api.notification.halo.run/*/notifiers/**", path);
    }

    private static Map<String, Object> summary(String id, Discovered route, boolean ambiguous) {
        var result = new LinkedHashMap<String, Object>();
        result.put("id", id);
        result.put("method", route.method());
        result.put("path", route.path());
        // "declared" is set only when the route is not ambiguous and carries an Operation.
        result.put("contract", ambiguous ? "ambiguous" : route.operation() == null ? "missing" : "declared");
        if (!ambiguous && route.operation() != null) {
            var operation = route.operation();
            // Every value goes through bounded(), which turns null into "", because Map.copyOf
            // rejects null values.
            result.put("operationId", bounded(operation.operationId(), 200));
            result.put("summary", bounded(operation.summary(), 400));
            result.put("description", bounded(operation.description(), 1_200));
            result.put("tags", Arrays.stream(operation.tags()).limit(12).map(tag -> bounded(tag, 120)).toList());
        }
        return Map.copyOf(result);
    }

    /**
     * Within each field, an exact case-insensitive match of the whole trimmed query adds 100. Each
     * term adds 4 for a whole-token match (1 in description), or 1 for a substring-only match. For
     * example, query "listPosts" against operationId "listPosts" scores 100+4+4=108 from that
     * field. tags are matched against the list's string form.
     */
    private static int score(Map<String, Object> item, String query, List<String> terms) {
        if (terms.isEmpty()) return 0;
        var score = 0;
        for (var field : List.of("operationId", "path", "tags", "summary", "description")) {
            var text = String.valueOf(item.getOrDefault(field, ""));
            if (text.equalsIgnoreCase(query.trim())) score += 100;
            var tokens = words(text);
            for (var term : terms) {
                if (tokens.contains(term)) score += field.equals("description") ? 1 : 4;
                else if (text.toLowerCase(Locale.ROOT).contains(term)) score += 1;
            }
        }
        return score;
    }

    /**
     * Splits camelCase before lowercasing, so "listPosts" becomes [list, posts]. Any run of
     * characters that are not letters or digits separates words; blank and duplicate words are
     * dropped.
     */
    private static List<String> words(String value) {
        return Arrays.stream(value.replaceAll("([a-z0-9])([A-Z])", "$1 $2")
                        .toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
                .filter(word -> !word.isBlank()).distinct().toList();
    }

    static Map<String, Object> failure(String id, String status, String message) {
        return Map.of("id", id, "status", status, "error", message);
    }

    /**
     * Cuts at UTF-16 char count, so a surrogate pair at the boundary can be split.
     */
    private static String bounded(String value, int max) {
        if (value == null) return "";
        return value.substring(0, Math.min(value.length(), max));
    }

    /**
     * Caps the list at 10 messages; later problems still set partial but add no text.
     */
    private static void warn(List<String> warnings, String message) {
        if (warnings.size() < 10) warnings.add(message);
    }

    private record Snapshot(long generation, long createdAt, List<Map<String, Object>> items,
                            boolean partial, List<String> warnings, List<String> publicPathPrefixes) {}
    /**
     * Checked both before and after scans, so a catalog closed mid-scan throws instead of
     * returning results.
     */
    private void ensureOpen() {
        if (closed) throw new IllegalStateException("接口目录已关闭");
    }
    /**
     * attribute keeps the raw metadata object only for the identity check in scan().
     */
    private record Discovered(String method, String path, Operation operation, Object attribute,
                              Map<String, Object> conditions) {}
    private record Scan(Map<String, List<Discovered>> routes, boolean partial, List<String> warnings,
                        List<String> publicPathPrefixes) {}
    private record Match(Map<String, Object> item, int score) {}

    @PreDestroy
    public void close() {
        if (closed) return;
        closed = true;
        generation.incrementAndGet();
        manager.removePluginStateListener(listener);
        synchronized (rebuildLock) {
            snapshot = null;
        }
    }
}
