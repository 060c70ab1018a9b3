/*
 * Fans a URL out to the enabled search-engine strategies and tries to record each outcome through
 * PushRecordStore. Each push result, or an exception turned into a failure result, is saved on the
 * bounded elastic scheduler and paired with the saved record in a PushAttempt. The public methods
 * expose only the PushResult, while the package-level pushWithHistory also hands over the saved
 * record. A successful Google push also updates PushQuotaTracker after its record is saved.
 */
package run.halo.seo.tools.push;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

@Slf4j
@Component
@RequiredArgsConstructor
public class SearchEnginePushManager {

    private final List<SearchEnginePushStrategy> strategies;
    private final PushRecordStore pushRecordStore;
    private final PushQuotaTracker pushQuotaTracker;

    /**
     * Strategies are pushed concurrently with flatMap, so results arrive in completion order
     * rather than strategy order. Completes empty when no strategy is enabled.
     */
    public Flux<PushResult> push(String url) {
        List<SearchEnginePushStrategy> enabledStrategies = strategies.stream()
            .filter(SearchEnginePushStrategy::isEnabled)
            .toList();

        if (enabledStrategies.isEmpty()) {
            log.debug("No search engine push strategies enabled, skipping push for {}", url);
            return Flux.empty();
        }

        log.info("Pushing URL to {} search engines: {}", enabledStrategies.size(), url);

        return Flux.fromIterable(enabledStrategies)
            .flatMap(strategy ->
                doPushWithHistory(strategy, url).map(PushAttempt::result)
            );
    }

    /**
     * Pushes a single URL to one engine.
     *
     * <p>Completes empty if the engine is unknown or disabled. Errors raised by
     * the push are recorded and returned as {@link PushResult#failure} values.</p>
     */
    public Mono<PushResult> push(String url, String engineName) {
        return pushWithHistory(url, engineName).map(PushAttempt::result);
    }

    Mono<PushAttempt> pushWithHistory(String url, String engineName) {
        // The first enabled strategy whose name equals engineName exactly is used; any later
        // strategies with the same name are ignored.
        return strategies.stream()
            .filter(s -> engineName.equals(s.getEngineName()) && s.isEnabled())
            .findFirst()
            .map(strategy -> doPushWithHistory(strategy, url))
            .orElseGet(() -> {
                log.debug("Engine {} not enabled or not found, skipping push for {}", engineName,
                    url);
                return Mono.empty();
            });
    }

    private Mono<PushAttempt> doPushWithHistory(SearchEnginePushStrategy strategy, String url) {
        // onErrorResume sits after flatMap, so it covers errors from both strategy.push and the
        // save step; the error becomes a failure result, which is itself saved. If strategy.push
        // completes empty, nothing is saved and the returned Mono is empty.
        return strategy.push(url)
            .flatMap(result -> handleResultAsync(strategy, result))
            .onErrorResume(e -> {
                log.error("Exception pushing to {}: {}", strategy.getEngineName(), url, e);
                PushResult errorResult =
                    PushResult.failure(strategy.getEngineName(), url, e.getMessage());
                return savePushRecordAsync(errorResult);
            });
    }

    public Flux<PushResult> pushBatch(List<String> urls, List<String> engines) {
        List<SearchEnginePushStrategy> selectedStrategies = strategies.stream()
            .filter(
                s -> engines.contains(s.getEngineName()) && s.isEnabled()
            )
            .toList();

        if (selectedStrategies.isEmpty()) {
            log.debug("No selected search engine strategies enabled, skipping batch push");
            return Flux.empty();
        }

        log.info("Batch pushing {} URLs to {} search engines", urls.size(),
            selectedStrategies.size());

        // Each selected strategy receives the whole URL list through its own pushBatch, and the
        // strategies run concurrently.
        return Flux.fromIterable(selectedStrategies)
            .flatMap(strategy ->
                strategy.pushBatch(urls)
                    .flatMap(result -> handleResultAsync(strategy, result)
                        .map(PushAttempt::result))
                    .onErrorResume(e -> {
                        log.error("Exception batch pushing to {}", strategy.getEngineName(), e);
                        PushResult errorResult =
                            PushResult.failure(strategy.getEngineName(), urls, e.getMessage());
                        return savePushRecordAsync(errorResult)
                            .map(PushAttempt::result);
                    })
            );
    }

    /**
     * The record is saved before the quota update and the logging, so a quota failure cannot
     * prevent the history entry.
     */
    private PushAttempt handleResult(SearchEnginePushStrategy strategy, PushResult result) {
        PushRecord savedRecord = savePushRecord(result);

        if (result.isSuccess()) {
            // Quota counts only successes from the strategy named exactly "Google"; a tracker
            // exception is logged and swallowed so it cannot turn a completed push into an error.
            if ("Google".equals(strategy.getEngineName())) {
                try {
                    pushQuotaTracker.recordGoogleSuccess();
                } catch (Exception e) {
                    log.warn("Failed to update Google push quota after a completed push", e);
                }
            }
            log.info("Successfully pushed to {}: {}", strategy.getEngineName(), result.getUrls());
        } else {
            log.warn("Failed to push to {}: {}, error: {}",
                strategy.getEngineName(),
                result.getUrls(),
                result.getErrorMessage() != null ? result.getErrorMessage() :
                    result.getResponseBody());
        }

        return new PushAttempt(result, savedRecord);
    }

    /**
     * Persists a push result as a push record.
     *
     * <p>If saving fails, the failure is logged, the record is dropped and
     * {@code null} is returned.</p>
     */
    private PushRecord savePushRecord(PushResult result) {
        try {
            PushRecord record = new PushRecord();
            record.setUrls(result.getUrls());
            record.setSearchEngine(result.getEngineName());
            // Status is derived only from the success flag; the HTTP code and error text are
            // copied as they are and may be null for exception failures.
            record.setStatus(result.isSuccess() ? PushRecord.Status.SUCCESS
                : PushRecord.Status.FAILED);
            record.setHttpStatusCode(result.getHttpStatusCode());
            record.setRequestUrl(result.getRequestUrl());
            record.setRequestBody(result.getRequestBody());
            record.setResponseBody(result.getResponseBody());
            record.setErrorMessage(result.getErrorMessage());

            pushRecordStore.save(record);
            return record;
        } catch (Exception e) {
            log.warn("Dropped push record for {} to {} after save failure", result.getUrls(),
                result.getEngineName(), e);
            return null;
        }
    }

    /**
     * handleResult does blocking store work, so it runs on boundedElastic instead of on the thread
     * that delivered the strategy's result.
     */
    private Mono<PushAttempt> handleResultAsync(SearchEnginePushStrategy strategy,
        PushResult result) {
        return Mono.fromCallable(() -> handleResult(strategy, result))
            .subscribeOn(Schedulers.boundedElastic());
    }

    private Mono<PushAttempt> savePushRecordAsync(PushResult result) {
        return Mono.fromCallable(() -> new PushAttempt(result, savePushRecord(result)))
            .subscribeOn(Schedulers.boundedElastic());
    }

    /**
     * savedRecord is null when the save was dropped; the endpoint's retry reply uses this to
     * choose between 200 and 202.
     */
    record PushAttempt(PushResult result, PushRecord savedRecord) {
    }
}
