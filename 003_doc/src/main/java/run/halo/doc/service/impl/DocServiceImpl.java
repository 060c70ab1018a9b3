/*
 * Keeps documents and their content history in the extension store, with each version of a doc's
 * content held as a separate Snapshot. A doc's spec carries two snapshot names: the head, which is
 * the latest edit, and the release, which is what readers see once the doc is published. Editing
 * either rewrites the head in place or creates a new snapshot whose parent is the old head, and
 * only then moves the head and saves the doc. Reading published content follows the release
 * snapshot. Publishing copies head to release, and deletion refuses to remove either the head or
 * the release snapshot.
 */
package run.halo.doc.service.impl;

import java.time.Instant;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.Snapshot;
import run.halo.app.extension.GroupVersionKind;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Ref;
import run.halo.doc.extensions.Doc;
import run.halo.doc.infra.NotFoundException;
import run.halo.doc.model.Content;
import run.halo.doc.model.DocWithContent;
import run.halo.doc.model.ListedSnapshotDto;
import run.halo.doc.service.DocService;
import run.halo.doc.service.DocSnapshotLister;
import run.halo.doc.utils.MarkdownUtils;
import run.halo.doc.utils.PrincipalUtils;

@Component
@RequiredArgsConstructor
public class DocServiceImpl implements DocService {

    private final ReactiveExtensionClient client;
    /**
     * Source of every snapshot that refers to a doc, used both for listing history and for
     * removing all snapshots of a doc when it is deleted.
     */
    private final DocSnapshotLister docSnapshotLister;

    /**
     * Only used by draftOrUpdateContent, to rebuild the rendered contentPatch from markdown raw
     * text.
     */
    static String renderMarkdown(String raw) {
        return MarkdownUtils.renderMarkdown(raw);
    }

    @Override
    public Mono<DocWithContent> draftOrUpdate(Doc doc, Content content) {
        // The snapshot is written first and its generated name is copied into the doc's head
        // before the doc is saved, so the doc only ever names a snapshot that already exists. The
        // returned pair carries the caller's content, not the re-rendered snapshot text.
        return PrincipalUtils.currentUsername()
            .flatMap(username -> draftOrUpdateContent(doc, content, username)
                .flatMap(snapshot -> {
                    // update the doc's head-snapshot ref
                    doc.getSpec().setHeadSnapshot(snapshot.getMetadata().getName());
                    return createOrUpdateDoc(doc, username);
                })
            )
            .map(updatedDoc -> new DocWithContent().setDoc(updatedDoc).setContent(content));
    }

    @Override
    public Mono<DocWithContent> getPublishedByName(String name) {
        // Docs that exist but are not published are reported with the same NotFoundException as
        // missing docs.
        return this.getByName(name)
            .filter(DocWithContent::isPublished)
            .switchIfEmpty(Mono.error(
                () -> new NotFoundException("Doc does not exist or is not published")
            ));
    }

    @Override
    public Mono<DocWithContent> getByName(String name) {
        // Content comes from the release snapshot, not the head. A doc with a blank release yields
        // a DocWithContent with no content set, so unpublished drafts never show head text here.
        return client.get(Doc.class, name)
            .flatMap(doc -> {
                var releaseSnapshot = doc.getSpec().getReleaseSnapshot();
                if (StringUtils.isBlank(releaseSnapshot)) {
                    return Mono.just(new DocWithContent().setDoc(doc));
                }
                return client.get(Snapshot.class, releaseSnapshot)
                    .map(snapshot -> {
                        var spec = snapshot.getSpec();
                        return new Content(spec.getRawPatch(), spec.getContentPatch(),
                            spec.getRawType());
                    })
                    .map(content -> new DocWithContent().setDoc(doc).setContent(content));
            })
            .switchIfEmpty(Mono.error(
                () -> new NotFoundException("Unable to find doc by name: " + name)
            ));
    }

    @Override
    public Mono<DocWithContent> updateHeadContent(String docName, Content content) {
        // Carries no version check, and goes through draftOrUpdate, so an unreleased head draft
        // may be overwritten in place.
        return client.get(Doc.class, docName)
            .flatMap(doc -> this.draftOrUpdate(doc, content));
    }

    @Override
    public Mono<DocWithContent> updateHeadContent(String docName, String expectedHeadSnapshot,
        Content content) {
        return PrincipalUtils.currentUsername()
            .flatMap(username -> client.get(Doc.class, docName)
                .flatMap(doc -> {
                    // Optimistic check on the head name. Null equals null passes, so a doc with no
                    // head matches an expected value of null.
                    if (!Objects.equals(doc.getSpec().getHeadSnapshot(), expectedHeadSnapshot)) {
                        return Mono.error(new OptimisticLockingFailureException(
                            "Document head snapshot has changed"
                        ));
                    }

                    return createContent(doc, content, username)
                        .flatMap(snapshot -> {
                            doc.getSpec().setHeadSnapshot(snapshot.getMetadata().getName());
                            doc.getSpec().setUpdatedAt(Instant.now());
                            doc.getSpec().setUpdatedBy(username);
                            // If saving the doc fails, the snapshot just created is deleted so it
                            // does not linger unreferenced. Errors from that delete are dropped,
                            // so the caller still sees the original update error.
                            return client.update(doc)
                                .onErrorResume(
                                    e -> client.delete(snapshot)
                                        .onErrorResume(ex1 -> Mono.empty())
                                        .then(Mono.error(e)));
                        });
                }))
            .map(doc -> new DocWithContent().setDoc(doc).setContent(content));
    }

    @Override
    public Mono<Doc> setPublished(String docName, boolean published,
        @Nullable String expectedHeadSnapshot) {
        return PrincipalUtils.currentUsername()
            .flatMap(username -> client.get(Doc.class, docName)
                .flatMap(doc -> {
                    var spec = doc.getSpec();
                    // Passing null for the expected head skips the concurrency check entirely.
                    if (expectedHeadSnapshot != null && !Objects.equals(spec.getHeadSnapshot(),
                        expectedHeadSnapshot)) {
                        return Mono.error(new OptimisticLockingFailureException(
                            "Document head snapshot has changed"));
                    }

                    // Publishing pins the release to the current head and keeps the first
                    // publishedAt. Unpublishing only clears the flag and leaves releaseSnapshot
                    // unchanged.
                    if (published) {
                        if (spec.getPublishedAt() == null) {
                            spec.setPublishedAt(Instant.now());
                        }
                        spec.setReleaseSnapshot(spec.getHeadSnapshot());
                    }

                    spec.setPublish(published);
                    spec.setUpdatedAt(Instant.now());
                    spec.setUpdatedBy(username);

                    return client.update(doc);
                })
            );
    }

    @Override
    public Flux<ListedSnapshotDto> listSnapshots(String docName) {
        // Snapshots are listed only after the doc lookup emits.
        return client.get(Doc.class, docName)
            .flatMapMany(doc -> docSnapshotLister.listByDocName(docName))
            .map(ListedSnapshotDto::from);
    }

    @Override
    public Mono<Content> getContent(String docName, String snapshotName) {
        // Through getSnapshotForDoc, a snapshot belonging to another doc is treated as not found.
        return client.get(Doc.class, docName)
            .flatMap(doc -> getSnapshotForDoc(doc, snapshotName))
            .map(DocServiceImpl::toContent);
    }

    @Override
    public Mono<Doc> revertToSpecifiedSnapshot(String docName, String snapshotName) {
        // If the requested snapshot is already the head, the filter empties the Mono and nothing
        // is written. Otherwise its content is copied into a new snapshot whose parent is the
        // current head, so reverting appends to history instead of rewinding it.
        return client.get(Doc.class, docName)
            .filter(doc -> !Objects.equals(doc.getSpec().getHeadSnapshot(), snapshotName))
            .flatMap(doc -> getSnapshotForDoc(doc, snapshotName)
                .map(DocServiceImpl::toContent)
                .flatMap(content -> PrincipalUtils.currentUsername()
                    .flatMap(username -> createContent(doc, content, username)
                        .flatMap(snapshot -> {
                            doc.getSpec().setHeadSnapshot(snapshot.getMetadata().getName());
                            return createOrUpdateDoc(doc, username);
                        })
                    )
                )
            );
    }

    @Override
    public Mono<Content> deleteContent(String docName, String snapshotName) {
        return client.get(Doc.class, docName)
            .flatMap(doc -> {
                var spec = doc.getSpec();
                // Head and release snapshots are protected; only older history entries can be
                // removed.
                if (Objects.equals(spec.getHeadSnapshot(), snapshotName)) {
                    return Mono.error(new ServerWebInputException(
                        "The snapshot to delete is the head snapshot."
                    ));
                }
                if (Objects.equals(spec.getReleaseSnapshot(), snapshotName)) {
                    return Mono.error(new ServerWebInputException(
                        "The snapshot to delete is the release snapshot."
                    ));
                }
                return getSnapshotForDoc(doc, snapshotName);
            })
            .flatMap(snapshot -> client.delete(snapshot).thenReturn(toContent(snapshot)));
    }

    @Override
    public Mono<Doc> deleteByName(String name) {
        // Uses fetch, so an absent doc gives an empty result. Mono.when runs snapshot and doc
        // deletion together and waits for both; an error in either fails the whole call.
        return client.fetch(Doc.class, name).flatMap(doc -> {
            var deleteSnapshot = docSnapshotLister.listByDocName(name)
                .flatMap(client::delete)
                .then();
            var deleteDoc = client.delete(doc);
            return Mono.when(deleteSnapshot, deleteDoc).thenReturn(doc);
        });
    }

    /**
     * Every save stamps the editor and time. Owner is set only when blank, so the first editor
     * stays owner.
     */
    private Mono<Doc> createOrUpdateDoc(Doc doc, String username) {
        var docName = doc.getMetadata().getName();
        doc.getSpec().setUpdatedBy(username);
        doc.getSpec().setUpdatedAt(Instant.now());
        if (StringUtils.isBlank(doc.getSpec().getOwner())) {
            doc.getSpec().setOwner(username);
        }
        // A blank name means the doc has never been stored, so it is created.
        if (StringUtils.isBlank(docName)) {
            return client.create(doc);
        }
        return client.fetch(Doc.class, docName)
            .flatMap(existingDoc -> {
                // Copies the stored version onto the incoming doc so the update is made against
                // the current stored version rather than the one the caller loaded.
                doc.getMetadata().setVersion(existingDoc.getMetadata().getVersion());
                return client.update(doc);
            })
            .switchIfEmpty(Mono.defer(() -> client.create(doc)));
    }

    /**
     * When head equals release, including both being null, the head is released or absent, so a
     * new snapshot is created. Otherwise the head is an unreleased draft and is edited in place.
     * Example: head "s2" and release "s1" updates s2; head "s1" and release "s1" creates a new
     * snapshot.
     */
    Mono<Snapshot> draftOrUpdateContent(Doc doc, Content content, String username) {
        String headSnapshot = doc.getSpec().getHeadSnapshot();
        String releaseSnapshot = doc.getSpec().getReleaseSnapshot();
        if (Objects.equals(headSnapshot, releaseSnapshot)) {
            return createContent(doc, content, username);
        }
        return client.fetch(Snapshot.class, headSnapshot)
            .switchIfEmpty(Mono.defer(() -> createContent(doc, content, username)))
            .map(snapshot -> {
                var spec = snapshot.getSpec();
                spec.setRawPatch(content.raw());
                spec.setContentPatch(content.content());
                spec.setRawType(content.rawType());
                spec.setLastModifyTime(Instant.now());
                if (spec.getContributors() == null) {
                    spec.setContributors(new HashSet<>());
                }
                spec.getContributors().add(username);
                var rawType = snapshot.getSpec().getRawType();
                var raw = snapshot.getSpec().getRawPatch();
                // For markdown with non-blank raw text, the rendered HTML replaces whatever
                // contentPatch the caller sent.
                if ("markdown".equalsIgnoreCase(rawType) && StringUtils.isNotBlank(raw)) {
                    snapshot.getSpec().setContentPatch(renderMarkdown(raw));
                }
                return snapshot;
            })
            .flatMap(client::update);
    }

    private Mono<Snapshot> getSnapshotForDoc(Doc doc, String snapshotName) {
        // A snapshot that exists but belongs to another doc yields the same NotFoundException as a
        // missing one, so one doc's name cannot be used to reach another's history.
        return client.get(Snapshot.class, snapshotName)
            .filter(snapshot -> isSnapshotOfDoc(snapshot, doc))
            .switchIfEmpty(Mono.error(
                () -> new NotFoundException("Unable to find snapshot by name: " + snapshotName)
            ));
    }

    private static boolean isSnapshotOfDoc(Snapshot snapshot, Doc doc) {
        var subjectRef = snapshot.getSpec().getSubjectRef();
        if (subjectRef == null) {
            return false;
        }
        // Builds a ref from the doc name and Doc kind and compares normalized subject-ref keys
        // rather than Ref objects.
        var docRef = Ref.of(doc.getMetadata().getName(), GroupVersionKind.fromExtension(Doc.class));
        return Objects.equals(Snapshot.toSubjectRefKey(subjectRef), Snapshot.toSubjectRefKey(docRef)
        );
    }

    private static Content toContent(Snapshot snapshot) {
        Snapshot.SnapShotSpec spec = snapshot.getSpec();
        return new Content(spec.getRawPatch(), spec.getContentPatch(), spec.getRawType());
    }

    Mono<Snapshot> createContent(Doc doc, Content content, String username) {
        var snapshot = new Snapshot();
        snapshot.setMetadata(new Metadata());
        // generateName leaves the final unique name to the store, so callers must read it from the
        // created snapshot's metadata.
        snapshot.getMetadata().setGenerateName("doc-snapshot-");
        snapshot.setSpec(new Snapshot.SnapShotSpec());
        var spec = snapshot.getSpec();
        spec.setRawPatch(content.raw());
        spec.setContentPatch(content.content());
        spec.setRawType(content.rawType());
        spec.setSubjectRef(Ref.of(doc));
        spec.setOwner(username);
        spec.setLastModifyTime(Instant.now());
        spec.setContributors(Set.of(username));
        // Parent is the head at call time, so this must run before the caller moves the head to
        // the new snapshot.
        spec.setParentSnapshotName(doc.getSpec().getHeadSnapshot());
        return client.create(snapshot);
    }
}
