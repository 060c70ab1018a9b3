/*
 * Checks the search index and the MCP tools. A published doc appears in search with project,
 * version and language categories, and the documents provider reports it. It falls out of
 * published-only results when unpublished and out of all results when its project is deleted. The
 * MCP tests call each tool over HTTP: read-only tools answer with structured content, mutating
 * tools answer LICENSE_REQUIRED, and anonymous callers are refused.
 */
package run.halo.doc;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.reactive.server.WebTestClient;
import run.halo.app.search.HaloDocument;
import run.halo.app.search.HaloDocumentsProvider;
import run.halo.app.search.SearchOption;
import run.halo.app.search.SearchService;

/**
 * Jobs 8 and 9: the search index kept by the index reconciler and the documents provider, and
 * the MCP tools through the launcher's door.
 */
class SearchAndMcpTest extends DocsmeTestSupport {

    @Autowired
    SearchService searchService;

    /**
     * Sends the keyword and the published filter (true, false or null) as given, limits hits to
     * the doc.halo.run type, and blocks for the result.
     */
    List<HaloDocument> search(String keyword, Boolean published) {
        var option = new SearchOption();
        option.setKeyword(keyword);
        option.setFilterPublished(published);
        option.setIncludeTypes(List.of("doc.halo.run"));
        return searchService.search(option).block().getHits();
    }

    @Test
    void aPublishedDocIsFoundAndLeavesTheIndexWhenUnpublishedOrDeleted() {
        site("lookup");
        // The mixed-case keyword still yields exactly one hit, whose categories come in project,
        // version, language order.
        eventually(() -> assertThat(search("hello LOOKUP", true)).singleElement()
            .satisfies(hit -> {
                assertThat(hit.getMetadataName()).isEqualTo("lookup-intro-doc");
                assertThat(hit.getTitle()).isEqualTo("lookup-intro");
                assertThat(hit.getCategories()).containsExactly("project:lookup",
                    "version:lookup-v1", "lang:en");
            }));
        var provider = plugins.getPluginContext("docsme").getBean(HaloDocumentsProvider.class);
        // Provider ids are the type prefix doc.halo.run- followed by the doc name.
        assertThat(provider.fetchAll().collectList().block()).extracting(HaloDocument::getId)
            .containsExactly("doc.halo.run-lookup-intro-doc");

        // Once unpublished, the doc is absent from published-only results but still found with
        // filter false.
        send(admin, "PUT", "/docs/lookup-intro-doc/unpublish", null).expectStatus().isOk();
        eventually(() -> {
            assertThat(search("lookup", true)).isEmpty();
            assertThat(search("lookup", false)).hasSize(1);
        });
        send(admin, "DELETE", "/projects/lookup", null).expectStatus().isOk();
        // With no published filter at all, nothing is left after the project delete.
        eventually(() -> assertThat(search("lookup", null)).isEmpty());
    }

    /**
     * Posts raw JSON arguments, requires HTTP 200, and compares one JSON path of the body; it
     * returns the tool name, so it can also serve as a value-returning lambda.
     */
    String tool(WebTestClient as, String name, String arguments, String path, Object expected) {
        as.post().uri("/mcp/tools/" + name).contentType(MediaType.APPLICATION_JSON)
            .bodyValue(arguments).exchange().expectStatus().isOk().expectBody()
            .jsonPath(path).isEqualTo(expected);
        return name;
    }

    @Test
    void readOnlyToolsAnswerAndMutatingOnesNeedALicence() {
        site("tools");
        // The tool listing marks set_document_publish_state as not read-only.
        admin.get().uri("/mcp/tools").exchange().expectStatus().isOk().expectBody()
            .jsonPath("$[?(@.name == 'set_document_publish_state')].annotations.readOnlyHint")
            .isEqualTo(false);
        tool(admin, "list_projects", "{}", "$.structuredContent.items[0].totalDocs", 1);
        tool(admin, "list_project_versions", "{\"projectName\":\"tools\"}",
            "$.structuredContent.items[0].name", "tools-v1");
        tool(admin, "list_document_tree", "{\"versionName\":\"tools-v1\"}",
            "$.structuredContent.total", 3);
        tool(user, "get_document", "{\"path\":\"/docs/tools/guide/intro\",\"version\":\"RELEASE\"}",
            "$.structuredContent.content", "Hello from tools");
        eventually(() -> tool(admin, "search_documents",
            "{\"query\":\"hello\",\"projectName\":\"tools\",\"language\":\"en\"}",
            "$.structuredContent.items[0].docName", "tools-intro-doc"));
        // Tool failures still come back as HTTP 200, since tool asserts isOk, with the error in
        // errorCode.
        tool(admin, "get_document", "{\"path\":\"/docs/tools/missing\"}", "$.errorCode",
            "NOT_FOUND");

        // Both mutating calls are refused with LICENSE_REQUIRED, whatever their arguments.
        tool(admin, "create_folder", "{\"versionName\":\"tools-v1\",\"title\":\"More\","
            + "\"slug\":\"more\"}", "$.errorCode", "LICENSE_REQUIRED");
        tool(admin, "set_document_publish_state", "{\"docName\":\"tools-intro-doc\","
            + "\"expectedHeadSnapshot\":\"x\",\"published\":false}", "$.errorCode",
            "LICENSE_REQUIRED");
        // Without a login, even a read-only tool is forbidden.
        anonymous.post().uri("/mcp/tools/list_projects").contentType(MediaType.APPLICATION_JSON)
            .bodyValue("{}").exchange().expectStatus().isForbidden();
        // Still three nodes, so the refused create_folder stored nothing.
        assertThat(list(run.halo.doc.extensions.DocTree.class)).hasSize(3);
    }
}
