/*
 * End-to-end tests of page chat against the booted program, with every run sent to the model named
 * local. The prompts are written so a run behaves predictably: a tool name followed by JSON
 * arguments makes that tool get called, and a question in the prompt leads to a data-user-question
 * event. The chat helper posts one run request and asks for an event stream. The events helper
 * reads the stream to its end, and awaitRun polls a run's status when the stream is abandoned
 * early. All tests share one server and its data, so each creates pages under its own slug.
 */
package run.halo.aipagebuilder.ai;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.reactive.server.WebTestClient;

import run.halo.aipagebuilder.Json;
import run.halo.aipagebuilder.PluginTestSupport;
import run.halo.app.core.extension.Menu;
import run.halo.app.core.extension.MenuItem;
import run.halo.app.core.extension.Plugin;
import run.halo.app.core.extension.content.Post;
import run.halo.app.extension.Metadata;

class PageChatTest extends PluginTestSupport {

    @Test
    void aChatRunEditsAndCommitsThePage() {
        // No slug is given, so the slug and title checked below must come from the run, taken from
        // the prompt's first sentence.
        var created = createPage("未命名页面", null);
        var name = name(created);
        var runId = UUID.randomUUID().toString();
        // The header marks the event format of the stream, checked as version v1.
        var events = events(chat(name, version(created), runId, "Build an about page for Acme Coffee. "
                + "Mention our espresso bar.").expectStatus().isOk()
                .expectHeader().valueEquals("X-Halo-AI-UI-Message-Stream", "v1"));
        assertThat(events).extracting(event -> event.get("type")).contains("tool-input-available",
                "tool-output-available", "data-page-staged", "data-page-committed", "text-delta")
                .last().isEqualTo("finish");
        // Tool calls show up as tool-input-available events; each one carries the tool name
        // checked here.
        assertThat(events).filteredOn(event -> "tool-input-available".equals(event.get("type")))
                .extracting(event -> event.get("toolName")).contains("read_current_page", "set_page_slug",
                        "update_page_title", "rename_session", "update_current_page", "update_page_description");

        var detail = call("GET", "/pages/" + name, null);
        assertThat(page(detail)).containsEntry("slug", "about-acme-coffee")
                .containsEntry("title", "Build an about page for Acme Coffee");
        assertThat((String) document(detail).get("html")).contains("Mention our espresso bar.");
        // A finished run reports the revision it committed, which must equal the page's new draft
        // revision.
        var run = call("GET", "/pages/" + name + "/chat/runs/" + runId, null);
        assertThat(run).containsEntry("status", "completed")
                .containsEntry("revision", page(detail).get("draftRevision"));
        var session = call("GET", "/pages/" + name + "/chat", null);
        assertThat((List<?>) session.get("turns")).hasSize(1);
        assertThat((String) session.get("title")).startsWith("Build an about page");
        // A runId is used once.
        chat(name, version(detail), runId, "Again").expectStatus().isEqualTo(409);
    }

    @Test
    void aToolNamedWithJsonArgumentsIsCalledAndWhatItReturnedWritten() {
        // A public, published post is created straight through the extension client, so the
        // list_posts tool has something to return.
        var post = new Post();
        post.setMetadata(new Metadata());
        post.getMetadata().setName("roasting-day");
        post.getMetadata().setLabels(Map.of(Post.PUBLISHED_LABEL, "true"));
        post.setSpec(new Post.PostSpec());
        post.getSpec().setTitle("Roasting day at Acme");
        post.getSpec().setDeleted(false);
        post.getSpec().setVisible(Post.VisibleEnum.PUBLIC);
        post.setStatus(new Post.PostStatus());
        post.getStatus().setPermalink("/archives/roasting-day");
        client.create(post).block();
        var page = createPage("News", "news");
        // The prompt ends with a tool name and its JSON arguments, which makes the run call
        // list_posts with size 5.
        assertThat(events(chat(name(page), version(page), UUID.randomUUID().toString(),
                "A news page. list_posts {\"size\":5}").expectStatus().isOk()))
                .filteredOn(event -> "tool-input-available".equals(event.get("type")))
                .extracting(event -> event.get("toolName")).contains("list_posts");
        // The page html must hold the tool's output, including the post title created above.
        assertThat((String) document(call("GET", "/pages/" + name(page), null)).get("html"))
                .contains("list_posts：", "Roasting day at Acme");
    }

    @Test
    void navigationSummaryCountsTheNamedMenusItems() {
        var menu = new Menu();
        menu.setMetadata(new Metadata());
        menu.getMetadata().setName("main");
        menu.setSpec(new Menu.MenuSpec());
        menu.getSpec().setDisplayName("Main");
        client.create(menu).block();
        // Item names come from the href: "/" gives main- and "/about" gives main-about, both under
        // menu main.
        for (var href : List.of("/", "/about")) {
            var item = new MenuItem();
            item.setMetadata(new Metadata());
            item.getMetadata().setName("main" + href.replace("/", "-"));
            item.setSpec(new MenuItem.MenuItemSpec());
            item.getSpec().setMenuName("main");
            item.getSpec().setHref(href);
            client.create(item).block();
        }
        var page = createPage("Links", "links");
        events(chat(name(page), version(page), UUID.randomUUID().toString(),
                "get_navigation {\"menuName\":\"main\"}").expectStatus().isOk());
        // The summary's count is 2 for the two items created above.
        assertThat((String) document(call("GET", "/pages/" + name(page), null)).get("html"))
                .contains("Main · 2 个条目");
    }

    @Test
    void questionsSteersAndAnswersReachTheRun() {
        var created = createPage("Menu", "menu");
        var name = name(created);
        var runId = UUID.randomUUID().toString();
        // blockFirst stops reading at the first question, and the run stays waiting for an answer
        // on the server.
        var question = chat(name, version(created), runId, "Make a menu page for Acme Coffee. Should we show prices?")
                .expectStatus().isOk().returnResult(String.class).getResponseBody()
                .map(PageChatTest::event).filter(event -> "data-user-question".equals(event.get("type")))
                .blockFirst(Duration.ofSeconds(30));
        var questionId = (String) question.get("id");
        var waiting = call("GET", "/pages/" + name + "/chat/runs/" + runId, null);
        assertThat(waiting).containsEntry("status", "waiting_for_user");
        assertThat(((Map<?, ?>) waiting.get("pendingQuestion")).get("id")).isEqualTo(questionId);
        // The checkpoint of the session named after the page holds the request of the run in
        // progress.
        var checkpoint = call("GET", "/pages/" + name + "/sessions/" + name + "/checkpoint", null);
        assertThat(((Map<?, ?>) checkpoint.get("request")).get("runId")).isEqualTo(runId);
        // One run per page at a time.
        chat(name, version(created), UUID.randomUUID().toString(), "Other").expectStatus().isEqualTo(409);

        // A steer message is accepted while waiting and does not end the wait.
        var steered = call("POST", "/pages/" + name + "/chat/runs/" + runId + "/steer",
                Map.of("text", "Add our opening hours: 7am to 5pm."));
        assertThat(steered).containsEntry("status", "waiting_for_user");
        // Answering question q1 with option yes lets the run finish; the html must then hold both
        // the answer and the steered text.
        call("POST", "/pages/" + name + "/chat/runs/" + runId + "/questions/" + questionId + "/answer",
                Map.of("answers", List.of(Map.of("questionId", "q1", "optionId", "yes"))));
        // awaitRun gives up and returns the last status it read, so the status is asserted again
        // here.
        assertThat(awaitRun(name, runId, "completed")).containsEntry("status", "completed");
        var html = (String) document(call("GET", "/pages/" + name, null)).get("html");
        assertThat(html).contains("<li>是</li>", "Add our opening hours: 7am to 5pm.");
    }

    @Test
    void cancellingAWaitingRunLeavesTheDraftAlone() {
        var created = createPage("Events", "events");
        var name = name(created);
        var runId = UUID.randomUUID().toString();
        chat(name, version(created), runId, "List our events. Do we need a calendar?").expectStatus().isOk()
                .returnResult(String.class).getResponseBody().map(PageChatTest::event)
                .filter(event -> "data-user-question".equals(event.get("type"))).blockFirst(Duration.ofSeconds(30));
        // The cancel answers cancelled at once, and the run's own record is then polled until it
        // agrees.
        assertThat(call("POST", "/pages/" + name + "/chat/runs/" + runId + "/cancel", null))
                .containsEntry("status", "cancelled");
        assertThat(awaitRun(name, runId, "cancelled")).containsEntry("status", "cancelled");
        var detail = call("GET", "/pages/" + name, null);
        // The draft revision is unchanged from creation, so the cancelled run wrote nothing, and
        // its checkpoint is gone.
        assertThat(page(detail).get("draftRevision")).isEqualTo(page(created).get("draftRevision"));
        admin().get().uri(API + "/pages/" + name + "/sessions/" + name + "/checkpoint").exchange()
                .expectStatus().isNotFound();
    }

    @Test
    void sessionsCanBeListedCreatedRenamedAndDeleted() {
        var name = name(createPage("Sessions", "sessions"));
        var created = call("POST", "/pages/" + name + "/sessions", Map.of("title", "Ideas"));
        var sessionId = (String) created.get("sessionId");
        // The session named after the page already exists beside the newly created one.
        assertThat(sessionIds(name)).containsExactlyInAnyOrder(name, sessionId);
        var renamed = call("PATCH", "/pages/" + name + "/sessions/" + sessionId,
                Map.of("title", "Better ideas", "version", created.get("version")));
        assertThat(renamed).containsEntry("title", "Better ideas");
        // A rename with the version from before the last rename is refused with 409.
        admin().patch().uri(API + "/pages/" + name + "/sessions/" + sessionId).contentType(MediaType.APPLICATION_JSON)
                .bodyValue(Map.of("title", "Stale", "version", created.get("version"))).exchange()
                .expectStatus().isEqualTo(409);
        assertThat(call("GET", "/pages/" + name + "/chat?sessionId=" + sessionId, null))
                .containsEntry("title", "Better ideas");
        // Deletion takes the current version as a query parameter and answers 204.
        admin().delete().uri(API + "/pages/" + name + "/sessions/" + sessionId + "?version=" + renamed.get("version"))
                .exchange().expectStatus().isNoContent();
        assertThat(sessionIds(name)).containsExactly(name);
        // The page's own session has never run, so it has no checkpoint.
        admin().get().uri(API + "/pages/" + name + "/sessions/" + name + "/checkpoint").exchange()
                .expectStatus().isNotFound();
        // The theme's layout and stylesheet are read: its html.dark variables make the color mode explicit.
        assertThat(call("GET", "/theme-context", null)).containsEntry("themeName", "default")
                .containsEntry("layoutState", "SUPPORTED").extractingByKey("colorMode")
                .asInstanceOf(org.assertj.core.api.InstanceOfAssertFactories.MAP).containsEntry("strategy", "explicit");
    }

    @Test
    void theWebFetchToolReadsAServedPageAndRefusesLocalOnes() {
        // The source page is saved and published so it is served at /our-beans, which the
        // web-fetch host pages.test reaches.
        var source = save(createPage("Our beans", "our-beans"), "<p>Roasted daily in small batches.</p>", "", "");
        call("POST", "/pages/" + name(source) + "/publish", Map.of("version", version(source)));
        var target = createPage("Beans", "beans");
        events(chat(name(target), version(target), UUID.randomUUID().toString(),
                "Describe our beans like http://pages.test/our-beans").expectStatus().isOk());
        assertThat((String) document(call("GET", "/pages/" + name(target), null)).get("html"))
                .contains("参考：<a href=\"http://pages.test/our-beans\">Our beans</a>", "Roasted daily");

        var local = createPage("Local", "local");
        // A fetch of localhost must produce a tool output that carries an error key, found among
        // the run's events.
        var fetch = events(chat(name(local), version(local), UUID.randomUUID().toString(),
                "Copy http://localhost/admin please").expectStatus().isOk()).stream()
                .filter(event -> "tool-output-available".equals(event.get("type"))
                        && event.get("output") instanceof Map<?, ?> output && output.containsKey("error"))
                .findFirst();
        assertThat(fetch).isPresent();
    }

    @Test
    void aiJobsNeedACompatibleFoundationAndValidRequests() {
        var created = createPage("Gated", "gated");
        var name = name(created);
        // A runId that is not a UUID gives 400, and a page version one ahead of the current one
        // gives 409.
        chat(name, version(created), "not-a-uuid", "Hello").expectStatus().isBadRequest();
        chat(name, version(created) + 1, UUID.randomUUID().toString(), "Hello").expectStatus().isEqualTo(409);
        assertThat(call("GET", "/ai/status", null)).containsEntry("available", true);
        // Setting the ai-foundation plugin's version to 2.0.0 makes AI unavailable, so chat and
        // import review answer 503; the finally block restores 1.1.1.
        setFoundationVersion("2.0.0");
        try {
            assertThat(call("GET", "/ai/status", null)).containsEntry("available", false);
            chat(name, version(created), UUID.randomUUID().toString(), "Hello").expectStatus().isEqualTo(503);
            admin().post().uri(API + "/pages/import/review").header("Content-Type", "application/zip")
                    .bodyValue(exportZip(name)).exchange().expectStatus().isEqualTo(503);
        } finally {
            setFoundationVersion("1.1.1");
        }
        assertThat(call("GET", "/ai/status", null)).containsEntry("available", true);
    }

    @Test
    void contentIsValidatedAgainstThePolicy() {
        // Markup with a button, css and js passes with 204; a form is refused with a message
        // naming it, and a script of 100,001 characters is refused.
        validate(Map.of("html", "<section><button type=\"button\">Go</button></section>", "css", ".a{color:red}",
                "js", "document.querySelector('button')")).expectStatus().isNoContent();
        validate(Map.of("html", "<form><input></form>", "css", "")).expectStatus().isBadRequest()
                .expectBody().jsonPath("$.detail").value(message -> assertThat((String) message).contains("<form>"));
        validate(Map.of("html", "", "css", "", "js", "x".repeat(100_001))).expectStatus().isBadRequest();
    }

    private WebTestClient.ResponseSpec validate(Map<String, Object> content) {
        return admin().post().uri(API + "/content/validate").contentType(MediaType.APPLICATION_JSON)
                .bodyValue(content).exchange();
    }

    private byte[] exportZip(String name) {
        return admin().get().uri(API + "/pages/" + name + "/export").exchange().expectBody(byte[].class)
                .returnResult().getResponseBody();
    }

    private void setFoundationVersion(String version) {
        // This edits the version in the stored Plugin extension's spec, which the AI status check
        // reads back.
        var foundation = client.fetch(Plugin.class, "ai-foundation").block();
        foundation.getSpec().setVersion(version);
        client.update(foundation).block();
    }

    private WebTestClient.ResponseSpec chat(String name, long version, String runId, String prompt) {
        return admin().post().uri(API + "/pages/" + name + "/chat").contentType(MediaType.APPLICATION_JSON)
                .accept(MediaType.TEXT_EVENT_STREAM)
                .bodyValue(Map.of("runId", runId, "version", version, "modelName", "local", "prompt", prompt))
                .exchange();
    }

    private static List<Map<String, Object>> events(WebTestClient.ResponseSpec response) {
        // The stream must end within 30 seconds with a [DONE] line, which is dropped before the
        // rest is parsed as JSON.
        var data = response.returnResult(String.class).getResponseBody().collectList().block(Duration.ofSeconds(30));
        assertThat(data).last().isEqualTo("[DONE]");
        return data.subList(0, data.size() - 1).stream().map(PageChatTest::event).toList();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> event(String data) {
        // The [DONE] line maps to an empty map so it can pass through the same stream mapping.
        return "[DONE]".equals(data) ? Map.of() : Json.fromJson(data, Map.class);
    }

    private Map<String, Object> awaitRun(String name, String runId, String status) {
        // This polls every 100 ms and returns the last read at attempt 100, about ten seconds in,
        // even if the status never matched.
        for (int attempt = 0; ; attempt++) {
            var run = call("GET", "/pages/" + name + "/chat/runs/" + runId, null);
            if (status.equals(run.get("status")) || attempt == 100) {
                return run;
            }
            reactor.core.publisher.Mono.delay(Duration.ofMillis(100)).block();
        }
    }

    private List<Object> sessionIds(String name) {
        return ((List<?>) call("GET", "/pages/" + name + "/sessions", null).get("items")).stream()
                .map(item -> ((Map<?, ?>) item).get("sessionId")).map(Object.class::cast).toList();
    }
}
