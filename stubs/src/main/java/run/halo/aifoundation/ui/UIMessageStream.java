// Stand-in for the AI Foundation plugin's API: a UI message stream.
package run.halo.aifoundation.ui;

import reactor.core.publisher.Flux;

public record UIMessageStream(Flux<UIMessageChunk> chunks) {
}
