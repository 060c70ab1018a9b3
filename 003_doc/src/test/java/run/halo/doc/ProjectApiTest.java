/*
 * Exercises projects, versions and entitlements over HTTP as the admin, as a user who is or is not
 * a member, and without credentials. Each write checks both the status code and what the server
 * derived, such as permalinks, labels and counts. The last test shows how bodies that disagree
 * with their path are refused.
 */
package run.halo.doc;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import run.halo.doc.extensions.Project;
import run.halo.doc.extensions.ProjectVersion;

/**
 * Jobs 1, 2 and 5: projects, versions and entitlements over the plugin's endpoints, with the
 * free-tier quota and the permission rules they rest on.
 */
class ProjectApiTest extends DocsmeTestSupport {

    @Test
    void projectsAreListedReadCreatedUpdatedPatchedAndDeleted() {
        site("handbook");
        // With one project already present, a second create is refused with 409 Conflict.
        send(admin, "POST", "/projects", project("second", "")).expectStatus().isEqualTo(409);
        send(admin, "GET", "/projects", null).expectStatus().isOk()
            .expectBody().jsonPath("$[*].metadata.name").isEqualTo("handbook");
        var stored = get(Project.class, "handbook");
        stored.getMetadata().setVersion(null);
        stored.getSpec().setDescription("All about it");
        admin.put().uri(API + "/projects/handbook").bodyValue(stored).exchange()
            .expectStatus().isOk()
            .expectBody().jsonPath("$.spec.description").isEqualTo("All about it");
        patch(admin, "/projects/handbook", "[{\"op\":\"replace\",\"path\":\"/spec/displayName\","
            + "\"value\":\"Handbook\"}]").expectStatus().isOk();
        // With the preferred version and language, both the project and its language link resolve
        // to /docs/handbook.
        send(admin, "GET", "/projects/handbook", null).expectStatus().isOk().expectBody()
            .jsonPath("$.spec.displayName").isEqualTo("Handbook")
            .jsonPath("$.status.permalink").isEqualTo("/docs/handbook");
        send(admin, "GET", "/projects/handbook/languages", null).expectStatus().isOk().expectBody()
            .jsonPath("$[0].language").isEqualTo("en")
            .jsonPath("$[0].link").isEqualTo("/docs/handbook");
        // The markdown endpoint returns HTML, and each heading gets an id made from its text: #
        // Title gives the id title.
        send(admin, "POST", "/projects/handbook/markdown", "{\"markdown\":\"# Title\"}")
            .expectStatus().isOk().expectBody(String.class)
            .value(html -> assertThat(html).contains("<h1 id=\"title\">Title</h1>"));

        // Deleting the project takes its versions with it, after reconciliation.
        send(admin, "DELETE", "/projects/handbook", null).expectStatus().isOk();
        eventually(() -> assertThat(list(ProjectVersion.class)).isEmpty());
    }

    @Test
    void versionsAreListedCreatedUpdatedPatchedAndDeleted() {
        site("manual");
        // As with projects, a second version is refused with 409 while one exists; once the
        // version is deleted below, the same create succeeds.
        send(admin, "POST", "/projects/manual/versions", version("manual-v2", "manual", "v2"))
            .expectStatus().isEqualTo(409);
        send(admin, "GET", "/projects/manual/versions", null).expectStatus().isOk().expectBody()
            .jsonPath("$[*].metadata.name").isEqualTo("manual-v1")
            .jsonPath("$[0].status.permalink").isEqualTo("/docs/manual");
        // The tree built by site() has three nodes: the language root, the folder and the page.
        send(admin, "GET", "/projectversions/manual-v1/tree", null).expectStatus().isOk()
            .expectBody().jsonPath("$.length()").isEqualTo(3);
        // A language's label is its root node's title, which tree() sets to the node name.
        send(admin, "GET", "/projectversions/manual-v1/languages", null).expectStatus().isOk()
            .expectBody().jsonPath("$[0].label").isEqualTo("manual-en");
        var stored = get(ProjectVersion.class, "manual-v1");
        stored.getMetadata().setVersion(null);
        // After reconciliation, unpublishing the version is reflected in its published label,
        // which becomes false.
        stored.getSpec().setPublish(false);
        admin.put().uri(API + "/projectversions/manual-v1").bodyValue(stored).exchange()
            .expectStatus().isOk();
        eventually(() -> assertThat(get(ProjectVersion.class, "manual-v1").getMetadata()
            .getLabels()).containsEntry("doc.halo.run/published", "false"));
        // The slug patch shows in the stored spec at once, with no wait.
        patch(admin, "/projectversions/manual-v1",
            "[{\"op\":\"replace\",\"path\":\"/spec/slug\",\"value\":\"one\"}]")
            .expectStatus().isOk();
        assertThat(get(ProjectVersion.class, "manual-v1").getSpec().getSlug()).isEqualTo("one");

        send(admin, "DELETE", "/projectversions/manual-v1", null).expectStatus().isOk();
        eventually(() -> assertThat(list(ProjectVersion.class)).isEmpty());
        send(admin, "POST", "/projects/manual/versions", version("manual-v2", "manual", "v2"))
            .expectStatus().isCreated();
    }

    @Test
    void entitlementsReportTheFreeTierForTheSiteAndForOneProject() {
        // With no project yet, the site-wide entitlement reports FREE, a usage of 0 against a
        // limit of 1, and creation allowed.
        send(admin, "GET", "/entitlements", null).expectStatus().isOk().expectBody()
            .jsonPath("$.licenseStatus").isEqualTo("FREE")
            .jsonPath("$.usage").isEqualTo(0)
            .jsonPath("$.limit").isEqualTo(1)
            .jsonPath("$.canCreate").isEqualTo(true);
        send(admin, "POST", "/projects", project("quota", "")).expectStatus().isCreated();
        send(admin, "GET", "/entitlements", null).expectBody()
            .jsonPath("$.usage").isEqualTo(1).jsonPath("$.canCreate").isEqualTo(false);
        // Scoped to the fresh project, usage is 0 and creation is allowed. The user is refused
        // both the site-wide and the per-project view.
        send(admin, "GET", "/entitlements?projectName=quota", null).expectStatus().isOk()
            .expectBody().jsonPath("$.usage").isEqualTo(0).jsonPath("$.canCreate").isEqualTo(true);
        send(user, "GET", "/entitlements", null).expectStatus().isForbidden();
        send(user, "GET", "/entitlements?projectName=quota", null).expectStatus().isForbidden();
    }

    @Test
    void membersGetTheirLevelAndOthersNothing() {
        // The user is added as a READ member of team.
        send(admin, "POST", "/projects", project("team", ",\"members\":[{\"kind\":\"USER\","
            + "\"name\":\"user\",\"permission\":\"READ\"}]")).expectStatus().isCreated();
        // READ lets the user read the project and render markdown in it, but not patch it or add
        // versions. The user may not create projects either, and listing without credentials gives
        // 401.
        send(user, "GET", "/projects/team", null).expectStatus().isOk();
        send(user, "POST", "/projects/team/markdown", "{\"markdown\":\"x\"}").expectStatus().isOk();
        patch(user, "/projects/team", "[{\"op\":\"replace\",\"path\":\"/spec/displayName\","
            + "\"value\":\"Mine\"}]").expectStatus().isForbidden();
        send(user, "POST", "/projects/team/versions", version("team-v1", "team", "v1"))
            .expectStatus().isForbidden();
        send(user, "POST", "/projects", project("own", "")).expectStatus().isForbidden();
        send(anonymous, "GET", "/projects", null).expectStatus().isUnauthorized();

        // Once the members are removed, the user no longer sees the project in the list and cannot
        // read it.
        patch(admin, "/projects/team", "[{\"op\":\"remove\",\"path\":\"/spec/members\"}]")
            .expectStatus().isOk();
        send(user, "GET", "/projects", null).expectStatus().isOk().expectBody()
            .jsonPath("$.length()").isEqualTo(0);
        send(user, "GET", "/projects/team", null).expectStatus().isForbidden();
    }

    @Test
    void writesAreRefusedWhenBodyAndPathDisagree() {
        // An explicit null owner is accepted on create.
        send(admin, "POST", "/projects", project("strict", ",\"owner\":null"))
            .expectStatus().isCreated();
        var stored = get(Project.class, "strict");
        // A body whose metadata name differs from the path is refused with 400.
        stored.getMetadata().setName("other");
        admin.put().uri(API + "/projects/strict").bodyValue(stored).exchange()
            .expectStatus().isBadRequest();
        // A patch sent as plain JSON is refused with 415. A JSON Patch that renames the project is
        // refused with 400.
        admin.patch().uri(API + "/projects/strict").contentType(MediaType.APPLICATION_JSON)
            .bodyValue("[]").exchange().expectStatus().isEqualTo(415);
        patch(admin, "/projects/strict", "[{\"op\":\"replace\",\"path\":\"/metadata/name\","
            + "\"value\":\"other\"}]").expectStatus().isBadRequest();
        // A version whose projectName names another project is refused with 400, and so is an
        // empty body.
        send(admin, "POST", "/projects/strict/versions", version("strict-v1", "other", "v1"))
            .expectStatus().isBadRequest();
        send(admin, "POST", "/projects/strict/versions", "").expectStatus().isBadRequest();
    }
}
