/*
 * Runs the page lifecycle through the admin HTTP API: create, save, properties, clone, revisions,
 * restore, publish, preview, unpublish, export and delete. Most writes carry the page's current
 * version and are refused with 409 when it is stale, so each step takes the version from the
 * previous response. Helpers inherited from PluginTestSupport create, save and unwrap pages. The
 * extension client is used directly only to prove that deletion removed the stored objects.
 */
package run.halo.aipagebuilder.page;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.data.domain.Sort;
import org.springframework.http.MediaType;

import run.halo.aipagebuilder.PluginTestSupport;
import run.halo.aipagebuilder.model.ThemePage;
import run.halo.aipagebuilder.model.ThemePageRevision;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.index.query.Queries;
import run.halo.app.extension.router.selector.FieldSelector;

class PagesTest extends PluginTestSupport {

    @Test
    void createsSavesClonesAndRestoresPages() {
        var created = createPage("Team", "team");
        var name = name(created);
        // A new page starts at version 1 with the slug it was created with.
        assertThat(page(created)).containsEntry("slug", "team").containsEntry("version", 1);
        // The list filters by unpublished status and a partial keyword, and also reports the
        // current theme.
        admin().get().uri(API + "/pages?status=unpublished&keyword=tea").exchange().expectStatus().isOk()
                .expectBody().jsonPath("$.items[?(@.name=='" + name + "')].slug").isEqualTo("team")
                .jsonPath("$.currentTheme.name").isEqualTo("default");
        admin().get().uri(API + "/pages/" + name).exchange().expectStatus().isOk()
                .expectBody().jsonPath("$.document.html").isEqualTo("");

        var saved = save(created, "<p>Hello</p>", "p{color:red}", "");
        // Saving a changed document moves draftRevision to a new revision.
        assertThat(page(saved).get("draftRevision")).isNotEqualTo(page(created).get("draftRevision"));
        // The same document again makes no revision.
        assertThat(page(save(saved, "<p>Hello</p>", "p{color:red}", "")).get("draftRevision"))
                .isEqualTo(page(saved).get("draftRevision"));

        // Only the fields sent change; the slug is left as it was.
        var updated = call("PUT", "/pages/" + name + "/properties",
                Map.of("version", version(saved), "title", "Our team", "description", "Who we are"));
        assertThat(page(updated)).containsEntry("title", "Our team").containsEntry("slug", "team");

        // The clone is a new page with its own name, copying the source's draft html and its
        // description.
        var clone = call("POST", "/pages/" + name + "/clone",
                Map.of("version", version(updated), "title", "Team copy", "slug", "team-copy"));
        assertThat(name(clone)).isNotEqualTo(name);
        assertThat(document(clone)).containsEntry("html", "<p>Hello</p>");
        assertThat(page(clone)).containsEntry("description", "Who we are");

        var revisions = admin().get().uri(API + "/pages/" + name + "/revisions").exchange()
                .expectStatus().isOk().expectBody(List.class).returnResult().getResponseBody();
        // Two revisions exist: the empty one from creation and the saved one. The repeated save
        // and the properties and clone calls added none.
        assertThat(revisions).hasSize(2);
        // Index 1 is the creation revision (empty html, source manual), so the list runs newest
        // first.
        var first = (String) ((Map<?, ?>) revisions.get(1)).get("name");
        admin().get().uri(API + "/pages/" + name + "/revisions/" + first).exchange().expectStatus().isOk()
                .expectBody().jsonPath("$.summary.source").isEqualTo("manual").jsonPath("$.document.html")
                .isEqualTo("");
        // Restoring with the version from before the clone succeeds, so cloning left the source
        // page's version unchanged. The draft then holds the creation revision's empty html.
        var restored = call("POST", "/pages/" + name + "/restore",
                Map.of("version", version(updated), "revision", first));
        assertThat(document(restored)).containsEntry("html", "");
        admin().get().uri(API + "/site-url").exchange().expectBody().jsonPath("$.baseUrl")
                .isEqualTo("http://site.test");
    }

    @Test
    void refusesSlugClashesStaleVersionsAndBadRequests() {
        var created = createPage("Pricing", "pricing");
        var name = name(created);
        // A slug already taken is a conflict (409), while a slug containing a slash is malformed
        // (400).
        post("/pages", Map.of("title", "Other", "slug", "pricing")).expectStatus().isEqualTo(409);
        post("/pages", Map.of("title", "Other", "slug", "console/pricing")).expectStatus().isBadRequest();
        // A 201-character title is refused.
        post("/pages", Map.of("title", "x".repeat(201))).expectStatus().isBadRequest();
        // This save raises the page's version, which leaves version(created) stale.
        save(created, "<p>v2</p>", "", "");
        // The caller's version is now stale.
        admin().put().uri(API + "/pages/" + name).contentType(MediaType.APPLICATION_JSON)
                .bodyValue(Map.of("version", version(created), "source", "manual", "document",
                        Map.of("schemaVersion", 1, "mode", "code", "html", "<p>v3</p>", "css", "")))
                .exchange().expectStatus().isEqualTo(409);
        // Another page may not take the slug through its properties either.
        var other = createPage("Other", null);
        admin().put().uri(API + "/pages/" + name(other) + "/properties").contentType(MediaType.APPLICATION_JSON)
                .bodyValue(Map.of("version", version(other), "slug", "pricing")).exchange()
                .expectStatus().isEqualTo(409);
        // Publishing Other, created without a slug and with nothing saved, is a bad request.
        admin().post().uri(API + "/pages/" + name(other) + "/publish").contentType(MediaType.APPLICATION_JSON)
                .bodyValue(Map.of("version", version(other))).exchange().expectStatus().isBadRequest();
        // The plain user gets 403 and an anonymous caller gets 401.
        as("user").get().uri(API + "/pages").exchange().expectStatus().isForbidden();
        anonymous().get().uri(API + "/pages").exchange().expectStatus().isUnauthorized();
    }

    @Test
    void publishesPreviewsAndUnpublishes() {
        var saved = save(createPage("Launch", "launch"), "<h1>Launch day</h1>", "h1{color:red}", "");
        var name = name(saved);
        var published = call("POST", "/pages/" + name + "/publish", Map.of("version", version(saved)));
        // Publishing pins the current draft revision as publishedRevision, so no unpublished
        // changes remain.
        assertThat(page(published).get("publishedRevision")).isEqualTo(page(saved).get("draftRevision"));
        assertThat(page(published)).containsEntry("hasUnpublishedChanges", false);

        // The admin preview is sandboxed by its CSP and scopes page CSS under an id made of
        // ai-page-builder- followed by the page name.
        admin().get().uri(API + "/pages/" + name + "/preview").exchange().expectStatus().isOk()
                .expectHeader().value("Content-Security-Policy",
                        policy -> assertThat(policy).startsWith("sandbox allow-scripts; default-src 'none'"))
                .expectBody(String.class).value(html -> assertThat(html).contains("Launch day")
                        .contains("#ai-page-builder-" + name + " h1{color:red}"));
        // POSTing a document previews it without saving it, so the saved heading is absent.
        admin().post().uri(API + "/pages/" + name + "/preview").contentType(MediaType.APPLICATION_JSON)
                .bodyValue(Map.of("schemaVersion", 1, "mode", "code", "html", "<p>Unsaved</p>", "css", ""))
                .exchange().expectStatus().isOk().expectBody(String.class)
                .value(html -> assertThat(html).contains("Unsaved").doesNotContain("Launch day"));
        // A stored revision can be previewed by its name.
        admin().get().uri(API + "/pages/" + name + "/revisions/" + page(saved).get("draftRevision") + "/preview")
                .exchange().expectStatus().isOk();

        var unpublished = call("POST", "/pages/" + name + "/unpublish", Map.of("version", version(published)));
        // Unpublishing clears publishedRevision, and the slug's public address then answers 404.
        assertThat(page(unpublished).get("publishedRevision")).isNull();
        anonymous().get().uri("/launch").accept(MediaType.TEXT_HTML).exchange().expectStatus().isNotFound();
    }

    @Test
    void exportsTheDraftAsAZip() throws Exception {
        var saved = save(createPage("Export me", "export-me"), "<p>Body</p>", "p{margin:0}", "console.log(1)");
        var zip = admin().get().uri(API + "/pages/" + name(saved) + "/export").exchange().expectStatus().isOk()
                .expectHeader().contentType("application/zip").expectBody(byte[].class).returnResult()
                .getResponseBody();
        var entries = new HashMap<String, String>();
        try (var in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // readAllBytes reads only up to the end of the current entry, so each name maps to its
            // own content.
            for (var entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                // Decoded with the platform charset, which is enough for the text the assertions
                // look for.
                entries.put(entry.getName(), new String(in.readAllBytes()));
            }
        }
        // Besides the three source files returned verbatim, the export bundles page.json, a
        // README, the normalize stylesheet and its licence.
        assertThat(entries).containsKeys("page.json", "README.txt", "modern-normalize-3.0.1.css",
                "modern-normalize-3.0.1.LICENSE.txt").containsEntry("page.html", "<p>Body</p>")
                .containsEntry("styles.css", "p{margin:0}").containsEntry("script.js", "console.log(1)");
        assertThat(entries.get("page.json")).contains("\"format\":\"ai-page-builder\"", "\"version\":1");
        // index.html loads both the script and the normalize stylesheet by relative name.
        assertThat(entries.get("index.html")).contains("<script src=\"script.js\">", "modern-normalize-3.0.1.css");
        assertThat(entries.get("modern-normalize-3.0.1.LICENSE.txt")).contains("MIT License");
    }

    @Test
    void deletingAPageRemovesItsRevisionsAndHistory() {
        var saved = save(createPage("Short lived", "short-lived"), "<p>x</p>", "", "");
        var name = name(saved);
        // Calls the chat endpoint first; the last assertion then checks that no PageChatSession
        // named after the page remains.
        call("GET", "/pages/" + name + "/chat", null);
        // Deleting needs the version as a query parameter: a missing version gives 400, a wrong
        // one 409, and the current one 204.
        admin().delete().uri(API + "/pages/" + name).exchange().expectStatus().isBadRequest();
        admin().delete().uri(API + "/pages/" + name + "?version=" + (version(saved) + 5)).exchange()
                .expectStatus().isEqualTo(409);
        admin().delete().uri(API + "/pages/" + name + "?version=" + version(saved)).exchange()
                .expectStatus().isNoContent();
        admin().get().uri(API + "/pages/" + name).exchange().expectStatus().isNotFound();
        // Revisions are found through their spec.pageName field, which must match nothing after
        // the delete.
        var revisions = new ListOptions().setFieldSelector(FieldSelector.of(Queries.equal("spec.pageName", name)));
        assertThat(client.listAll(ThemePageRevision.class, revisions, Sort.unsorted()).collectList()
                .block(Duration.ofSeconds(5))).isEmpty();
        assertThat(client.fetch(ThemePage.class, name).blockOptional(Duration.ofSeconds(5))).isEmpty();
        assertThat(client.fetch(run.halo.aipagebuilder.model.PageChatSession.class, name)
                .blockOptional(Duration.ofSeconds(5))).isEmpty();
    }

    /**
     * Posts JSON without checking the status, so each caller asserts its own.
     */
    private org.springframework.test.web.reactive.server.WebTestClient.ResponseSpec post(String path, Object body) {
        return admin().post().uri(API + path).contentType(MediaType.APPLICATION_JSON).bodyValue(body).exchange();
    }
}
