/*
 * Serves the console REST API for AI-built pages: listing, creating, saving, cloning, publishing,
 * deleting, revisions, HTML previews, ZIP export, a two-step ZIP import and the site origin. Each
 * route handler reads path, query and body values through the static helpers at the bottom. It
 * passes them to PageService, PageImportReviewService, PagePreview or PageRenderer and turns the
 * returned Mono into a 200 JSON response. A router-wide filter resolves the super-administrator
 * actor before any handler runs, and handlers that record an author resolve it again. Import is a
 * review call that returns a reviewId, followed by an import call that carries that id and uploads
 * the archive again.
 */
package run.halo.aipagebuilder.page;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.util.NoSuchElementException;

import org.springdoc.core.fn.builders.operation.Builder;
import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.core.io.buffer.DataBufferLimitException;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import run.halo.aipagebuilder.model.PageDocument;
import run.halo.aipagebuilder.security.PageAccess;
import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;

/**
 * Spring component that Halo picks up as a CustomEndpoint. Its only state is the four injected
 * collaborators, so one instance serves all requests at once.
 */
@Component
public class PageEndpoint implements CustomEndpoint {
    /**
     * Backs every page route except import review, preview rendering and the site URL: listing,
     * CRUD, lifecycle, revisions and the final import step.
     */
    private final PageService service;
    /**
     * Used here only to work out the request origin for /site-url.
     */
    private final PageRenderer renderer;
    /**
     * Renders HTML for the three preview routes from a page identity, layout, document, title and
     * description.
     */
    private final PagePreview preview;
    /**
     * Used only by /pages/import/review, which checks an uploaded archive before it can be
     * imported.
     */
    private final PageImportReviewService reviewService;

    public PageEndpoint(PageService service, PageRenderer renderer, PagePreview preview,
            PageImportReviewService reviewService) {
        this.service = service;
        this.renderer = renderer;
        this.preview = preview;
        this.reviewService = reviewService;
    }

    /**
     * Gives the API group and version under which Halo places the routes built in endpoint().
     */
    @Override
    public GroupVersion groupVersion() {
        return new GroupVersion("console.api.aipagebuilder.halo.run", "v1alpha1");
    }

    /**
     * Each route pairs a handler lambda with a springdoc builder lambda that only documents the
     * operation; changing a handler's inputs means updating its builder too. GET /pages reads page
     * and size with defaults 1 and 20, so "?page=abc" fails with 400 before the service is called.
     * The handler itself checks only that they parse: "?size=500" reaches service.list as 500.
     * Missing keyword, status and sort are passed as null. Create, save, clone, restore and both
     * import calls take the actor as author; properties, publish, unpublish and delete do not.
     */
    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Preview routes fall back to the page name when the slug is null. The revision preview
        // renders the revision's document but the current page's title, description and layout.
        // POST /pages/{name}/preview renders an unsaved document from the body without storing it.
        // Export builds the ZIP on the bounded-elastic scheduler because it reads classpath
        // resources and writes streams. It sends the file with no-store caching and names it after
        // the path variable. Delete needs the version query value and answers 204 with no body.
        // The filter at the end wraps the built router, so it covers every route declared above.
        return SpringdocRouteBuilder.route()
                .GET("/pages",
                        request -> json(service.list(integer(request, "page", 1), integer(request, "size", 20),
                                request.queryParam("keyword").orElse(null), request.queryParam("status").orElse(null),
                                request.queryParam("sort").orElse(null))),
                        builder -> operation(builder, "listPages", PageApi.PageList.class)
                                .parameter(org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder()
                                        .name("page").in(ParameterIn.QUERY).implementation(Integer.class)
                                        .description("Page number, starting at 1")
                                        .schema(org.springdoc.core.fn.builders.schema.Builder.schemaBuilder()
                                                .type("integer").minimum("1").defaultValue("1")))
                                .parameter(org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder()
                                        .name("size").in(ParameterIn.QUERY).implementation(Integer.class)
                                        .description("Page size, at most 100")
                                        .schema(org.springdoc.core.fn.builders.schema.Builder.schemaBuilder()
                                                .type("integer").minimum("1").maximum("100").defaultValue("20")))
                                .parameter(org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder()
                                        .name("keyword").in(ParameterIn.QUERY).implementation(String.class)
                                        .description("Title or slug keyword"))
                                .parameter(org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder()
                                        .name("status").in(ParameterIn.QUERY).implementation(String.class)
                                        .description("Publish status: published or unpublished"))
                                .parameter(org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder()
                                        .name("sort").in(ParameterIn.QUERY).implementation(String.class)
                                        .description("Sort order: defaults to recently updated; created sorts by creation time")))
                .POST("/pages",
                        request -> body(request, PageApi.CreatePageRequest.class)
                                .flatMap(value -> actor()
                                        .flatMap(actor -> json(service.create(value, actor)))),
                        builder -> operation(builder, "createPage", PageApi.PageDetail.class)
                                .requestBody(org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder()
                                        .required(true).implementation(PageApi.CreatePageRequest.class)))
                .POST("/pages/import/review", request -> {
                    // Trims the optional model name and turns an empty or whitespace-only value
                    // into null, so "?model=%20" is treated like no model at all.
                    String model = request.queryParam("model").map(String::trim).filter(value -> !value.isEmpty())
                            .orElse(null);
                    // The archive is read fully into memory, up to the archive size cap, before
                    // the actor is resolved and the bytes go to review.
                    return archiveBody(request)
                            .flatMap(bytes -> actor().flatMap(actor ->
                                    json(reviewService.review(bytes, actor, model))));
                },
                        builder -> operation(builder, "reviewPageImport", PageApi.ImportReview.class)
                                .parameter(org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder()
                                        .name("model")
                                        .in(ParameterIn.QUERY)
                                        .implementation(String.class)
                                        .description("AI Foundation language model name; defaults to the configured default model"))
                                .requestBody(org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder()
                                        .required(true)
                                        .content(org.springdoc.core.fn.builders.content.Builder.contentBuilder()
                                                .mediaType("application/zip")
                                                .schema(org.springdoc.core.fn.builders.schema.Builder
                                                        .schemaBuilder().type("string").format("binary")))))
                .POST("/pages/import", request -> {
                    // Read before the body so that a missing or blank reviewId fails with 400
                    // without consuming the upload.
                    String reviewId = requiredQuery(request, "reviewId");
                    // Boolean.parseBoolean accepts only "true" in any letter case; "1", "yes" or
                    // an absent value all give false.
                    boolean confirmed = Boolean.parseBoolean(request.queryParam("confirmed").orElse("false"));
                    // The archive must be uploaded again here; only the reviewId links this call
                    // to the earlier review.
                    return archiveBody(request).flatMap(bytes -> actor()
                            .flatMap(actor -> json(service.importPage(reviewId, bytes, actor,
                                    confirmed))));
                },
                        builder -> operation(builder, "importPage", PageApi.PageDetail.class)
                                .parameter(org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder()
                                        .name("reviewId")
                                        .in(ParameterIn.QUERY)
                                        .required(true)
                                        .implementation(String.class)
                                        .description("Review identifier returned by the import review endpoint"))
                                .parameter(org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder()
                                        .name("confirmed")
                                        .in(ParameterIn.QUERY)
                                        .implementation(Boolean.class)
                                        .description("Confirms import despite suspicious findings"))
                                .requestBody(org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder()
                                        .required(true)
                                        .content(org.springdoc.core.fn.builders.content.Builder.contentBuilder()
                                                .mediaType("application/zip")
                                                .schema(org.springdoc.core.fn.builders.schema.Builder
                                                        .schemaBuilder().type("string").format("binary")))))
                .GET("/pages/{name}", request -> json(service.get(name(request))),
                        builder -> named(builder, "getPage", PageApi.PageDetail.class))
                .PUT("/pages/{name}",
                        request -> body(request, PageApi.SavePageRequest.class).flatMap(value -> actor()
                                .flatMap(author -> json(service.save(name(request), value, author)))),
                        builder -> named(builder, "savePage", PageApi.PageDetail.class)
                                .requestBody(org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder()
                                        .required(true).implementation(PageApi.SavePageRequest.class)))
                .PUT("/pages/{name}/properties",
                        request -> body(request, PageApi.UpdatePagePropertiesRequest.class)
                                .flatMap(value -> json(service.updateProperties(name(request), value))),
                        builder -> named(builder, "updatePageProperties", PageApi.PageDetail.class)
                                .requestBody(org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder()
                                        .required(true).implementation(PageApi.UpdatePagePropertiesRequest.class)))
                .POST("/pages/{name}/clone",
                        request -> body(request, PageApi.ClonePageRequest.class)
                                .flatMap(value -> actor().flatMap(actor -> json(service.clonePage(name(request), value, actor)))),
                        builder -> named(builder, "clonePage", PageApi.PageDetail.class)
                                .requestBody(org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder()
                                        .required(true).implementation(PageApi.ClonePageRequest.class)))
                .GET("/pages/{name}/export", request -> service.get(name(request)).flatMap(detail ->
                        Mono.fromCallable(() -> PageExport.zip(detail))
                                .subscribeOn(Schedulers.boundedElastic())
                                .flatMap(body -> ServerResponse.ok()
                                        .contentType(MediaType.parseMediaType("application/zip"))
                                        .header("Content-Disposition",
                                                "attachment; filename=\"" + name(request) + ".zip\"")
                                        .cacheControl(CacheControl.noStore())
                                        .bodyValue(body))),
                        builder -> builder.operationId("exportPage").tag("AiPageBuilder").parameter(nameParameter())
                                .response(org.springdoc.core.fn.builders.apiresponse.Builder
                                        .responseBuilder().responseCode("200")
                                        .content(org.springdoc.core.fn.builders.content.Builder
                                                .contentBuilder().mediaType("application/zip")
                                                .schema(org.springdoc.core.fn.builders.schema.Builder
                                                        .schemaBuilder().type("string").format("binary")))))
                .POST("/pages/{name}/publish",
                        request -> body(request, PageApi.MutationRequest.class)
                                .flatMap(value -> json(service.publish(name(request), value.version()))),
                        builder -> named(builder, "publishPage", PageApi.PageDetail.class)
                                .requestBody(org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder()
                                        .required(true).implementation(PageApi.MutationRequest.class)))
                .POST("/pages/{name}/unpublish",
                        request -> body(request, PageApi.MutationRequest.class)
                                .flatMap(value -> json(service.unpublish(name(request), value.version()))),
                        builder -> named(builder, "unpublishPage", PageApi.PageDetail.class)
                                .requestBody(org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder()
                                        .required(true).implementation(PageApi.MutationRequest.class)))
                .DELETE("/pages/{name}",
                        request -> service.delete(name(request), version(request))
                                .then(ServerResponse.noContent().build()),
                        builder -> builder.operationId("deletePage").tag("AiPageBuilder").parameter(nameParameter())
                                .parameter(org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder()
                                        .name("version").in(ParameterIn.QUERY).required(true)
                                        .implementation(Long.class).description("Current page metadata version"))
                                .response(org.springdoc.core.fn.builders.apiresponse.Builder
                                        .responseBuilder().responseCode("204").description("Page deleted")))
                .GET("/pages/{name}/revisions", request -> json(service.revisions(name(request))),
                        builder -> builder.operationId("listPageRevisions").tag("AiPageBuilder")
                                .parameter(nameParameter())
                                .response(org.springdoc.core.fn.builders.apiresponse.Builder
                                        .responseBuilder().responseCode("200")
                                        .implementationArray(PageApi.RevisionSummary.class)))
                .GET("/pages/{name}/revisions/{revision}",
                        request -> json(service.revisionDetail(name(request), request.pathVariable("revision"))),
                        builder -> named(builder, "getPageRevision", PageApi.RevisionDetail.class)
                                .parameter(org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder()
                                        .name("revision").in(ParameterIn.PATH).required(true)
                                        .implementation(String.class).description("Revision name")))
                .GET("/pages/{name}/revisions/{revision}/preview", request -> service.get(name(request)).flatMap(detail ->
                                service.revisionDetail(name(request), request.pathVariable("revision")).flatMap(revision ->
                                        preview.render(request, detail.page().name(),
                                                detail.page().slug() != null ? detail.page().slug() : detail.page().name(),
                                                detail.page().themeLayout(),
                                                revision.document(), detail.page().title(),
                                                detail.page().description()))),
                        builder -> builder.operationId("previewPageRevision").tag("AiPageBuilder").parameter(nameParameter())
                                .parameter(org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder()
                                        .name("revision").in(ParameterIn.PATH).required(true)
                                        .implementation(String.class).description("Revision name"))
                                .response(org.springdoc.core.fn.builders.apiresponse.Builder
                                        .responseBuilder().responseCode("200")
                                        .content(org.springdoc.core.fn.builders.content.Builder
                                                .contentBuilder().mediaType("text/html")
                                                .schema(org.springdoc.core.fn.builders.schema.Builder
                                                        .schemaBuilder().type("string")))))
                .POST("/pages/{name}/restore",
                        request -> body(request, PageApi.RestoreRequest.class)
                                .flatMap(value -> actor().flatMap(actor ->
                                        json(service.restore(name(request), value, actor)))),
                        builder -> named(builder, "restorePageRevision", PageApi.PageDetail.class)
                                .requestBody(org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder()
                                        .required(true).implementation(PageApi.RestoreRequest.class)))
                .GET("/pages/{name}/preview", request -> service.get(name(request)).flatMap(detail ->
                                preview.render(request, detail.page().name(),
                                        detail.page().slug() != null ? detail.page().slug() : detail.page().name(),
                                        detail.page().themeLayout(),
                                        detail.document(), detail.page().title(), detail.page().description())),
                        builder -> builder.operationId("previewPage").tag("AiPageBuilder").parameter(nameParameter())
                                .response(org.springdoc.core.fn.builders.apiresponse.Builder
                                        .responseBuilder().responseCode("200")
                                        .content(org.springdoc.core.fn.builders.content.Builder
                                                .contentBuilder().mediaType("text/html")
                                                .schema(org.springdoc.core.fn.builders.schema.Builder
                                                        .schemaBuilder().type("string")))))
                .POST("/pages/{name}/preview", request -> body(request, PageDocument.class).flatMap(document ->
                                service.get(name(request)).flatMap(detail -> preview.render(
                                        request, detail.page().name(),
                                        detail.page().slug() != null ? detail.page().slug() : detail.page().name(),
                                        detail.page().themeLayout(),
                                        document, detail.page().title(), detail.page().description()))),
                        builder -> builder.operationId("previewPageDocument").tag("AiPageBuilder")
                                .parameter(nameParameter())
                                .requestBody(org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder()
                                        .required(true).implementation(PageDocument.class))
                                .response(org.springdoc.core.fn.builders.apiresponse.Builder
                                        .responseBuilder().responseCode("200")
                                        .content(org.springdoc.core.fn.builders.content.Builder
                                                .contentBuilder().mediaType("text/html")
                                                .schema(org.springdoc.core.fn.builders.schema.Builder
                                                        .schemaBuilder().type("string")))))
                .GET("/site-url", request -> json(Mono.just(new PageApi.SiteUrlResponse(renderer.origin(request)))),
                        builder -> builder.operationId("getSiteUrl").tag("AiPageBuilder")
                                .response(org.springdoc.core.fn.builders.apiresponse.Builder
                                        .responseBuilder().responseCode("200")
                                        .implementation(PageApi.SiteUrlResponse.class)))
                .build()
                // Every route requires a super administrator before its handler runs.
                .filter((request, next) -> actor().then(Mono.defer(() -> next.handle(request))));
    }

    /**
     * PageAccess.superAdministrator() emits a String when the current user qualifies and completes
     * empty otherwise; empty is turned into 403. The filter calls this before every handler, and
     * handlers call it again to get the value they pass on as author or actor.
     */
    private static Mono<String> actor() {
        return PageAccess.superAdministrator().switchIfEmpty(Mono.error(new ResponseStatusException(
                HttpStatus.FORBIDDEN, "Super administrator access is required")));
    }

    /**
     * Shared springdoc setup: sets the operation id, puts it under the AiPageBuilder tag and
     * documents a 200 response whose schema is the given class.
     */
    private static Builder operation(Builder builder, String operationId, Class<?> response) {
        return builder.operationId(operationId).tag("AiPageBuilder").response(
                org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder()
                        .responseCode("200").implementation(response));
    }

    /**
     * Same as operation() plus the required {name} path parameter, for routes under /pages/{name}.
     */
    private static Builder named(Builder builder, String operationId, Class<?> response) {
        return operation(builder, operationId, response).parameter(nameParameter());
    }

    /**
     * Builds a new parameter description on each call, so routes do not share one mutable builder.
     */
    private static org.springdoc.core.fn.builders.parameter.Builder nameParameter() {
        return org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder()
                .name("name").in(ParameterIn.PATH).required(true).implementation(String.class)
                .description("Stable page identifier");
    }

    /**
     * Joins the streamed request body into one buffer, and the join fails as soon as the total
     * passes PageArchive.MAX_BYTES. That DataBufferLimitException is mapped to 413. A body with no
     * buffers at all yields an empty Mono, which is turned into 400.
     */
    private static Mono<byte[]> archiveBody(ServerRequest request) {
        return DataBufferUtils.join(request.exchange().getRequest().getBody(),
                PageArchive.MAX_BYTES)
                .map(buffer -> {
                    try {
                        // Copies exactly the readable bytes so the result no longer depends on the
                        // joined buffer.
                        byte[] bytes = new byte[buffer.readableByteCount()];
                        buffer.read(bytes);
                        return bytes;
                    } finally {
                        // Releases the joined buffer even if the copy throws; without this a
                        // pooled buffer would leak on every upload.
                        DataBufferUtils.release(buffer);
                    }
                })
                .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "请选择 ZIP 文件")))
                .onErrorMap(DataBufferLimitException.class, error -> new ResponseStatusException(
                        HttpStatus.CONTENT_TOO_LARGE, "ZIP 文件不能超过 4 MB"));
    }

    /**
     * Decodes the body as the given type; an absent body completes empty and becomes 400 instead
     * of the handler silently producing nothing.
     */
    private static <T> Mono<T> body(ServerRequest request, Class<T> type) {
        return request.bodyToMono(type).switchIfEmpty(Mono.error(new ResponseStatusException(
                HttpStatus.BAD_REQUEST, "Request body is required")));
    }

    /**
     * Maps a successful value to 200 with a JSON body. Errors from the service pass through
     * unchanged. An empty result produces no ServerResponse here.
     */
    private static Mono<ServerResponse> json(Mono<?> result) {
        return result.flatMap(value -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(value));
    }

    /**
     * Only meaningful on routes whose path declares {name}.
     */
    private static String name(ServerRequest request) {
        return request.pathVariable("name");
    }

    /**
     * An absent parameter parses the fallback, e.g. no "page" gives 1. A present value must be a
     * plain integer: "2.5" or "abc" gives 400 "Invalid page". Negative values such as "-3" parse
     * and are returned as they are. The exception is thrown while the handler builds its Mono, and
     * WebFlux maps it to the status.
     */
    private static int integer(ServerRequest request, String parameter, int fallback) {
        try {
            return Integer.parseInt(request.queryParam(parameter).orElse(String.valueOf(fallback)));
        } catch (NumberFormatException error) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Invalid " + parameter);
        }
    }

    /**
     * An absent version makes orElseThrow raise NoSuchElementException, and text such as "v3"
     * raises NumberFormatException. Both become the same 400, so callers cannot tell "missing"
     * from "malformed".
     */
    private static Long version(ServerRequest request) {
        try {
            return Long.valueOf(request.queryParam("version").orElseThrow());
        } catch (NumberFormatException | NoSuchElementException error) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "version is required");
        }
    }

    /**
     * Rejects both absent and whitespace-only values with 400, naming the parameter; a value that
     * passes is returned untrimmed.
     */
    private static String requiredQuery(ServerRequest request, String name) {
        return request.queryParam(name).filter(value -> !value.isBlank())
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.BAD_REQUEST, name + " is required"));
    }
}
