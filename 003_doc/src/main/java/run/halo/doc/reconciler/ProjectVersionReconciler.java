/*
 * Keeps each ProjectVersion and the doc trees under it in step. A reconcile pass adds a finalizer,
 * syncs the published label and key annotations from the parent version, and on request forks the
 * parent's doc trees, docs and snapshots into this version. It then computes the version permalink
 * and runs triage. Triage lays out the version's doc tree topology, gives every active node a
 * public route and permalink, flags cycles and duplicate routes as conditions, and mirrors routes
 * into a shared route map. Doc tree change events run the same triage, and on deletion the
 * finalizer holds the version until its doc trees are deleted.
 */
package run.halo.doc.reconciler;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.event.EventListener;
import org.springframework.core.retry.RetryException;
import org.springframework.core.retry.RetryPolicy;
import org.springframework.core.retry.RetryTemplate;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.backoff.FixedBackOff;

import reactor.core.Exceptions;

import run.halo.app.core.extension.content.Snapshot;
import run.halo.app.extension.Extension;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.MetadataUtil;
import run.halo.app.extension.Ref;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.app.extension.index.query.Queries;
import run.halo.app.extension.router.selector.FieldSelector;
import run.halo.app.infra.Condition;
import run.halo.app.infra.ConditionStatus;
import run.halo.doc.event.DocTreeNodeChangedEvent;
import run.halo.doc.extensions.Doc;
import run.halo.doc.extensions.DocTree;
import run.halo.doc.extensions.Project;
import run.halo.doc.extensions.ProjectVersion;
import run.halo.doc.service.DocTreeLister;
import run.halo.doc.service.PublishedDocTreeNavigationCache;
import run.halo.doc.theme.DocTreeRouteMap;
import run.halo.doc.topology.DocTreeTopology;
import run.halo.doc.utils.DocTreeUtils;

import tools.jackson.databind.json.JsonMapper;

@Component
@AllArgsConstructor
public class ProjectVersionReconciler implements Reconciler<Reconciler.Request> {

    /**
     * Finalizer put on every live version; while it is present, a deleted version stays stored
     * until reconcile has removed its doc trees and then dropped this entry.
     */
    static final String FINALIZER = "project-protection";
    private final ExtensionClient client;
    private final DocTreeLister docTreeLister;
    private final DocTreeRouteMap docTreeRouteMap;
    private final PublishedDocTreeNavigationCache publishedDocTreeNavigationCache;

    /**
     * Shared by the update and delete helpers: it retries only on optimistic-lock conflicts, waits
     * a fixed 100 ms between attempts and gives up after 5, at which point execute throws
     * RetryException.
     */
    private final RetryTemplate retryTemplate = new RetryTemplate(RetryPolicy.builder()
        .backOff(new FixedBackOff(100L, 5L))
        .predicate(OptimisticLockingFailureException.class::isInstance)
        .build());

    /**
     * Deep-copies a doc by converting it through Jackson into a new Doc, then gives the copy a
     * random UUID name so it can be created alongside the source; callers set its doc tree name
     * afterwards.
     */
    static Doc copyDoc(Doc existingDoc) {
        var converted = JsonMapper.shared().convertValue(existingDoc, Doc.class);
        var newName = UUID.randomUUID().toString();
        converted.getMetadata().setName(newName);
        return converted;
    }

    /**
     * Mirrors spec.publish into a string label, e.g. publish true gives "true"; the label reaches
     * storage only through the later update in reconcile.
     */
    static void updateLabels(ProjectVersion version) {
        Map<String, String> labels = MetadataUtil.nullSafeLabels(version);
        labels.put("doc.halo.run/published",
            String.valueOf(version.getSpec().isPublish())
        );
    }

    /**
     * A normal pass returns doNotRetry, and errors leave as thrown exceptions instead. The steps
     * run in a fixed order because the permalink and triage read annotations set earlier in the
     * same pass, and the final update writes the finalizer, labels, annotations and status
     * together.
     */
    @Override
    public Result reconcile(Request request) {
        client.fetch(ProjectVersion.class, request.name())
            .ifPresent(version -> {
                // A deleted version is cleaned up only while it still carries the finalizer; once
                // the finalizer is gone, removeFinalizers returns false and later passes do
                // nothing.
                if (ExtensionUtil.isDeleted(version)) {
                    // remove finalizer
                    if (ExtensionUtil.removeFinalizers(version.getMetadata(), Set.of(FINALIZER))) {
                        // delete extensions related to this project version
                        try {
                            deleteRelatedExtensions(version);
                        } catch (RetryException e) {
                            // Exceptions.propagate wraps the checked RetryException in an
                            // unchecked one so it can leave the ifPresent lambda; client.update is
                            // then skipped, so the finalizer stays stored and the version is not
                            // released.
                            throw Exceptions.propagate(e);
                        }
                        // update project version
                        client.update(version);
                    }
                    return;
                }

                // Added on every pass so that a version created without it gains deletion
                // protection on its first reconcile.
                ExtensionUtil.addFinalizers(version.getMetadata(), Set.of(FINALIZER));

                // update published label by spec.publish
                updateLabels(version);

                // copy key annotations from parent version
                copyKeyAnnotationsFromParentVersion(version.getSpec().getParentVersion(), version);

                // copy doc tree and docs from parent version
                Map<String, String> annotations = MetadataUtil.nullSafeAnnotations(version);
                // A fork is requested only when this annotation holds exactly "true"; any other
                // value, or no value, skips copying.
                var isForked = "true".equals(annotations.get("doc.halo.run/copy-from-pre-version"));
                if (isForked) {
                    try {
                        copyDocTreeFromPreVersion(version.getMetadata().getName(),
                            version.getSpec().getParentVersion());
                    } catch (RetryException e) {
                        throw Exceptions.propagate(e);
                    }
                    annotations.remove("doc.halo.run/copy-from-pre-version");
                    // Persisted at once so that a later failure does not request the copy again.
                    client.update(version);
                    // The update raises the stored resource version, so the fresh version number
                    // is copied onto the in-memory object; without it the final client.update
                    // would fail on optimistic locking.
                    client.fetch(ProjectVersion.class, version.getMetadata().getName())
                        .ifPresent(latest -> version.getMetadata()
                            .setVersion(latest.getMetadata().getVersion()));
                }

                // Set parent version name to null if it points to itself
                if (version.getMetadata().getName().equals(version.getSpec().getParentVersion())) {
                    version.getStatus().getClass();
                    // The self-reference is cleared in memory only and is persisted by the final
                    // update below.
                    version.getSpec().setParentVersion(null);
                }

                // Readiness is stored by the final update, which is skipped if triage throws.
                version.getStatus().setReadiness(true);

                // generate permalink of the version
                generateAndSetPermalink(version);

                try {
                    triageDocTreeChanges(version);
                } catch (RetryException e) {
                    throw Exceptions.propagate(e);
                }

                // update version
                client.update(version);
            });
        return Result.doNotRetry();
    }

    /**
     * Any node change re-triages the node's whole version, since route duplicates and cycles
     * depend on other nodes; only doc trees are written here, not the version itself.
     */
    @EventListener(DocTreeNodeChangedEvent.class)
    void onDocTreeNodeChanged(DocTreeNodeChangedEvent event) {
        var versionName = event.getDocTree().getSpec().getProjectVersionName();
        client.fetch(ProjectVersion.class, versionName)
            .ifPresent(version -> {
                try {
                    triageDocTreeChanges(version);
                } catch (RetryException e) {
                    throw Exceptions.propagate(e);
                }
            });
    }

    /**
     * Copies three annotations from the parent on every pass, so parent changes flow to the child.
     * A key missing on the parent is written as a null value, and a blank or unknown parent leaves
     * the annotations untouched.
     */
    void copyKeyAnnotationsFromParentVersion(String parentVersionName, ProjectVersion version) {
        if (StringUtils.isBlank(parentVersionName)) {
            return;
        }
        client.fetch(ProjectVersion.class, parentVersionName)
            .ifPresent(parentVersion -> {
                Map<String, String> parentAnnotations =
                    MetadataUtil.nullSafeAnnotations(parentVersion);
                Map<String, String> annotations = MetadataUtil.nullSafeAnnotations(version);
                annotations.put("doc.halo.run/preferred-language",
                    parentAnnotations.get("doc.halo.run/preferred-language")
                );
                annotations.put("doc.halo.run/preferred-version",
                    parentAnnotations.get("doc.halo.run/preferred-version")
                );
                annotations.put("doc.halo.run/project-slug",
                    parentAnnotations.get("doc.halo.run/project-slug")
                );
            });
    }

    /**
     * Recomputes routes for every doc tree of the version. It lists the trees, analyses their
     * topology, builds public route paths for active nodes, counts how often each path occurs, and
     * applies the result per tree, writing only trees whose state changed. The version's
     * navigation cache is evicted before the work and again in finally, so the cache is cleared
     * even if an update fails.
     */
    void triageDocTreeChanges(ProjectVersion version) throws RetryException {
        var versionName = version.getMetadata().getName();
        publishedDocTreeNavigationCache.evictVersion(versionName);
        try {
            var docTrees = docTreeLister.listByVersion(versionName)
                .collectList()
                .blockOptional()
                .orElse(List.of());
            var topology = DocTreeTopology.analyze(versionName, docTrees);
            var publicPaths = publicPaths(version, topology.projection());
            // Example: if nodes a and b both map to "/docs/p/guide", that path counts 2 and both
            // nodes are treated as duplicates in applyTopology.
            var pathCounts = publicPaths.values()
                .stream()
                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
            // Collectors.toMap throws on a repeated key, so the projection must hold each node
            // name once.
            var entriesByName = topology.projection()
                .entries()
                .stream()
                .collect(Collectors.toMap(entry -> entry.node().name(), Function.identity()));
            for (var docTree : docTrees) {
                var entry = entriesByName.get(docTree.getMetadata().getName());
                var changed = applyTopology(docTree, entry, publicPaths.get(
                    entry.node().name()
                ), pathCounts);
                if (changed) {
                    updateDocTreeWithRetry(docTree);
                }
            }
        } finally {
            publishedDocTreeNavigationCache.evictVersion(versionName);
        }
    }

    /**
     * Tries a plain update first. On a version conflict it refetches the stored resource version,
     * copies only that number onto the local tree and updates again, so the locally computed state
     * overwrites any concurrent change. A tree that has vanished is skipped, and five failed
     * attempts end in RetryException.
     */
    private void updateDocTreeWithRetry(DocTree docTree) throws RetryException {
        try {
            client.update(docTree);
        } catch (OptimisticLockingFailureException ex) {
            retryTemplate.execute(() -> {
                client.fetch(DocTree.class, docTree.getMetadata().getName())
                    .ifPresent(latest -> {
                        docTree.getMetadata().setVersion(latest.getMetadata().getVersion());
                        client.update(docTree);
                    });
                return null;
            });
        }
    }

    /**
     * Builds one route path per ACTIVE projection entry, keyed by node name; inactive entries get
     * none, so their routePath in triage is null. The version slug is left out when this version's
     * name matches the preferred-version annotation, so the preferred version yields only the
     * projectSlug and docTreePath tokens.
     */
    private Map<String, String> publicPaths(ProjectVersion version,
        DocTreeTopology.TopologyProjection projection) {
        var result = new HashMap<String, String>();
        for (var entry : projection.entries()) {
            if (entry.participation() != DocTreeTopology.Participation.ACTIVE) {
                continue;
            }
            var nodePath = publicNodePath(version, entry);
            var tokenValues = new HashMap<String, String>();
            tokenValues.put("projectSlug", MetadataUtil.nullSafeAnnotations(version)
                .get("doc.halo.run/project-slug"));
            if (!version.getMetadata().getName()
                .equals(MetadataUtil.nullSafeAnnotations(version)
                    .get("doc.halo.run/preferred-version"))) {
                tokenValues.put("versionSlug", version.getSpec().getSlug());
            }
            tokenValues.put("docTreePath", nodePath);
            result.put(entry.node().name(), DocTreeUtils.buildRoutePathWithGivenVariables(
                tokenValues
            ));
        }
        return result;
    }

    /**
     * Strips the language prefix from a node path only when the node's language scope is
     * non-default and equals the version's preferred-language annotation. Example: with preferred
     * "en", the path "en/guide/intro" becomes "guide/intro" and the bare "en" root becomes "".
     * Under a "zh" scope, "zh/guide" stays as it is.
     */
    private String publicNodePath(ProjectVersion version,
        DocTreeTopology.ProjectionEntry entry) {
        var topologyPath = entry.topologyPath();
        var scope = entry.languageScope();
        if (scope == null || scope.isDefault() || !Objects.equals(scope.language(),
            MetadataUtil.nullSafeAnnotations(version).get("doc.halo.run/preferred-language"))) {
            return topologyPath;
        }
        return topologyPath.equals(scope.language())
            ? ""
            : topologyPath.substring(scope.language().length() + 1);
    }

    /**
     * Applies one node's computed topology to its doc tree in memory and reports whether anything
     * changed; callers persist only on true. Inactive nodes lose their permalink, route map entry
     * and tree-node-path annotation, and get a Cycle condition. Active nodes get their topology
     * path annotation. If their route is shared with another node, they lose the permalink and get
     * Duplicate; otherwise topology conditions are cleared and the permalink and route map entry
     * are set.
     */
    private boolean applyTopology(DocTree docTree, DocTreeTopology.ProjectionEntry entry,
        String routePath, Map<String, Long> pathCounts) {
        var changed = false;
        var oldPermalink = docTree.getStatus().getPermalink();
        if (entry.participation() != DocTreeTopology.Participation.ACTIVE) {
            if (StringUtils.isNotBlank(oldPermalink)) {
                docTreeRouteMap.remove(DocTreeUtils.decodePermalink(oldPermalink));
                docTree.getStatus().setPermalink(null);
                changed = true;
            }
            if (MetadataUtil.nullSafeAnnotations(docTree).remove("doc.halo.run/tree-node-path")
                != null) {
                changed = true;
            }
            changed |= setTopologyCondition(docTree, "Cycle",
                "DocTree belongs to a parent cycle."
            );
        } else {
            var annotations = MetadataUtil.nullSafeAnnotations(docTree);
            if (!Objects.equals(annotations.get("doc.halo.run/tree-node-path"),
                entry.topologyPath())) {
                annotations.put("doc.halo.run/tree-node-path", entry.topologyPath());
                changed = true;
            }
            // getOrDefault covers a path absent from the counts; a count of 1 is the node's own
            // path.
            if (pathCounts.getOrDefault(routePath, 0L) > 1) {
                if (StringUtils.isNotBlank(oldPermalink)) {
                    docTreeRouteMap.remove(DocTreeUtils.decodePermalink(oldPermalink));
                    docTree.getStatus().setPermalink(null);
                    changed = true;
                }
                changed |= setTopologyCondition(docTree, "Duplicate",
                    "The slug conflicts with another DocTree path.");
            } else {
                changed |= clearTopologyConditions(docTree);
                var newPermalink = DocTreeUtils.encodePermalink(routePath);
                if (!Objects.equals(oldPermalink, newPermalink)) {
                    // The old route is unmapped before the new permalink is set, so a renamed node
                    // does not leave a stale route behind.
                    Optional.ofNullable(oldPermalink)
                        .map(DocTreeUtils::decodePermalink)
                        .ifPresent(docTreeRouteMap::remove);
                    docTree.getStatus().setPermalink(newPermalink);
                    changed = true;
                }
                // Put on every pass, even when nothing changed, so the route map also holds nodes
                // whose stored permalink was already current.
                docTreeRouteMap.put(routePath, DocTreeReconciler.createDocTreeIdentity(docTree));
            }
        }
        if (changed) {
            // Example: stored version 7 gives observedVersion 8; a null version counts as 0 and
            // gives 1.
            var resourceVersion = Optional.ofNullable(docTree.getMetadata().getVersion()).orElse(0L);
            docTree.getStatus().setObservedVersion(resourceVersion + 1);
        }
        return changed;
    }

    /**
     * Keeps exactly one Cycle or Duplicate condition. It returns false only when a single topology
     * condition with the same reason already exists. Otherwise, for example when switching from
     * Duplicate to Cycle or when two such conditions exist, it clears them all, adds a fresh one
     * stamped with the current time, and returns true.
     */
    private boolean setTopologyCondition(DocTree docTree, String reason, String message) {
        var conditions = docTree.getStatus().getConditions();
        var existingConditions = conditions.stream()
            .filter(condition -> isTopologyCondition(condition.getReason()))
            .toList();
        if (existingConditions.size() == 1
            && reason.equals(existingConditions.getFirst().getReason())) {
            return false;
        }
        clearTopologyConditions(docTree);
        docTree.getStatus()
            .getConditions()
            .addAndEvictFIFO(Condition.builder()
                .type(DocTree.ConditionType.INVALID.name())
                .reason(reason)
                .message(message)
                .status(ConditionStatus.FALSE)
                .lastTransitionTime(Instant.now())
                .build());
        return true;
    }

    /**
     * True when at least one Cycle or Duplicate condition was removed; other conditions are kept.
     */
    private boolean clearTopologyConditions(DocTree docTree) {
        return docTree.getStatus()
            .getConditions()
            .removeIf(condition -> isTopologyCondition(condition.getReason()));
    }

    private boolean isTopologyCondition(String reason) {
        return "Cycle".equals(reason) || "Duplicate".equals(reason);
    }

    /**
     * Deletes every doc tree of the version, each with conflict retry; docs and snapshots are not
     * deleted here, and an empty listing deletes nothing.
     */
    void deleteRelatedExtensions(ProjectVersion version) throws RetryException {
        var versionName = version.getMetadata().getName();
        var docTrees = docTreeLister.listByVersion(versionName)
            .collectList()
            .blockOptional()
            .orElse(List.of());
        for (var docTree : docTrees) {
            deleteWithRetry(docTree);
        }
    }

    /**
     * Builds the version permalink from the project slug plus the version slug, which is left out
     * when this is the project's preferred version. Example: for project slug "p" and version slug
     * "v2", a non-preferred version encodes projectSlug=p and versionSlug=v2, while the preferred
     * version uses only projectSlug. A missing project leaves the labels and permalink unchanged.
     */
    void generateAndSetPermalink(ProjectVersion version) {
        var versionName = version.getMetadata().getName();
        // just in case the project is deleted, if deleted, skip processing
        client.fetch(Project.class, version.getSpec().getProjectName())
            .ifPresent(project -> {
                var projectSlug = project.getSpec().getSlug();
                Map<String, String> labels = MetadataUtil.nullSafeLabels(version);

                var versionRef = project.getSpec().getPreferredVersionRef();
                if (versionRef != null && versionName.equals(versionRef.getName())) {
                    // This label is "true" only while this is the preferred version, and it keeps
                    // the version slug out of the permalink.
                    labels.put("doc.halo.run/marked-as-preferred", "true");
                } else {
                    labels.put("doc.halo.run/marked-as-preferred", "false");
                }

                Map<String, String> tokenValues = new HashMap<>(2, 1f);
                tokenValues.put("projectSlug", projectSlug);
                if (!"true".equals(labels.get("doc.halo.run/marked-as-preferred"))) {
                    tokenValues.put("versionSlug", version.getSpec().getSlug());
                }

                var permalink = DocTreeUtils.encodePermalink(
                    DocTreeUtils.buildRoutePathWithGivenVariables(tokenValues));
                version.getStatus().setPermalink(permalink);

            });
    }


    /**
     * Creates the forked trees, then the docs, then the snapshots. If any create fails, everything
     * created so far is deleted with retry and the error is rethrown, so a failed fork does not
     * leave a partial copy behind.
     */
    void copyDocTreeFromPreVersion(String versionName, String parentVersion)
        throws RetryException {
        var treeAndDocs = copyTreeAndDocs(versionName, parentVersion);
        var docTrees = treeAndDocs.docTrees();
        var docs = treeAndDocs.docs();
        var snapshots = treeAndDocs.snapshots();
        var createdDocTrees = new ArrayList<DocTree>();
        var createdDocs = new ArrayList<Doc>();
        var createdSnapshots = new ArrayList<Snapshot>();
        try {
            for (var docTree : docTrees) {
                client.create(docTree);
                createdDocTrees.add(docTree);
            }
            for (var doc : docs) {
                client.create(doc);
                createdDocs.add(doc);
            }
            for (var snapshot : snapshots) {
                client.create(snapshot);
                createdSnapshots.add(snapshot);
            }
        } catch (Throwable e) {
            // delete them if an error occurs
            for (var createdDocTree : createdDocTrees) {
                deleteWithRetry(createdDocTree);
            }
            for (var createdDoc : createdDocs) {
                deleteWithRetry(createdDoc);
            }
            for (var createdSnapshot : createdSnapshots) {
                deleteWithRetry(createdSnapshot);
            }
            throw e;
        } finally {
            createdDocTrees.clear();
            createdDocs.clear();
            createdSnapshots.clear();
        }
    }

    /**
     * On conflict the latest stored object is fetched and deleted through the retry template.
     */
    void deleteWithRetry(Extension extension) throws RetryException {
        try {
            client.delete(extension);
        } catch (OptimisticLockingFailureException ex) {
            retryTemplate.execute(() -> {
                // The fetch uses the runtime class, so any Extension kind works; an object that is
                // already gone is treated as deleted.
                client.fetch(extension.getClass(), extension.getMetadata().getName())
                    .ifPresent(client::delete);
                return null;
            });
        }
    }

    /**
     * Returns the copies without storing them. A blank parent, or a parent with no doc trees,
     * yields empty lists. Each copied doc gets its own copy of the head snapshot; the release
     * snapshot is copied separately only when it differs from head, otherwise both point to the
     * new head copy. Example: head and release both "s1" give one new snapshot referenced twice.
     */
    DocAndTrees copyTreeAndDocs(String currentVersionName, String parentVersion) {
        if (StringUtils.isBlank(parentVersion)) {
            return DocAndTrees.empty();
        }
        var existingDocTrees = docTreeLister.listByVersion(parentVersion)
            .collectList()
            .block();
        // isEmpty treats both a null and an empty list as empty.
        if (CollectionUtils.isEmpty(existingDocTrees)) {
            return DocAndTrees.empty();
        }

        // copy docTrees and update version name
        var copiedDocTrees =
            DocTreeUtils.copyDocTreeList(currentVersionName, existingDocTrees);
        // copy docs and update doc tree name
        var copiedDocs = copyDocsByTree(copiedDocTrees);
        var snapshotToCreate = new ArrayList<Snapshot>();
        for (Doc copiedDoc : copiedDocs) {
            var releasedSnapshot = copiedDoc.getSpec().getReleaseSnapshot();
            var headSnapshot = copiedDoc.getSpec().getHeadSnapshot();
            var newDocRef = Ref.of(copiedDoc);
            copySnapshotByName(headSnapshot, newDocRef).ifPresent(newSnapshot -> {
                copiedDoc.getSpec().setHeadSnapshot(newSnapshot.getMetadata().getName());
                snapshotToCreate.add(newSnapshot);
            });
            if (!Objects.equals(releasedSnapshot, headSnapshot)) {
                copySnapshotByName(releasedSnapshot, newDocRef).ifPresent(newSnapshot -> {
                    copiedDoc.getSpec().setReleaseSnapshot(newSnapshot.getMetadata().getName());
                    snapshotToCreate.add(newSnapshot);
                });
            } else {
                // let release and head point to the same snapshot
                copiedDoc.getSpec().setReleaseSnapshot(copiedDoc.getSpec().getHeadSnapshot());
            }
        }
        return new DocAndTrees(copiedDocTrees, copiedDocs, snapshotToCreate);
    }

    /**
     * Copies a snapshot under a random UUID name and points its subject at the new doc. A blank
     * name, or a snapshot that is not found, gives empty and leaves the caller's reference
     * unchanged.
     */
    Optional<Snapshot> copySnapshotByName(String snapshotName, Ref docRef) {
        if (StringUtils.isBlank(snapshotName)) {
            return Optional.empty();
        }
        return client.fetch(Snapshot.class, snapshotName)
            .map(snapshot -> {
                var newSnapshot = JsonMapper.shared().convertValue(snapshot, Snapshot.class);
                newSnapshot.getMetadata().setName(UUID.randomUUID().toString());
                newSnapshot.getSpec().setSubjectRef(docRef);
                return newSnapshot;
            });
    }

    @SuppressWarnings("java:S3958")
    private List<Doc> copyDocsByTree(List<DocTree> copiedDocTrees) {
        var docNameDocTreeNameMap = new HashMap<String, String>();
        var docNames = new ArrayList<String>();
        for (var copiedDocTree : copiedDocTrees) {
            if (DocTree.Type.DOC.equals(copiedDocTree.getSpec().getType())) {
                // map doc name to copied doc tree name
                var docName = copiedDocTree.getSpec().getDocName();
                docNames.add(docName);
                docNameDocTreeNameMap.put(docName, copiedDocTree.getMetadata().getName());
            }
        }

        Map<String, DocTree> treeNameDocTreeMap = copiedDocTrees.stream()
            .collect(HashMap::new, (map, docTree) -> {
                if (DocTree.Type.DOC.equals(docTree.getSpec().getType())) {
                    // group doc tree by treeName
                    map.put(docTree.getMetadata().getName(), docTree);
                }
            }, HashMap::putAll);

        // list source docs
        var listOptions = new ListOptions();
        listOptions.setFieldSelector(FieldSelector.of(Queries.in("metadata.name", docNames)));
        // copy doc and update docTreeName
        return client.listAll(Doc.class, listOptions, Sort.unsorted())
            .stream()
            .map(existingDoc -> {
                var oldDocName = existingDoc.getMetadata().getName();
                var newDoc = copyDoc(existingDoc);
                var docTreeName = docNameDocTreeNameMap.get(oldDocName);
                // update doc spec docTreeName
                newDoc.getSpec().setDocTreeName(docTreeName);

                // update doc tree spec docName
                var docTree = treeNameDocTreeMap.get(docTreeName);
                docTree.getSpec().setDocName(newDoc.getMetadata().getName());
                return newDoc;
            }).toList();
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        return builder
            .extension(new ProjectVersion())
            .build();
    }


    /**
     * Carries the forked trees, docs and snapshots, which are created in that order; empty() uses
     * immutable lists.
     */
    record DocAndTrees(
        List<DocTree> docTrees,
        List<Doc> docs,
        List<Snapshot> snapshots) {
        public static DocAndTrees empty() {
            return new DocAndTrees(List.of(), List.of(), List.of());
        }
    }
}
