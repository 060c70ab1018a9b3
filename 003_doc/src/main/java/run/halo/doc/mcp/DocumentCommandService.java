/*
 * Carries out write commands on a project version's doc tree: creating folders and documents,
 * changing a document node's title, slug or description, and moving a document to another parent.
 * Each command loads the version's current trees and builds or edits the node in memory. The
 * result is checked with DocTreeTopology, and only then written. Rule breaks raise
 * CommandException with a code such as INVALID_ARGUMENT, INVALID_PARENT, PATH_CONFLICT or
 * INVALID_TOPOLOGY. A stale expected version raises OptimisticLockingFailureException. Creating a
 * document writes a DocTree, then a Doc with content, and deletes what it made if a step fails.
 */
package run.halo.doc.mcp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.extension.Metadata;
import run.halo.app.extension.MetadataUtil;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.doc.extensions.Doc;
import run.halo.doc.extensions.DocTree;
import run.halo.doc.extensions.ProjectVersion;
import run.halo.doc.model.Content;
import run.halo.doc.service.DocService;
import run.halo.doc.service.DocSnapshotLister;
import run.halo.doc.service.DocTreeLister;
import run.halo.doc.topology.DocTreeTopology;
import run.halo.doc.utils.MarkdownUtils;
import run.halo.doc.utils.PrincipalUtils;

@Slf4j
@Component
@RequiredArgsConstructor
class DocumentCommandService {

    /**
     * Maximum raw length in characters, checked before any Markdown rendering.
     */
    static final int MAX_RAW_CHARS = 1_000_000;

    private final ReactiveExtensionClient client;

    private final DocTreeLister docTreeLister;

    private final DocSnapshotLister docSnapshotLister;

    private final DocService docService;

    Mono<DocTree> createFolder(CreateFolder command) {
        return loadVersionTree(command.versionName())
            .flatMap(state -> {
                // A language root has to sit at the top level, so asking for one with a parent is
                // rejected before any other check.
                if (command.languageRoot() && StringUtils.isNotBlank(command.parentName())) {
                    return Mono.error(new CommandException("INVALID_ARGUMENT",
                        "A language root cannot have a parent"));
                }
                validateParent(state.version(), state.trees(), command.parentName());
                var folder = tree(command.versionName(), command.parentName(), command.title(),
                    command.slug(), command.description(), DocTree.Type.TREE,
                    appendPriority(state.trees(), command.parentName()));
                if (command.languageRoot()) {
                    // The label is set before validation so the topology check treats the folder
                    // as a language root.
                    MetadataUtil.nullSafeLabels(folder)
                        .put("doc.halo.run/marked-as-language", "true");
                }
                // Validation works on the unsaved folder, so a rejected folder is never created.
                validateProposedTree(state.version(), state.trees(), folder);
                return client.create(folder);
            });
    }

    Mono<CreatedDocument> createDocument(CreateDocument command) {
        // Names are chosen up front so cleanup can find the tree, Doc and snapshots by name even
        // when creation fails partway.
        var docTreeName = UUID.randomUUID().toString();
        var docName = UUID.randomUUID().toString();
        // Content is checked when this method is called, not on subscription, so bad raw input
        // throws directly instead of as an error signal.
        var content = content(command.raw(), command.rawType());
        return loadVersionTree(command.versionName())
            .flatMap(state -> {
                validateParent(state.version(), state.trees(), command.parentName());
                var docTree = tree(command.versionName(), command.parentName(), command.title(),
                    command.slug(), command.description(), DocTree.Type.DOC,
                    appendPriority(state.trees(), command.parentName()));
                // Replaces the random name tree() assigned, so the Doc's docTreeName points at
                // this node.
                docTree.getMetadata().setName(docTreeName);
                docTree.getSpec().setDocName(docName);
                validateProposedTree(state.version(), state.trees(), docTree);
                // The current username becomes the Doc owner; if that Mono is empty, nothing is
                // created and the result is empty.
                return PrincipalUtils.currentUsername()
                    .flatMap(username -> client.create(docTree)
                        .flatMap(createdTree -> docService.draftOrUpdate(
                                doc(docName, docTreeName, username), content)
                            .map(createdDoc -> new CreatedDocument(createdTree, createdDoc.getDoc())))
                        .onErrorResume(error -> cleanup(docTreeName, docName)
                            .then(Mono.error(error))));
            });
    }

    Mono<DocTree> updateMetadata(UpdateMetadata command) {
        return client.get(DocTree.class, command.docTreeName())
            .flatMap(docTree -> {
                requireDoc(docTree);
                // Checked before any field changes, so a stale caller changes nothing.
                requireVersion(docTree, command.expectedVersion());
                var changed = false;
                var slugChanged = false;
                // A null field is left as it is; a given title or slug must not be blank, while a
                // given description may be.
                if (command.title() != null) {
                    docTree.getSpec().setTitle(requireText(command.title(), "title"));
                    changed = true;
                }
                if (command.slug() != null) {
                    var slug = requireText(command.slug(), "slug");
                    // Only a real slug change can alter the node's path, so setting the same slug
                    // counts as a change but skips path validation.
                    slugChanged = !Objects.equals(docTree.getSpec().getSlug(), slug);
                    docTree.getSpec().setSlug(slug);
                    changed = true;
                }
                if (command.description() != null) {
                    docTree.getSpec().setDescription(command.description());
                    changed = true;
                }
                if (!changed) {
                    return Mono.error(new CommandException("INVALID_ARGUMENT",
                        "At least one metadata field is required"));
                }
                if (!slugChanged) {
                    return client.update(docTree);
                }
                // The version's trees are reloaded and the edited node validated against them; the
                // stub supplies only the version name, which is all the validation reads.
                return docTreeLister.listByVersion(docTree.getSpec().getProjectVersionName())
                    .collectList()
                    .doOnNext(trees -> validateProposedTree(
                        versionStub(docTree.getSpec().getProjectVersionName()),
                        trees, docTree))
                    .then(client.update(docTree));
            });
    }

    Mono<DocTree> moveDocument(MoveDocument command) {
        return client.get(DocTree.class, command.docTreeName())
            .flatMap(docTree -> {
                requireDoc(docTree);
                requireVersion(docTree, command.expectedVersion());
                var versionName = docTree.getSpec().getProjectVersionName();
                return loadVersionTree(versionName)
                    .flatMap(state -> {
                        validateParent(state.version(), state.trees(), command.parentName());
                        // A blank parent moves the document to the top level.
                        docTree.getSpec().setParent(blankToNull(command.parentName()));
                        // The node goes after the last sibling under its new parent. If it stays
                        // under the same parent, its own priority is counted, so siblings 1, 2 and
                        // 3 give 4.
                        docTree.getSpec().setPriority(appendPriority(state.trees(), command.parentName()));
                        validateProposedTree(state.version(), state.trees(), docTree);
                        return client.update(docTree);
                    });
            });
    }

    /**
     * Builds Content from raw text and its type. rawType is case-insensitive, so "Markdown"
     * becomes "markdown" and is rendered to HTML, while html is used as both raw and rendered. An
     * empty raw string passes; only null is rejected.
     */
    static Content content(String raw, String rawType) {
        if (raw == null) {
            throw new CommandException("INVALID_ARGUMENT", "raw must be a string");
        }
        if (raw.length() > MAX_RAW_CHARS) {
            throw new CommandException("CONTENT_TOO_LARGE",
                "raw must not exceed " + MAX_RAW_CHARS + " characters");
        }
        var normalizedType = requireText(rawType, "rawType").toLowerCase(Locale.ROOT);
        return switch (normalizedType) {
            case "markdown" -> new Content(raw, MarkdownUtils.renderMarkdown(raw), normalizedType);
            case "html" -> new Content(raw, raw, normalizedType);
            default -> throw new CommandException("INVALID_ARGUMENT",
                "rawType must be html or markdown");
        };
    }

    /**
     * A blank version name fails with INVALID_ARGUMENT before any lookup.
     */
    private Mono<VersionTree> loadVersionTree(String versionName) {
        return client.get(ProjectVersion.class, requireText(versionName, "versionName"))
            .flatMap(version -> docTreeLister.listByVersion(versionName)
                .collectList()
                .map(trees -> new VersionTree(version, trees)));
    }

    /**
     * A blank parent means top level. Otherwise the parent must be among the version's trees, be a
     * folder, and belong to the same version.
     */
    private void validateParent(ProjectVersion version, List<DocTree> trees, @Nullable String parentName) {
        if (StringUtils.isBlank(parentName)) {
            return;
        }
        var parent = trees.stream()
            .filter(tree -> parentName.equals(tree.getMetadata().getName()))
            .findFirst()
            .orElseThrow(() -> new CommandException("INVALID_PARENT", "Parent folder not found"));
        if (parent.getSpec().getType() != DocTree.Type.TREE) {
            throw new CommandException("INVALID_PARENT", "Parent must be a folder");
        }
        if (!Objects.equals(parent.getSpec().getProjectVersionName(),
            version.getMetadata().getName())) {
            throw new CommandException("INVALID_PARENT", "Parent belongs to another version");
        }
    }

    private void validateProposedTree(
        ProjectVersion version,
        List<DocTree> existing,
        DocTree proposed
    ) {
        // Works on a copy in which the proposed node replaces any node of the same name, so the
        // analysis sees the tree as it would be after the write.
        var trees = new ArrayList<>(existing);
        trees.removeIf(tree -> Objects.equals(tree.getMetadata().getName(),
            proposed.getMetadata().getName()));
        trees.add(proposed);
        var topology = DocTreeTopology.analyze(version.getMetadata().getName(), trees);
        var name = proposed.getMetadata().getName();
        // If the analysis has no entry for the name, this raises NoSuchElementException rather
        // than a CommandException.
        var entry = topology.projection().entry(name).orElseThrow();
        if (entry.participation() != DocTreeTopology.Participation.ACTIVE) {
            throw new CommandException("INVALID_TOPOLOGY", "The document would be isolated");
        }
        // Only issues that involve this node block the command; problems elsewhere in the version
        // are tolerated.
        var issue = topology.projection().issues().stream()
            .filter(item -> affects(item, name))
            .findFirst();
        if (issue.isPresent()) {
            // The first matching issue decides the code: a path conflict gives PATH_CONFLICT, and
            // any other issue gives INVALID_TOPOLOGY.
            var code = issue.get() instanceof DocTreeTopology.PathConflict
                ? "PATH_CONFLICT" : "INVALID_TOPOLOGY";
            throw new CommandException(code, "The proposed document path is invalid");
        }
    }

    private static boolean affects(DocTreeTopology.TopologyIssue issue, String name) {
        // The switch has no default, so it compiles only because these four cases cover every
        // TopologyIssue.
        return switch (issue) {
            case DocTreeTopology.PathConflict conflict -> conflict.names().contains(name);
            // A node is affected when it is part of the cycle or cut off below it.
            case DocTreeTopology.CyclicDocTrees cycle -> cycle.cycleNames().contains(name)
                || cycle.isolatedDescendantNames().contains(name);
            case DocTreeTopology.InvalidLanguageRoot invalid -> invalid.name().equals(name);
            case DocTreeTopology.OrphanDocTree orphan -> orphan.name().equals(name);
        };
    }

    /**
     * Deletes snapshots, then the Doc, then the DocTree. Anything that does not exist is skipped.
     * Each failure is logged and swallowed, so cleanup keeps going and the caller still sees the
     * original error.
     */
    private Mono<Void> cleanup(String docTreeName, String docName) {
        var snapshots = docSnapshotLister.listByDocName(docName)
            .flatMap(snapshot -> client.delete(snapshot)
                .onErrorResume(error -> logCleanup("Snapshot",
                    snapshot.getMetadata().getName(), error)))
            .then();
        var doc = client.fetch(Doc.class, docName)
            .flatMap(value -> client.delete(value)
                .onErrorResume(error -> logCleanup("Doc", docName, error)))
            .then();
        var tree = client.fetch(DocTree.class, docTreeName)
            .flatMap(value -> client.delete(value)
                .onErrorResume(error -> logCleanup("DocTree", docTreeName, error)))
            .then();
        return snapshots.then(doc).then(tree);
    }

    /**
     * Returns empty so onErrorResume turns the failed delete into normal completion.
     */
    private <T> Mono<T> logCleanup(String kind, String name, Throwable error) {
        log.warn("Failed to clean up {} [{}] after document creation failed", kind, name, error);
        return Mono.empty();
    }

    /**
     * Builds an unsaved node with a random name. A blank parent is stored as null and a null
     * description as an empty string.
     */
    private static DocTree tree(
        String versionName,
        @Nullable String parentName,
        String title,
        String slug,
        @Nullable String description,
        DocTree.Type type,
        int priority
    ) {
        var tree = new DocTree();
        tree.setMetadata(new Metadata());
        tree.getMetadata().setName(UUID.randomUUID().toString());
        tree.setSpec(new DocTree.Spec());
        tree.getSpec().setProjectVersionName(requireText(versionName, "versionName"));
        tree.getSpec().setParent(blankToNull(parentName));
        tree.getSpec().setTitle(requireText(title, "title"));
        tree.getSpec().setSlug(requireText(slug, "slug"));
        tree.getSpec().setDescription(Objects.requireNonNullElse(description, ""));
        tree.getSpec().setType(type);
        tree.getSpec().setPriority(priority);
        return tree;
    }

    /**
     * The new Doc starts unpublished with an empty head snapshot; draftOrUpdate then adds its
     * content.
     */
    private static Doc doc(String name, String docTreeName, String username) {
        var doc = new Doc();
        doc.setMetadata(new Metadata());
        doc.getMetadata().setName(name);
        doc.setSpec(new Doc.Spec());
        doc.getSpec().setDocTreeName(docTreeName);
        doc.getSpec().setOwner(username);
        doc.getSpec().setHeadSnapshot("");
        doc.getSpec().setPublish(Boolean.FALSE);
        return doc;
    }

    /**
     * One more than the highest sibling priority, or 1 when there are no siblings; siblings at 2
     * and 5 give 6. Null and blank parents count as the same parent.
     */
    private static int appendPriority(List<DocTree> trees, @Nullable String parentName) {
        var normalizedParent = blankToNull(parentName);
        return trees.stream()
            .filter(tree -> Objects.equals(blankToNull(tree.getSpec().getParent()), normalizedParent))
            .mapToInt(tree -> tree.getSpec().getPriority())
            .max()
            .orElse(0) + 1;
    }

    private static void requireDoc(DocTree docTree) {
        if (!DocTree.isDoc(docTree)) {
            throw new CommandException("NOT_A_DOCUMENT", "The selected node is not a document");
        }
    }

    private static void requireVersion(DocTree docTree, long expectedVersion) {
        // The primitive is boxed for the comparison, so a node with no version never matches.
        if (!Objects.equals(docTree.getMetadata().getVersion(), expectedVersion)) {
            throw new OptimisticLockingFailureException("Document tree version has changed");
        }
    }

    private static String requireText(String value, String name) {
        if (StringUtils.isBlank(value)) {
            throw new CommandException("INVALID_ARGUMENT", name + " must not be blank");
        }
        return value;
    }

    private static String blankToNull(@Nullable String value) {
        // Empty and whitespace-only strings both become null.
        return StringUtils.defaultIfBlank(value, null);
    }

    /**
     * Carries only a name, which is enough for validateProposedTree.
     */
    private static ProjectVersion versionStub(String name) {
        var version = new ProjectVersion();
        version.setMetadata(new Metadata());
        version.getMetadata().setName(name);
        return version;
    }

    /**
     * Pairs a machine-readable code with the human message, so callers can report the kind of
     * failure.
     */
    static final class CommandException extends RuntimeException {

        private final String code;

        CommandException(String code, String message) {
            super(message);
            this.code = code;
        }

        String code() {
            return code;
        }
    }

    /**
     * languageRoot true is accepted only without a parent.
     */
    record CreateFolder(
        String versionName,
        @Nullable String parentName,
        String title,
        String slug,
        @Nullable String description,
        boolean languageRoot
    ) {
    }

    record CreateDocument(
        String versionName,
        @Nullable String parentName,
        String title,
        String slug,
        @Nullable String description,
        String raw,
        String rawType
    ) {
    }

    record UpdateMetadata(
        String docTreeName,
        long expectedVersion,
        @Nullable String title,
        @Nullable String slug,
        @Nullable String description
    ) {
    }

    record MoveDocument(
        String docTreeName,
        long expectedVersion,
        @Nullable String parentName
    ) {
    }

    record CreatedDocument(DocTree docTree, Doc doc) {
    }

    /**
     * A version together with all of its trees as listed when the command started.
     */
    record VersionTree(ProjectVersion version, List<DocTree> trees) {
    }
}
