/*
 * Integration tests against the booted program that check three things: CORS headers on plugin
 * assets versus the console API, the page tools driven over the MCP endpoint, and plugin stop and
 * start. The MCP test takes one page through create, full update, text patch, publish and revision
 * listing, and then checks the error codes. The plugin tests check that stopping and starting a
 * plugin removes and restores its API catalog paths and its extension schemes. The tool helpers
 * share one path: invoke posts JSON arguments as admin and requires HTTP 200 even for tool errors,
 * and tool and error then split on the isError flag.
 */
package run.halo.aipagebuilder;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

import run.halo.aipagebuilder.ai.PublicApiCatalog;
import run.halo.aipagebuilder.model.ThemePage;
import run.halo.app.extension.GroupVersionKind;
import run.halo.app.extension.SchemeManager;

class PluginTest extends PluginTestSupport {

    @Autowired
    SchemeManager schemes;

    @Test
    void pluginAssetsAreServedToAnyOrigin() {
        // Plugin assets are fetched with no credentials and must carry a wildcard
        // Access-Control-Allow-Origin, for the placeholder image and the stylesheet alike.
        anonymous().get().uri("/plugins/ai-page-builder/assets/placeholders/hero.svg").exchange()
                .expectStatus().isOk().expectHeader().contentType("image/svg+xml")
                .expectHeader().valueEquals("Access-Control-Allow-Origin", "*");
        anonymous().get().uri("/plugins/ai-page-builder/assets/modern-normalize-3.0.1.css").exchange()
                .expectStatus().isOk().expectHeader().valueEquals("Access-Control-Allow-Origin", "*");
        // Only the header's absence is checked here, not the status, so this holds whether or not
        // the anonymous call is refused.
        anonymous().get().uri("/apis/console.api.aipagebuilder.halo.run/v1alpha1/pages").exchange()
                .expectHeader().doesNotExist("Access-Control-Allow-Origin");
    }

    @Test
    void pageToolsWorkThroughTheMcpDoor() {
        // Each listed tool is a JSON object, and only its name field is kept for the containment
        // check.
        var names = admin().get().uri("/mcp/tools").exchange().expectStatus().isOk().expectBody(List.class)
                .returnResult().getResponseBody().stream().map(tool -> ((Map<?, ?>) tool).get("name")).toList();
        assertThat(names).contains("get_page_capabilities", "get_theme_context", "list_pages", "get_page",
                "create_page", "update_page", "update_page_properties", "patch_page", "preview_page",
                "publish_page", "unpublish_page", "list_page_revisions", "restore_page_revision");
        var page = tool("create_page", Map.of("title", "Tools", "slug", "tools-page"));
        var name = page.get("name");
        // expectedVersion 1 relies on a freshly created page starting at version 1; the update
        // replaces html and css in one call.
        page = tool("update_page", Map.of("name", name, "expectedVersion", 1, "html", "<p>One</p>", "css", ""));
        var read = tool("get_page", Map.of("name", name));
        // The js field comes back as an empty string even though update_page was not given one.
        assertThat(read.get("document")).isEqualTo(Map.of("html", "<p>One</p>", "css", "", "js", ""));
        // The patch names a field and an exact old text; it sends the version and base hash from
        // the read, so the edit applies to the content that was read.
        page = tool("patch_page", Map.of("name", name, "expectedVersion", read.get("version"),
                "baseHash", read.get("baseHash"),
                "patches", List.of(Map.of("field", "html", "oldText", "One", "newText", "Two"))));
        var published = tool("publish_page", Map.of("name", name, "expectedVersion", page.get("version"),
                "expectedDraftRevision", page.get("draftRevision")));
        assertThat(published).containsEntry("publicUrl", "http://site.test/tools-page");
        // Three revisions are expected once the create, update, patch and publish calls above have
        // run.
        assertThat((List<?>) tool("list_page_revisions", Map.of("name", name)).get("items")).hasSize(3);
        assertThat(tool("get_page_capabilities", Map.of())).containsKeys("maxCharacters", "htmlTags", "rules");

        // The version is the one publish returned, but the base hash was read before the first
        // patch, and the call is answered with CONFLICT.
        assertThat(error("patch_page", Map.of("name", name, "expectedVersion", published.get("version"),
                "baseHash", read.get("baseHash"),
                "patches", List.of(Map.of("field", "html", "oldText", "Two", "newText", "Three")))))
                .containsEntry("errorCode", "CONFLICT");
        assertThat(error("get_page", Map.of("name", "missing"))).containsEntry("errorCode", "NOT_FOUND");
        // A fractional page size is refused as INVALID_ARGUMENT rather than rounded.
        assertThat(error("list_pages", Map.of("size", 2.5))).containsEntry("errorCode", "INVALID_ARGUMENT");
        // A non-admin is stopped at the HTTP layer with 403, not with an isError tool result.
        as("user").post().uri("/mcp/tools/list_pages").contentType(MediaType.APPLICATION_JSON).bodyValue(Map.of())
                .exchange().expectStatus().isForbidden();
    }

    @Test
    void theApiCatalogFollowsPluginStateChanges() {
        var path = "/apis/api.sample.halo.run/v1alpha1/greetings";
        assertThat(catalogPaths()).contains(path);
        // The finally block restarts the sample plugin even when the assertion fails, so later
        // tests still find its greetings API.
        plugins.stopPlugin("sampleapiplugin");
        try {
            assertThat(catalogPaths()).doesNotContain(path);
        } finally {
            plugins.startPlugin("sampleapiplugin");
        }
        assertThat(catalogPaths()).contains(path);
    }

    @Test
    void stoppingThePluginUnregistersItsSchemesAndStartingRestoresThem() {
        var gvk = GroupVersionKind.fromExtension(ThemePage.class);
        var name = name(createPage("Survivor", "survivor"));
        // Stopping this plugin must unregister the ThemePage scheme and make the console API
        // answer 404.
        plugins.stopPlugin("ai-page-builder");
        try {
            assertThat(schemes.fetch(gvk)).isEmpty();
            admin().get().uri(API + "/pages").exchange().expectStatus().isNotFound();
        } finally {
            // This restarts the plugin for every later test, including ones in other classes that
            // share the booted program.
            plugins.startPlugin("ai-page-builder");
        }
        assertThat(schemes.fetch(gvk)).isPresent();
        // The page created before the stop is still readable afterwards, because call requires
        // HTTP 200.
        call("GET", "/pages/" + name, null);
    }

    private List<Object> catalogPaths() {
        // The catalog search takes a query and a result limit of 20, and only each item's path is
        // kept.
        return ((List<?>) bean(PublicApiCatalog.class).search("greetings", 20).get("items")).stream()
                .map(item -> ((Map<?, ?>) item).get("path")).map(Object.class::cast).toList();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> tool(String name, Map<String, Object> arguments) {
        var result = invoke(name, arguments);
        assertThat(result).containsEntry("isError", false);
        return (Map<String, Object>) result.get("structuredContent");
    }

    private Map<String, Object> error(String name, Map<String, Object> arguments) {
        // The whole envelope is returned so callers can read errorCode next to isError.
        var result = invoke(name, arguments);
        assertThat(result).containsEntry("isError", true);
        return result;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> invoke(String name, Map<String, Object> arguments) {
        return admin().post().uri("/mcp/tools/" + name).contentType(MediaType.APPLICATION_JSON).bodyValue(arguments)
                .exchange().expectStatus().isOk().expectBody(Map.class).returnResult().getResponseBody();
    }
}
