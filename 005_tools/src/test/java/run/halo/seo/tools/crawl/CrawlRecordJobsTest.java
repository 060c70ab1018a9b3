package run.halo.seo.tools.crawl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.Metadata;
import run.halo.seo.tools.SeoToolsTestBase;
import run.halo.seo.tools.extension.CrawlRecord;

class CrawlRecordJobsTest extends SeoToolsTestBase {

    private static final String YANDEX = "Mozilla/5.0 (compatible; YandexBot/3.0)";

    private void visit(String path, String userAgent) {
        anonymous.get().uri(path).header("User-Agent", userAgent)
            .header("Accept", "text/html,*/*;q=0.8").exchange();
    }

    @Test
    void recordsCrawlerVisitsThenListsFiltersSortsAndCounts() {
        var filter = plugin.getBean(CrawlRecordFilter.class);
        visit("/", YANDEX);
        visit("/no-such-page", YANDEX);
        visit("/robots.txt", YANDEX);
        // Not recorded: a static file, an API path, a browser.
        visit("/app.js", YANDEX);
        visit("/apis/none", YANDEX);
        visit("/", "Mozilla/5.0 (X11; Linux x86_64) Firefox/140.0");
        await().atMost(Duration.ofSeconds(10)).until(() -> filter.bufferedRecordCount() >= 3);
        filter.flushBuffer();

        admin.get().uri(CONSOLE + "/crawl-records?fieldSelector=spiderVendor=Yandex"
                + "&sort=crawledAt,asc&size=2")
            .exchange().expectStatus().isOk().expectBody()
            .jsonPath("$.total").isEqualTo(3)
            .jsonPath("$.totalPages").isEqualTo(2)
            .jsonPath("$.hasNext").isEqualTo(true)
            .jsonPath("$.items[0].pagePath").isEqualTo("/")
            .jsonPath("$.items[0].statusCode").isEqualTo(200)
            .jsonPath("$.items[0].userAgent").isEqualTo(YANDEX);
        admin.get().uri(CONSOLE + "/crawl-records?fieldSelector=spiderVendor=Yandex"
                + "&fieldSelector=statusCode=404")
            .exchange().expectStatus().isOk().expectBody()
            .jsonPath("$.total").isEqualTo(1)
            .jsonPath("$.items[0].pagePath").isEqualTo("/no-such-page");
        admin.get().uri(CONSOLE + "/crawl-records/-/supported-spider-vendor")
            .exchange().expectStatus().isOk().expectBody()
            .jsonPath("$.length()").isEqualTo(12)
            .jsonPath("$[0]").isEqualTo("Google");
        admin.get().uri(CONSOLE + "/crawl-records/-/stats")
            .exchange().expectStatus().isOk().expectBody()
            .jsonPath("$.vendorTotals[?(@.vendor == 'Yandex')].count").isEqualTo(3)
            .jsonPath("$.dailyCounts[?(@.vendor == 'Yandex')].date")
            .isEqualTo(LocalDate.now().toString());
    }

    @Test
    void recordsNothingWhileTheCrawlerSettingIsOff() {
        var filter = plugin.getBean(CrawlRecordFilter.class);
        settings("crawler", "{\"enabled\": false}");
        try {
            var before = filter.bufferedRecordCount();
            visit("/", "Mozilla/5.0 (compatible; bingbot/2.0)");
            assertThat(filter.bufferedRecordCount()).isEqualTo(before);
        } finally {
            settings("crawler", "{\"enabled\": true}");
        }
    }

    @Test
    void reconcilerDrainsLegacyRecordsIntoTheStore() {
        var client = root.getBean(ExtensionClient.class);
        var record = new CrawlRecord();
        var metadata = new Metadata();
        metadata.setName("legacy-" + UUID.randomUUID());
        record.setMetadata(metadata);
        var spec = new CrawlRecord.Spec();
        spec.setPagePath("/legacy");
        spec.setSpiderVendor("Legacy");
        spec.setStatusCode(200);
        record.setSpec(spec);
        client.create(record);

        var store = plugin.getBean(CrawlRecordStore.class);
        await().atMost(Duration.ofSeconds(10)).until(() -> store.count("Legacy", null) == 1);
        await().atMost(Duration.ofSeconds(10))
            .until(() -> client.fetch(CrawlRecord.class, metadata.getName()).isEmpty());
        assertThat(store.listPage(1, 10, "Legacy", null, "crawledAt", false).items())
            .singleElement().satisfies(saved -> {
                assertThat(saved.getId()).isEqualTo(metadata.getName());
                assertThat(saved.getPagePath()).isEqualTo("/legacy");
            });
    }

    @Test
    void retentionDeletesByAgeThenKeepsTheNewestCount() {
        var store = plugin.getBean(CrawlRecordStore.class);
        for (int daysAgo : new int[] {40, 3, 2, 1}) {
            var record = new CrawlRecordData();
            record.setId(UUID.randomUUID().toString());
            record.setPagePath("/kept-" + daysAgo);
            record.setSpiderVendor("Retention");
            record.setStatusCode(200);
            record.setCrawledAt(Instant.now().minus(Duration.ofDays(daysAgo)));
            store.save(record);
        }
        var total = store.count(null, null);
        settings("crawler", "{\"enabled\": true, \"retentionPolicy\": {\"retentionDuration\": "
            + "\"30d\", \"retentionCount\": " + (total - 2) + "}}");
        try {
            plugin.getBean(CrawlRecordRetentionScheduler.class).enforceRetentionPolicy();
        } finally {
            settings("crawler", "{\"enabled\": true}");
        }
        // The 40-day-old record goes by age, then the oldest one left by count.
        assertThat(store.listPage(1, 10, "Retention", null, "crawledAt", false).items())
            .extracting(CrawlRecordData::getPagePath).containsExactly("/kept-1", "/kept-2");
    }
}
