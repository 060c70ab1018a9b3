// Stand-in for the AI Foundation plugin's API: one language model.
package run.halo.aifoundation;

import reactor.core.publisher.Mono;
import run.halo.aifoundation.chat.GenerateTextRequest;
import run.halo.aifoundation.chat.GenerateTextResult;
import run.halo.aifoundation.chat.StreamTextResult;

public interface LanguageModel {

    Mono<GenerateTextResult> generateText(GenerateTextRequest request);

    StreamTextResult streamText(GenerateTextRequest request);
}
