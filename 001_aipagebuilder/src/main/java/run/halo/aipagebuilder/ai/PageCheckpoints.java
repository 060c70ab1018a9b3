/*
 * Persists one resumable chat checkpoint per session as a PageChatCheckpoint extension, keyed by a
 * name derived from the session id. save creates or replaces the snapshot after waiting out any
 * deletion in progress. load and delete ignore checkpoints already being deleted. available flags
 * a checkpoint ready once its run is known. summary decides whether a stored checkpoint may be
 * resumed against the page's current state.
 */
package run.halo.aipagebuilder.ai;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import reactor.core.publisher.Mono;

import run.halo.aipagebuilder.Json;
import run.halo.aipagebuilder.model.PageChatCheckpoint;
import run.halo.aipagebuilder.page.PageApi;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;

final class PageCheckpoints {
    /**
     * Limit on the UTF-8 JSON size of a snapshot: 2 × 1024 × 1024 = 2,097,152 bytes.
     */
    private static final int MAX_BYTES = 2 * 1024 * 1024;
    private final ReactiveExtensionClient client;

    PageCheckpoints(ReactiveExtensionClient client) {
        this.client = client;
    }

    /**
     * A checkpoint with a deletion timestamp counts as absent.
     */
    Mono<PageChatCheckpoint> load(String sessionId) {
        return client.fetch(PageChatCheckpoint.class, name(sessionId))
                .filter(value -> value.getMetadata().getDeletionTimestamp() == null);
    }

    /**
     * Stamps updatedAt on the caller's snapshot before measuring it, so the timestamp counts
     * toward the size limit. Oversize snapshots, timeouts after 15 seconds and any client failure
     * all surface as CHECKPOINT_FAILED.
     */
    Mono<Void> save(PageChatCheckpoint.Spec snapshot) {
        return Mono.defer(() -> {
            snapshot.setUpdatedAt(Instant.now());
            if (Json.toJson(snapshot).getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
                return Mono.error(new AiGenerationException(AiGenerationException.Reason.CHECKPOINT_FAILED));
            }
            // A checkpoint still being deleted is polled until it is gone, then recreated.
            return client.fetch(PageChatCheckpoint.class, name(snapshot.getSessionId()))
                    .expand(value -> value.getMetadata().getDeletionTimestamp() == null ? Mono.empty()
                            : Mono.delay(Duration.ofMillis(100))
                            .then(client.fetch(PageChatCheckpoint.class, name(snapshot.getSessionId()))))
                    .filter(value -> value.getMetadata().getDeletionTimestamp() == null)
                    .next()
                    .flatMap(existing -> {
                        existing.setSpec(snapshot);
                        return client.update(existing);
                    })
                    .switchIfEmpty(Mono.defer(() -> {
                        // No live checkpoint exists (never created, or its deletion has finished),
                        // so a new one is created under the deterministic name.
                        PageChatCheckpoint checkpoint = new PageChatCheckpoint();
                        Metadata metadata = new Metadata();
                        metadata.setName(name(snapshot.getSessionId()));
                        checkpoint.setMetadata(metadata);
                        checkpoint.setSpec(snapshot);
                        return client.create(checkpoint);
                    })).then();
        }).timeout(Duration.ofSeconds(15))
                .onErrorMap(error -> new AiGenerationException(
                        AiGenerationException.Reason.CHECKPOINT_FAILED));
    }

    /**
     * Marks the checkpoint resumable only when it belongs to the given run. If the run id does not
     * match or no checkpoint exists, the call completes without writing.
     */
    Mono<Void> available(String sessionId, String runId) {
        return load(sessionId)
                .filter(value -> runId.equals(value.getSpec().getRequest().runId()))
                .flatMap(value -> {
                    value.getSpec().setAvailable(true);
                    return client.update(value);
                })
                .then();
    }

    /**
     * Completes quietly when there is no live checkpoint to delete.
     */
    Mono<Void> delete(String sessionId) {
        return load(sessionId).flatMap(client::delete).then();
    }

    /**
     * Picks the first blocking reason in priority order: an unsupported format version (anything
     * but 1), then a change to the page version or draft revision since the snapshot, then a busy
     * or not-yet-available run. The result can be resumed only when no reason applies.
     */
    static ChatApi.Recovery summary(PageChatCheckpoint checkpoint, PageApi.PageDetail page, boolean busy) {
        PageChatCheckpoint.Spec spec = checkpoint.getSpec();
        String blocked = null;
        if (spec.getFormatVersion() != 1) {
            blocked = "进度格式不受支持，请重新生成。";
        } else if (!Objects.equals(spec.getRequest().version(), page.page().version())
                || !Objects.equals(spec.getBaseRevision(), page.page().draftRevision())) {
            blocked = "页面已变化，不能继续旧进度，请重新生成。";
        } else if (busy || !spec.isAvailable()) {
            blocked = "运行结果尚未确定，请先检查运行状态。";
        }
        return new ChatApi.Recovery(spec.getRequest().runId(), checkpoint.getMetadata().getVersion(),
                blocked == null, blocked, spec.getUpdatedAt());
    }

    /**
     * nameUUIDFromBytes gives the same UUID for the same session id, so every method finds one
     * fixed checkpoint per session without a lookup.
     */
    private static String name(String sessionId) {
        return "checkpoint-" + UUID.nameUUIDFromBytes(sessionId.getBytes(StandardCharsets.UTF_8));
    }
}
