/*
 * Base class for the plugin's API tests. It boots the launcher on a random port with its work
 * directory under target, and builds three HTTP clients that differ only in their credentials. It
 * also offers blocking reads of stored objects and JSON builders for projects, versions, tree
 * nodes and drafts. site() chains these builders into a published page and waits for the
 * reconcilers, and eventually and settle poll assertions instead of sleeping. After each test,
 * deleteProjects removes every project and waits until its versions, tree nodes and docs are gone
 * as well, so the next test starts from an empty store.
 */
package run.halo.doc;

import static org.awaitility.Awaitility.await;
import static org.assertj.core.api.Assertions.assertThat;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.web.reactive.server.WebTestClient;
import run.halo.app.extension.Extension;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.doc.extensions.Doc;
import run.halo.doc.extensions.DocTree;
import run.halo.doc.extensions.Project;
import run.halo.doc.extensions.ProjectVersion;
import run.halo.launcher.HostPluginManager;
import run.halo.launcher.Launcher;

/**
 * Boots the whole program with the plugin loaded by the launcher; the admin drives it over HTTP.
 * Every project is deleted after each test (the free tier allows one at a time).
 */
@SpringBootTest(classes = Launcher.class,
    webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = "halo.work-dir=target/halo-work")
abstract class DocsmeTestSupport {

    /**
     * Every request path in the tests is relative to this API group and version.
     */
    static final String API = "/apis/api.uc.doc.halo.run/v1alpha1";

    @LocalServerPort
    int port;

    @Autowired
    ReactiveExtensionClient client;

    @Autowired
    HostPluginManager plugins;

    WebTestClient admin;

    WebTestClient anonymous;

    WebTestClient user;

    @BeforeEach
    void clients() {
        // The anonymous client is rebuilt for each test on the random port. admin and user are
        // mutated copies that add Basic credentials, so anonymous itself sends none.
        anonymous = WebTestClient.bindToServer().baseUrl("http://localhost:" + port)
            .responseTimeout(Duration.ofSeconds(20)).build();
        admin = anonymous.mutate().defaultHeaders(h -> h.setBasicAuth("admin", "admin")).build();
        user = anonymous.mutate().defaultHeaders(h -> h.setBasicAuth("user", "user")).build();
    }

    @AfterEach
    void deleteProjects() {
        // Only projects are deleted directly; the wait checks that their versions, trees and docs
        // go with them. It fails after 20 seconds if anything is left.
        list(Project.class).forEach(project -> client.delete(project).block());
        await().atMost(Duration.ofSeconds(20)).untilAsserted(() -> {
            assertThat(list(Project.class)).isEmpty();
            assertThat(list(ProjectVersion.class)).isEmpty();
            assertThat(list(DocTree.class)).isEmpty();
            assertThat(list(Doc.class)).isEmpty();
        });
    }

    <E extends Extension> List<E> list(Class<E> type) {
        // Lists every object of a kind in no particular order, blocking until all of them are
        // read.
        return client.listAll(type, new ListOptions(), Sort.unsorted()).collectList().block();
    }

    <E extends Extension> E get(Class<E> type, String name) {
        return client.get(type, name).block();
    }

    /**
     * Waits until the doc reconcilers have written what they write after a change of the doc, so
     * the next write does not meet a version conflict.
     */
    void settle(String docName) {
        // Both conditions must hold on the same read. The doc is in progress exactly when its head
        // and release snapshots differ, and it carries the manage-lucene-index finalizer.
        eventually(() -> {
            var doc = get(Doc.class, docName);
            assertThat(doc.getStatus().isInProgress()).isEqualTo(!Objects.equals(
                doc.getSpec().getHeadSnapshot(), doc.getSpec().getReleaseSnapshot()));
            assertThat(doc.getMetadata().getFinalizers()).contains("manage-lucene-index");
        });
    }

    static void eventually(Runnable assertion) {
        // Retries the assertion until it passes, or fails once 15 seconds have gone by.
        await().atMost(Duration.ofSeconds(15)).untilAsserted(assertion::run);
    }

    WebTestClient.ResponseSpec send(WebTestClient as, String method, String path, String json) {
        var request = as.method(HttpMethod.valueOf(method)).uri(API + path);
        // A null body sends no content type at all. Any other string, even an empty one, goes as
        // JSON.
        return json == null ? request.exchange()
            : request.contentType(MediaType.APPLICATION_JSON).bodyValue(json).exchange();
    }

    WebTestClient.ResponseSpec patch(WebTestClient as, String path, String jsonPatch) {
        // JSON Patch bodies need their own media type; the project tests show that the same patch
        // sent as plain JSON is refused.
        return as.patch().uri(API + path)
            .contentType(MediaType.valueOf("application/json-patch+json"))
            .bodyValue(jsonPatch).exchange();
    }

    static String project(String name, String spec) {
        // spec is pasted right after preferredLanguage, so it must be empty or start with a comma,
        // as in ,"owner":null.
        return """
            {"apiVersion":"doc.halo.run/v1alpha1","kind":"Project","metadata":{"name":"%s"},
             "spec":{"displayName":"%s","slug":"%s","owner":"admin","preferredLanguage":"en"%s}}"""
            .formatted(name, name, name, spec);
    }

    static String version(String name, String project, String slug) {
        return """
            {"apiVersion":"doc.halo.run/v1alpha1","kind":"ProjectVersion","metadata":{"name":"%s"},
             "spec":{"projectName":"%s","slug":"%s","owner":"admin","publish":true}}"""
            .formatted(name, project, slug);
    }

    static String tree(String name, String slug, String version, String type, String parent,
        String labels) {
        // labels goes inside the label braces as raw JSON pairs. A null parent becomes the JSON
        // literal null, while any other parent is quoted. The node's title is its name, and its
        // doc is named name-doc.
        return """
            {"apiVersion":"doc.halo.run/v1alpha1","kind":"DocTree",
             "metadata":{"name":"%s","labels":{%s}},
             "spec":{"title":"%s","slug":"%s","type":"%s","parent":%s,"priority":1,
              "projectVersionName":"%s","docName":"%s-doc","description":"About %s"}}"""
            .formatted(name, labels, name, slug, type, parent == null ? null : '"' + parent + '"',
                version, name, name);
    }

    static String draft(String docTree, String markdown) {
        // markdown is inserted unescaped into both raw and the p element, so it must not contain
        // quotes or backslashes. The doc is named after the tree node with -doc appended.
        return """
            {"doc":{"apiVersion":"doc.halo.run/v1alpha1","kind":"Doc","metadata":{"name":"%s-doc"},
             "spec":{"docTreeName":"%s"}},
             "content":{"raw":"%s","content":"<p>%s</p>","rawType":"markdown"}}"""
            .formatted(docTree, docTree, markdown, markdown);
    }

    /**
     * A project p (slug p) with its preferred version p-v1 (slug v1) holding the language root
     * p-en (slug en, the preferred language), the folder p-guide (guide) below it and the
     * published page p-intro (intro) below that; waits until the page has its permalink and the
     * project counts it.
     */
    void site(String p) {
        send(admin, "POST", "/projects", project(p, "")).expectStatus().isCreated();
        send(admin, "POST", "/projects/" + p + "/versions", version(p + "-v1", p, "v1"))
            .expectStatus().isCreated();
        // The preferred version is set by patch, and only after that version has been created.
        patch(admin, "/projects/" + p,
            "[{\"op\":\"add\",\"path\":\"/spec/preferredVersionRef\",\"value\":{\"name\":\"" + p
                + "-v1\"}}]").expectStatus().isOk();
        var versionPath = "/projectversions/" + p + "-v1/tree";
        send(admin, "POST", versionPath, tree(p + "-en", "en", p + "-v1", "TREE", null,
            "\"doc.halo.run/marked-as-language\":\"true\"")).expectStatus().isCreated();
        send(admin, "POST", versionPath,
            tree(p + "-guide", "guide", p + "-v1", "TREE", p + "-en", ""))
            .expectStatus().isCreated();
        send(admin, "POST", versionPath,
            tree(p + "-intro", "intro", p + "-v1", "DOC", p + "-guide", ""))
            .expectStatus().isCreated();
        // Drafting creates the doc with its first snapshot. The doc must then settle before
        // publishing, so the publish write meets no version conflict.
        send(admin, "POST", "/docs", draft(p + "-intro", "Hello from " + p)).expectStatus().isOk()
            .expectBody().jsonPath("$.doc.metadata.version").isEqualTo(1);
        settle(p + "-intro-doc");
        send(admin, "PUT", "/docs/" + p + "-intro-doc/publish", null).expectStatus().isOk();
        // The page's permalink skips the preferred version and language, so p-intro under p-guide
        // becomes /docs/p/guide/intro.
        eventually(() -> {
            var intro = get(DocTree.class, p + "-intro");
            assertThat(intro.getStatus().getPermalink())
                .isEqualTo("/docs/" + p + "/guide/intro");
            assertThat(intro.getStatus().getPublished()).isTrue();
            assertThat(get(Project.class, p).getStatus().getTotalDocs()).isEqualTo(1);
        });
        // Settling again lets the updates that follow the publish finish, so the test's first
        // write meets no conflict.
        settle(p + "-intro-doc");
    }
}
