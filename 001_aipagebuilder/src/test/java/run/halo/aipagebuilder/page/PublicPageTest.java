/*
 * Checks how published pages reach visitors on their slug path. A page is rendered inside the
 * theme or as a standalone document. It is cached publicly for anonymous visitors and not at all
 * for signed-in ones. People outside the member list get 404. A token preview link tied to one
 * draft revision shows that draft to anyone.
 */
package run.halo.aipagebuilder.page;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.reactive.server.WebTestClient;

import run.halo.aipagebuilder.PluginTestSupport;

class PublicPageTest extends PluginTestSupport {
    /**
     * Default-theme markers whose presence shows the page was laid out inside the theme.
     */
    private static final String THEME_CSS = "/themes/default/assets/css/style.css";
    private static final String THEME_HEADER = "<header class=\"site-header\">";

    @Test
    void publishedPagesRenderThroughTheTemplates() {
        var saved = save(createPage("Visit us", "visit-us"), "<section><h2>Hours</h2></section>",
                "body{margin:0} h2{color:#333}", "console.log('hi')");
        var name = name(saved);
        var published = call("POST", "/pages/" + name + "/publish", Map.of("version", version(saved)));
        // Traced: the root id is ai-page-builder- plus the name. body{margin:0} becomes
        // #root{margin:0} and h2 becomes #root h2. The anonymous answer is publicly cached for 60
        // seconds, and it contains atob(, which the admin answer lacks.
        var root = "ai-page-builder-" + name;
        get(anonymous(), "/visit-us").expectStatus().isOk()
                .expectHeader().cacheControl(org.springframework.http.CacheControl.maxAge(
                        java.time.Duration.ofSeconds(60)).cachePublic())
                .expectBody(String.class).value(html -> assertThat(html).contains("<title>Visit us</title>",
                        "<div id=\"" + root + "\"><section><h2>Hours</h2></section>",
                        "#" + root + "{margin:0}#" + root + " h2{color:#333}", "atob(", THEME_CSS, THEME_HEADER));
        // Super administrators see the page with its script withheld, uncached.
        get(admin(), "/visit-us").expectStatus().isOk().expectHeader().valueEquals("Cache-Control", "no-store")
                .expectBody(String.class).value(html -> assertThat(html).doesNotContain("atob("));
        // Only requests accepting HTML are answered; a JSON Accept gets 404.
        anonymous().get().uri("/visit-us").accept(MediaType.APPLICATION_JSON).exchange().expectStatus().isNotFound();

        // With themeLayout false, the page loads the plugin's normalize stylesheet and none of the
        // theme's assets.
        call("PUT", "/pages/" + name + "/properties", Map.of("version", version(published), "themeLayout", false));
        get(anonymous(), "/visit-us").expectBody(String.class).value(html -> assertThat(html)
                .contains("/plugins/ai-page-builder/assets/modern-normalize-3.0.1.css")
                .doesNotContain(THEME_CSS, THEME_HEADER));
    }

    @Test
    void membersOnlyPagesAreRefusedToOthers() {
        var saved = save(createPage("Staff", "staff-only"), "<p>Internal</p>", "", "");
        var name = name(saved);
        var current = call("POST", "/pages/" + name + "/publish", Map.of("version", version(saved)));
        // With authorizeRequired and a member list naming someone else, both the anonymous visitor
        // and the plain user get 404 rather than 403, while the admin still sees the page.
        current = call("PUT", "/pages/" + name + "/properties", Map.of("version", version(current),
                "authorizeRequired", true, "members", List.of(Map.of("kind", "USER", "name", "someone"))));
        get(anonymous(), "/staff-only").expectStatus().isNotFound();
        get(as("user"), "/staff-only").expectStatus().isNotFound();
        get(admin(), "/staff-only").expectStatus().isOk();
        // Naming the user as a USER member lets that user in.
        current = call("PUT", "/pages/" + name + "/properties", Map.of("version", version(current),
                "members", List.of(Map.of("kind", "USER", "name", "user"))));
        get(as("user"), "/staff-only").expectStatus().isOk();
        // A ROLE member named authenticated admits the signed-in user, still with no-store
        // caching, but not anonymous visitors.
        call("PUT", "/pages/" + name + "/properties", Map.of("version", version(current),
                "members", List.of(Map.of("kind", "ROLE", "name", "authenticated"))));
        get(as("user"), "/staff-only").expectStatus().isOk().expectHeader().valueEquals("Cache-Control", "no-store");
        get(anonymous(), "/staff-only").expectStatus().isNotFound();
    }

    @Test
    void aTokenPreviewShowsOnlyTheIssuedDraftToAnyone() {
        var saved = save(createPage("Draft preview", "draft-preview"), "<p>Draft only</p>", "", "");
        // The preview_page tool takes the expected version and draft revision and returns a
        // previewUrl: the site's base URL followed by a token path.
        var result = admin().post().uri("/mcp/tools/preview_page").contentType(MediaType.APPLICATION_JSON)
                .bodyValue(Map.of("name", name(saved), "expectedVersion", version(saved),
                        "expectedDraftRevision", page(saved).get("draftRevision")))
                .exchange().expectStatus().isOk().expectBody(Map.class).returnResult().getResponseBody();
        var url = (String) ((Map<?, ?>) result.get("structuredContent")).get("previewUrl");
        assertThat(url).startsWith("http://site.test/preview/ai-page-builder/");
        // Only the path is requested.
        var path = url.substring("http://site.test".length());
        // The signed-in identity is dropped on this path, and the answer is never stored or indexed.
        var host = admin().get().uri(path).exchange().expectStatus().isOk()
                .expectHeader().valueEquals("Cache-Control", "no-store")
                .expectHeader().valueEquals("Referrer-Policy", "no-referrer")
                .expectHeader().valueEquals("X-Robots-Tag", "noindex, nofollow, noarchive")
                .expectHeader().value("Content-Security-Policy", policy -> assertThat(policy).contains("frame-src data:"))
                .expectBody(String.class).returnResult().getResponseBody();
        // The host page frames the draft in a sandboxed iframe whose src is a base64 data: URL.
        assertThat(host).contains("sandbox=\"allow-scripts\"");
        // (?s) lets . cross newlines, so the pattern matches the whole page and replaceAll leaves
        // only the captured base64 payload. Without a match the page would come back unchanged and
        // decoding would fail.
        var framed = host.replaceAll("(?s).*src=\"data:text/html;base64,([^\"]+)\".*", "$1");
        assertThat(new String(Base64.getDecoder().decode(framed), StandardCharsets.UTF_8)).contains("Draft only");

        // Saving a newer draft makes the token's link answer 404, still uncached.
        save(call("GET", "/pages/" + name(saved), null), "<p>Newer</p>", "", "");
        anonymous().get().uri(path).exchange().expectStatus().isNotFound()
                .expectHeader().valueEquals("Cache-Control", "no-store");
        // A token that was never issued answers 404 as well.
        anonymous().get().uri("/preview/ai-page-builder/not-a-token").exchange().expectStatus().isNotFound();
    }

    /**
     * Asks for HTML, because the slug path answers other Accept types with 404.
     */
    private static WebTestClient.ResponseSpec get(WebTestClient client, String path) {
        return client.get().uri(path).accept(MediaType.TEXT_HTML).exchange();
    }
}
