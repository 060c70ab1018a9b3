package run.halo.aipagebuilder.ai;

import java.time.Duration;

import reactor.core.publisher.Mono;
import reactor.core.publisher.Sinks;

/**
 * Measures the active time of a run: the clock stops while the run waits for the user's answer,
 * so a question left open does not use up the run's time limits.
 */
final class ActiveTimeBudget {
    private long activeNanos;
    private long resumedAt = System.nanoTime();
    private Sinks.Empty<Void> resumed;

    /**
     * Stops the clock. A second pause before a resume does nothing.
     */
    synchronized void pause() {
        if (resumed == null) {
            activeNanos += System.nanoTime() - resumedAt;
            resumed = Sinks.empty();
        }
    }

    /**
     * Starts the clock again and wakes the deadlines waiting for it. Resuming a running clock
     * does nothing.
     */
    void resume() {
        Sinks.Empty<Void> waiting;
        synchronized (this) {
            if (resumed == null) {
                return;
            }
            resumedAt = System.nanoTime();
            waiting = resumed;
            resumed = null;
        }
        // Woken outside the lock and after the clock runs again, so a waiter sees it running.
        waiting.tryEmitEmpty();
    }

    private synchronized long elapsed() {
        return resumed == null ? activeNanos + System.nanoTime() - resumedAt : activeNanos;
    }

    /**
     * Errors with {@code new AiGenerationException(reason)} once {@code limit} of active time has
     * passed since subscription, and never completes otherwise. Each subscription starts its own
     * window, so it serves as the first and per-item timeout of {@code Flux.timeout} as well as a
     * run-long timer.
     */
    Mono<Void> deadline(Duration limit, AiGenerationException.Reason reason) {
        return Mono.defer(() -> {
            long target = elapsed() + limit.toNanos();
            return waitUntil(target).then(Mono.error(() -> new AiGenerationException(reason)));
        });
    }

    private Mono<Void> waitUntil(long target) {
        return Mono.defer(() -> {
            Mono<Void> paused;
            synchronized (this) {
                if (resumed == null) {
                    long remaining = target - elapsed();
                    if (remaining <= 0) {
                        return Mono.empty();
                    }
                    // The pause may begin during the delay, so the target is checked again.
                    return Mono.delay(Duration.ofNanos(remaining)).then(waitUntil(target));
                }
                paused = resumed.asMono();
            }
            return paused.then(waitUntil(target));
        });
    }
}
