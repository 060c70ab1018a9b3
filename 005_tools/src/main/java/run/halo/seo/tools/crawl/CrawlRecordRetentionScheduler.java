/*
 * Deletes old crawl records once a day according to the crawler retention settings. The public
 * method reads the settings with a blocking call and falls back to a new
 * CrawlRecordRetentionPolicy when none are stored. It applies ensureDefaultRetentionPolicy and
 * passes the policy to the private method, which first deletes by age and then trims by count.
 */
package run.halo.seo.tools.crawl;

import java.time.Duration;
import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.convert.ApplicationConversionService;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import run.halo.app.plugin.ReactiveSettingFetcher;
import run.halo.seo.tools.model.SeoSetting;
import run.halo.seo.tools.model.SeoSetting.CrawlRecordRetentionPolicy;

@Slf4j
@AllArgsConstructor
@Component
public class CrawlRecordRetentionScheduler {

    private final CrawlRecordStore crawlRecordStore;
    private final ReactiveSettingFetcher settingFetcher;

    /**
     * Spring cron lists seconds first, so this runs at 03:40:00 every day in the server's time
     * zone.
     */
    @Scheduled(cron = "0 40 3 * * *")
    public void enforceRetentionPolicy() {
        var retentionPolicy = SeoSetting.getCrawler(settingFetcher)
            .map(SeoSetting.Crawler::getRetentionPolicy)
            .blockOptional()
            .orElse(new CrawlRecordRetentionPolicy());
        retentionPolicy.ensureDefaultRetentionPolicy();
        // Failures during enforcement, including a duration string the converter rejects, are
        // logged rather than thrown.
        try {
            enforceRetentionPolicy(retentionPolicy);
        } catch (RuntimeException e) {
            log.warn("Failed to enforce crawl record retention policy", e);
        }
    }

    private void enforceRetentionPolicy(CrawlRecordRetentionPolicy retentionPolicy) {
        if (StringUtils.isNotBlank(retentionPolicy.getRetentionDuration())) {
            // Spring Boot's conversion accepts simple forms such as "7d" as well as ISO-8601 forms
            // such as "P7D".
            Duration duration = ApplicationConversionService.getSharedInstance()
                .convert(retentionPolicy.getRetentionDuration(), Duration.class);
            // Zero or negative durations are ignored, since the cutoff would then fall at or after
            // now.
            if (isValidDuration(duration)) {
                // For "30d" the cutoff is the current instant minus 30 days, and records crawled
                // before it are removed.
                Instant cutoff = Instant.now().minus(duration);
                log.debug("Deleting crawl records older than {}", cutoff);
                crawlRecordStore.deleteOlderThan(cutoff);
            }
        }
        // A count of zero or less turns this limit off; the age and count limits can both apply in
        // one run.
        if (retentionPolicy.getRetentionCount() > 0) {
            log.debug("Enforcing crawl record retention count: {}",
                retentionPolicy.getRetentionCount());
            crawlRecordStore.deleteExcess(retentionPolicy.getRetentionCount());
        }
    }

    private static boolean isValidDuration(Duration duration) {
        return duration != null
            && !duration.isZero()
            && !duration.isNegative();
    }
}
