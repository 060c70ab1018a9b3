// Stand-in for the AI Foundation plugin's API: a streamed generation.
package run.halo.aifoundation.chat;

import reactor.core.publisher.Flux;
import run.halo.aifoundation.part.TextStreamPart;

public interface StreamTextResult {

    /**
     * Every part of the generation, tool calls and results included, ending with a finish part.
     */
    Flux<TextStreamPart> fullStream();
}
