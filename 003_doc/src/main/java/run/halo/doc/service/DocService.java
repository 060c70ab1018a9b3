/*
 * Declares the reactive contract for documents paired with their content: drafting or updating,
 * reading by name with or without the published state, replacing head content, publishing, and
 * listing, reading, reverting or deleting snapshots.
 */
package run.halo.doc.service;

import org.jspecify.annotations.Nullable;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.doc.extensions.Doc;
import run.halo.doc.model.Content;
import run.halo.doc.model.DocWithContent;
import run.halo.doc.model.ListedSnapshotDto;

public interface DocService {
    Mono<DocWithContent> draftOrUpdate(Doc doc, Content content);

    Mono<DocWithContent> getPublishedByName(String name);

    Mono<DocWithContent> getByName(String name);

    Mono<DocWithContent> updateHeadContent(String name, Content newContent);

    Mono<DocWithContent> updateHeadContent(String name, String headSnapshot, Content newContent);

    /**
     * snapshotName may be null, and the result is the updated Doc without its content.
     */
    Mono<Doc> setPublished(String name, boolean publish, @Nullable String snapshotName);

    Flux<ListedSnapshotDto> listSnapshots(String name);

    Mono<Content> getContent(String name, String snapshotName);

    Mono<Doc> revertToSpecifiedSnapshot(String name, String snapshotName);

    Mono<Content> deleteContent(String name, String snapshotName);

    Mono<Doc> deleteByName(String name);
}
