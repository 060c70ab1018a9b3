package run.halo.seo.tools.traffic;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

import run.halo.seo.tools.SeoToolsTestBase;

class SearchTrafficJobsTest extends SeoToolsTestBase {

    private static final String BROWSER = "Mozilla/5.0 (X11; Linux x86_64) Firefox/140.0";

    private void visit(String path, String referer, String userAgent) {
        anonymous.get().uri(path).header("Referer", referer).header("User-Agent", userAgent)
            .exchange();
    }

    @Test
    void countsSearchVisitsThenReportsStatsDistributionAndLandingPages() {
        visit("/", "https://www.google.com/", BROWSER);
        visit("/", "https://www.google.com/", BROWSER);
        visit("/robots.txt", "https://www.bing.com/search?q=x", BROWSER);
        visit("/?gclid=abc", "", BROWSER);
        visit("/", "https://chatgpt.com/", BROWSER);
        // Not counted: a crawler, a plain referral.
        visit("/", "https://www.google.com/", "Mozilla/5.0 (compatible; Googlebot/2.1)");
        visit("/", "https://example.org/", BROWSER);
        plugin.getBean(SearchTrafficFilter.class).flushBuffer();

        admin.get().uri(CONSOLE + "/search-traffic/-/stats").exchange()
            .expectStatus().isOk().expectBody()
            .jsonPath("$.engineTotals[?(@.engine == 'google')].count").isEqualTo(2)
            .jsonPath("$.engineTotals[?(@.engine == 'google-ads')].count").isEqualTo(1)
            .jsonPath("$.engineTotals.length()").isEqualTo(4)
            .jsonPath("$.dailyCounts[?(@.engine == 'bing')].count").isEqualTo(1);
        admin.get().uri(CONSOLE + "/search-traffic/-/distribution").exchange()
            .expectStatus().isOk().expectBody()
            .jsonPath("$.engineTotals[0].engine").isEqualTo("google");
        admin.get().uri(CONSOLE + "/search-traffic/-/landing-pages?engine=google").exchange()
            .expectStatus().isOk().expectBody()
            .jsonPath("$.length()").isEqualTo(1)
            .jsonPath("$[0].pagePath").isEqualTo("/")
            .jsonPath("$[0].count").isEqualTo(2);
        admin.get().uri(CONSOLE + "/traffic-sources/-/stats?provider=google").exchange()
            .expectStatus().isOk().expectBody()
            .jsonPath("$.sourceTotals.length()").isEqualTo(2)
            .jsonPath("$.sourceTotals[?(@.sourceProduct == 'google-ads')].sourceCategory")
            .isEqualTo("advertiser");
        admin.get().uri(CONSOLE + "/traffic-sources/-/distribution?groupBy=category").exchange()
            .expectStatus().isOk().expectBody()
            .jsonPath("$.sourceTotals[?(@.sourceCategory == 'search_engine')].count").isEqualTo(3)
            .jsonPath("$.sourceTotals[?(@.sourceCategory == 'ai_referral')].count").isEqualTo(1);
        admin.get().uri(CONSOLE + "/traffic-sources/-/landing-pages?category=search_engine")
            .exchange().expectStatus().isOk().expectBody()
            .jsonPath("$[0].pagePath").isEqualTo("/")
            .jsonPath("$[0].sources[0].sourceProduct").isEqualTo("google-search")
            .jsonPath("$[1].pagePath").isEqualTo("/robots.txt");
    }

    @Test
    void countsNothingWhileSearchTrafficIsOff() {
        var store = plugin.getBean(SearchTrafficStore.class);
        var filter = plugin.getBean(SearchTrafficFilter.class);
        filter.flushBuffer();
        settings("searchTraffic", "{\"enabled\": false}");
        try {
            visit("/off", "https://duckduckgo.com/", BROWSER);
        } finally {
            settings("searchTraffic", "{\"enabled\": true}");
        }
        filter.flushBuffer();
        var today = java.time.LocalDate.now();
        assertThat(store.getTopLandingPages(today, today, null, 100))
            .noneMatch(page -> "/off".equals(page.getPagePath()));
    }

    @Test
    void scheduledJobsBackfillLegacySourcesAndDropOldVisits() {
        var store = plugin.getBean(SearchTrafficStore.class);
        var old = java.time.LocalDate.now().minusDays(200);
        var recent = java.time.LocalDate.now().minusDays(100);
        for (var date : java.util.List.of(old, recent)) {
            var legacy = new SearchTrafficRecord();
            legacy.setDate(date.toString());
            legacy.setEngine("baidu");
            legacy.setPagePath("/legacy");
            legacy.setVisits(3);
            store.upsert(legacy);
        }
        plugin.getBean(SearchTrafficSourceBackfillScheduler.class).backfill();
        plugin.getBean(SearchTrafficRetentionScheduler.class).cleanup();

        assertThat(store.listByDateRange(old, old, "baidu")).isEmpty();
        assertThat(store.listByDateRange(recent, recent, "baidu")).singleElement()
            .satisfies(record -> {
                assertThat(record.getSourceCategory()).isEqualTo("search_engine");
                assertThat(record.getSourceProvider()).isEqualTo("baidu");
            });
    }
}
