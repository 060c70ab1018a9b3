/*
 * Reconciles DocTree nodes. A deleted node loses its protection finalizer, its linked Doc or
 * descendant nodes are deleted, and a delete event is published. A live node gets the finalizer
 * and a public route and topology path, and doc nodes get their published flag synced from their
 * Doc. The observed version is then bumped and an update event published. Routes come from running
 * DocTreeTopology over every tree of the same project version, which gives each node a topology
 * path, a language scope and an active or inactive participation. A node that sits in a parent
 * cycle or collides with another route gets an INVALID condition and loses its permalink. The
 * shared DocTreeRouteMap is kept in step with the permalinks, and descendants' path annotations
 * are rewritten with optimistic-lock retries.
 */
package run.halo.doc.reconciler;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.core.retry.RetryException;
import org.springframework.core.retry.RetryPolicy;
import org.springframework.core.retry.RetryTemplate;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.stereotype.Component;
import org.springframework.util.backoff.FixedBackOff;

import reactor.core.Exceptions;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.MetadataUtil;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.app.infra.Condition;
import run.halo.app.infra.ConditionStatus;
import run.halo.doc.event.DocTreeNodeChangedEvent;
import run.halo.doc.extensions.Doc;
import run.halo.doc.extensions.DocTree;
import run.halo.doc.extensions.ProjectVersion;
import run.halo.doc.model.DocTreeIdentity;
import run.halo.doc.service.DocService;
import run.halo.doc.service.DocTreeLister;
import run.halo.doc.theme.DocTreeRouteMap;
import run.halo.doc.topology.DocTreeTopology;
import run.halo.doc.utils.DocTreeUtils;

@Component
@RequiredArgsConstructor
public class DocTreeReconciler implements Reconciler<Reconciler.Request> {

    /**
     * Holds a deleted DocTree until its linked Doc or its descendant nodes have been deleted.
     */
    static final String FINALIZER = "doc.halo.run/protection";

    private final ExtensionClient client;

    private final DocTreeLister docTreeLister;

    private final DocTreeRouteMap docTreeRouteMap;

    private final DocService docService;

    private final ApplicationEventPublisher eventPublisher;

    /**
     * Retries only OptimisticLockingFailureException, waiting a fixed 100 ms between attempts with
     * at most 5 retries; any other exception fails at once.
     */
    private final RetryTemplate retryTemplate = new RetryTemplate(
        RetryPolicy.builder()
            .backOff(new FixedBackOff(100, 5))
            .predicate(OptimisticLockingFailureException.class::isInstance)
            .build());

    /**
     * Builds the value stored in the route map for this node. routeMapSynced compares the stored
     * value with a freshly built one, so a change to any field here counts as unreconciled until
     * the route is rewritten, for example a toggled marked-as-language label. Only the exact label
     * value "true" marks a language node; a missing label gives false.
     */
    static DocTreeIdentity createDocTreeIdentity(DocTree docTree) {
        var docTreeName = docTree.getMetadata().getName();
        return DocTreeIdentity.builder()
            .name(docTreeName)
            .type(docTree.getSpec().getType().name())
            .versionName(docTree.getSpec().getProjectVersionName())
            .docName(docTree.getSpec().getDocName())
            .markedAsLanguage("true".equals(MetadataUtil.nullSafeLabels(docTree)
                .get("doc.halo.run/marked-as-language")))
            .build();
    }

    @Override
    public Result reconcile(Request request) {
        client.fetch(DocTree.class, request.name())
            .ifPresent(docTree -> {
                if (ExtensionUtil.isDeleted(docTree)) {
                    // Cleanup runs only when the finalizer was still present and is removed here,
                    // so a later pass over the same deleted node does nothing.
                    if (ExtensionUtil.removeFinalizers(docTree.getMetadata(), Set.of(FINALIZER))) {
                        deleteRelatedExtensions(docTree);
                        client.update(docTree);
                        eventPublisher.publishEvent(DocTreeNodeChangedEvent.ofDelete(this, docTree));
                    }
                    return;
                }
                // Returning early when nothing has drifted stops the node's own update from
                // starting another full pass.
                if (isReconciled(docTree)) {
                    return;
                }

                // add finalizer
                ExtensionUtil.addFinalizers(docTree.getMetadata(), Set.of(FINALIZER));

                // clear a parent that points to the node itself
                if (docTree.getMetadata().getName().equals(docTree.getSpec().getParent())) {
                    // A parent equal to the node's own name would make the node its own ancestor;
                    // clearing it turns the node into a root.
                    docTree.getSpec().setParent(null);
                }

                // generate permalink and path in annotation
                generatePermalinkAndPath(docTree);

                // sync published status from doc
                syncPublishStatus(docTree);

                // Recording version + 1 anticipates the version this update will produce. For
                // example, version 7 stores observed 8, and the next pass finds 8 >= 8 and returns
                // early in isReconciled.
                var version = Optional.ofNullable(docTree.getMetadata().getVersion()).orElse(0L);
                // update observed version
                docTree.getStatus().setObservedVersion(version + 1);
                client.update(docTree);
                eventPublisher.publishEvent(DocTreeNodeChangedEvent.ofUpdate(this, docTree));
            });
        return Result.doNotRetry();
    }

    /**
     * Passes only when the observed version has caught up, the finalizer is present, doc nodes
     * have a published flag, and the route map agrees with the permalink; any one failure forces a
     * full pass.
     */
    boolean isReconciled(DocTree docTree) {
        var version = Optional.ofNullable(docTree.getMetadata().getVersion()).orElse(0L);
        return docTree.getStatus().getObservedVersion() >= version
            && docTree.getMetadata().getFinalizers() != null
            && docTree.getMetadata().getFinalizers().contains(FINALIZER)
            && publishedStatusSynced(docTree)
            && routeMapSynced(docTree);
    }

    private boolean publishedStatusSynced(DocTree docTree) {
        return !DocTree.isDoc(docTree)
            || docTree.getStatus().getPublished() != null;
    }

    /**
     * A blank permalink is accepted only when an INVALID condition explains it, as for a cycle or
     * a duplicate. Otherwise the permalink must survive a decode and re-encode unchanged, and the
     * route map must hold this node's current identity at the decoded path. A route entry that was
     * dropped or overwritten by another node therefore triggers reconciliation.
     */
    private boolean routeMapSynced(DocTree docTree) {
        var permalink = docTree.getStatus().getPermalink();
        if (StringUtils.isBlank(permalink)) {
            return docTree.getStatus().getConditions().stream()
                .anyMatch(condition -> DocTree.ConditionType.INVALID.name().equals(condition.getType()));
        }
        var routePath = DocTreeUtils.decodePermalink(permalink);
        return permalink.equals(DocTreeUtils.encodePermalink(routePath))
            && Objects.equals(docTreeRouteMap.get(routePath), createDocTreeIdentity(docTree));
    }

    /**
     * Sync published status from associated Doc to DocTree status.
     * <p>For non-doc node types the status is left unchanged.</p>
     */
    void syncPublishStatus(DocTree docTree) {
        if (!DocTree.isDoc(docTree)) {
            return;
        }
        // A missing doc counts as unpublished, so a page whose doc is not drafted yet settles
        // instead of being written again on every pass.
        client.fetch(Doc.class, docTree.getSpec().getDocName())
            .ifPresentOrElse(doc -> docTree.getStatus().setPublished(Doc.isPublished(doc)),
                () -> docTree.getStatus().setPublished(false));
    }

    /**
     * Reads the settings that ProjectReconciler copies onto each ProjectVersion as annotations;
     * any of them is null if not yet copied. A missing version throws IllegalArgumentException,
     * which aborts the pass from generatePermalinkAndPath.
     */
    ProjectInfo getProjectVersionInfo(DocTree docTree) {
        var projectVersion = client.fetch(ProjectVersion.class, docTree.getSpec().getProjectVersionName())
            .orElseThrow(() -> new IllegalArgumentException("Project version not found"));
        var annotations = MetadataUtil.nullSafeAnnotations(projectVersion);
        var preferredVersionName = annotations.get("doc.halo.run/preferred-version");
        var preferredLang = annotations.get("doc.halo.run/preferred-language");
        var projectSlug = annotations.get("doc.halo.run/project-slug");
        var versionSlug = projectVersion.getSpec().getSlug();
        return ProjectInfo.builder()
            .preferredVersionName(preferredVersionName)
            .preferredLang(preferredLang)
            .projectSlug(projectSlug)
            .versionSlug(versionSlug)
            .build();
    }

    void deleteRelatedExtensions(DocTree docTree) {
        var targetTreeName = docTree.getMetadata().getName();
        if (DocTree.isDoc(docTree)) {
            var docName = docTree.getSpec().getDocName();
            // For a doc node only the linked Doc is deleted, and the call blocks until the delete
            // completes.
            docService.deleteByName(docName).block();
            return;
        }
        var versionName = docTree.getSpec().getProjectVersionName();
        // Every other node type deletes all of its descendants within the same project version; an
        // empty listing gives an empty list, so nothing is deleted.
        var docTrees = docTreeLister.listByVersion(versionName).collectList().blockOptional().orElse(List.of());
        var descendants = getDescendantsByName(targetTreeName, docTrees);
        for (DocTree tree : descendants) {
            client.delete(tree);
        }
    }

    /**
     * Walks the parent links breadth first. The visited set keeps a parent cycle from looping
     * forever and keeps a node from being returned twice. Example: with a→b, b→c and c→b, starting
     * at a yields b and c, and the second b is skipped.
     */
    List<DocTree> getDescendantsByName(String docTreeName, List<DocTree> trees) {
        var childrenByParent = trees.stream()
            .filter(tree -> StringUtils.isNotBlank(tree.getSpec().getParent()))
            .collect(Collectors.groupingBy(tree -> tree.getSpec().getParent()));
        var result = new ArrayList<DocTree>();
        var queue = new ArrayDeque<>(childrenByParent.getOrDefault(docTreeName, List.of()));
        var visited = new HashSet<String>();
        while (!queue.isEmpty()) {
            var child = queue.remove();
            if (!visited.add(child.getMetadata().getName())) {
                continue;
            }
            result.add(child);
            queue.addAll(childrenByParent.getOrDefault(child.getMetadata().getName(), List.of()));
        }
        return result;
    }

    void generatePermalinkAndPath(DocTree docTree) {
        var projectVersionName = docTree.getSpec().getProjectVersionName();
        var docTreeName = docTree.getMetadata().getName();
        var projectInfo = getProjectVersionInfo(docTree);

        // All trees of the version are loaded, so uniqueness is checked against every active node
        // and not only this one.
        var docTreeList = docTreeLister.listByVersion(projectVersionName)
            .collectList()
            .blockOptional()
            .orElse(List.of());
        var topology = DocTreeTopology.analyze(projectVersionName, docTreeList);
        var publicPaths = topology.projection().entries().stream()
            .filter(entry -> entry.participation() == DocTreeTopology.Participation.ACTIVE)
            .collect(Collectors.toMap(entry -> entry.node().name(),
                entry -> publicPath(projectVersionName, projectInfo, entry)));
        // Counts how many active nodes share each public path. Two nodes that resolve to the same
        // path both see a count of 2, and each is marked Duplicate when reconciled.
        var pathCounts = publicPaths.values().stream()
            .collect(Collectors.groupingBy(path -> path, Collectors.counting()));

        // The node must appear in its own version's listing; otherwise orElseThrow aborts the pass
        // with NoSuchElementException.
        var entry = topology.projection().entry(docTreeName).orElseThrow();
        if (entry.participation() != DocTreeTopology.Participation.ACTIVE) {
            clearRoute(docTree);
            addInvalidCondition(docTree, "Cycle", "DocTree belongs to a parent cycle.");
        } else {
            // The topology path annotation is written even when the route turns out to be a
            // duplicate, because it depends only on the tree shape.
            MetadataUtil.nullSafeAnnotations(docTree)
                .put("doc.halo.run/tree-node-path", entry.topologyPath());

            var routePath = publicPaths.get(docTreeName);
            if (pathCounts.getOrDefault(routePath, 0L) > 1) {
                clearRoute(docTree);
                addInvalidCondition(docTree, "Duplicate", "The slug conflicts with another DocTree path.");
            } else {
                clearTopologyConditions(docTree);
                var permalink = DocTreeUtils.encodePermalink(routePath);
                // When the permalink changed, the old route entry is removed before the new one is
                // put, so a renamed node does not leave a route pointing at it.
                Optional.ofNullable(docTree.getStatus().getPermalink())
                    .filter(oldPermalink -> !oldPermalink.equals(permalink))
                    .map(DocTreeUtils::decodePermalink)
                    .ifPresent(docTreeRouteMap::remove);
                docTree.getStatus().setPermalink(permalink);
                docTreeRouteMap.put(routePath, createDocTreeIdentity(docTree));
            }
        }

        // Nodes whose page crumbs include this node, meaning its descendants, get their
        // tree-node-path annotation refreshed, since their topology paths depend on this node's
        // path. A RetryException is rethrown unchecked because the forEach lambda cannot throw
        // checked exceptions.
        topology.projection().entries().stream()
            .filter(childEntry -> childEntry.participation() == DocTreeTopology.Participation.ACTIVE)
            .filter(childEntry -> !childEntry.node().name().equals(docTreeName))
            .filter(childEntry -> topology.page(childEntry.node().name()).orElseThrow()
                .crumbs().stream()
                .anyMatch(crumb -> crumb.name().equals(docTreeName)))
            .forEach(childEntry -> {
                try {
                    updateSubNodePath(childEntry.node().name(), childEntry.topologyPath());
                } catch (RetryException e) {
                    throw Exceptions.propagate(e);
                }
            });
    }

    /**
     * Pages in the project's preferred language drop the language prefix. For example, topology
     * path "en/guide/intro" with preferred language "en" becomes "guide/intro", and a path that is
     * exactly "en" becomes "". The version slug is added only when this version is not the
     * preferred one, so preferred-version routes omit it.
     */
    private String publicPath(String projectVersionName, ProjectInfo projectInfo,
        DocTreeTopology.ProjectionEntry entry) {
        var nodePath = entry.topologyPath();
        var scope = entry.languageScope();
        if (scope != null && !scope.isDefault()
            && Objects.equals(scope.language(), projectInfo.preferredLang())) {
            nodePath = nodePath.equals(scope.language())
                ? ""
                : nodePath.substring(scope.language().length() + 1);
        }
        var uriVariables = new HashMap<String, String>();
        uriVariables.put("projectSlug", projectInfo.projectSlug());
        if (!projectVersionName.equals(projectInfo.preferredVersionName())) {
            uriVariables.put("versionSlug", projectInfo.versionSlug());
        }
        uriVariables.put("docTreePath", nodePath);
        return DocTreeUtils.buildRoutePathWithGivenVariables(uriVariables);
    }

    /**
     * Removes the route map entry at the current permalink before nulling the permalink, so the
     * map stops resolving a route the node no longer holds.
     */
    private void clearRoute(DocTree docTree) {
        Optional.ofNullable(docTree.getStatus().getPermalink())
            .map(DocTreeUtils::decodePermalink)
            .ifPresent(docTreeRouteMap::remove);
        docTree.getStatus().setPermalink(null);
    }

    /**
     * Removes any earlier Cycle or Duplicate condition first, so at most one of them is present;
     * the timestamp is taken anew on each call.
     */
    private void addInvalidCondition(DocTree docTree, String reason, String message) {
        clearTopologyConditions(docTree);
        var condition = Condition.builder()
            .type(DocTree.ConditionType.INVALID.name())
            .reason(reason)
            .message(message)
            .status(ConditionStatus.FALSE)
            .lastTransitionTime(Instant.now())
            .build();
        docTree.getStatus().getConditions().addAndEvictFIFO(condition);
    }

    /**
     * Removes only conditions whose reason is Cycle or Duplicate; any other condition stays.
     */
    private void clearTopologyConditions(DocTree docTree) {
        docTree.getStatus().getConditions().removeIf(condition -> "Cycle".equals(condition.getReason())
            || "Duplicate".equals(condition.getReason()));
    }

    /**
     * Each attempt fetches a fresh copy, so a retry after a version conflict applies to the latest
     * stored node. The node is written only when the annotation differs, so an unchanged
     * descendant causes no update. A node missing at fetch time is skipped, and RetryException is
     * thrown once the retries are exhausted.
     */
    void updateSubNodePath(String name, String nodePath) throws RetryException {
        retryTemplate.execute(() -> {
            client.fetch(DocTree.class, name).ifPresent(docTree -> {
                var annotations = MetadataUtil.nullSafeAnnotations(docTree);
                if (!Objects.equals(annotations.get("doc.halo.run/tree-node-path"), nodePath)) {
                    annotations.put("doc.halo.run/tree-node-path", nodePath);
                    client.update(docTree);
                }
            });
            return null;
        });
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        // Watches DocTree extensions, so each node change produces a request carrying that node's
        // name.
        return builder.extension(new DocTree()).build();
    }

    /**
     * Holds the values read from a ProjectVersion's annotations and spec slug; any of them is null
     * when the source value is absent.
     */
    @Builder
    record ProjectInfo(String preferredVersionName, String preferredLang, String projectSlug,
                       String versionSlug) {
    }
}
