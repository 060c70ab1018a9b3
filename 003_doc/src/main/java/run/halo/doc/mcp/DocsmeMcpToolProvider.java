/*
 * Exposes Docsme projects, versions, document trees, search and document content as MCP tools,
 * along with commands that create, edit, move and publish documents. tools() returns eleven
 * definitions, each built by tool(), which wires the JSON-like input and output schemas, an
 * authentication check and a handler into one McpToolDefinition. Every handler reads its arguments
 * through the static validators, calls the extension client or a service, and flattens the
 * entities into ordered maps. Each handler runs inside result(), which defers the work and turns
 * any failure into an McpToolException with a stable code. Mutating tools also need a licensed
 * status before their handler runs.
 */
package run.halo.doc.mcp;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.data.domain.Sort;
import org.springframework.security.authentication.AuthenticationTrustResolver;
import org.springframework.security.authentication.AuthenticationTrustResolverImpl;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.ListOptions;
import run.halo.app.extension.PageRequestImpl;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.search.HaloDocument;
import run.halo.app.search.SearchOption;
import run.halo.app.search.SearchService;
import run.halo.doc.CheckLicense;
import run.halo.doc.extensions.Doc;
import run.halo.doc.extensions.DocTree;
import run.halo.doc.extensions.Project;
import run.halo.doc.extensions.ProjectVersion;
import run.halo.doc.infra.NotFoundException;
import run.halo.doc.model.Content;
import run.halo.doc.model.DocTreeIdentity;
import run.halo.doc.service.DocService;
import run.halo.doc.service.DocTreeLister;
import run.halo.doc.service.EntitlementService;
import run.halo.doc.service.ProjectVersionLister;
import run.halo.doc.theme.DocTreeRouteMap;
import run.halo.doc.topology.DocTreeTopology;
import run.halo.doc.utils.DocTreeUtils;
import run.halo.mcpserver.api.McpToolAnnotations;
import run.halo.mcpserver.api.McpToolDefinition;
import run.halo.mcpserver.api.McpToolException;
import run.halo.mcpserver.api.McpToolInvocation;
import run.halo.mcpserver.api.McpToolProvider;
import run.halo.mcpserver.api.McpToolResult;

/**
 * Complete Docsme-owned MCP capability surface.
 */
class DocsmeMcpToolProvider implements McpToolProvider {

    /**
     * Wire names of the tools; each one is the name under which tool() registers a definition, so
     * renaming a value changes the public tool name that clients call.
     */
    static final String LIST_PROJECTS = "list_projects";
    static final String LIST_VERSIONS = "list_project_versions";
    static final String LIST_TREE = "list_document_tree";
    static final String SEARCH = "search_documents";
    static final String GET = "get_document";
    static final String CREATE_FOLDER = "create_folder";
    static final String CREATE_DOCUMENT = "create_document";
    static final String UPDATE_DOCUMENT = "update_document";
    static final String UPDATE_METADATA = "update_document_metadata";
    static final String MOVE_DOCUMENT = "move_document";
    static final String SET_PUBLISH_STATE = "set_document_publish_state";

    /**
     * Paging bounds for list_projects: the size argument defaults to 20 and integer() rejects
     * anything above 100 rather than clamping it.
     */
    private static final int DEFAULT_PAGE_SIZE = 20;
    private static final int MAX_PAGE_SIZE = 100;
    /**
     * Result-count bounds for search_documents; a limit of 51 or more is rejected before the
     * search service is called.
     */
    private static final int DEFAULT_SEARCH_LIMIT = 10;
    private static final int MAX_SEARCH_LIMIT = 50;
    /**
     * 64 * 1024 = 65536 characters serves both as the default chunk length and as the largest
     * limit get_document accepts, so a single call never returns a longer slice.
     */
    private static final int DEFAULT_CONTENT_LIMIT = 64 * 1024;
    /**
     * Only search index entries of this type are requested, so other indexed content never shows
     * up in search_documents results.
     */
    private static final String DOCUMENT_TYPE = "doc.halo.run";
    /**
     * Shared, stateless resolver used by authenticated() to decide whether the current
     * Authentication counts as a real login.
     */
    private static final AuthenticationTrustResolver
        AUTHENTICATION_TRUST_RESOLVER = new AuthenticationTrustResolverImpl();
    /**
     * CREATE and UPDATE are single shared instances, and tool() compares annotations to them by
     * reference to decide which tools need a licence, so mutating tools must pass exactly these
     * objects.
     */
    private static final McpToolAnnotations CREATE =
        new McpToolAnnotations(false, false, false, false, "Create");
    private static final McpToolAnnotations UPDATE =
        new McpToolAnnotations(false, false, false, false, "Update");

    /**
     * Collaborators passed in through the constructor; none of them is replaced after
     * construction, and the provider keeps no other state between calls.
     */
    private final ReactiveExtensionClient client;
    private final ProjectVersionLister projectVersionLister;
    private final DocTreeLister docTreeLister;
    private final SearchService searchService;
    private final DocService docService;
    private final DocTreeRouteMap routeMap;
    private final DocumentCommandService commandService;
    private final EntitlementService entitlements;

    DocsmeMcpToolProvider(ReactiveExtensionClient client,
        ProjectVersionLister projectVersionLister,
        DocTreeLister docTreeLister, SearchService searchService,
        DocService docService,
        DocTreeRouteMap routeMap, DocumentCommandService commandService,
        EntitlementService entitlements) {
        this.client = client;
        this.projectVersionLister = projectVersionLister;
        this.docTreeLister = docTreeLister;
        this.searchService = searchService;
        this.docService = docService;
        this.routeMap = routeMap;
        this.commandService = commandService;
        this.entitlements = entitlements;
    }

    @Override
    public Flux<McpToolDefinition> tools() {
        // Order here sets the order in which clients see the tools: five read-only tools first,
        // then the six mutations that carry the CREATE or UPDATE annotations.
        return Flux.just(listProjectsTool(), listVersionsTool(), listTreeTool(),
            searchTool(), getTool(), createFolderTool(), createDocumentTool(),
            updateDocumentTool(), updateMetadataTool(), moveDocumentTool(),
            setPublishStateTool());
    }

    private McpToolDefinition listProjectsTool() {
        // Each definition passes an English title and description followed by a display title and
        // display description given as Unicode escapes. The input schema allows only page and
        // size, both optional.
        return tool(LIST_PROJECTS, "List Docsme projects",
            "List documentation projects with deterministic pagination.",
            "\u67e5\u8be2\u6587\u6863\u9879\u76ee",
            "\u5206\u9875\u67e5\u8be2 Docsme \u6587\u6863\u9879\u76ee\u3002",
            objectSchema(map(
                    "page", integerSchema(1, null, 1),
                    "size", integerSchema(1, MAX_PAGE_SIZE, DEFAULT_PAGE_SIZE)),
                List.of()),
            listProjectsOutputSchema(), McpToolAnnotations.readOnly("List Docsme projects"),
            this::listProjects);
    }

    private McpToolDefinition listVersionsTool() {
        // projectName is the only property and it is required; additionalProperties is false, so
        // any other argument fails schema validation.
        return tool(LIST_VERSIONS, "List Docsme project versions",
            "List every documentation version belonging to one project.",
            "\u67e5\u8be2\u9879\u76ee\u7248\u672c",
            "\u67e5\u8be2\u6307\u5b9a Docsme \u9879\u76ee\u7684\u5168\u90e8\u7248\u672c\u3002",
            objectSchema(map("projectName", stringSchema(1, null)),
                List.of("projectName")), listVersionsOutputSchema(),
            McpToolAnnotations.readOnly("List Docsme project versions"), this::listVersions);
    }

    private McpToolDefinition listTreeTool() {
        // Takes the name of a project version and returns every tree node of that version in a
        // single response, with no paging.
        return tool(LIST_TREE, "List Docsme document tree",
            "List the complete flat document tree for one project version.",
            "\u67e5\u8be2\u6587\u6863\u6811",
            "\u67e5\u8be2\u6307\u5b9a\u7248\u672c\u7684\u5b8c\u6574\u6241\u5e73\u6587\u6863\u6811\u3002",
            objectSchema(map("versionName", stringSchema(1, null)),
                List.of("versionName")), listTreeOutputSchema(),
            McpToolAnnotations.readOnly("List Docsme document tree"), this::listTree);
    }

    private McpToolDefinition searchTool() {
        // Only query is required; the three optional name filters become search categories in
        // search(), and limit is bounded by MAX_SEARCH_LIMIT.
        return tool(SEARCH, "Search released Docsme documents",
            "Search indexed released documentation with optional project, version, "
                + "and language filters.",
            "\u641c\u7d22\u5df2\u53d1\u5e03\u6587\u6863",
            "\u641c\u7d22\u5df2\u8fdb\u5165\u7d22\u5f15\u7684 Docsme "
                + "\u5df2\u53d1\u5e03\u6587\u6863\u3002",
            objectSchema(map(
                    "query", stringSchema(1, null),
                    "projectName", stringSchema(1, null),
                    "versionName", stringSchema(1, null),
                    "language", stringSchema(1, null),
                    "limit", integerSchema(1, MAX_SEARCH_LIMIT,
                        DEFAULT_SEARCH_LIMIT)), List.of("query")),
            searchOutputSchema(), McpToolAnnotations.readOnly("Search released Docsme documents"),
            this::search);
    }

    private McpToolDefinition getTool() {
        // Neither docName nor path is listed as required, because resolveDocName() enforces that
        // exactly one of them is given. version and format default to HEAD and RAW, and offset and
        // limit define the character window that is returned.
        return tool(GET, "Read a Docsme document",
            "Read a bounded RAW or RENDERED chunk from a document HEAD or RELEASE snapshot.",
            "\u8bfb\u53d6\u6587\u6863",
            "\u5206\u6bb5\u8bfb\u53d6 Docsme \u6587\u6863\u8349\u7a3f\u6216\u53d1\u5e03\u7248\u672c\u7684"
                + "\u539f\u6587\u6216\u6e32\u67d3\u5185\u5bb9\u3002",
            objectSchema(map(
                    "docName", stringSchema(1, null),
                    "path", stringSchema(1, null),
                    "version", enumSchema(ContentVersion.class,
                        ContentVersion.HEAD.name()),
                    "format", enumSchema(ContentFormat.class, ContentFormat.RAW.name()),
                    "offset", integerSchema(0, null, 0),
                    "limit", integerSchema(1, DEFAULT_CONTENT_LIMIT,
                        DEFAULT_CONTENT_LIMIT)), List.of()),
            documentOutputSchema(), McpToolAnnotations.readOnly("Read a Docsme document"),
            this::getDocument);
    }

    /**
     * parentName and description are optional and languageRoot defaults to false; the three
     * required fields and all of these pass straight into a CreateFolder command.
     */
    private McpToolDefinition createFolderTool() {
        return tool(CREATE_FOLDER, "Create a Docsme folder",
            "Append a folder or root language folder to one project version.",
            "\u521b\u5efa\u6587\u6863\u76ee\u5f55",
            "\u5728\u6307\u5b9a\u7248\u672c\u4e0b\u8ffd\u52a0\u666e\u901a\u76ee\u5f55\u6216"
                + "\u6839\u7ea7\u8bed\u8a00\u76ee\u5f55\u3002",
            objectSchema(map(
                    "versionName", stringSchema(1, null),
                    "parentName", stringSchema(1, null),
                    "title", stringSchema(1, null),
                    "slug", stringSchema(1, null),
                    "description", stringSchema(0, null),
                    "languageRoot", booleanSchema(false)),
                List.of("versionName", "title", "slug")), mutationOutputSchema(),
            CREATE, this::createFolder);
    }

    /**
     * raw is required but may be empty, since its minLength is 0; its maximum comes from
     * DocumentCommandService.MAX_RAW_CHARS. rawType is advertised by its lowercase value, with
     * markdown as the default.
     */
    private McpToolDefinition createDocumentTool() {
        return tool(CREATE_DOCUMENT, "Create a Docsme document",
            "Create an unpublished HTML or Markdown document with its initial snapshot.",
            "\u521b\u5efa\u6587\u6863",
            "\u521b\u5efa\u5305\u542b\u521d\u59cb HTML \u6216 Markdown \u5185\u5bb9\u7684"
                + " Docsme \u8349\u7a3f\u3002",
            objectSchema(map(
                    "versionName", stringSchema(1, null),
                    "parentName", stringSchema(1, null),
                    "title", stringSchema(1, null),
                    "slug", stringSchema(1, null),
                    "description", stringSchema(0, null),
                    "raw", stringSchema(0, DocumentCommandService.MAX_RAW_CHARS),
                    "rawType", enumSchema(RawType.class, RawType.MARKDOWN.value)),
                List.of("versionName", "title", "slug", "raw")), mutationOutputSchema(),
            CREATE, this::createDocument);
    }

    /**
     * rawType has no default here because updateDocument() falls back to the raw type of the
     * current head snapshot when it is omitted. expectedHeadSnapshot is passed on with the new
     * content to updateHeadContent.
     */
    private McpToolDefinition updateDocumentTool() {
        return tool(UPDATE_DOCUMENT, "Replace a Docsme document draft",
            "Replace the complete draft body if the expected head snapshot still matches.",
            "\u66f4\u65b0\u6587\u6863\u5185\u5bb9",
            "\u5728\u8349\u7a3f\u5feb\u7167\u672a\u53d8\u5316\u65f6\u5b8c\u6574\u66ff\u6362"
                + " HTML \u6216 Markdown \u5185\u5bb9\u3002",
            objectSchema(map(
                    "docName", stringSchema(1, null),
                    "expectedHeadSnapshot", stringSchema(1, null),
                    "raw", stringSchema(0, DocumentCommandService.MAX_RAW_CHARS),
                    "rawType", enumSchema(RawType.class, null)),
                List.of("docName", "expectedHeadSnapshot", "raw")), mutationOutputSchema(),
            UPDATE, this::updateDocument);
    }

    /**
     * expectedVersion has a minimum of 0 and no default; title, slug and description are optional,
     * and are sent as null when absent.
     */
    private McpToolDefinition updateMetadataTool() {
        return tool(UPDATE_METADATA, "Update Docsme document metadata",
            "Update document title, slug, or description if its Extension version still matches.",
            "\u66f4\u65b0\u6587\u6863\u4fe1\u606f",
            "\u5728\u8d44\u6e90\u7248\u672c\u672a\u53d8\u5316\u65f6\u66f4\u65b0\u6587\u6863\u6807\u9898\u3001"
                + "\u522b\u540d\u6216\u63cf\u8ff0\u3002",
            objectSchema(map(
                    "docTreeName", stringSchema(1, null),
                    "expectedVersion", integerSchema(0, null, null),
                    "title", stringSchema(1, null),
                    "slug", stringSchema(1, null),
                    "description", stringSchema(0, null)),
                List.of("docTreeName", "expectedVersion")), mutationOutputSchema(),
            UPDATE, this::updateMetadata);
    }

    /**
     * Besides docTreeName, only expectedVersion and an optional parentName are accepted; both
     * names and the version go into a MoveDocument command.
     */
    private McpToolDefinition moveDocumentTool() {
        return tool(MOVE_DOCUMENT, "Move a Docsme document",
            "Append a document to another folder or the root of its current version.",
            "\u79fb\u52a8\u6587\u6863",
            "\u5c06\u6587\u6863\u8ffd\u52a0\u5230\u5f53\u524d\u7248\u672c\u7684\u53e6\u4e00\u4e2a"
                + "\u76ee\u5f55\u6216\u6839\u76ee\u5f55\u3002",
            objectSchema(map(
                    "docTreeName", stringSchema(1, null),
                    "expectedVersion", integerSchema(0, null, null),
                    "parentName", stringSchema(1, null)),
                List.of("docTreeName", "expectedVersion")), mutationOutputSchema(),
            UPDATE, this::moveDocument);
    }

    /**
     * published has no default and is required, so a caller must state the target state explicitly
     * together with the expected head snapshot.
     */
    private McpToolDefinition setPublishStateTool() {
        return tool(SET_PUBLISH_STATE, "Set Docsme document publish state",
            "Publish the expected draft snapshot or unpublish the document.",
            "\u4fee\u6539\u6587\u6863\u53d1\u5e03\u72b6\u6001",
            "\u5728\u8349\u7a3f\u5feb\u7167\u672a\u53d8\u5316\u65f6\u53d1\u5e03\u6216\u53d6\u6d88"
                + "\u53d1\u5e03 Docsme \u6587\u6863\u3002",
            objectSchema(map(
                    "docName", stringSchema(1, null),
                    "expectedHeadSnapshot", stringSchema(1, null),
                    "published", booleanSchema(null)),
                List.of("docName", "expectedHeadSnapshot", "published")),
            mutationOutputSchema(), UPDATE, this::setPublishState);
    }

    /**
     * Pages through all projects with page starting at 1 and returns the page's items together
     * with the paging fields copied from the list result.
     */
    private Mono<McpToolResult> listProjects(McpToolInvocation invocation) {
        return result(() -> {
            Map<String, Object> args = invocation.arguments();
            // Validated against the same bounds as the schema, so a call that skips schema checks
            // still gets INVALID_ARGUMENT for page 0 or size 101.
            int page = integer(args, "page", 1, 1, Integer.MAX_VALUE);
            int size = integer(args, "size", DEFAULT_PAGE_SIZE, 1, MAX_PAGE_SIZE);
            // Sorting by creation time and then by name gives a stable total order, so consecutive
            // pages neither repeat nor skip projects when two projects share a timestamp.
            return client.listBy(Project.class, new ListOptions(),
                    PageRequestImpl.of(page, size,
                        Sort.by(Sort.Order.asc("metadata.creationTimestamp"),
                            Sort.Order.asc("metadata.name"))))
                .map(projects -> map(
                    "items", projects.getItems().stream().map(this::project).toList(),
                    "page", projects.getPage(),
                    "size", projects.getSize(),
                    "total", projects.getTotal(),
                    "totalPages", projects.getTotalPages(),
                    "hasNext", projects.hasNext()));
        });
    }

    /**
     * Returns every version of a project as items, together with a total equal to the number of
     * items returned.
     */
    private Mono<McpToolResult> listVersions(McpToolInvocation invocation) {
        return result(() -> {
            String projectName = requiredString(invocation.arguments(), "projectName");
            // The project lookup runs first and thenMany waits for it, so an error from that
            // lookup ends the call before any versions are listed; the lookup's value itself is
            // dropped.
            return client.get(Project.class, projectName)
                .thenMany(projectVersionLister.listByProjectName(projectName))
                .map(this::version).collectList()
                .map(items -> map("items", items, "total", items.size()));
        });
    }

    /**
     * Loads every tree node of a version, then derives parent names and paths from the whole set
     * rather than from each node alone.
     */
    private Mono<McpToolResult> listTree(McpToolInvocation invocation) {
        return result(() -> {
            String versionName = requiredString(invocation.arguments(), "versionName");
            return client.get(ProjectVersion.class, versionName)
                .thenMany(docTreeLister.listByVersion(versionName)).collectList()
                .map(trees -> {
                    // The topology needs the complete list of nodes at once, which is why the
                    // nodes are collected into a list before any of them is mapped.
                    DocTreeTopology topology = DocTreeTopology.analyze(versionName, trees);
                    List<Map<String, Object>> items = trees.stream()
                        .map(tree -> tree(tree, topology)).toList();
                    return map("items", items, "total", items.size());
                });
        });
    }

    /**
     * Builds a SearchOption from the arguments and maps the hits; results always describe the
     * RELEASE content, because only published, non-recycled entries are requested.
     */
    private Mono<McpToolResult> search(McpToolInvocation invocation) {
        return result(() -> {
            Map<String, Object> args = invocation.arguments();
            SearchOption option = new SearchOption();
            option.setKeyword(requiredString(args, "query"));
            option.setLimit(integer(args, "limit", DEFAULT_SEARCH_LIMIT, 1,
                MAX_SEARCH_LIMIT));
            // These two filters and the type filter are set on every search and cannot be changed
            // by the caller.
            option.setFilterPublished(true);
            option.setFilterRecycled(false);
            option.setIncludeTypes(List.of(DOCUMENT_TYPE));
            // Each given filter adds one prefixed category name; for example, projectName "a"
            // together with language "en" yields ["project:a", "lang:en"].
            ArrayList<String> categories = new ArrayList<>();
            optionalString(args, "projectName")
                .ifPresent(name -> categories.add("project:" + name));
            optionalString(args, "versionName")
                .ifPresent(name -> categories.add("version:" + name));
            optionalString(args, "language")
                .ifPresent(language -> categories.add("lang:" + language));
            // The category filter is only set when at least one filter was given, leaving the
            // option's default in place when there are none.
            if (!categories.isEmpty()) {
                option.setIncludeCategoryNames(categories);
            }
            return searchService.search(option).map(found -> {
                // A null hit list is treated as empty, so items is [] rather than causing a
                // failure.
                List<HaloDocument> hits = Optional.ofNullable(found.getHits())
                    .orElseGet(List::of);
                return map(
                    "items", hits.stream().map(this::searchHit).toList(),
                    "total", Objects.requireNonNullElse(found.getTotal(),
                        (long) hits.size()),
                    "limit", found.getLimit(),
                    "processingTimeMillis", found.getProcessingTimeMillis(),
                    "version", "RELEASE");
            });
        });
    }

    /**
     * Resolves the document, picks the HEAD or RELEASE snapshot, loads that snapshot's content and
     * the document's tree node, then cuts out the requested character window in document().
     */
    private Mono<McpToolResult> getDocument(McpToolInvocation invocation) {
        return result(() -> {
            Map<String, Object> args = invocation.arguments();
            String docName = resolveDocName(args);
            ContentVersion version = enumValue(args, "version",
                ContentVersion.class, ContentVersion.HEAD);
            ContentFormat format = enumValue(args, "format",
                ContentFormat.class, ContentFormat.RAW);
            // Offset may point past the end of the content; document() clamps it rather than
            // rejecting it.
            int offset = integer(args, "offset", 0, 0, Integer.MAX_VALUE);
            int limit = integer(args, "limit", DEFAULT_CONTENT_LIMIT, 1,
                DEFAULT_CONTENT_LIMIT);
            return client.get(Doc.class, docName).flatMap(doc -> {
                // HEAD reads the draft snapshot and RELEASE reads the published one; the chosen
                // name is also echoed back as snapshotName.
                String snapshotName = version == ContentVersion.HEAD
                    ? doc.getSpec().getHeadSnapshot()
                    : doc.getSpec().getReleaseSnapshot();
                // A blank snapshot name, for example an empty release snapshot, returns
                // CONTENT_UNAVAILABLE before any content is loaded.
                if (StringUtils.isBlank(snapshotName)) {
                    return Mono.error(new McpToolException("CONTENT_UNAVAILABLE",
                        version + " content is unavailable"));
                }
                // The tree node is fetched only after the content, and supplies the title, slug
                // and docTreeVersion shown in the response.
                return docService.getContent(docName, snapshotName)
                    .flatMap(content -> client.get(DocTree.class,
                        doc.getSpec().getDocTreeName()).map(tree -> document(doc, tree,
                        snapshotName, content, version, format, offset, limit)));
            });
        });
    }

    /**
     * All argument checks run inside result(), so a bad argument becomes an error signal rather
     * than a thrown exception.
     */
    private Mono<McpToolResult> createFolder(McpToolInvocation invocation) {
        return result(() -> {
            Map<String, Object> args = invocation.arguments();
            DocumentCommandService.CreateFolder command =
                new DocumentCommandService.CreateFolder(requiredString(args,
                    "versionName"), nullableString(args, "parentName"),
                    requiredString(args, "title"), requiredString(args, "slug"),
                    nullableString(args, "description"),
                    booleanValue(args, "languageRoot", false));
            // The command service returns the new tree node; mutation(tree) fills docName from
            // that node and leaves both snapshots null.
            return commandService.createFolder(command).map(this::mutation);
        });
    }

    /**
     * raw is read with string(), which accepts an empty string but rejects a missing value or one
     * that is not a string.
     */
    private Mono<McpToolResult> createDocument(McpToolInvocation invocation) {
        return result(() -> {
            Map<String, Object> args = invocation.arguments();
            DocumentCommandService.CreateDocument command =
                new DocumentCommandService.CreateDocument(requiredString(args,
                    "versionName"), nullableString(args, "parentName"),
                    requiredString(args, "title"), requiredString(args, "slug"),
                    nullableString(args, "description"), string(args, "raw"),
                    enumValue(args, "rawType", RawType.class, RawType.MARKDOWN).value);
            // The command service's result carries both the new tree node and the new document, so
            // the response can include the snapshot names.
            return commandService.createDocument(command)
                .map(created -> mutation(created.docTree(), created.doc()));
        });
    }

    /**
     * Replaces the draft body of an existing document, checked against expectedHeadSnapshot, and
     * then reports the document's tree node.
     */
    private Mono<McpToolResult> updateDocument(McpToolInvocation invocation) {
        return result(() -> {
            Map<String, Object> args = invocation.arguments();
            String docName = requiredString(args, "docName");
            String expectedHead = requiredString(args, "expectedHeadSnapshot");
            String raw = string(args, "raw");
            // The document is loaded first even when rawType is given, so the call fails early if
            // it does not exist.
            return client.get(Doc.class, docName)
                .flatMap(doc -> optionalString(args, "rawType")
                    .map(Mono::just)
                    .orElseGet(() -> docService
                        .getContent(docName, doc.getSpec().getHeadSnapshot())
                        .map(Content::rawType)))
                .map(rawType -> DocumentCommandService.content(raw, rawType))
                .flatMap(content -> docService.updateHeadContent(docName,
                    expectedHead, content))
                .flatMap(updated -> client.get(DocTree.class,
                        updated.getDoc().getSpec().getDocTreeName())
                    .map(tree -> mutation(tree, updated.getDoc())));
        });
    }

    /**
     * expectedVersion is required through longValue(), which rejects null, negative and fractional
     * numbers.
     */
    private Mono<McpToolResult> updateMetadata(McpToolInvocation invocation) {
        return result(() -> {
            Map<String, Object> args = invocation.arguments();
            DocumentCommandService.UpdateMetadata command =
                new DocumentCommandService.UpdateMetadata(requiredString(args,
                    "docTreeName"), longValue(args, "expectedVersion"),
                    nullableString(args, "title"), nullableString(args, "slug"),
                    nullableString(args, "description"));
            return commandService.updateMetadata(command).map(this::mutation);
        });
    }

    /**
     * parentName may be null; the command service decides where a document goes when no parent is
     * given.
     */
    private Mono<McpToolResult> moveDocument(McpToolInvocation invocation) {
        return result(() -> {
            Map<String, Object> args = invocation.arguments();
            DocumentCommandService.MoveDocument command =
                new DocumentCommandService.MoveDocument(requiredString(args, "docTreeName"),
                    longValue(args, "expectedVersion"), nullableString(args, "parentName"));
            return commandService.moveDocument(command).map(this::mutation);
        });
    }

    /**
     * Arguments are validated in order: docName, then published, then expectedHeadSnapshot, so the
     * first invalid one is the one reported.
     */
    private Mono<McpToolResult> setPublishState(McpToolInvocation invocation) {
        return result(() -> {
            Map<String, Object> args = invocation.arguments();
            String docName = requiredString(args, "docName");
            return docService.setPublished(docName, requiredBoolean(args, "published"),
                requiredString(args, "expectedHeadSnapshot"))
                .flatMap(doc -> client.get(DocTree.class, doc.getSpec().getDocTreeName())
                    .map(tree -> mutation(tree, doc)));
        });
    }

    /**
     * Accepts either a document name or a public path. A path is decoded and looked up in the
     * route map, and must point to a DOC node that has a document name.
     */
    private String resolveDocName(Map<String, Object> args) {
        Optional<String> name = optionalString(args, "docName");
        Optional<String> path = optionalString(args, "path");
        // Equal presence means both or neither were given; for example, {docName:"a", path:"/x"}
        // and {} are both rejected.
        if (name.isPresent() == path.isPresent()) {
            throw new McpToolException("INVALID_ARGUMENT",
                "Exactly one of docName or path is required");
        }
        if (name.isPresent()) {
            return name.get();
        }
        // orElseThrow cannot fail here, because the check above guarantees a path whenever no name
        // is present.
        DocTreeIdentity identity =
            routeMap.get(DocTreeUtils.decodePermalink(path.orElseThrow()));
        if (identity == null) {
            throw new McpToolException("NOT_FOUND", "Document path was not found");
        }
        // A path that resolves to a folder node, or to a node without a document name, gets
        // NOT_A_DOCUMENT instead of NOT_FOUND.
        if (!DocTree.Type.DOC.name().equals(identity.getType()) ||
            StringUtils.isBlank(identity.getDocName())) {
            throw new McpToolException("NOT_A_DOCUMENT",
                "The path does not identify a document");
        }
        return identity.getDocName();
    }

    /**
     * Builds the get_document response. The offset and limit count Java chars in the selected
     * text, and hasMore tells the caller whether to ask for the next window.
     */
    private Map<String, Object> document(Doc doc, DocTree tree, String snapshotName,
        Content content, ContentVersion version,
        ContentFormat format, int offset, int limit) {
        // RAW returns the source text and RENDERED the rendered text; a null value of either
        // becomes "", so totalChars is 0.
        String value = Objects.requireNonNullElse(
            format == ContentFormat.RAW ? content.raw() : content.content(), "");
        // Both ends are clamped to the length. With a 100-char value, offset 10 and limit 20 give
        // chars 10 to 30 and hasMore true; offset 150 gives start = end = 100, an empty chunk and
        // hasMore false.
        int start = Math.min(offset, value.length());
        int end = Math.min(start + limit, value.length());
        return map(
            "docName", doc.getMetadata().getName(),
            "docTreeName", tree.getMetadata().getName(),
            "title", tree.getSpec().getTitle(),
            "slug", tree.getSpec().getSlug(),
            "rawType", content.rawType(),
            "version", version.name(),
            "format", format.name(),
            "snapshotName", snapshotName,
            "headSnapshot", doc.getSpec().getHeadSnapshot(),
            "releaseSnapshot", doc.getSpec().getReleaseSnapshot(),
            "docTreeVersion", tree.getMetadata().getVersion(),
            "published", doc.getSpec().isPublish(),
            "content", value.substring(start, end),
            "offset", start,
            "limit", limit,
            "totalChars", value.length(),
            "hasMore", end < value.length());
    }

    /**
     * Used when only a tree node is available, for example a new folder, so the document fields
     * come out empty.
     */
    private Map<String, Object> mutation(DocTree tree) {
        return mutation(tree, null);
    }

    /**
     * Shared response for all six mutations. With no document, docName comes from the tree node,
     * both snapshots are null and published is false. reconciliationPending is always true.
     */
    private Map<String, Object> mutation(DocTree tree, Doc doc) {
        return map(
            "docTreeName", tree.getMetadata().getName(),
            "docName", doc == null ? tree.getSpec().getDocName()
                : doc.getMetadata().getName(),
            "docTreeVersion", tree.getMetadata().getVersion(),
            "headSnapshot", doc == null ? null : doc.getSpec().getHeadSnapshot(),
            "releaseSnapshot", doc == null ? null : doc.getSpec().getReleaseSnapshot(),
            "published", doc != null && doc.getSpec().isPublish(),
            "reconciliationPending", true);
    }

    /**
     * A missing preferred version reference becomes null rather than failing; totalDocs and
     * permalink are read from the status.
     */
    private Map<String, Object> project(Project project) {
        Project.VersionRef preferred = project.getSpec().getPreferredVersionRef();
        return map(
            "name", project.getMetadata().getName(),
            "displayName", project.getSpec().getDisplayName(),
            "slug", project.getSpec().getSlug(),
            "description", project.getSpec().getDescription(),
            "preferredVersionName", preferred == null ? null : preferred.getName(),
            "preferredLanguage", project.getSpec().getPreferredLanguage(),
            "totalDocs", project.getStatus().getTotalDocs(),
            "permalink", project.getStatus().getPermalink());
    }

    /**
     * publishedAt is turned into an ISO-8601 string by instant(), and is null when unset; ready
     * comes from the status readiness flag.
     */
    private Map<String, Object> version(ProjectVersion version) {
        return map(
            "name", version.getMetadata().getName(),
            "projectName", version.getSpec().getProjectName(),
            "slug", version.getSpec().getSlug(),
            "published", version.getSpec().isPublish(),
            "publishedAt", instant(version.getSpec().getPublishedAt()),
            "parentVersion", version.getSpec().getParentVersion(),
            "ready", version.getStatus().isReadiness(),
            "permalink", version.getStatus().getPermalink());
    }

    /**
     * Parent name and path come from the topology projection rather than from the node itself. A
     * node with no projection entry throws NoSuchElementException, which toolError() reports as
     * NOT_FOUND.
     */
    private Map<String, Object> tree(DocTree tree, DocTreeTopology topology) {
        DocTreeTopology.ProjectionEntry entry = topology.projection()
            .entry(tree.getMetadata().getName()).orElseThrow();
        return map(
            "name", tree.getMetadata().getName(),
            "docName", tree.getSpec().getDocName(),
            "parentName", entry.parentName(),
            "path", entry.topologyPath(),
            "type", tree.getSpec().getType().name(),
            "priority", tree.getSpec().getPriority(),
            "title", tree.getSpec().getTitle(),
            "slug", tree.getSpec().getSlug(),
            "description", tree.getSpec().getDescription(),
            "published", tree.getStatus().getPublished(),
            "permalink", tree.getStatus().getPermalink(),
            "version", tree.getMetadata().getVersion());
    }

    /**
     * The index metadata name is reported as docName and the description as excerpt; null
     * categories become an empty list.
     */
    private Map<String, Object> searchHit(HaloDocument document) {
        return map(
            "docName", document.getMetadataName(),
            "title", document.getTitle(),
            "excerpt", document.getDescription(),
            "permalink", document.getPermalink(),
            "categories", Objects.requireNonNullElse(document.getCategories(), List.of()),
            "published", document.isPublished(),
            "version", "RELEASE",
            "updatedAt", instant(document.getUpdateTimestamp()));
    }

    /**
     * Mono.defer runs the supplier only on subscription, so exceptions thrown while reading
     * arguments become error signals that onErrorMap can translate, just like failures from the
     * services.
     */
    private Mono<McpToolResult> result(Supplier<Mono<Map<String, Object>>> action) {
        return Mono.defer(action).map(McpToolResult::success)
            .onErrorMap(this::toolError);
    }

    /**
     * Checks run in order: tool errors pass unchanged and command errors keep their own code,
     * while lock conflicts and missing entities get CONFLICT and NOT_FOUND. Every other failure
     * becomes OPERATION_FAILED.
     */
    private Throwable toolError(Throwable error) {
        if (error instanceof McpToolException) {
            return error;
        }
        if (error instanceof DocumentCommandService.CommandException command) {
            return new McpToolException(command.code(), command.getMessage(), command);
        }
        if (error instanceof OptimisticLockingFailureException) {
            return new McpToolException("CONFLICT", error.getMessage(), error);
        }
        // NoSuchElementException is included because lookups such as the topology entry in tree()
        // signal a missing entity this way.
        if (error instanceof NotFoundException || error instanceof NoSuchElementException) {
            return new McpToolException("NOT_FOUND", error.getMessage(), error);
        }
        // The fixed message hides the underlying error text from the caller; the original error is
        // still attached as the cause.
        return new McpToolException("OPERATION_FAILED",
            "Docsme operation failed", error);
    }

    /**
     * Assembles one tool definition. Every tool gets the same authentication check; only tools
     * annotated with CREATE or UPDATE also check the licence before their handler runs.
     */
    private McpToolDefinition tool(String name, String title, String description,
        String displayTitle, String displayDescription,
        Map<String, Object> inputSchema,
        Map<String, Object> outputSchema, McpToolAnnotations annotations,
        Function<McpToolInvocation, Mono<McpToolResult>> handler) {
        return McpToolDefinition.builder().name(name).title(title)
            .description(description).displayTitle(displayTitle)
            .displayDescription(displayDescription).inputSchema(inputSchema)
            .outputSchema(outputSchema)
            .annotations(annotations).permission(this::authenticated)
            .handler(invocation -> {
                // Read-only tools skip the licence lookup entirely, so they keep working whatever
                // the licence status is.
                if (annotations != CREATE && annotations != UPDATE) {
                    return handler.apply(invocation);
                }
                // The status is fetched again on every mutating call; any status other than
                // LICENSED gives LICENSE_REQUIRED and the handler is never invoked.
                return entitlements.licenseStatus().flatMap(status -> {
                    if (status != CheckLicense.Status.LICENSED) {
                        return Mono.error(new McpToolException("LICENSE_REQUIRED",
                            "Activate a Docsme license to use MCP mutations"));
                    }
                    return handler.apply(invocation);
                });
            }).build();
    }

    /**
     * An empty security context gives false through defaultIfEmpty; the trust resolver also
     * reports anonymous authentications as not authenticated.
     */
    private Mono<Boolean> authenticated(McpToolInvocation ignored) {
        return ReactiveSecurityContextHolder.getContext()
            .map(SecurityContext::getAuthentication)
            .map(AUTHENTICATION_TRUST_RESOLVER::isAuthenticated)
            .defaultIfEmpty(false);
    }

    /**
     * Every object schema forbids properties beyond those listed, for inputs and outputs alike.
     */
    private static Map<String, Object> objectSchema(Map<String, Object> properties,
        List<String> required) {
        return map("type", "object", "properties", properties, "required", required,
            "additionalProperties", false);
    }

    /**
     * Describes one project and the paging wrapper; the nullable fields match the values that
     * project() may leave null.
     */
    private static Map<String, Object> listProjectsOutputSchema() {
        Map<String, Object> project = outputSchema(map(
            "name", stringSchema(1, null),
            "displayName", stringSchema(1, null),
            "slug", stringSchema(1, null),
            "description", nullableSchema("string"),
            "preferredVersionName", nullableSchema("string"),
            "preferredLanguage", nullableSchema("string"),
            "totalDocs", integerSchema(0, null, null),
            "permalink", nullableSchema("string")));
        return outputSchema(map(
            "items", arraySchema(project),
            "page", integerSchema(1, null, null),
            "size", integerSchema(0, null, null),
            "total", integerSchema(0, null, null),
            "totalPages", integerSchema(0, null, null),
            "hasNext", booleanSchema(null)));
    }

    /**
     * Shape of one entry produced by version(); publishedAt is nullable because instant() maps an
     * unset time to null.
     */
    private static Map<String, Object> listVersionsOutputSchema() {
        Map<String, Object> version = outputSchema(map(
            "name", stringSchema(1, null),
            "projectName", stringSchema(1, null),
            "slug", stringSchema(1, null),
            "published", booleanSchema(null),
            "publishedAt", nullableSchema("string"),
            "parentVersion", nullableSchema("string"),
            "ready", booleanSchema(null),
            "permalink", nullableSchema("string")));
        return listOutputSchema(version);
    }

    /**
     * type is limited to the TREE and DOC names, and priority has no bounds because it is copied
     * unchanged from the node spec.
     */
    private static Map<String, Object> listTreeOutputSchema() {
        Map<String, Object> tree = outputSchema(map(
            "name", stringSchema(1, null),
            "docName", nullableSchema("string"),
            "parentName", nullableSchema("string"),
            "path", nullableSchema("string"),
            "type", map("type", "string",
                "enum", List.of(DocTree.Type.TREE.name(), DocTree.Type.DOC.name())),
            "priority", integerSchema(null, null, null),
            "title", stringSchema(1, null),
            "slug", stringSchema(1, null),
            "description", nullableSchema("string"),
            "published", nullableSchema("boolean"),
            "permalink", nullableSchema("string"),
            "version", integerSchema(0, null, null)));
        return listOutputSchema(tree);
    }

    /**
     * version is limited to the single value RELEASE, matching the constant written by search()
     * and searchHit().
     */
    private static Map<String, Object> searchOutputSchema() {
        Map<String, Object> hit = outputSchema(map(
            "docName", stringSchema(1, null),
            "title", nullableSchema("string"),
            "excerpt", nullableSchema("string"),
            "permalink", nullableSchema("string"),
            "categories", arraySchema(stringSchema(null, null)),
            "published", booleanSchema(null),
            "version", map("type", "string", "enum", List.of("RELEASE")),
            "updatedAt", nullableSchema("string")));
        return outputSchema(map(
            "items", arraySchema(hit),
            "total", integerSchema(0, null, null),
            "limit", integerSchema(0, null, null),
            "processingTimeMillis", integerSchema(0, null, null),
            "version", map("type", "string", "enum", List.of("RELEASE"))));
    }

    /**
     * headSnapshot is a required string while releaseSnapshot may be null, and limit is capped at
     * DEFAULT_CONTENT_LIMIT, just like the input.
     */
    private static Map<String, Object> documentOutputSchema() {
        return outputSchema(map(
            "docName", stringSchema(1, null),
            "docTreeName", stringSchema(1, null),
            "title", stringSchema(1, null),
            "slug", stringSchema(1, null),
            "rawType", stringSchema(1, null),
            "version", enumSchema(ContentVersion.class, null),
            "format", enumSchema(ContentFormat.class, null),
            "snapshotName", stringSchema(1, null),
            "headSnapshot", stringSchema(1, null),
            "releaseSnapshot", nullableSchema("string"),
            "docTreeVersion", integerSchema(0, null, null),
            "published", booleanSchema(null),
            "content", stringSchema(0, null),
            "offset", integerSchema(0, null, null),
            "limit", integerSchema(1, DEFAULT_CONTENT_LIMIT, null),
            "totalChars", integerSchema(0, null, null),
            "hasMore", booleanSchema(null)));
    }

    /**
     * docName and both snapshots are nullable to fit the folder case of mutation(), where no
     * document is passed.
     */
    private static Map<String, Object> mutationOutputSchema() {
        return outputSchema(map(
            "docTreeName", stringSchema(1, null),
            "docName", nullableSchema("string"),
            "docTreeVersion", integerSchema(0, null, null),
            "headSnapshot", nullableSchema("string"),
            "releaseSnapshot", nullableSchema("string"),
            "published", booleanSchema(null),
            "reconciliationPending", booleanSchema(null)));
    }

    /**
     * Wrapper for the unpaged lists: the items plus a total equal to their count.
     */
    private static Map<String, Object> listOutputSchema(Map<String, Object> itemSchema) {
        return outputSchema(map(
            "items", arraySchema(itemSchema),
            "total", integerSchema(0, null, null)));
    }

    /**
     * Output schemas list every property as required, in the map's insertion order, so nullable
     * fields must still be present, with a null value.
     */
    private static Map<String, Object> outputSchema(Map<String, Object> properties) {
        return objectSchema(properties, List.copyOf(properties.keySet()));
    }

    private static Map<String, Object> arraySchema(Map<String, Object> items) {
        return map("type", "array", "items", items);
    }

    /**
     * Allows either the given JSON type or null, using a type array such as ["string", "null"].
     */
    private static Map<String, Object> nullableSchema(String type) {
        return map("type", List.of(type, "null"));
    }

    /**
     * Either bound may be null to leave it out; the result is a mutable map, so callers can still
     * add keys.
     */
    private static Map<String, Object> stringSchema(Integer minLength,
        Integer maxLength) {
        Map<String, Object> schema = map("type", "string");
        if (minLength != null) {
            schema.put("minLength", minLength);
        }
        if (maxLength != null) {
            schema.put("maxLength", maxLength);
        }
        return schema;
    }

    /**
     * A null argument leaves the matching keyword out; for example, integerSchema(1, 100, 20)
     * yields minimum 1, maximum 100 and default 20.
     */
    private static Map<String, Object> integerSchema(Integer minimum, Integer maximum,
        Integer defaultValue) {
        Map<String, Object> schema = map("type", "integer");
        if (minimum != null) {
            schema.put("minimum", minimum);
        }
        if (maximum != null) {
            schema.put("maximum", maximum);
        }
        if (defaultValue != null) {
            schema.put("default", defaultValue);
        }
        return schema;
    }

    private static Map<String, Object> booleanSchema(Boolean defaultValue) {
        Map<String, Object> schema = map("type", "boolean");
        if (defaultValue != null) {
            schema.put("default", defaultValue);
        }
        return schema;
    }

    /**
     * RawType is listed by its lowercase value, such as "markdown", while other enums use their
     * constant names, such as "HEAD", so the advertised values match what enumValue() accepts.
     */
    private static <E extends Enum<E>> Map<String, Object> enumSchema(Class<E> type,
        String defaultValue) {
        Map<String, Object> schema = map("type", "string", "enum",
            Arrays.stream(type.getEnumConstants()).map(value -> {
                if (value instanceof RawType rawType) {
                    return rawType.value;
                }
                return value.name();
            }).toList());
        if (defaultValue != null) {
            schema.put("default", defaultValue);
        }
        return schema;
    }

    /**
     * Rejects missing values, values that are not strings, and blank strings such as "  ".
     */
    private static String requiredString(Map<String, Object> args, String name) {
        Object value = args.get(name);
        if (value instanceof String text && !StringUtils.isBlank(text)) {
            return text;
        }
        throw new McpToolException("INVALID_ARGUMENT",
            name + " must be a non-empty string");
    }

    /**
     * Unlike requiredString(), this accepts "" and whitespace, which lets raw bodies be empty.
     */
    private static String string(Map<String, Object> args, String name) {
        Object value = args.get(name);
        if (value instanceof String text) {
            return text;
        }
        throw new McpToolException("INVALID_ARGUMENT", name + " must be a string");
    }

    /**
     * Absent means empty, but a present blank string is an error rather than being treated as
     * absent.
     */
    private static Optional<String> optionalString(Map<String, Object> args,
        String name) {
        Object value = args.get(name);
        if (value == null) {
            return Optional.empty();
        }
        if (value instanceof String text && !StringUtils.isBlank(text)) {
            return Optional.of(text);
        }
        throw new McpToolException("INVALID_ARGUMENT",
            name + " must be a non-empty string");
    }

    /**
     * Returns null when absent and any string, including a blank one, when present.
     */
    private static String nullableString(Map<String, Object> args, String name) {
        Object value = args.get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof String text) {
            return text;
        }
        throw new McpToolException("INVALID_ARGUMENT", name + " must be a string");
    }

    /**
     * Returns the default when the argument is absent; otherwise the number must be whole and
     * within [minimum, maximum].
     */
    private static int integer(Map<String, Object> args, String name, int defaultValue,
        int minimum, int maximum) {
        Object value = args.get(name);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Number number) {
            int result = number.intValue();
            // The doubleValue comparison catches fractions and values that overflow int; for
            // example, 2.5 becomes 2, and 2.5 != 2.0, so it is rejected.
            if (result < minimum || result > maximum
                || number.doubleValue() != result) {
                throw new McpToolException("INVALID_ARGUMENT",
                    name + " is outside the allowed range");
            }
            return result;
        }
        throw new McpToolException("INVALID_ARGUMENT", name + " must be an integer");
    }

    /**
     * No default: a missing value fails the instanceof test and is rejected. Fractional and
     * negative numbers are rejected as well.
     */
    private static long longValue(Map<String, Object> args, String name) {
        Object value = args.get(name);
        if (value instanceof Number number && number.longValue() >= 0
            && number.doubleValue() == number.longValue()) {
            return number.longValue();
        }
        throw new McpToolException("INVALID_ARGUMENT",
            name + " must be a non-negative integer");
    }

    /**
     * A missing value gives the default; strings such as "true" are rejected rather than parsed.
     */
    private static boolean booleanValue(Map<String, Object> args, String name,
        boolean defaultValue) {
        Object value = args.get(name);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Boolean result) {
            return result;
        }
        throw new McpToolException("INVALID_ARGUMENT", name + " must be a boolean");
    }

    /**
     * null fails the instanceof test, so a missing argument is reported the same way as a wrong
     * type.
     */
    private static boolean requiredBoolean(Map<String, Object> args, String name) {
        if (args.get(name) instanceof Boolean value) {
            return value;
        }
        throw new McpToolException("INVALID_ARGUMENT", name + " must be a boolean");
    }

    /**
     * Returns the default for a missing value; any other value must be a string that names a
     * constant.
     */
    private static <E extends Enum<E>> E enumValue(Map<String, Object> args,
        String name, Class<E> type, E defaultValue) {
        Object value = args.get(name);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof String text) {
            // RawType is matched case-insensitively on its lowercase value through RawType.from(),
            // which raises its own INVALID_ARGUMENT message.
            if (type == RawType.class) {
                return type.cast(RawType.from(text));
            }
            try {
                // Other enums are matched by upper-casing with the root locale; for example,
                // "rendered" becomes RENDERED, whatever the server's default locale is.
                return Enum.valueOf(type, text.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException error) {
                throw new McpToolException("INVALID_ARGUMENT",
                    name + " is unsupported", error);
            }
        }
        throw new McpToolException("INVALID_ARGUMENT", name + " must be a string");
    }

    /**
     * Null-safe conversion to ISO-8601 text, so optional timestamps appear as null in responses.
     */
    private static String instant(Instant value) {
        return value == null ? null : value.toString();
    }

    /**
     * Builds a map from alternating keys and values. LinkedHashMap keeps insertion order, which
     * sets the order of the required list, and it accepts the null values that many responses
     * carry.
     */
    private static Map<String, Object> map(Object... values) {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        // Keys must be Strings and the argument count must be even, or the cast or the index + 1
        // access fails.
        for (int index = 0; index < values.length; index += 2) {
            result.put((String) values[index], values[index + 1]);
        }
        return result;
    }

    /**
     * Selects which document snapshot get_document reads; HEAD is the default.
     */
    private enum ContentVersion {
        HEAD,
        RELEASE
    }

    /**
     * Selects the source text or the rendered text of a snapshot; RAW is the default.
     */
    private enum ContentFormat {
        RAW,
        RENDERED
    }

    /**
     * Each constant carries the lowercase value used in schemas and passed to the command service.
     */
    private enum RawType {
        HTML("html"),
        MARKDOWN("markdown");

        private final String value;

        RawType(String value) {
            this.value = value;
        }

        /**
         * Takes the first constant whose value matches without regard to case, so "HTML" becomes
         * HTML; anything else gives INVALID_ARGUMENT.
         */
        static RawType from(String value) {
            return Arrays.stream(values())
                .filter(type -> type.value.equalsIgnoreCase(value))
                .findFirst()
                .orElseThrow(() -> new McpToolException("INVALID_ARGUMENT",
                    "rawType must be html or markdown"));
        }
    }
}
