package run.halo.seo.tools.traffic;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Bounded background backfill for persisted legacy search records.
 * Java contract: no public API; lifecycle is managed by Spring.
 * Direct logs: scheduled backfill summaries and failure warnings
 * (run.halo.seo.tools.traffic.SearchTrafficSourceBackfillScheduler).
 * Threading: scheduled method runs on the scheduler thread and calls the blocking store.
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class SearchTrafficSourceBackfillScheduler {
    /** Schedule one bounded row batch at a time. */
    static final int BACKFILL_BATCH_SIZE = 1000;

    /** Persisted-row store. */
    private final SearchTrafficStore searchTrafficStore;

    /** Runs daily at 03:10. */
    @Scheduled(cron = "0 10 3 * * *")
    public void backfill() {
        // Each daily run converts at most 1000 rows, so a large legacy table is converted over
        // several days. Failures are logged and picked up by the next run.
        try {
            long updated = searchTrafficStore.backfillStructuredSourceFields(
                    BACKFILL_BATCH_SIZE
            );
            // Only a positive count is logged, so runs with nothing to convert stay quiet.
            if (updated > 0) {
                log.info("Backfilled {} search traffic source records", updated);
            }
        } catch (Exception e) {
            log.warn("Search traffic source backfill failed; a later schedule will retry", e);
        }
    }
}
