/*
 * Assembles the reader-facing view of documentation and resolves doc URLs to a starting page.
 * getByName loads one doc tree entry and fills a DocTreeDetail with its optional doc content, its
 * project version, that version's project, the project's sorted versions, and navigation data
 * (tree, crumbs, children, languages, previous/next links). The navigation data is computed by
 * DocTreeTopology from all entries of the version. findFirstPage maps a /docs/{projectSlug}/...
 * path to the name of the first page to show, choosing a version from the first path segment or
 * the project's preferred version, then a language. The first-page path always reads published
 * navigation data.
 */
package run.halo.doc.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.reactivestreams.Publisher;
import org.springframework.data.util.Predicates;
import org.springframework.http.server.PathContainer;
import org.springframework.stereotype.Component;
import org.springframework.web.util.pattern.PathPattern;
import org.springframework.web.util.pattern.PathPatternParser;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.doc.extensions.DocTree;
import run.halo.doc.extensions.Project;
import run.halo.doc.extensions.ProjectVersion;
import run.halo.doc.infra.NotFoundException;
import run.halo.doc.model.DocTreeDetail;
import run.halo.doc.model.DocTreeNode;
import run.halo.doc.model.DocWithContent;
import run.halo.doc.model.Language;
import run.halo.doc.model.Link;
import run.halo.doc.model.LinkNavigation;
import run.halo.doc.model.ProjectVersionSorter;
import run.halo.doc.service.DocService;
import run.halo.doc.service.DocTreeLister;
import run.halo.doc.service.DocTreeService;
import run.halo.doc.service.ProjectGetter;
import run.halo.doc.service.ProjectVersionLister;
import run.halo.doc.service.PublishedDocTreeNavigationCache;
import run.halo.doc.topology.DocTreeTopology;

@Component
@RequiredArgsConstructor
public class DocTreeServiceImpl implements DocTreeService {

    /**
     * {*otherParts} captures the rest of the path including its leading slash, e.g.
     * /docs/guide/v2/en yields projectSlug guide and otherParts /v2/en.
     */
    private static final PathPattern DOC_PATTERN = PathPatternParser.defaultInstance
        .parse("/docs/{projectSlug}/{*otherParts}");

    private final ReactiveExtensionClient client;

    private final DocService docService;

    private final ProjectVersionLister projectVersionLister;

    private final DocTreeLister docTreeLister;

    private final ProjectGetter projectGetter;

    private final PublishedDocTreeNavigationCache publishedDocTreeNavigationCache;

    @Override
    public Mono<DocTreeDetail> getByName(String docTreeName, boolean onlyPublished) {
        // With onlyPublished set, an unpublished entry is filtered out and becomes a
        // NotFoundException, so readers see drafts the same as missing entries.
        return client.get(DocTree.class, docTreeName)
            .filter(onlyPublished ? DocTree::isPublished : Predicates.isTrue())
            .switchIfEmpty(Mono.error(new NotFoundException("No doc resource found.")))
            .flatMap(docTree -> {
                var docTreeDetail = new DocTreeDetail()
                    .setDocTree(docTree);

                String versionName = docTree.getSpec().getProjectVersionName();

                // Publishers collected here run together under Mono.when; doc content is added
                // only when DocTree.isDoc holds, so other entries get no docInfo.
                var publishers = new ArrayList<Publisher<?>>();

                if (DocTree.isDoc(docTree)) {
                    // get doc content
                    var docInfoMono = getContentForDoc(docTree, onlyPublished)
                        .doOnNext(docTreeDetail::setDocInfo)
                        .thenReturn(docTree);
                    publishers.add(docInfoMono);
                }

                // This sets currentVersion, which the later project and version-list stages read;
                // an unpublished version under onlyPublished fails the whole request with
                // NotFoundException.
                var joinVersionMono = client.get(ProjectVersion.class, versionName)
                    .filter(onlyPublished
                        ? ProjectVersion::isPublished
                        : Predicates.isTrue()
                    )
                    .switchIfEmpty(Mono.error(new NotFoundException("Project version not found.")))
                    .doOnNext(docTreeDetail::setCurrentVersion);

                // The returned list is not used; this stage matters only for what it writes into
                // docTreeDetail.
                var joinTreeListMono = populateTreeAndLanguage(docTreeName, versionName,
                    docTreeDetail, onlyPublished);

                publishers.add(joinVersionMono);
                publishers.add(joinTreeListMono);
                // Mono.when waits for every publisher and fails on the first error, so
                // docTreeDetail is emitted only after all setters above have run.
                return Mono.when(publishers)
                    .thenReturn(docTreeDetail);
            })
            .flatMap(docTreeDetail -> {
                // Runs after the join, so currentVersion is already set; the project itself is
                // fetched without a published filter.
                String projectName = docTreeDetail.getCurrentVersion().getSpec().getProjectName();
                return client.get(Project.class, projectName)
                    .doOnNext(docTreeDetail::setProject)
                    .thenReturn(docTreeDetail);
            })
            .flatMap(docTreeDetail -> {
                var projectName = docTreeDetail.getCurrentVersion().getSpec().getProjectName();
                // Lists every version of the same project, keeps only published ones when asked,
                // and orders them with ProjectVersionSorter before storing.
                return projectVersionLister.listByProjectName(projectName)
                    .filter(onlyPublished ? ProjectVersion::isPublished : Predicates.isTrue())
                    .collectList()
                    .map(versions -> ProjectVersionSorter.of(versions).sortedVersions())
                    .doOnNext(docTreeDetail::setVersions)
                    .thenReturn(docTreeDetail);
            });
    }

    private Mono<DocWithContent> getContentForDoc(DocTree docTree, boolean onlyPublished) {
        if (onlyPublished) {
            return docService.getPublishedByName(docTree.getSpec().getDocName());
        }
        return docService.getByName(docTree.getSpec().getDocName());
    }

    private Mono<List<DocTreeNode>> populateTreeAndLanguage(
        String docTreeName,
        String versionName,
        DocTreeDetail docTreeDetail,
        boolean onlyPublished
    ) {
        return listDocTreesForNavigation(versionName, onlyPublished)
            .collectList()
            .map(docTrees -> {
                populateTopologyDetails(docTreeName, versionName, docTreeDetail, docTrees);
                return docTreeDetail.getDocTrees();
            });
    }

    /**
     * Published navigation comes from a cache keyed by version; otherwise all entries of the
     * version are listed directly.
     */
    private Flux<DocTree> listDocTreesForNavigation(String versionName, boolean onlyPublished) {
        if (onlyPublished) {
            return publishedDocTreeNavigationCache.listByVersion(versionName)
                .flatMapMany(Flux::fromIterable);
        }
        return docTreeLister.listByVersion(versionName).filter(Predicates.isTrue());
    }

    @Override
    public Mono<String> findFirstPage(String path) {
        PathContainer pathContainer = PathContainer.parsePath(path);
        PathPattern.PathMatchInfo matchResult = DOC_PATTERN.matchAndExtract(pathContainer);
        // A path outside /docs/{projectSlug} has no first page, so the result is empty.
        if (matchResult == null) {
            return Mono.empty();
        }

        String projectSlug = matchResult.getUriVariables().get("projectSlug");
        if (StringUtils.isBlank(projectSlug)) {
            return Mono.empty();
        }
        // For /docs/guide/v2/en this gives [v2, en].
        List<String> pathSegments =
            parsePathSegments(matchResult.getUriVariables().get("otherParts"));

        // An empty result at any step (unknown slug, no usable version, no first page) yields an
        // empty Mono.
        return projectGetter.getBySlug(projectSlug)
            .flatMap(project -> resolveVersion(project, pathSegments))
            .flatMap(this::handleFallback);
    }

    @Override
    public Mono<DocTree> getFirstDocTree(String versionName, String langSlug) {
        // Copies metadata, spec and status from the first node into a new DocTree; empty when the
        // language has no first page.
        return findFirstNode(versionName, langSlug)
            .map(node -> {
                var newDocTree = new DocTree();
                newDocTree.setMetadata(node.getMetadata());
                newDocTree.setSpec(node.getSpec());
                newDocTree.setStatus(node.getStatus());
                return newDocTree;
            });
    }

    /**
     * mapNotNull turns a missing first page into an empty Mono instead of emitting null.
     */
    private Mono<DocTreeNode> findFirstNode(String versionName, String langSlug) {
        return listDocTreesForNavigation(versionName, true)
            .collectList()
            .mapNotNull(docTrees -> firstPage(versionName, langSlug, docTrees)
                .map(this::toTreeNode)
                .orElse(null));
    }

    /**
     * The first segment is tried as a version slug; a published match consumes it, otherwise every
     * segment stays and the preferred version is used. E.g. [v2, en] with v2 found leaves [en],
     * with v2 unknown leaves [v2, en]. When several versions share the slug, next() takes the
     * first in list order.
     */
    private Mono<VersionResolution> resolveVersion(Project project, List<String> pathSegments) {
        String projectName = project.getMetadata().getName();
        if (!pathSegments.isEmpty()) {
            String candidateVersionSlug = pathSegments.get(0);
            return projectVersionLister.getByProjectNameAndVersionSlug(
                    projectName, candidateVersionSlug
                )
                .filter(ProjectVersion::isPublished)
                .next()
                .map(version -> new VersionResolution(
                    version.getMetadata().getName(),
                    copySubList(pathSegments, 1),
                    project.getSpec().getPreferredLanguage()
                ))
                .switchIfEmpty(resolvePreferredVersion(project)
                    .map(versionName -> new VersionResolution(
                        versionName,
                        copySubList(pathSegments, 0),
                        project.getSpec().getPreferredLanguage()
                    )));
        }

        // No segments: the preferred version, nothing left to resolve, and the project's preferred
        // language.
        return resolvePreferredVersion(project)
            .map(versionName -> new VersionResolution(
                versionName,
                List.of(),
                project.getSpec().getPreferredLanguage()
            ));
    }

    /**
     * Empty when no preferred version is referenced or the referenced version is unpublished.
     */
    private Mono<String> resolvePreferredVersion(Project project) {
        var versionRef = project.getSpec().getPreferredVersionRef();
        if (versionRef == null) {
            return Mono.empty();
        }
        return client.get(ProjectVersion.class, versionRef.getName())
            .filter(ProjectVersion::isPublished)
            .map(version -> version.getMetadata().getName());
    }

    /**
     * Splitting and dropping blanks turns /v2//en into [v2, en], so the leading slash from
     * otherParts leaves no empty first element.
     */
    private List<String> parsePathSegments(String otherParts) {
        if (StringUtils.isBlank(otherParts)) {
            return new ArrayList<>();
        }
        var segments = new ArrayList<String>();
        for (String segment : otherParts.split("/")) {
            if (StringUtils.isNotBlank(segment)) {
                segments.add(segment);
            }
        }
        return segments;
    }

    /**
     * Returns a mutable copy from fromIndex to the end, or an immutable empty list when nothing
     * remains; e.g. [v2, en] from 1 gives [en], from 2 gives [].
     */
    private List<String> copySubList(List<String> source, int fromIndex) {
        if (source == null || fromIndex >= source.size()) {
            return List.of();
        }
        return new ArrayList<>(source.subList(fromIndex, source.size()));
    }

    /**
     * No segments means the preferred language; exactly one is taken as a language slug; two or
     * more, e.g. [v2, en] after an unmatched version, cannot be resolved and give empty.
     */
    private Mono<String> handleFallback(VersionResolution resolution) {
        List<String> remainingSegments = resolution.remainingSegments();
        if (remainingSegments.isEmpty()) {
            return findFirstNode(resolution.versionName(), resolution.preferredLanguage())
                .map(node -> node.getMetadata().getName());
        }

        String languageSlug = remainingSegments.get(0);
        if (remainingSegments.size() > 1) {
            return Mono.empty();
        }

        return findFirstNode(resolution.versionName(), languageSlug)
            .map(node -> node.getMetadata().getName());
    }

    /**
     * Both maps are keyed by name; Collectors.toMap throws IllegalStateException if two entries
     * share a name.
     */
    private void populateTopologyDetails(
        String docTreeName,
        String versionName,
        DocTreeDetail detail,
        List<DocTree> docTrees
    ) {
        Map<String, DocTree> byName = docTrees.stream()
            .collect(Collectors.toMap(docTree -> docTree.getMetadata().getName(),
                Function.identity()));
        var topology = DocTreeTopology.analyze(versionName, docTrees);
        // Thrown inside the caller's map, this reaches the subscriber as an error signal.
        var page = topology.page(docTreeName)
            .orElseThrow(() -> new NotFoundException("DocTree page not found."));
        Map<String, DocTreeTopology.ProjectionEntry> entriesByName =
            topology.projection().entries()
                .stream()
                .collect(Collectors.toMap(entry -> entry.node().name(), Function.identity()));

        // The default scope maps to no Language, so currentLanguage is null there; language roots
        // missing from byName are skipped.
        detail.setCurrentLanguage(toLanguage(page.scope(), byName).orElse(null));
        detail.setLanguages(
            page.languageRoots().stream()
                .map(node -> toLanguage(node, byName))
                .flatMap(Optional::stream)
                .toList()
        );
        // Navigation roots expand recursively into full subtrees, while crumbs and children below
        // stay flat nodes.
        detail.setDocTrees(
            page.navigationRoots().stream()
                .map(node -> toTree(node.name(), entriesByName, byName))
                .toList()
        );
        detail.setCrumbs(
            page.crumbs().stream()
                .map(node -> toTreeNode(byName.get(node.name())))
                .toList()
        );
        detail.setSonNodes(
            page.children().stream()
                .map(node -> toTreeNode(byName.get(node.name())))
                .toList()
        );
        // Each link stays null when the topology reports no neighbour on that side.
        Link previous = page.previous()
            .map(node -> toLink(node.name(), byName))
            .orElse(null);
        Link next = page.next()
            .map(node -> toLink(node.name(), byName))
            .orElse(null);
        detail.setLinkNavigation(new LinkNavigation(previous, next));
    }

    /**
     * A blank language selects the default scope, otherwise the scope whose language equals it.
     * The result is empty when no scope matches, the scope has no first page, or that name is
     * absent from docTrees.
     */
    private Optional<DocTree> firstPage(
        String versionName,
        String language,
        List<DocTree> docTrees
    ) {
        var topology = DocTreeTopology.analyze(versionName, docTrees);
        var scope = topology.projection().languageScopes().stream()
            .filter(item -> StringUtils.isBlank(language)
                ? item.scope().isDefault()
                : language.equals(item.scope().language()))
            .findFirst();
        if (scope.isEmpty()) {
            return Optional.empty();
        }

        Map<String, DocTree> byName = docTrees.stream()
            .collect(Collectors.toMap(docTree -> docTree.getMetadata().getName(),
                Function.identity()));

        return scope.flatMap(DocTreeTopology.LanguageScopeProjection::firstPageName)
            .map(byName::get);
    }

    /**
     * Each child name from the projection entry becomes a subtree, appended in the projection's
     * order.
     */
    private DocTreeNode toTree(
        String name,
        Map<String, DocTreeTopology.ProjectionEntry> entriesByName,
        Map<String, DocTree> byName
    ) {
        DocTreeNode node = toTreeNode(byName.get(name));
        entriesByName.get(name).childNames()
            .stream()
            .map(childName -> toTree(childName, entriesByName, byName))
            .forEach(node.getChildren()::add);
        return node;
    }

    /**
     * Shallow copy: the node shares the entry's metadata, spec and status objects, and no children
     * are added here.
     */
    private DocTreeNode toTreeNode(DocTree docTree) {
        return new DocTreeNode()
            .setMetadata(docTree.getMetadata())
            .setSpec(docTree.getSpec())
            .setStatus(docTree.getStatus());
    }

    private Optional<Language> toLanguage(
        DocTreeTopology.LanguageScope scope,
        Map<String, DocTree> byName
    ) {
        // A null or default scope yields no language entry.
        if (scope == null || scope.isDefault()) {
            return Optional.empty();
        }
        return Optional.ofNullable(byName.get(scope.rootName()))
            .map(this::toLanguage);
    }

    private Optional<Language> toLanguage(
        DocTreeTopology.TopologyNode node,
        Map<String, DocTree> byName
    ) {
        return Optional.ofNullable(byName.get(node.name()))
            .map(this::toLanguage);
    }

    /**
     * The label comes from the title, the language code from the slug, and the link from the
     * status permalink.
     */
    private Language toLanguage(DocTree docTree) {
        return new Language()
            .setLabel(docTree.getSpec().getTitle())
            .setLanguage(docTree.getSpec().getSlug())
            .setLink(docTree.getStatus().getPermalink());
    }

    /**
     * Expects name to be present in byName.
     */
    private Link toLink(String name, Map<String, DocTree> byName) {
        DocTree docTree = byName.get(name);
        return new Link(docTree.getSpec().getTitle(), docTree.getStatus().getPermalink());
    }

    /**
     * Holds the chosen version, the path segments not consumed by a version slug, and the
     * project's preferred language, which is used when no language segment remains.
     */
    record VersionResolution(
        String versionName,
        List<String> remainingSegments,
        String preferredLanguage
    ) {
    }

}
