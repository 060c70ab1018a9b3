/*
 * Tests ActiveTimeBudget on its own, using the real clock.
 */
package run.halo.aipagebuilder.ai;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Duration;

import org.junit.jupiter.api.Test;

import reactor.test.StepVerifier;

class ActiveTimeBudgetTest {

    /**
     * Time spent waiting for the user is not active time, so a deadline fires only after the
     * limit of active time.
     */
    @Test
    void deadlinesCountOnlyActiveTime() {
        var budget = new ActiveTimeBudget();
        var started = System.nanoTime();
        // The 300 ms deadline starts paused at subscription, sleeps 500 ms, then resumes, so it
        // should fire about 800 ms after the start.
        StepVerifier.create(budget.deadline(Duration.ofMillis(300), AiGenerationException.Reason.RUN_TIMEOUT)
                        .doOnSubscribe(subscription -> budget.pause()))
                .then(() -> {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                    budget.resume();
                })
                .expectErrorSatisfies(error -> assertThat(((AiGenerationException) error).reason())
                        .isEqualTo(AiGenerationException.Reason.RUN_TIMEOUT))
                .verify(Duration.ofSeconds(5));
        // 500 ms paused plus 300 ms active gives 800; checking for more than 750 allows for timing
        // slack.
        assertThat(Duration.ofNanos(System.nanoTime() - started)).isGreaterThan(Duration.ofMillis(750));
    }
}
