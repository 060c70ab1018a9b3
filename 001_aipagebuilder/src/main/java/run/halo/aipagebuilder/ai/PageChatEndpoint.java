/*
 * Exposes the page builder's chat, session, checkpoint, run-control, theme-context and
 * content-validation console API. Requests go through a router-wide filter that admits only a
 * super administrator. Each handler then reads path variables, query parameters or a JSON body and
 * hands them to PageChatService, ContentPolicy or ThemeContextService. Non-streaming results come
 * back as 200 JSON. A chat run comes back as a server-sent event stream. Static helpers turn bad
 * input into 400 responses and attach the shared OpenAPI metadata that each route declares.
 */
package run.halo.aipagebuilder.ai;

import static io.swagger.v3.oas.annotations.enums.ParameterIn.PATH;
import static io.swagger.v3.oas.annotations.enums.ParameterIn.QUERY;
import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import org.springdoc.core.fn.builders.operation.Builder;
import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Mono;

import run.halo.aipagebuilder.Json;
import run.halo.aipagebuilder.content.ContentPolicy;
import run.halo.aipagebuilder.security.PageAccess;
import run.halo.aipagebuilder.theme.ThemeContextService;
import run.halo.aipagebuilder.theme.ThemeStyleContext;
import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;

/**
 * Halo picks this bean up as a custom endpoint. The routes returned by endpoint() are mounted
 * under the group and version given by groupVersion().
 */
@Component
public class PageChatEndpoint implements CustomEndpoint {
    /**
     * Collaborators injected by the constructor. Chats does the session and run work, policy
     * checks raw HTML, CSS and JS, and themes supplies the current theme style context.
     */
    private final PageChatService chats;
    private final ContentPolicy policy;
    private final ThemeContextService themes;

    public PageChatEndpoint(
            PageChatService chats,
            ContentPolicy policy,
            ThemeContextService themes) {
        this.chats = chats;
        this.policy = policy;
        this.themes = themes;
    }

    @Override
    public GroupVersion groupVersion() {
        // Every route below is published under this console API group at version v1alpha1, and the
        // generated docs group them under the AiPageBuilderChat tag.
        return new GroupVersion("console.api.aipagebuilder.halo.run", "v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Each route pairs a handler with its OpenAPI description. The trailing filter runs
        // actor() before every handler and only subscribes to the handler once that check
        // succeeds, because Mono.defer delays the call. Handlers that need the caller's name call
        // actor() again. Theme context is sent with Cache-Control no-store. Delete reads the
        // required version query parameter before calling the service and answers 204 once
        // deletion completes. Chat history defaults to a page size of 20 when size is absent.
        return SpringdocRouteBuilder.route()
                .GET("/theme-context", request -> themes.current()
                        .flatMap(context -> ServerResponse.ok().header("Cache-Control", "no-store")
                                .bodyValue(context)),
                        builder -> builder.operationId("getThemeContext").tag("AiPageBuilderChat")
                                .response(responseBuilder().responseCode("200")
                                        .implementation(ThemeStyleContext.class)))
                .GET("/pages/{name}/chat", request -> json(chats.session(
                        request.pathVariable("name"),
                        request.queryParam("sessionId").orElse(null),
                        request.queryParam("before").orElse(null),
                        integer(request, "size", 20))), builder -> named(builder,
                        "getPageChat", ChatApi.Session.class)
                        .parameter(parameterBuilder().name("sessionId").in(QUERY).implementation(String.class))
                        .parameter(parameterBuilder().name("before").in(QUERY).implementation(String.class))
                        .parameter(parameterBuilder().name("size").in(QUERY).implementation(Integer.class)))
                .GET("/pages/{name}/sessions", request -> json(chats.sessions(request.pathVariable("name"))),
                        builder -> named(builder, "listPageChatSessions", ChatApi.SessionList.class))
                .POST("/pages/{name}/sessions", request -> body(request, ChatApi.CreateSession.class)
                        .flatMap(input -> json(chats.createSession(request.pathVariable("name"), input))),
                        builder -> named(builder, "createPageChatSession", ChatApi.SessionSummary.class)
                                .requestBody(requestBodyBuilder().required(true)
                                        .implementation(ChatApi.CreateSession.class)))
                .PATCH("/pages/{name}/sessions/{sessionId}", request -> body(request, ChatApi.RenameSession.class)
                        .flatMap(input -> json(chats.renameSession(request.pathVariable("name"),
                                request.pathVariable("sessionId"), input))),
                        builder -> sessionNamed(builder, "renamePageChatSession")
                                .response(responseBuilder().responseCode("200")
                                        .implementation(ChatApi.SessionSummary.class))
                                .requestBody(requestBodyBuilder().required(true)
                                        .implementation(ChatApi.RenameSession.class)))
                .DELETE("/pages/{name}/sessions/{sessionId}", request -> chats.deleteSession(
                        request.pathVariable("name"), request.pathVariable("sessionId"), version(request))
                        .then(ServerResponse.noContent().build()),
                        builder -> sessionNamed(builder, "deletePageChatSession")
                                .parameter(parameterBuilder().name("version").in(QUERY).required(true)
                                        .implementation(Long.class))
                                .response(responseBuilder().responseCode("204")))
                .GET("/pages/{name}/sessions/{sessionId}/checkpoint",
                        request -> actor().flatMap(actor -> json(chats.checkpoint(request.pathVariable("name"),
                                request.pathVariable("sessionId"), actor))),
                        builder -> sessionNamed(builder, "getPageChatCheckpoint")
                                .response(responseBuilder().responseCode("200")
                                        .implementation(ChatApi.CheckpointDetail.class)))
                .POST("/pages/{name}/chat", this::chat, builder -> named(builder, "runPageChat", String.class)
                        .description("Halo UIMessage SSE; page commit is emitted as data-page-committed before finish")
                        .requestBody(requestBodyBuilder().required(true)
                                .implementation(ChatApi.Request.class)))
                .GET("/pages/{name}/chat/runs/{runId}", request -> json(
                        chats.result(request.pathVariable("name"), request.pathVariable("runId"))),
                        builder -> run(builder, "getPageChatRun"))
                .POST("/pages/{name}/chat/runs/{runId}/cancel", request -> json(
                        chats.cancel(request.pathVariable("name"), request.pathVariable("runId"))),
                        builder -> run(builder, "cancelPageChatRun"))
                .POST("/pages/{name}/chat/runs/{runId}/steer", request -> body(request, ChatApi.SteerRequest.class)
                        .flatMap(input -> actor().flatMap(actor -> json(chats.steer(request.pathVariable("name"),
                                request.pathVariable("runId"), input, actor)))),
                        builder -> run(builder, "steerPageChatRun")
                                .requestBody(requestBodyBuilder().required(true)
                                        .implementation(ChatApi.SteerRequest.class)))
                .POST("/pages/{name}/chat/runs/{runId}/questions/{questionId}/answer",
                        request -> body(request, ChatApi.AnswerRequest.class).flatMap(input ->
                                actor().flatMap(actor -> json(chats.answer(request.pathVariable("name"),
                                        request.pathVariable("runId"), request.pathVariable("questionId"),
                                        input, actor)))), builder -> run(builder, "answerPageChatQuestion")
                        .parameter(parameterBuilder().name("questionId").in(PATH).required(true)
                                .implementation(String.class))
                        .requestBody(requestBodyBuilder().required(true)
                                .implementation(ChatApi.AnswerRequest.class)))
                .POST("/content/validate", request -> body(request, ChatApi.Content.class)
                        .flatMap(content -> Mono.fromRunnable(() -> {
                            // The three checks run in order inside fromRunnable, so an exception
                            // from any of them becomes the stream's error and skips the 204. A bad
                            // HTML value stops the CSS and JS checks from running.
                            policy.validateHtml(content.html());
                            policy.validateCss(content.css());
                            policy.validateJs(content.js());
                        })).then(ServerResponse.noContent().build()),
                        builder -> builder.operationId("validatePageContent").tag("AiPageBuilderChat")
                                .requestBody(requestBodyBuilder().required(true)
                                        .implementation(ChatApi.Content.class))
                                .response(responseBuilder().responseCode("204")
                                        .description("Content is valid")))
                .build().filter((request, next) ->
                        actor().then(Mono.defer(() -> next.handle(request))));
    }

    /**
     * Streams a chat run. The body is parsed first, then the actor is resolved, then chats.start
     * returns the event flux. Each chunk is serialised to JSON as one SSE data frame. A literal
     * [DONE] frame is appended only when the flux completes normally, so an errored stream never
     * sends it. The response also carries no-store caching and a stream-format marker header.
     */
    private Mono<ServerResponse> chat(ServerRequest request) {
        return body(request, ChatApi.Request.class)
                .flatMap(input -> actor().flatMap(actor -> chats.start(
                        request.pathVariable("name"), input, actor)))
                .flatMap(events -> ServerResponse.ok().contentType(MediaType.TEXT_EVENT_STREAM)
                        .header("Cache-Control", "no-store").header("X-Halo-AI-UI-Message-Stream", "v1")
                        .body(events
                                .map(chunk -> ServerSentEvent.builder(Json.toJson(chunk)).build())
                                .concatWithValues(ServerSentEvent.builder("[DONE]").build()),
                                new ParameterizedTypeReference<ServerSentEvent<String>>() { }));
    }

    /**
     * Resolves the current super administrator's name. If PageAccess yields nothing, the empty
     * result becomes a 403 error, so callers never see an empty actor.
     */
    private static Mono<String> actor() {
        return PageAccess.superAdministrator().switchIfEmpty(Mono.error(
                new ResponseStatusException(HttpStatus.FORBIDDEN)));
    }

    /**
     * Shared docs for page-scoped routes. It sets the operation id and tag, a required name path
     * parameter and a 200 response of the given type.
     */
    private static Builder named(Builder builder, String id, Class<?> response) {
        return builder.operationId(id).tag("AiPageBuilderChat")
                .parameter(parameterBuilder().name("name").in(PATH).required(true)
                        .implementation(String.class))
                .response(responseBuilder().responseCode("200").implementation(response));
    }

    /**
     * Like named, but it also declares the sessionId path parameter and leaves the response for
     * the caller to add.
     */
    private static Builder sessionNamed(Builder builder, String id) {
        return builder.operationId(id).tag("AiPageBuilderChat")
                .parameter(parameterBuilder().name("name").in(PATH).required(true)
                        .implementation(String.class))
                .parameter(parameterBuilder().name("sessionId").in(PATH).required(true)
                        .implementation(String.class));
    }

    /**
     * Reads an optional integer query parameter. An absent parameter returns the fallback, and a
     * present but unparsable value (including an empty string) throws a 400 whose message names
     * the parameter. For example, size=abc gives 400 and no size gives 20.
     */
    private static int integer(ServerRequest request, String name, int fallback) {
        try {
            return request.queryParam(name).map(Integer::parseInt).orElse(fallback);
        } catch (NumberFormatException error) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, name + " 必须是整数");
        }
    }

    /**
     * Reads the required version query parameter as a Long. A missing value and an unparsable
     * value both give 400, with distinct messages. Because it is called when the handler runs, it
     * fails before the service is touched.
     */
    private static Long version(ServerRequest request) {
        try {
            return request.queryParam("version").map(Long::valueOf).orElseThrow(() ->
                    new ResponseStatusException(HttpStatus.BAD_REQUEST, "version 必填"));
        } catch (NumberFormatException error) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "version 必须是整数");
        }
    }

    /**
     * Run-scoped docs: named with a ChatApi.Run response plus a required runId path parameter.
     */
    private static Builder run(Builder builder, String id) {
        return named(builder, id, ChatApi.Run.class)
                .parameter(parameterBuilder().name("runId").in(PATH).required(true)
                        .implementation(String.class));
    }

    /**
     * Decodes the JSON body. An empty body becomes a 400 instead of an empty Mono, so the
     * downstream flatMap always receives a value.
     */
    private static <T> Mono<T> body(ServerRequest request, Class<T> type) {
        return request.bodyToMono(type).switchIfEmpty(Mono.error(new ResponseStatusException(
                HttpStatus.BAD_REQUEST, "Request body is required")));
    }

    /**
     * Wraps a service result as a 200 JSON body. Errors from the service pass through unchanged.
     */
    private static Mono<ServerResponse> json(Mono<?> value) {
        return value.flatMap(result -> ServerResponse.ok().bodyValue(result));
    }
}
