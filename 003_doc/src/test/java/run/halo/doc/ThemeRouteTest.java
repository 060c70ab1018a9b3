/*
 * Renders the docs pages for anonymous, signed-in and admin clients. It checks which plugin
 * template answers each path shape: the project list, a project, a version with a language, a
 * folder and a doc. It also checks that unknown versions, unknown projects and unpublished docs
 * answer 404. For a private project it walks the accessDeniedBehavior values in turn: a login
 * prompt page, a redirect to login, and no behavior at all.
 */
package run.halo.doc;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * Job 6: the theme routes render the plugin's templates, and a private project answers as its
 * accessDeniedBehavior says.
 */
class ThemeRouteTest extends DocsmeTestSupport {

    /**
     * Requires HTTP 200 and returns the body as text.
     */
    String page(WebTestClient as, String path) {
        return as.get().uri(path).exchange().expectStatus().isOk()
            .expectBody(String.class).returnResult().getResponseBody();
    }

    @Test
    void docsProjectVersionLanguageDocAndCatalogPagesRender() {
        site("guidebook");
        assertThat(page(anonymous, "/docs")).contains("plugin:docsme:docs")
            .contains("<a href=\"/docs/guidebook\">guidebook</a>");
        assertThat(page(anonymous, "/docs/guidebook")).contains("plugin:docsme:doc-catalog")
            .contains("<h1>guidebook-en</h1>");
        // The explicit version and language path shows the same heading as the project root.
        assertThat(page(anonymous, "/docs/guidebook/v1/en")).contains("<h1>guidebook-en</h1>");
        assertThat(page(anonymous, "/docs/guidebook/guide")).contains("plugin:docsme:doc-catalog")
            .contains("<a href=\"/docs/guidebook/guide/intro\">guidebook-intro</a>");
        assertThat(page(anonymous, "/docs/guidebook/guide/intro")).contains("plugin:docsme:doc")
            .contains("<article><p>Hello from guidebook</p></article>")
            .contains("<a href=\"/docs/guidebook/guide\">guidebook-guide</a>");
        // An unknown version slug and an unknown project both answer 404.
        anonymous.get().uri("/docs/guidebook/v9").exchange().expectStatus().isNotFound();
        anonymous.get().uri("/docs/nothing").exchange().expectStatus().isNotFound();

        // Unpublishing the only doc turns its page into 404.
        send(admin, "PUT", "/docs/guidebook-intro-doc/unpublish", null).expectStatus().isOk();
        eventually(() -> anonymous.get().uri("/docs/guidebook/guide/intro").exchange()
            .expectStatus().isNotFound());
    }

    @Test
    void aPrivateProjectIsDeniedAsItsBehaviourSays() {
        site("secret");
        patch(admin, "/projects/secret",
            "[{\"op\":\"replace\",\"path\":\"/spec/authorizeRequired\",\"value\":true},"
                + "{\"op\":\"replace\",\"path\":\"/spec/accessDeniedBehavior\","
                + "\"value\":\"LOGIN_PROMPT\"}]").expectStatus().isOk();
        // With LOGIN_PROMPT, anonymous readers get the denied page with a login link that carries
        // the page as redirect_uri.
        assertThat(page(anonymous, "/docs/secret/guide/intro")).contains("doc-access-denied")
            .contains("href=\"/login?redirect_uri=/docs/secret/guide/intro\"");
        // A signed-in user without access gets the denied page but no login link.
        assertThat(page(user, "/docs/secret")).contains("doc-access-denied")
            .doesNotContain("/login?");
        assertThat(page(admin, "/docs/secret/guide/intro")).contains("Hello from secret");
        // The private project is also left out of the anonymous project list.
        assertThat(page(anonymous, "/docs")).doesNotContain("secret");

        patch(admin, "/projects/secret", "[{\"op\":\"replace\","
            + "\"path\":\"/spec/accessDeniedBehavior\",\"value\":\"REDIRECT_TO_LOGIN\"}]")
            .expectStatus().isOk();
        // REDIRECT_TO_LOGIN answers 302 with the same redirect_uri in Location.
        anonymous.get().uri("/docs/secret/guide").exchange().expectStatus().isFound()
            .expectHeader().location("/login?redirect_uri=/docs/secret/guide");

        patch(admin, "/projects/secret",
            "[{\"op\":\"remove\",\"path\":\"/spec/accessDeniedBehavior\"}]").expectStatus().isOk();
        // With no behavior set, the project answers 404 to anonymous and signed-in users alike.
        anonymous.get().uri("/docs/secret/guide").exchange().expectStatus().isNotFound();
        user.get().uri("/docs/secret/v1").exchange().expectStatus().isNotFound();
    }
}
