package run.halo.seo.tools.push;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import java.security.KeyPairGenerator;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import run.halo.app.core.extension.content.Post;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.seo.tools.SeoToolsTestBase;

/**
 * The push settings point at the program's own search-engine stand-in.
 */
class PushJobsTest extends SeoToolsTestBase {

    private static final String KEY = "5f1d0c8e2b7a4e21a3c9";

    private PushRecordStore store;

    @BeforeEach
    void pointPushAtTheStandIn() throws Exception {
        store = plugin.getBean(PushRecordStore.class);
        settings("push", pushSettings(baseUrl() + "/_outside/search-engine/indexnow"));
    }

    private String pushSettings(String indexNowUrl) throws Exception {
        var keys = KeyPairGenerator.getInstance("RSA");
        keys.initialize(2048);
        var pem = "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder()
            .encodeToString(keys.generateKeyPair().getPrivate().getEncoded())
            + "\n-----END PRIVATE KEY-----\n";
        var outside = baseUrl() + "/_outside/search-engine";
        var account = JsonUtils.mapper().writeValueAsString(Map.of(
            "type", "service_account", "client_email", "pusher@example.iam.test",
            "private_key_id", "k1", "private_key", pem, "token_uri", outside + "/google/token"));
        return JsonUtils.mapper().writeValueAsString(Map.of("enabled", true,
            "indexNow", Map.of("enabled", true, "key", KEY, "apiUrl", indexNowUrl),
            "google", Map.of("enabled", true, "serviceAccountJson", account,
                "indexingApiUrl", outside + "/google/v3/urlNotifications:publish"),
            "baidu", Map.of("enabled", true, "token", "baidu-token",
                "apiUrl", outside + "/baidu/urls")));
    }

    private List<PushRecord> recordsFor(String url) {
        return store.listPage(null, null, url, 0, 100).items();
    }

    private String publish() {
        var name = "post-" + UUID.randomUUID();
        var post = new Post();
        var metadata = new Metadata();
        metadata.setName(name);
        metadata.setLabels(Map.of(Post.PUBLISHED_LABEL, "true"));
        post.setMetadata(metadata);
        post.setSpec(new Post.PostSpec());
        post.getSpec().setTitle("Hello");
        post.getSpec().setVisible(Post.VisibleEnum.PUBLIC);
        post.setStatus(new Post.PostStatus());
        post.getStatus().setPermalink("/archives/" + name);
        // Creating it published makes the host publish PostPublishedEvent.
        root.getBean(ReactiveExtensionClient.class).create(post).block();
        return baseUrl() + "/archives/" + name;
    }

    @Test
    void publishedPostIsPushedToEveryEnabledEngine() {
        var url = publish();
        await().atMost(Duration.ofSeconds(20)).until(() -> recordsFor(url).size() == 3);
        assertThat(recordsFor(url)).allSatisfy(record -> {
            assertThat(record.getStatus()).as(record.toString())
                .isEqualTo(PushRecord.Status.SUCCESS);
            assertThat(record.getUrls()).containsExactly(url);
        }).extracting(PushRecord::getSearchEngine)
            .containsExactlyInAnyOrder("IndexNow", "Google", "Baidu");
        admin.get().uri(CONSOLE + "/push-records?engine=Google&status=SUCCESS&url={url}&size=1",
                url)
            .exchange().expectStatus().isOk().expectBody()
            .jsonPath("$.total").isEqualTo(1)
            .jsonPath("$.records[0].httpStatusCode").isEqualTo(200)
            .jsonPath("$.records[0].responseBody").value(body ->
                assertThat(body.toString()).contains("URL_UPDATED"));
        admin.get().uri(CONSOLE + "/push-quotas").exchange().expectStatus().isOk().expectBody()
            .jsonPath("$.google").value(remaining ->
                assertThat((Integer) remaining).isLessThan(200))
            .jsonPath("$.baidu").value(remain -> assertThat((Integer) remain).isLessThan(3000))
            .jsonPath("$.indexNow").isEmpty();
    }

    @Test
    void manualBatchPushesTheGivenEnginesOnly() {
        var urls = List.of(baseUrl() + "/batch-" + UUID.randomUUID(),
            baseUrl() + "/batch-" + UUID.randomUUID());
        admin.post().uri(CONSOLE + "/push-records/batch").contentType(MediaType.APPLICATION_JSON)
            .bodyValue(Map.of("urls", urls, "engines", List.of("IndexNow", "Baidu")))
            .exchange().expectStatus().isAccepted();
        await().atMost(Duration.ofSeconds(20)).until(() -> recordsFor(urls.get(1)).size() == 2);
        // IndexNow and Baidu both take the batch in one request.
        assertThat(recordsFor(urls.get(0))).allSatisfy(record -> {
            assertThat(record.getStatus()).isEqualTo(PushRecord.Status.SUCCESS);
            assertThat(record.getUrls()).isEqualTo(urls);
        }).extracting(PushRecord::getSearchEngine).containsExactlyInAnyOrder("IndexNow", "Baidu");
        admin.post().uri(CONSOLE + "/push-records/batch").contentType(MediaType.APPLICATION_JSON)
            .bodyValue(Map.of("urls", List.of(), "engines", List.of("Baidu")))
            .exchange().expectStatus().isBadRequest();
    }

    @Test
    void failedPushIsRetriedOnceTheEngineAnswers() throws Exception {
        settings("push", pushSettings(baseUrl() + "/_outside/search-engine/nowhere"));
        var url = baseUrl() + "/retry-" + UUID.randomUUID();
        plugin.getBean(SearchEnginePushManager.class).push(url, "IndexNow").block();
        var failed = recordsFor(url).getFirst();
        assertThat(failed.getStatus()).isEqualTo(PushRecord.Status.FAILED);
        assertThat(failed.getHttpStatusCode()).isEqualTo(404);

        settings("push", pushSettings(baseUrl() + "/_outside/search-engine/indexnow"));
        admin.post().uri(CONSOLE + "/push-records/{id}/retry", failed.getId())
            .exchange().expectStatus().isOk().expectBody()
            .jsonPath("$.status").isEqualTo("SUCCESS")
            .jsonPath("$.searchEngine").isEqualTo("IndexNow");
        var succeeded = recordsFor(url).stream()
            .filter(record -> record.getStatus() == PushRecord.Status.SUCCESS).findFirst()
            .orElseThrow();
        admin.post().uri(CONSOLE + "/push-records/{id}/retry", succeeded.getId())
            .exchange().expectStatus().isBadRequest();
        admin.post().uri(CONSOLE + "/push-records/{id}/retry", "no-such-record")
            .exchange().expectStatus().isNotFound();
    }

    @Test
    void indexNowKeyFileFollowsTheSettings() throws Exception {
        var url = baseUrl() + "/key-" + UUID.randomUUID();
        var manager = plugin.getBean(SearchEnginePushManager.class);
        settings("push", pushSettings(baseUrl() + "/_outside/search-engine/indexnow")
            .replace(KEY, "another-key"));
        anonymous.get().uri("/indexnow.txt").exchange().expectStatus().isOk()
            .expectBody(String.class).isEqualTo("another-key");
        assertThat(manager.push(url, "IndexNow").block().isSuccess()).isTrue();
        settings("push", "{\"enabled\": true, \"indexNow\": {\"enabled\": true, \"key\": \"\"}}");
        anonymous.get().uri("/indexnow.txt").exchange().expectStatus().isNotFound();
        assertThat(manager.push(url, "IndexNow").block()).isNull();
    }

    @Test
    void deletesOlderRecordsAndClearsAll() {
        for (int i = 0; i < 1001; i++) {
            var record = new PushRecord();
            record.setSearchEngine("Baidu");
            record.setStatus(PushRecord.Status.SUCCESS);
            record.setUrls(new java.util.ArrayList<>(List.of("https://example.com/" + i)));
            record.setPushedAt(Instant.now().minus(Duration.ofDays(i == 0 ? 10 : 1)));
            store.save(record);
        }
        admin.delete().uri(CONSOLE + "/push-records?olderThanDays=x").exchange()
            .expectStatus().isBadRequest();
        admin.delete().uri(CONSOLE + "/push-records?olderThanDays=-1").exchange()
            .expectStatus().isBadRequest();
        var total = store.count();
        admin.delete().uri(CONSOLE + "/push-records?olderThanDays=5").exchange()
            .expectStatus().isNoContent();
        assertThat(store.count()).isEqualTo(total - 1);
        admin.delete().uri(CONSOLE + "/push-records?olderThanDays=0").exchange()
            .expectStatus().isNoContent();
        assertThat(store.count()).isZero();
    }

    @Test
    void scheduledCleanupKeepsTheNewestRecords() {
        store.clearAll();
        for (int daysAgo : new int[] {40, 3, 2, 1}) {
            var record = new PushRecord();
            record.setSearchEngine("Google");
            record.setStatus(PushRecord.Status.FAILED);
            record.setUrls(new java.util.ArrayList<>(List.of("https://example.com/d" + daysAgo)));
            record.setPushedAt(Instant.now().minus(Duration.ofDays(daysAgo)));
            store.save(record);
        }
        settings("push", "{\"enabled\": false, \"recordCleanup\": {\"enabled\": true, "
            + "\"retentionDays\": 30, \"maxRecords\": 2}}");
        plugin.getBean(PushRecordCleanupService.class).cleanup();
        assertThat(store.listAll()).flatExtracting(PushRecord::getUrls)
            .containsExactlyInAnyOrder("https://example.com/d1", "https://example.com/d2");
    }

    @Test
    void sitemapUrlsComeFromTheSiteSitemap() {
        var url = publish();
        admin.get().uri(CONSOLE + "/sitemap-urls").exchange().expectStatus().isOk().expectBody()
            .jsonPath("$[0]").isEqualTo(baseUrl() + "/")
            .jsonPath("$[?(@ == '" + url + "')]").exists();
    }
}
