package run.halo.seo.tools.traffic;

import java.time.LocalDate;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Daily scheduler that prunes SEO search traffic records older than 180 days.
 * Java contract: no public API; lifecycle is managed by Spring.
 * Direct logs: retention cleanup failures — "Search traffic retention cleanup failed"
 *              (run.halo.seo.tools.traffic.SearchTrafficRetentionScheduler).
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class SearchTrafficRetentionScheduler {

    static final int DEFAULT_RETENTION_DAYS = 180;

    private final SearchTrafficStore searchTrafficStore;

    /** Runs daily at 03:20. */
    @Scheduled(cron = "0 20 3 * * *")
    public void cleanup() {
        // Failures are caught and logged so one bad run does not disturb the scheduler, and the
        // next daily run tries again. This job runs ten minutes after the backfill.
        try {
            // The cutoff is 180 days before today in the server's default time zone.
            LocalDate cutoff = LocalDate.now().minusDays(DEFAULT_RETENTION_DAYS);
            searchTrafficStore.deleteOlderThan(cutoff);
        } catch (Exception e) {
            log.warn("Search traffic retention cleanup failed", e);
        }
    }
}
