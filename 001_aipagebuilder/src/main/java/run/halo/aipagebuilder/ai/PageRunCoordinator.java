/*
 * Keeps the table of active page runs for one coordinator, keyed by name, and refuses new runs
 * while stopping. reserve admits a run, execute subscribes its execution and releases it on any
 * terminal signal, and stop interrupts every active run, waits up to a deadline, then disposes and
 * releases them all. release can run more than once for a run without harm, because each of its
 * steps ignores repeats.
 */
package run.halo.aipagebuilder.ai;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;

import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Owns one plugin instance's active page-run table and lifecycle gate.
 */
final class PageRunCoordinator {

    /**
     * reserve refuses a fifth concurrent run with status 429.
     */
    static final int MAX_ACTIVE_RUNS = 4;
    static final Duration STOP_TIMEOUT = Duration.ofSeconds(20);

    private final Map<String, PageRun> active = new LinkedHashMap<>();
    private final String owner = UUID.randomUUID().toString();
    private boolean stopping;

    String owner() {
        return owner;
    }

    synchronized boolean stopping() {
        return stopping;
    }

    synchronized void start() {
        // Clears the stopping flag so that reserve admits runs again after a stop.
        stopping = false;
    }

    synchronized PageRun get(String name) {
        return active.get(name);
    }

    synchronized boolean contains(String name) {
        return active.containsKey(name);
    }

    synchronized void reserve(String name, PageRun run) {
        // The checks run in order: stopping gives 503, a name that is already active gives 409,
        // and a full table gives 429.
        if (stopping) {
            throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE,
                "插件正在停止，请稍后重试");
        }
        if (active.containsKey(name)) {
            throw new ResponseStatusException(HttpStatus.CONFLICT,
                "页面已有活动运行");
        }
        if (active.size() >= MAX_ACTIVE_RUNS) {
            throw new ResponseStatusException(HttpStatus.TOO_MANY_REQUESTS,
                "同时运行的页面已达 4 个上限，请结束已有运行后重试");
        }
        active.put(name, run);
    }

    void execute(String name, PageRun run, Mono<Void> execution) {
        // doFinally releases the run on completion, error or cancel; errors are only logged, with
        // the exception class and not its message.
        run.execution.update(execution
            .doFinally(signal -> release(name, run))
            .subscribe(ignored -> {
            }, error -> LoggerFactory.getLogger(getClass()).warn(
                "Page execution needs reconciliation: page={}, session={}, "
                    + "run={}, exception={}",
                name, run.sessionId, run.request.runId(),
                error.getClass().getName())));
    }

    void release(String name, PageRun run) {
        synchronized (this) {
            // The two-argument remove leaves a newer run reserved under the same name in place.
            active.remove(name, run);
        }
        run.disposeWaiting();
        run.accepted.tryEmitError(new ResponseStatusException(
            HttpStatus.SERVICE_UNAVAILABLE, "运行已停止，结果待确认，请查询运行状态"));
        // Ignored if finish has already closed the events.
        run.completeEvents(List.of(Map.of("type", "error",
            "errorText", "运行结果待确认，请查询运行状态")));
        run.finished.tryEmitEmpty();
    }

    void stop(BiFunction<String, PageRun, Mono<Void>> interrupt) {
        // Each run is interrupted only after its prepared signal and is then awaited until
        // finished. Per-run errors are dropped so that one failure does not hold back the others.
        // block throws once the 20-second deadline passes, and that error is caught and logged.
        Map<String, PageRun> snapshot;
        synchronized (this) {
            stopping = true;
            snapshot = Map.copyOf(active);
        }
        try {
            Flux.fromIterable(snapshot.entrySet())
                .flatMap(entry -> {
                    PageRun run = entry.getValue();
                    return run.prepared.asMono()
                        .then(Mono.defer(() -> interrupt.apply(
                            entry.getKey(), run)))
                        .then(run.finished.asMono())
                        .onErrorResume(error -> Mono.empty());
                })
                .then()
                .block(STOP_TIMEOUT);
        } catch (RuntimeException error) {
            LoggerFactory.getLogger(getClass()).warn(
                "Page execution shutdown deadline reached; persisted runs "
                    + "require reconciliation");
        } finally {
            // Runs whether or not the deadline was met, so every run in the snapshot ends up
            // disposed and released.
            snapshot.forEach((name, run) -> {
                run.execution.dispose();
                release(name, run);
            });
        }
    }
}
