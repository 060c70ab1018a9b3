package run.halo.seo.tools.endpoint;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.jsoup.Jsoup;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import run.halo.app.core.extension.content.Post;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.seo.tools.SeoToolsTestBase;

class SeoPageJobsTest extends SeoToolsTestBase {

    @BeforeEach
    void publishPost() {
        var client = root.getBean(ReactiveExtensionClient.class);
        if (Boolean.TRUE.equals(client.fetch(Post.class, "seo-page").hasElement().block())) {
            return;
        }
        var post = new Post();
        var metadata = new Metadata();
        metadata.setName("seo-page");
        metadata.setLabels(Map.of(Post.PUBLISHED_LABEL, "true"));
        post.setMetadata(metadata);
        post.setSpec(new Post.PostSpec());
        post.getSpec().setTitle("A page about </script> tags");
        post.getSpec().setCover("/upload/cover.webp");
        post.setStatus(new Post.PostStatus());
        post.getStatus().setPermalink("/archives/seo-page");
        post.getStatus().setExcerpt("What the page says & shows.");
        client.create(post).block();
    }

    @Test
    void rendersStructuredDataSocialMetaCanonicalAndVerificationInTheHead() {
        settings(Map.of("searchEngineVerification",
            "{\"enabled\": true, \"items\": {\"google-site-verification\": \"g-code\"}}",
            "socialMedia", "{\"openGraph\": {\"enabled\": true}, \"twitterCard\": "
                + "{\"enabled\": true, \"site\": \"@demo\"}, \"wechatShare\": {\"enabled\": true}}"));
        var head = anonymous.get().uri("/archives/seo-page").exchange()
            .expectStatus().isOk().expectBody(String.class).returnResult().getResponseBody();
        var document = Jsoup.parse(head);
        var article = document.select("head script[type=application/ld+json]");
        assertThat(article.html())
            .contains("\"@type\":\"Article\"", "\"headline\":\"A page about <\\/script> tags\"",
                "\"url\":\"" + baseUrl() + "/archives/seo-page\"",
                "\"publisher\":{\"@type\":\"Organization\",\"name\":\"Demo Site\"");
        assertThat(
                document.select("head meta[property=og:type]").attr("content"))
            .isEqualTo("article");
        assertThat(
                document.select("head meta[property=og:image]").attr("content"))
            .isEqualTo(baseUrl() + "/upload/cover.webp");
        assertThat(
                document.select("head meta[name=twitter:site]").attr("content"))
            .isEqualTo("@demo");
        assertThat(
                document.select("head meta[itemprop=description]").attr("content"))
            .isEqualTo("What the page says shows.");
        assertThat(
                document.select("head link[rel=canonical]").attr("href"))
            .isEqualTo(baseUrl() + "/archives/seo-page");
        assertThat(
                document.select("head meta[name=google-site-verification]").attr("content"))
            .isEqualTo("g-code");

        // The index page is a WebSite; with every group off, the head gets nothing.
        assertThat(anonymous.get().uri("/").exchange()
                .expectBody(String.class).returnResult().getResponseBody())
            .contains("\"@type\":\"WebSite\"");
        settings(Map.of("structuredData", "{\"enabled\": false}",
            "socialMedia", "{}", "canonicalLink", "{\"enabled\": false}",
            "searchEngineVerification", "{\"enabled\": false}"));
        try {
            var plain = Jsoup.parse(anonymous.get().uri("/archives/seo-page").exchange()
                .expectBody(String.class).returnResult().getResponseBody());
            assertThat(plain.select("head script, head link, "
                + "head meta[property], head meta[itemprop]")).isEmpty();
        } finally {
            settings(Map.of("structuredData", "{\"enabled\": true}",
                "socialMedia", "{\"openGraph\": {\"enabled\": true}}",
                "canonicalLink", "{\"enabled\": true}"));
        }
    }

    @Test
    void postWithoutCoverGetsTheDefaultShareImageAndNoNull() {
        var post = new Post();
        post.setMetadata(new Metadata());
        post.getMetadata().setName("seo-bare");
        post.getMetadata().setLabels(Map.of(Post.PUBLISHED_LABEL, "true"));
        post.setSpec(new Post.PostSpec());
        post.getSpec().setTitle("No cover");
        post.setStatus(new Post.PostStatus());
        post.getStatus().setPermalink("/archives/seo-bare");
        root.getBean(ReactiveExtensionClient.class).create(post).block();
        settings("socialMedia", "{\"openGraph\": {\"enabled\": true, \"defaultImage\": "
            + "\"/upload/share.png\"}, \"twitterCard\": {\"enabled\": true}, "
            + "\"wechatShare\": {\"enabled\": true}}");
        var head = Jsoup.parse(anonymous.get().uri("/archives/seo-bare").exchange()
            .expectBody(String.class).returnResult().getResponseBody()).head();
        assertThat(head.select("meta[property=og:image]").attr("content"))
            .isEqualTo(baseUrl() + "/upload/share.png");
        assertThat(head.select("meta[name=twitter:title], script[type=application/ld+json]"))
            .hasSize(2);
        assertThat(head.html()).doesNotContain("null", "\"image\"");
    }

    @Test
    void analysesAPageServedByTheProgram() {
        admin.post().uri("/apis/console.api.seo.halo.run/v1alpha1/plugins/seo-tools/seo-analysis")
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(Map.of("uri", "/archives/seo-page"))
            .exchange().expectStatus().isOk().expectBody()
            .jsonPath("$.length()").isEqualTo(24)
            .jsonPath("$[?(@.title == '文档应该包含 title 元素')].positive").isEqualTo(true)
            .jsonPath("$[?(@.title == '页面缺少 canonical 标签')].positive").isEqualTo(true)
            .jsonPath("$[?(@.title == '使用 HTTPS')].positive").isEqualTo(false)
            .jsonPath("$[?(@.title == '页面应有且仅有一个 H1 标题')].positive").isEqualTo(true);
        admin.post().uri("/apis/console.api.seo.halo.run/v1alpha1/plugins/seo-tools/seo-analysis")
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(Map.of("uri", "https://elsewhere.example/page"))
            .exchange().expectStatus().isBadRequest();
    }

    @Test
    void overviewReportsTheSiteAndTheSettings() {
        admin.get().uri("/apis/console.api.seo.halo.run/v1alpha1/plugins/seo-tools/overview")
            .exchange().expectStatus().isOk().expectBody()
            .jsonPath("$.httpsEnabled").isEqualTo(false)
            .jsonPath("$.hasDescription").isEqualTo(true)
            .jsonPath("$.sitemapEnabled").isEqualTo(true)
            .jsonPath("$.robotsEnabled").isEqualTo(true)
            .jsonPath("$.crawlable").isEqualTo(true)
            .jsonPath("$.allowSearchEngineIndex").isEqualTo(true)
            .jsonPath("$.crawlerEnabled").isEqualTo(true)
            .jsonPath("$.searchTrafficEnabled").isEqualTo(true)
            .jsonPath("$.structuredDataEnabled").isEqualTo(true)
            .jsonPath("$.canonicalLinkEnabled").isEqualTo(true)
            .jsonPath("$.redirectionCount").isEqualTo(0);
    }

    @Test
    void redirectsPagesAsTheRedirectionSettingsSay() {
        settings("redirection", "{\"enabled\": true, \"items\": ["
            + "{\"from\": \"/old/{slug}\", \"to\": \"/archives/seo-page\", \"type\": 301},"
            + "{\"from\": \"/apis/**\", \"to\": \"/\", \"type\": 302},"
            + "{\"from\": \"/gone\", \"to\": \"/\"}]}");
        try {
            anonymous.get().uri("/old/page").accept(MediaType.TEXT_HTML).exchange()
                .expectStatus().isEqualTo(301)
                .expectHeader().location("/archives/seo-page");
            anonymous.get().uri("/gone").accept(MediaType.TEXT_HTML).exchange()
                .expectStatus().isEqualTo(302);
            // Not redirected: a request for JSON, a protected path.
            anonymous.get().uri("/old/page").accept(MediaType.APPLICATION_JSON).exchange()
                .expectStatus().isNotFound();
            anonymous.get().uri("/apis/x").accept(MediaType.TEXT_HTML).exchange()
                .expectStatus().isNotFound();
            admin.get().uri("/apis/console.api.seo.halo.run/v1alpha1/plugins/seo-tools/overview")
                .exchange().expectBody().jsonPath("$.redirectionCount").isEqualTo(3);
        } finally {
            settings("redirection", "{\"enabled\": false, \"items\": []}");
        }
    }
}
