/*
 * Reactive persistence operations for a PageRun: marking it active, checkpointing, recording
 * results and clearing checkpoints.
 */
package run.halo.aipagebuilder.ai;

import reactor.core.publisher.Mono;

interface RunPersistence {
    Mono<Void> active(PageRun run);
    Mono<Void> checkpoint(PageRun run);
    Mono<Void> recordFinished(PageRun run, ChatApi.Turn result);
    Mono<Void> deleteCheckpoint(PageRun run);
    Mono<Void> checkpointAvailable(PageRun run);
}
