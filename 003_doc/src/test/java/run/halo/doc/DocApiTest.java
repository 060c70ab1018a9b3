/*
 * Drives doc trees and docs through the HTTP API, as the admin and as a user who is no member, on
 * sites built by site(). Each step waits on the reconcilers with eventually or settle before it
 * reads what they derive: permalinks, the published flag, or the cleanup after a delete.
 */
package run.halo.doc;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import run.halo.app.core.extension.content.Snapshot;
import run.halo.doc.extensions.Doc;
import run.halo.doc.extensions.DocTree;

/**
 * Jobs 3 and 4: doc tree nodes and docs with their snapshots over the plugin's endpoints.
 */
class DocApiTest extends DocsmeTestSupport {

    @Test
    void docTreesAreCreatedReadUpdatedPatchedAndDeletedWithTheirDescendants() {
        site("trees");
        // The preferred version and language are left out of the permalink, so the folder below
        // trees-en shows as /docs/trees/guide.
        send(admin, "GET", "/doctrees/trees-guide", null).expectStatus().isOk().expectBody()
            .jsonPath("$.spec.parent").isEqualTo("trees-en")
            .jsonPath("$.status.permalink").isEqualTo("/docs/trees/guide");
        var guide = get(DocTree.class, "trees-guide");
        guide.getMetadata().setVersion(null);
        guide.getSpec().setTitle("Guide");
        admin.put().uri(API + "/doctrees/trees-guide").bodyValue(guide).exchange()
            .expectStatus().isOk().expectBody().jsonPath("$.spec.title").isEqualTo("Guide");
        patch(admin, "/doctrees/trees-guide",
            "[{\"op\":\"replace\",\"path\":\"/spec/slug\",\"value\":\"howto\"}]")
            .expectStatus().isOk();
        // Renaming the folder's slug must reach its child page, whose permalink moves from
        // /docs/trees/guide/intro to /docs/trees/howto/intro.
        eventually(() -> assertThat(get(DocTree.class, "trees-intro").getStatus().getPermalink())
            .isEqualTo("/docs/trees/howto/intro"));
        // A page whose doc is not drafted yet settles as unpublished.
        send(admin, "POST", "/projectversions/trees-v1/tree",
            tree("trees-faq", "faq", "trees-v1", "DOC", "trees-guide", ""))
            .expectStatus().isCreated();
        eventually(() -> assertThat(get(DocTree.class, "trees-faq").getStatus().getPublished())
            .isFalse());

        // Deleting the language root removes every tree node below it and the docs of its pages,
        // so nothing of either kind is left.
        send(admin, "DELETE", "/doctrees/trees-en", null).expectStatus().isOk();
        eventually(() -> {
            assertThat(list(DocTree.class)).isEmpty();
            assertThat(list(Doc.class)).isEmpty();
        });
    }

    @Test
    void aTreeNodeBelongsToTheVersionOfItsPath() {
        site("paths");
        send(admin, "POST", "/projectversions/paths-v1/tree",
            tree("stray", "stray", "other-version", "TREE", null, ""))
            .expectStatus().isBadRequest();
        // The user is not a member of the paths project, so both writing to its tree and reading
        // one of its nodes give 403.
        send(user, "POST", "/projectversions/paths-v1/tree",
            tree("stray", "stray", "paths-v1", "TREE", null, "")).expectStatus().isForbidden();
        send(user, "GET", "/doctrees/paths-guide", null).expectStatus().isForbidden();
    }

    @Test
    void docsAreDraftedEditedPublishedRevertedAndTheirSnapshotsManaged() {
        site("notes");
        var doc = "/docs/notes-intro-doc";
        // first is the snapshot that site() drafted and then published.
        var first = get(Doc.class, "notes-intro-doc").getSpec().getHeadSnapshot();
        send(admin, "PUT", doc + "/head-content",
            "{\"raw\":\"**second**\",\"content\":\"\",\"rawType\":\"markdown\"}")
            .expectStatus().isOk().expectBody().jsonPath("$.content.raw").isEqualTo("**second**");
        // Editing the published head creates a new snapshot, second, instead of changing the
        // released one.
        var second = get(Doc.class, "notes-intro-doc").getSpec().getHeadSnapshot();
        assertThat(second).isNotEqualTo(first);
        settle("notes-intro-doc");
        // While second is an unreleased head, another edit rewrites it in place. The head keeps
        // the name second but holds the third text, which the server renders to HTML because the
        // request sends empty content.
        send(admin, "PUT", doc + "/head-content",
            "{\"raw\":\"**third**\",\"content\":\"\",\"rawType\":\"markdown\"}")
            .expectStatus().isOk();
        send(admin, "GET", doc + "/head-content", null).expectStatus().isOk().expectBody()
            .jsonPath("$.name").isEqualTo(second)
            .jsonPath("$.content").isEqualTo("<p><strong>third</strong></p>\n");
        send(admin, "GET", doc + "/content?snapshotName=" + first, null).expectStatus().isOk()
            .expectBody().jsonPath("$.raw").isEqualTo("Hello from notes");
        // Snapshots are listed newest first.
        send(admin, "GET", doc + "/snapshot", null).expectStatus().isOk().expectBody()
            .jsonPath("$[*].name").isEqualTo(java.util.List.of(second, first));

        settle("notes-intro-doc");
        // Publishing makes the current head, second, the release snapshot.
        send(admin, "PUT", doc + "/publish", null).expectStatus().isOk().expectBody()
            .jsonPath("$.spec.releaseSnapshot").isEqualTo(second);
        settle("notes-intro-doc");
        send(admin, "PUT", doc + "/unpublish", null).expectStatus().isOk().expectBody()
            .jsonPath("$.spec.publish").isEqualTo(false);
        settle("notes-intro-doc");
        // Reverting copies first's content into a fresh head snapshot instead of pointing the head
        // back at first.
        send(admin, "PUT", doc + "/revert-content", "{\"snapshotName\":\"" + first + "\"}")
            .expectStatus().isOk().expectBody().jsonPath("$.spec.headSnapshot")
            .value(head -> assertThat(head).isNotIn(first, second));
        send(admin, "GET", doc + "/head-content", null).expectBody()
            .jsonPath("$.raw").isEqualTo("Hello from notes");

        settle("notes-intro-doc");
        // Deletion is refused without a snapshot name, for second (which publishing made the
        // release snapshot) and for the current head. Only first, which is neither head nor
        // release, is deleted.
        send(admin, "DELETE", doc + "/content", null).expectStatus().isBadRequest();
        send(admin, "DELETE", doc + "/content?snapshotName=" + second, null)
            .expectStatus().isBadRequest();
        var head = get(Doc.class, "notes-intro-doc").getSpec().getHeadSnapshot();
        send(admin, "DELETE", doc + "/content?snapshotName=" + head, null)
            .expectStatus().isBadRequest();
        send(admin, "DELETE", doc + "/content?snapshotName=" + first, null).expectStatus().isOk();
        assertThat(client.fetch(Snapshot.class, first).block()).isNull();
        // The doc outlives the deleted snapshot and still points at its tree node.
        send(admin, "GET", doc, null).expectStatus().isOk().expectBody()
            .jsonPath("$.spec.docTreeName").isEqualTo("notes-intro");
    }
}
