/*
 * Checks the state that follows from a seeded site and later API changes. It covers permalinks,
 * labels and annotations on projects, versions and tree nodes, the route map, doc totals and
 * in-progress flags, Duplicate and Cycle conditions on tree nodes, and the copy of a parent
 * version into a new one. Each test seeds its own project through site, changes it as admin over
 * HTTP or through the extension client, and reads the stored extensions back. Checks that follow a
 * change sit inside eventually.
 */
package run.halo.doc;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;
import org.junit.jupiter.api.Test;
import run.halo.app.core.extension.content.Snapshot;
import run.halo.app.extension.Metadata;
import run.halo.app.infra.Condition;
import run.halo.doc.extensions.Doc;
import run.halo.doc.extensions.DocTree;
import run.halo.doc.extensions.Project;
import run.halo.doc.extensions.ProjectVersion;
import run.halo.doc.theme.DocTreeRouteMap;

/**
 * Job 7: what the reconcilers and the total-docs listener keep up to date.
 */
class ReconcilerTest extends DocsmeTestSupport {

    /**
     * Reads a stored DocTree by name; the six-argument tree used in the POST bodies below is a
     * different method that builds a new node.
     */
    DocTree tree(String name) {
        return get(DocTree.class, name);
    }

    @Test
    void permalinksLabelsPathsRoutesAndTotalsFollowTheTree() {
        site("atlas");
        // The project and its preferred version share /docs/atlas, so the preferred version's link
        // has no version slug, unlike fork-v2 below, whose page link is /docs/fork/v2/guide/intro.
        assertThat(get(Project.class, "atlas").getStatus().getPermalink()).isEqualTo("/docs/atlas");
        var version = get(ProjectVersion.class, "atlas-v1");
        assertThat(version.getStatus().getPermalink()).isEqualTo("/docs/atlas");
        assertThat(version.getMetadata().getLabels())
            .containsEntry("doc.halo.run/published", "true")
            .containsEntry("doc.halo.run/marked-as-preferred", "true");
        assertThat(version.getMetadata().getAnnotations())
            .containsEntry("doc.halo.run/project-slug", "atlas")
            .containsEntry("doc.halo.run/preferred-language", "en");
        // The path annotation joins slugs from the root and keeps the language first: en, guide,
        // intro.
        assertThat(tree("atlas-intro").getMetadata().getAnnotations())
            .containsEntry("doc.halo.run/tree-node-path", "en/guide/intro");
        var routes = plugins.getPluginContext("docsme").getBean(DocTreeRouteMap.class);
        // The route key drops the language segment that the path annotation keeps, so
        // en/guide/intro is served at /docs/atlas/guide/intro.
        assertThat(routes.get("/docs/atlas/guide/intro").getName()).isEqualTo("atlas-intro");
        assertThat(get(Doc.class, "atlas-intro-doc").getStatus().isInProgress()).isFalse();

        // Adds a DOC node with slug faq under atlas-guide and then its draft, so the version now
        // has two docs and only the first is published.
        send(admin, "POST", "/projectversions/atlas-v1/tree",
            tree("atlas-faq", "faq", "atlas-v1", "DOC", "atlas-guide", ""))
            .expectStatus().isCreated();
        send(admin, "POST", "/docs", draft("atlas-faq", "Questions")).expectStatus().isOk();
        // The total counts the draft too (2), while the new node stays unpublished and its doc in
        // progress, yet it still gets a route.
        eventually(() -> {
            assertThat(get(Project.class, "atlas").getStatus().getTotalDocs()).isEqualTo(2);
            assertThat(tree("atlas-faq").getStatus().getPublished()).isFalse();
            assertThat(get(Doc.class, "atlas-faq-doc").getStatus().isInProgress()).isTrue();
            assertThat(routes.get("/docs/atlas/guide/faq").getName()).isEqualTo("atlas-faq");
        });
    }

    @Test
    void cyclesAndDuplicatePathsAreMarkedInvalid() {
        site("maze");
        var path = "/projectversions/maze-v1/tree";
        // maze-twin takes slug intro under maze-guide, the same path the seeded maze-intro already
        // holds.
        send(admin, "POST", path, tree("maze-twin", "intro", "maze-v1", "TREE", "maze-guide", ""))
            .expectStatus().isCreated();
        send(admin, "POST", path, tree("maze-a", "a", "maze-v1", "TREE", null, ""))
            .expectStatus().isCreated();
        send(admin, "POST", path, tree("maze-b", "b", "maze-v1", "TREE", "maze-a", ""))
            .expectStatus().isCreated();
        // Pointing maze-a at maze-b, its own child, closes a two-node loop.
        patch(admin, "/doctrees/maze-a",
            "[{\"op\":\"replace\",\"path\":\"/spec/parent\",\"value\":\"maze-b\"}]")
            .expectStatus().isOk();
        eventually(() -> {
            assertThat(reasons("maze-twin")).containsExactly("Duplicate");
            assertThat(reasons("maze-intro")).containsExactly("Duplicate");
            // Both duplicates carry the Duplicate reason, and the seeded node loses its permalink
            // while the clash lasts.
            assertThat(tree("maze-intro").getStatus().getPermalink()).isNull();
            assertThat(reasons("maze-a")).containsExactly("Cycle");
            assertThat(reasons("maze-b")).containsExactly("Cycle");
        });

        // Deleting one twin clears the condition on the other and gives its permalink back.
        send(admin, "DELETE", "/doctrees/maze-twin", null).expectStatus().isOk();
        eventually(() -> {
            assertThat(reasons("maze-intro")).isEmpty();
            assertThat(tree("maze-intro").getStatus().getPermalink())
                .isEqualTo("/docs/maze/guide/intro");
        });
    }

    /**
     * Keeps the reasons in the order of the status list, so containsExactly also proves there is
     * exactly one condition.
     */
    java.util.List<String> reasons(String tree) {
        return tree(tree).getStatus().getConditions().stream().map(Condition::getReason).toList();
    }

    @Test
    void aVersionMarkedToCopyItsParentGetsCopiesOfTreesDocsAndSnapshots() {
        site("fork");
        // A second version of one project is past the free tier's quota: it is stored directly.
        var next = new ProjectVersion();
        next.setMetadata(new Metadata());
        next.getMetadata().setName("fork-v2");
        next.getMetadata().setAnnotations(Map.of("doc.halo.run/copy-from-pre-version", "true"));
        next.setSpec(new ProjectVersion.Spec());
        next.getSpec().setProjectName("fork");
        next.getSpec().setSlug("v2");
        next.getSpec().setOwner("admin");
        next.getSpec().setPublish(true);
        // The copy-from-pre-version annotation together with parentVersion fork-v1 asks for the
        // copy.
        next.getSpec().setParentVersion("fork-v1");
        client.create(next).block();

        eventually(() -> {
            // Copies are found by their version name, fork-v2; the three slugs match the seeded
            // en, guide and intro nodes.
            var copies = list(DocTree.class).stream()
                .filter(t -> "fork-v2".equals(t.getSpec().getProjectVersionName())).toList();
            assertThat(copies).extracting(t -> t.getSpec().getSlug())
                .containsExactlyInAnyOrder("en", "guide", "intro");
            var page = copies.stream().filter(DocTree::isDoc).findFirst().orElseThrow();
            var doc = get(Doc.class, page.getSpec().getDocName());
            // The copied doc points at the copied tree node, and its release snapshot points at
            // the copied doc, so the links stay inside fork-v2.
            assertThat(doc.getSpec().getDocTreeName()).isEqualTo(page.getMetadata().getName());
            var snapshot = get(Snapshot.class, doc.getSpec().getReleaseSnapshot());
            assertThat(snapshot.getSpec().getSubjectRef().getName())
                .isEqualTo(doc.getMetadata().getName());
            assertThat(page.getStatus().getPermalink()).isEqualTo("/docs/fork/v2/guide/intro");
            // The request annotation is gone once the copy is done, which keeps it from being
            // acted on again.
            assertThat(get(ProjectVersion.class, "fork-v2").getMetadata().getAnnotations())
                .doesNotContainKey("doc.halo.run/copy-from-pre-version");
        });
        // The copied page renders the seeded content to an anonymous reader.
        assertThat(anonymous.get().uri("/docs/fork/v2/guide/intro").exchange()
            .expectStatus().isOk().expectBody(String.class).returnResult().getResponseBody())
            .contains("Hello from fork");
    }
}
