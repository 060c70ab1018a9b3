/*
 * Exposes console HTTP routes for push history: a paged, filtered listing, deletion by age, and
 * retrying one failed record. Each handler runs the synchronous PushRecordStore calls on the
 * bounded elastic scheduler and maps the outcome to a ServerResponse. The retry route reads the
 * stored record and checks that it is FAILED. It then hands each of the record's URLs back to
 * SearchEnginePushManager under the record's engine. The manager saves a fresh record for each
 * attempt, and retryResponse turns those attempts into the reply.
 */
package run.halo.seo.tools.push;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.seo.tools.sqlite.SqliteStorageException;

@Slf4j
@Component
@RequiredArgsConstructor
public class PushRecordEndpoint implements CustomEndpoint {

    private static final int DEFAULT_PAGE = 0;
    private static final int DEFAULT_PAGE_SIZE = 20;
    /**
     * Upper bound for size; larger requests are cut down to it, so size=500 yields 100.
     */
    private static final int MAX_PAGE_SIZE = 100;

    private final PushRecordStore pushRecordStore;
    private final SearchEnginePushManager pushManager;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        return RouterFunctions.route()
            .GET("/push-records", request -> Mono.fromCallable(() -> {
                String engine = request.queryParam("engine").orElse(null);
                String status = request.queryParam("status").orElse(null);
                String url = request.queryParam("url").orElse(null);
                // An unparseable page falls back to 0 and negatives are raised to 0, so page=-3
                // and page=abc both become 0.
                int page = Math.max(request.queryParam("page")
                    .map(value -> parseInt(value, DEFAULT_PAGE))
                    .orElse(DEFAULT_PAGE), 0);
                // size passes through parseInt and then clampPageSize: size=abc gives 20, size=0
                // gives 20, size=500 gives 100.
                int size = clampPageSize(request.queryParam("size")
                    .map(value -> parseInt(value, DEFAULT_PAGE_SIZE))
                    .orElse(DEFAULT_PAGE_SIZE));

                // An unknown or blank status string becomes null and is passed to the store as
                // null instead of failing the request.
                PushRecord.Status filterStatus = parseStatus(status);
                var slice = pushRecordStore.listPage(engine, filterStatus, url, page, size);
                // The total is counted with the same filters as the slice but in a separate query;
                // hasNext comes from the slice, not from total.
                long total = pushRecordStore.count(engine, filterStatus, url);

                return new PagedResult<>(slice.items(), total, page, size, slice.hasNext());
            })
                .subscribeOn(Schedulers.boundedElastic())
                .flatMap(result -> ServerResponse.ok()
                    .bodyValue(result)))
            .DELETE("/push-records", request -> {
                // Deletion requires an explicit age; a missing or blank value is rejected before
                // any store call.
                String olderThanDaysParam = request.queryParam("olderThanDays").orElse(null);
                if (olderThanDaysParam == null || olderThanDaysParam.isBlank()) {
                    return ServerResponse.badRequest()
                        .bodyValue(new ErrorResponse("olderThanDays parameter is required"));
                }

                int olderThanDays;
                try {
                    // Non-numeric values and values outside the int range both throw
                    // NumberFormatException and get a 400.
                    olderThanDays = Integer.parseInt(olderThanDaysParam);
                } catch (NumberFormatException e) {
                    return ServerResponse.badRequest()
                        .bodyValue(new ErrorResponse("olderThanDays must be an integer"));
                }

                if (olderThanDays < 0) {
                    return ServerResponse.badRequest()
                        .bodyValue(new ErrorResponse("olderThanDays must be >= 0"));
                }

                // The reply is 204 with no body once the store call finishes; a store exception is
                // not caught here and propagates as an error signal.
                return Mono.fromRunnable(() -> {
                        // Zero means delete everything, so clearAll is used instead of a cutoff of
                        // now. Otherwise, with olderThanDays=7, deleteOlderThan receives the
                        // current instant minus seven days.
                        if (olderThanDays == 0) {
                            pushRecordStore.clearAll();
                        } else {
                            var cutoff = Instant.now().minus(olderThanDays,
                                ChronoUnit.DAYS);
                            pushRecordStore.deleteOlderThan(cutoff);
                        }
                    })
                    .subscribeOn(Schedulers.boundedElastic())
                    .then(ServerResponse.noContent().build());
            })
            .POST("/push-records/{id}/retry", request -> {
                String id = request.pathVariable("id");
                // findById may return null; wrapping the result in Optional keeps a value inside
                // the Mono, because fromCallable would otherwise complete empty and skip the 404
                // branch.
                return Mono.fromCallable(() -> Optional.ofNullable(pushRecordStore.findById(id)))
                    .subscribeOn(Schedulers.boundedElastic())
                    .flatMap(optionalRecord -> {
                        if (optionalRecord.isEmpty()) {
                            return ServerResponse.status(HttpStatus.NOT_FOUND)
                                .bodyValue(new ErrorResponse("推送记录不存在"));
                        }

                        PushRecord record = optionalRecord.get();
                        // Only FAILED records can be retried; any other status gets a 400 and
                        // nothing is pushed.
                        if (record.getStatus() != PushRecord.Status.FAILED) {
                            return ServerResponse.badRequest()
                                .bodyValue(new ErrorResponse("只能重试失败的推送记录"));
                        }

                        // Retry with the same engine and URLs.
                        List<String> urlsToRetry = record.getUrls();
                        String engine = record.getSearchEngine();
                        // flatMapSequential may run the per-URL pushes concurrently but keeps the
                        // results in URL order. pushWithHistory completes empty for a disabled or
                        // unknown engine, so such URLs add nothing to the list.
                        return Flux.fromIterable(urlsToRetry)
                            .flatMapSequential(u -> pushManager.pushWithHistory(u, engine))
                            .collectList()
                            .flatMap(results -> retryResponse(results));
                    })
                    .onErrorResume(SqliteStorageException.class, e -> {
                        log.error("Retry source storage unavailable for record {}", id, e);
                        return ServerResponse.status(HttpStatus.INTERNAL_SERVER_ERROR)
                            .bodyValue(new ErrorResponse("推送记录存储不可用"));
                    })
                    .onErrorResume(e -> {
                        log.error("Retry push failed for record {}", id, e);
                        return ServerResponse.badRequest()
                            .bodyValue(new ErrorResponse("重试失败: " + e.getMessage()));
                    });
            })
            .build();
    }

    /**
     * An empty list means no attempt ran, which happens when the engine is disabled or unknown and
     * also when the record holds no URLs; both cases get the engine-not-enabled 400. Otherwise the
     * first attempt whose record was saved is returned with 200. If every save was dropped, so
     * that each savedRecord is null, the reply is 202 with no body.
     */
    private Mono<ServerResponse> retryResponse(List<SearchEnginePushManager.PushAttempt> results) {
        if (results.isEmpty()) {
            return ServerResponse.badRequest()
                .bodyValue(new ErrorResponse("搜索引擎未启用"));
        }
        return results.stream()
            .map(SearchEnginePushManager.PushAttempt::savedRecord)
            .filter(Objects::nonNull)
            .findFirst()
            .map(record -> ServerResponse.ok().bodyValue(record))
            .orElseGet(() -> ServerResponse.accepted().build());
    }

    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("console.api.seo.halo.run/v1alpha1");
    }

    /**
     * Returns defaultValue for any unparseable input, including numbers outside the int range.
     */
    private static int parseInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static int clampPageSize(int size) {
        if (size < 1) {
            return DEFAULT_PAGE_SIZE;
        }
        return Math.min(size, MAX_PAGE_SIZE);
    }

    /**
     * valueOf is case-sensitive and must match a constant name exactly, so a lowercase "failed"
     * returns null, the same as an unknown value.
     */
    private static PushRecord.Status parseStatus(String status) {
        if (status == null || status.isBlank()) {
            return null;
        }
        try {
            return PushRecord.Status.valueOf(status);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Response body of the listing route; page and size echo the adjusted values actually used,
     * not the raw query parameters.
     */
    public record PagedResult<T>(
        List<T> records,
        long total,
        int page,
        int size,
        boolean hasNext
    ) {
    }

    public record ErrorResponse(String message) {
    }
}
