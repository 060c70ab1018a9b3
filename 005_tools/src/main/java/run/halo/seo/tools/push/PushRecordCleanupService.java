/*
 * Prunes stored push records once a day at 03:00, following the recordCleanup settings: first by
 * age, then by count, through PushRecordStore. The scheduled method reads the current policy from
 * PushConfigStore and skips the run when cleanup is disabled. It logs a failure instead of
 * rethrowing it, so later scheduled runs still happen.
 */
package run.halo.seo.tools.push;

import java.time.Instant;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Push record cleanup service.
 * Delete push records by time or quantity.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class PushRecordCleanupService {

    private final PushRecordStore pushRecordStore;
    private final PushConfigStore pushConfigStore;

    /**
     * Scheduled cleanup (daily at 3 AM)
     */
    @Scheduled(cron = "0 0 3 * * ?")
    public void cleanup() {
        PushConfig.RecordCleanup policy = pushConfigStore.getConfig().getRecordCleanupOrDefault();
        if (!policy.isEnabled()) {
            log.debug("Push record cleanup is disabled, skipping");
            return;
        }

        try {
            cleanup(policy);
        } catch (Exception e) {
            log.warn("Push record cleanup failed", e);
        }
    }

    private void cleanup(PushConfig.RecordCleanup policy) {
        long startedAt = System.currentTimeMillis();
        log.info("Starting push record cleanup");

        // Clean up by time
        if (policy.getRetentionDays() > 0) {
            // The day count is multiplied by a long, so the result cannot overflow int. For
            // example, 30 days gives a cutoff 2,592,000 seconds before now.
            Instant cutoff = Instant.now().minusSeconds(policy.getRetentionDays() * 86400L);
            pushRecordStore.deleteOlderThan(cutoff);
        }

        // Clean up by count
        if (policy.getMaxRecords() > 0) {
            // This runs after the age pass, so the limit applies only to the records left after
            // it; a value of 0 skips this step.
            pushRecordStore.deleteExcess(policy.getMaxRecords());
        }

        log.info("Push record cleanup completed in {} ms", System.currentTimeMillis() - startedAt);
    }
}
