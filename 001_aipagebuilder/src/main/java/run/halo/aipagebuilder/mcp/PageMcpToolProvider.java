/*
 * Exposes page management as MCP tools. tools() turns each tool definition into an MCP definition
 * carrying its input and output schemas, annotations, a permission check and a handler. Each call
 * first resolves the super administrator as actor, then execute dispatches by tool name to
 * PageService, ContentPolicy, theme context or the preview store and turns the results into plain
 * maps. Writes guard against concurrent edits by comparing expectedVersion and, for patches and
 * previews, the current source hash or draft revision, raising 409 conflicts. The handler turns
 * errors into MCP error results instead of passing them on.
 */
package run.halo.aipagebuilder.mcp;

import java.math.BigDecimal;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.aipagebuilder.Json;
import run.halo.aipagebuilder.ai.DocumentHash;
import run.halo.aipagebuilder.content.ContentPolicy;
import run.halo.aipagebuilder.content.PageDocumentPatch;
import run.halo.aipagebuilder.content.PageSourceEdits;
import run.halo.aipagebuilder.page.PageApi;
import run.halo.aipagebuilder.page.PagePreviewStore;
import run.halo.aipagebuilder.page.PageService;
import run.halo.aipagebuilder.security.PageAccess;
import run.halo.aipagebuilder.theme.ThemeContextService;
import run.halo.aipagebuilder.theme.ThemeStyleContext;
import run.halo.app.infra.ExternalUrlSupplier;
import run.halo.mcpserver.api.McpToolAnnotations;
import run.halo.mcpserver.api.McpToolDefinition;
import run.halo.mcpserver.api.McpToolException;
import run.halo.mcpserver.api.McpToolProvider;
import run.halo.mcpserver.api.McpToolResult;

public final class PageMcpToolProvider implements McpToolProvider {
    private final PageService pages;
    private final ContentPolicy policy;
    /**
     * Built here from the same policy the capabilities come from, so edits are checked against the
     * limits that get_page_capabilities reports.
     */
    private final PageSourceEdits sourceEdits;
    private final ThemeContextService themes;
    private final PagePreviewStore previews;
    private final ExternalUrlSupplier urls;

    public PageMcpToolProvider(
        PageService pages,
        ContentPolicy policy,
        ThemeContextService themes,
        PagePreviewStore previews,
        ExternalUrlSupplier urls
    ) {
        this.pages = pages;
        this.policy = policy;
        this.sourceEdits = new PageSourceEdits(policy);
        this.themes = themes;
        this.previews = previews;
        this.urls = urls;
    }

    @Override
    public Flux<McpToolDefinition> tools() {
        return Flux.fromIterable(PageMcpTools.definitions())
            .map(tool -> McpToolDefinition.builder()
                .name(tool.name())
                .title(tool.name())
                .description(tool.description())
                .displayTitle(tool.title())
                .displayDescription(tool.displayDescription())
                .category(tool.category())
                .inputSchema(tool.schema())
                .outputSchema(PageMcpOutputSchemas.forTool(tool.name()))
                .annotations(tool.readOnly()
                    ? McpToolAnnotations.readOnly(tool.name())
                    : new McpToolAnnotations(false,
                        !List.of("create_page", "preview_page").contains(tool.name()),
                        false, false, tool.name()))
                .permission(input ->
                    actor().hasElement().onErrorReturn(false))
                .handler(input -> actor()
                    .flatMap(actor -> execute(input.toolName(), input.arguments(), actor))
                    .map(McpToolResult::success)
                    .onErrorResume(ResponseStatusException.class, error -> Mono.just(McpToolResult.error(
                        switch (error.getStatusCode().value()) {
                            case 400 -> "INVALID_ARGUMENT";
                            case 403 -> "FORBIDDEN";
                            case 404 -> "NOT_FOUND";
                            case 409 -> "CONFLICT";
                            default -> "INTERNAL_ERROR";
                        },
                        error.getStatusCode().is5xxServerError()
                            ? "Page operation failed"
                            : Objects.requireNonNullElse(error.getReason(), "Page operation failed"))))
                    .onErrorResume(IllegalArgumentException.class, error ->
                        Mono.just(McpToolResult.error("INVALID_ARGUMENT", error.getMessage())))
                    .onErrorResume(error -> error instanceof ArithmeticException
                            || error instanceof ClassCastException, error ->
                        Mono.just(McpToolResult.error("INVALID_ARGUMENT", "Invalid argument value"))))
                .build());
    }

    /**
     * Emits the super administrator's name used as actor; an empty result becomes a FORBIDDEN
     * McpToolException.
     */
    private static Mono<String> actor() {
        return PageAccess.superAdministrator()
            .switchIfEmpty(Mono.error(
                new McpToolException("FORBIDDEN", "Super administrator access is required")));
    }

    private Mono<Map<String, Object>> execute(
        String name, Map<String, Object> args, String actor) {
        // Deferred so that argument helpers throwing while this switch runs produce error signals,
        // which the handler's onErrorResume steps then map, instead of escaping the handler call.
        return Mono.defer(() -> switch (name) {
            case "get_page_capabilities" -> Mono.just(policy.capabilities());
            // With a page name, the theme follows that page's themeLayout flag: the current theme
            // when true, the standalone context otherwise.
            case "get_theme_context" -> (args.containsKey("name")
                ? pages.get(string(args, "name"))
                    .flatMap(current -> theme(current.page().themeLayout()))
                : themes.current()).map(PageMcpToolProvider::map);
            // Paging defaults to page 1 and size 20; keyword, status and sort pass through and may
            // be null, and a non-String value throws ClassCastException.
            case "list_pages" -> pages.list(
                integer(args, "page", 1),
                integer(args, "size", 20),
                (String) args.get("keyword"),
                (String) args.get("status"),
                (String) args.get("sort")).map(PageMcpToolProvider::map);
            case "get_page" -> read(args);
            // themeLayout defaults to true when the argument is absent.
            case "create_page" -> pages.create(new PageApi.CreatePageRequest(
                    string(args, "slug"), string(args, "title"),
                    (Boolean) args.getOrDefault("themeLayout", true)), actor)
                .map(this::summary);
            // Absent optional properties are passed as null, and this tool always passes null for
            // the last two request fields.
            case "update_page_properties" -> pages.updateProperties(string(args, "name"),
                    new PageApi.UpdatePagePropertiesRequest(version(args),
                        (String) args.get("title"), (String) args.get("description"),
                        (String) args.get("slug"), (Boolean) args.get("themeLayout"),
                        null, null))
                .map(this::summary);
            case "update_page", "patch_page" -> edit(args, actor, name.equals("patch_page"));
            case "preview_page" -> preview(args, actor);
            case "publish_page" -> pages.publish(string(args, "name"), version(args),
                    string(args, "expectedDraftRevision"))
                .map(this::summary);
            case "unpublish_page" -> pages.unpublish(string(args, "name"), version(args))
                .map(this::summary);
            case "list_page_revisions" -> pages.revisions(string(args, "name"),
                    integer(args, "page", 1), integer(args, "size", 20))
                .map(PageMcpToolProvider::map);
            case "restore_page_revision" -> pages.restore(string(args, "name"),
                    new PageApi.RestoreRequest(version(args), string(args, "revision")), actor)
                .map(this::summary);
            default -> Mono.error(new IllegalArgumentException("Unknown page tool"));
        });
    }

    /**
     * The target defaults to draft; an unknown target, or a revision argument with any target but
     * revision, throws IllegalArgumentException with the same message.
     */
    private Mono<Map<String, Object>> read(Map<String, Object> args) {
        var name = string(args, "name");
        var target = (String) args.getOrDefault("target", "draft");
        if (!List.of("draft", "published", "revision").contains(target)
            || (!target.equals("revision") && args.containsKey("revision"))) {
            throw new IllegalArgumentException("revision is only valid for target=revision");
        }
        return pages.get(name).flatMap(detail -> {
            // For target=revision the revision argument is required, because string throws when it
            // is missing or blank.
            var revisionId = switch (target) {
                case "draft" -> detail.page().draftRevision();
                case "published" -> detail.page().publishedRevision();
                default -> string(args, "revision");
            };
            // Reached when the page has no revision for the chosen target, such as an unpublished
            // page asked for published, and answered as 404.
            if (revisionId == null) {
                return Mono.error(new ResponseStatusException(
                    HttpStatus.NOT_FOUND, "Page has no published revision"));
            }
            // The draft comes straight from the page detail already loaded; published and revision
            // targets need one more lookup.
            var document = target.equals("draft")
                ? Mono.just(detail.document())
                : pages.revisionDetail(name, revisionId).map(PageApi.RevisionDetail::document);
            return document.map(value -> {
                var response = summary(detail);
                response.put("target", target);
                response.put("revision", revisionId);
                response.put("mode", value.mode());
                var source = new LinkedHashMap<String, Object>();
                source.put("html", value.html());
                source.put("css", value.css());
                source.put("js", value.js());
                response.put("document", source);
                // The hash covers the returned source, and edit compares baseHash with the current
                // draft, so a published or older revision's hash only matches when its sources are
                // identical.
                response.put("baseHash", DocumentHash.of(value.html(), value.css(), value.js()));
                return response;
            });
        });
    }

    /**
     * Checks expectedVersion first and, for patches, the baseHash, each as 409, before building
     * and saving the new document.
     */
    private Mono<Map<String, Object>> edit(
        Map<String, Object> args, String actor, boolean patch) {
        var name = string(args, "name");
        var version = version(args);
        return pages.get(name).flatMap(detail -> {
            checkVersion(detail, version);
            var original = detail.document();
            Map<String, ?> replacementFields;
            if (patch) {
                if (!DocumentHash.of(original.html(), original.css(), original.js())
                    .equals(string(args, "baseHash"))) {
                    throw conflict();
                }
                // The patch result supplies replacement fields the same way the arguments do for
                // update_page.
                replacementFields = PageDocumentPatch.apply(original, args);
            } else {
                // update_page reads html, css and js straight from the arguments; fields left out
                // keep their current values.
                replacementFields = args;
                if (List.of("html", "css", "js").stream().noneMatch(args::containsKey)) {
                    throw new IllegalArgumentException("Provide at least one document field");
                }
            }
            // field keeps the original when a key is absent and throws when a present value is not
            // a string, such as null.
            var html = field(replacementFields, "html", original.html());
            var css = field(replacementFields, "css", original.css());
            var js = field(replacementFields, "js", original.js());
            var prepared = sourceEdits.prepare(original, html, css, js);
            // Theme styles are only needed to check changed CSS
            var context = prepared.cssChanged()
                ? theme(detail.page().themeLayout())
                : Mono.just(ThemeStyleContext.unavailable());
            // defaultIfEmpty lets finish still run when the theme context resolves empty; the save
            // carries the expected version and the source "ai".
            return context
                .defaultIfEmpty(ThemeStyleContext.unavailable())
                .map(prepared::finish)
                .flatMap(document -> pages.save(name, new PageApi.SavePageRequest(
                    version, document, "ai"), actor))
                .map(this::summary);
        });
    }

    /**
     * Pages without the theme layout are checked against the standalone context rather than the
     * current theme.
     */
    private Mono<ThemeStyleContext> theme(boolean themeLayout) {
        return themeLayout ? themes.current() : Mono.just(ThemeStyleContext.standalone());
    }

    /**
     * Fails with SITE_URL_UNAVAILABLE before any lookup when baseUrl yields nothing, since a
     * preview link needs an absolute URL.
     */
    private Mono<Map<String, Object>> preview(Map<String, Object> args, String actor) {
        var baseUrl = baseUrl();
        if (baseUrl == null) {
            return Mono.error(new McpToolException("SITE_URL_UNAVAILABLE",
                "Configure Halo's absolute external URL before issuing a preview"));
        }
        return pages.get(string(args, "name")).map(detail -> {
            checkVersion(detail, version(args));
            // The caller must name the draft revision it last saw; a different current draft is a
            // 409, so the preview always matches what they saved.
            if (!detail.page().draftRevision().equals(string(args, "expectedDraftRevision"))) {
                throw conflict();
            }
            var ticket = previews.issue(detail.page(), actor);
            // The link is the base URL followed by /preview/ai-page-builder/ and the ticket token.
            return Map.<String, Object>of(
                "name", detail.page().name(),
                "version", detail.page().version(),
                "draftRevision", detail.page().draftRevision(),
                "previewUrl", baseUrl + "/preview/ai-page-builder/" + ticket.token(),
                "expiresAt", ticket.expiresAt().toString());
        });
    }

    /**
     * For slug "about" this adds publicPath "/about" and, when baseUrl yields a value, publicUrl
     * made of that base URL plus "/about".
     */
    private Map<String, Object> summary(PageApi.PageDetail detail) {
        var response = map(detail.page());
        response.put("mode", detail.document().mode());
        if (detail.page().slug() != null) {
            var path = "/" + detail.page().slug();
            response.put("publicPath", path);
            var baseUrl = baseUrl();
            if (baseUrl != null) {
                response.put("publicUrl", baseUrl + path);
            }
        }
        return response;
    }

    // Only a plain absolute http(s) URL is usable; trailing slashes are stripped
    private String baseUrl() {
        var external = urls.getRaw();
        if (external == null) {
            return null;
        }
        // A scheme other than http or https, a missing host, user info, a query or a fragment
        // gives null, which omits publicUrl and blocks previews; "/+$" removes every trailing
        // slash, so a base ending in "//" loses both.
        var uri = URI.create(external.toExternalForm());
        if (!List.of("http", "https").contains(uri.getScheme())
            || uri.getHost() == null
            || uri.getUserInfo() != null
            || uri.getQuery() != null
            || uri.getFragment() != null) {
            return null;
        }
        return uri.toASCIIString().replaceAll("/+$", "");
    }

    /**
     * Requires an exact match with the page version; any difference is a 409.
     */
    private static void checkVersion(PageApi.PageDetail detail, Long expected) {
        if (!Objects.equals(detail.page().version(), expected)) {
            throw conflict();
        }
    }

    private static ResponseStatusException conflict() {
        return new ResponseStatusException(HttpStatus.CONFLICT,
            "Page changed; reload before continuing");
    }

    /**
     * Converted through Jackson and copied into a LinkedHashMap so callers can put extra keys into
     * the result.
     */
    private static Map<String, Object> map(Object value) {
        return new LinkedHashMap<>(Json.MAPPER.convertValue(value, Map.class));
    }

    private static String field(Map<String, ?> source, String key, String fallback) {
        if (!source.containsKey(key)) {
            return fallback;
        }
        if (source.get(key) instanceof String value) {
            return value;
        }
        throw new IllegalArgumentException(key + " must be a string");
    }

    /**
     * Null, non-string, empty and blank values all fail with "<key> is required".
     */
    private static String string(Map<String, Object> source, String key) {
        if (source.get(key) instanceof String value && !value.isBlank()) {
            return value;
        }
        throw new IllegalArgumentException(key + " is required");
    }

    /**
     * 3 and 3.0 both give 3, while 3.5 or a value beyond the long range throws
     * ArithmeticException, which the handler reports as INVALID_ARGUMENT.
     */
    private static Long version(Map<String, Object> source) {
        if (source.get("expectedVersion") instanceof Number value) {
            return new BigDecimal(value.toString()).longValueExact();
        }
        throw new IllegalArgumentException("expectedVersion is required");
    }

    /**
     * "2" and 2.0 give 2 and 2.5 throws ArithmeticException; "abc" throws NumberFormatException,
     * an IllegalArgumentException, so its message reaches the caller.
     */
    private static int integer(Map<String, Object> source, String key, int fallback) {
        return source.containsKey(key)
            ? new BigDecimal(source.get(key).toString()).intValueExact() : fallback;
    }
}
