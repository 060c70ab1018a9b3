// Stand-in for the AI Foundation plugin's API: callbacks during a generation.
package run.halo.aifoundation.lifecycle;

import reactor.core.publisher.Mono;

public interface GenerationLifecycle {

    default Mono<Void> onStepFinish(GenerationStepFinishEvent event) {
        return Mono.empty();
    }
}
