package run.halo.seo.tools.sqlite;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.dizitart.no2.Nitrite;
import org.dizitart.no2.collection.Document;
import org.dizitart.no2.mvstore.MVStoreModule;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import run.halo.seo.tools.crawl.CrawlRecordData;
import run.halo.seo.tools.push.PushRecord;

/**
 * The plugin's SQLite store as its context builds it: one file under the plugins root.
 */
class SqliteStorageTest {

    @TempDir
    Path pluginDir;

    private Path live() {
        return pluginDir.resolve("seo-tools.sqlite");
    }

    private static Map<String, Object> crawl(String id) {
        return Map.of("id", id, "crawledAt", "2025-05-01T10:00:00Z", "pagePath", "/" + id,
            "spiderVendor", "Google", "responseTimeMs", 12, "contentSize", 300, "statusCode", 200);
    }

    private static void assertMigrated(SqliteDatabase database) {
        var crawls = new SqliteCrawlRecordStore(database);
        assertThat(crawls.listPage(1, 10, "Google", null, "crawledAt", true).items())
            .extracting(CrawlRecordData::getPagePath).containsExactly("/a", "/b");
        var pushes = new SqlitePushRecordStore(database).listAll();
        assertThat(pushes).singleElement().satisfies(record -> {
            assertThat(record.getStatus()).isEqualTo(PushRecord.Status.FAILED);
            assertThat(record.getUrls()).containsExactly("https://example.com/a");
        });
        var traffic = new SqliteSearchTrafficStore(database);
        assertThat(traffic.getTopLandingPages(LocalDate.parse("2025-05-01"),
            LocalDate.parse("2025-05-01"), null, 10)).singleElement()
            .satisfies(page -> assertThat(page.getCount()).isEqualTo(4));
    }

    private static final Map<String, Object> PUSH = Map.of("id", "p1", "status", "FAILED",
        "searchEngine", "Baidu", "pushedAt", "2025-05-01T10:00:00Z",
        "urls", List.of("https://example.com/a"));

    private static final Map<String, Object> TRAFFIC = Map.of("date", "2025-05-01",
        "engine", "google", "pagePath", "/a", "visits", 4);

    @Test
    void migratesALiveNitriteDatabase() {
        var module = MVStoreModule.withConfig()
            .filePath(pluginDir.resolve("seo-tools.nitrite").toFile()).compress(true).build();
        try (Nitrite nitrite = Nitrite.builder().loadModule(module).openOrCreate()) {
            nitrite.getCollection("crawl-records").insert(Document.createDocument(crawl("a")),
                Document.createDocument(crawl("b")));
            nitrite.getCollection("push-records").insert(Document.createDocument(PUSH));
            nitrite.getCollection("search-traffic").insert(Document.createDocument(TRAFFIC));
        }
        var database = new SqliteDatabase(live());
        try {
            assertMigrated(database);
        } finally {
            database.destroy();
        }
    }

    @Test
    void migratesANitriteJsonExport() throws Exception {
        var export = Map.of("collections", List.of(
            Map.of("name", "crawl-records", "documents", List.of(crawl("a"), crawl("b"))),
            Map.of("name", "push-records", "documents", List.of(PUSH)),
            Map.of("name", "search-traffic", "documents", List.of(TRAFFIC))));
        Files.createDirectories(pluginDir.resolve("legacy"));
        Files.writeString(pluginDir.resolve("legacy").resolve("seo-tools.nitrite.bak-"
                + "202505011000.json"),
            new com.fasterxml.jackson.databind.ObjectMapper().writeValueAsString(export),
            java.nio.file.StandardOpenOption.CREATE_NEW);
        var database = new SqliteDatabase(live());
        try {
            assertMigrated(database);
        } finally {
            database.destroy();
        }
    }

    @Test
    void restoresTheNewestBackupWhenTheLiveFileIsDamaged() throws Exception {
        var database = new SqliteDatabase(live());
        var record = new CrawlRecordData();
        record.setId("kept");
        record.setPagePath("/kept");
        record.setSpiderVendor("Bing");
        record.setCrawledAt(Instant.now());
        new SqliteCrawlRecordStore(database).save(record);
        new SqliteBackupManager(database).scheduledBackup();
        database.destroy();
        assertThat(SqliteBackupManager.listBackups(live())).hasSize(1);

        Files.writeString(live(), "not a database");
        var restored = new SqliteDatabase(live());
        try {
            assertThat(new SqliteCrawlRecordStore(restored).count("Bing", null)).isEqualTo(1);
        } finally {
            restored.destroy();
        }
    }
}
