/*
 * Unit test of FoundationBridge.review. A hand-written AiModelService is placed in a static Spring
 * context, so no plugin, model or network is involved, and the review's output handling is tested
 * against a fixed model reply.
 */
package run.halo.aipagebuilder.ai;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.StaticApplicationContext;

import reactor.core.publisher.Mono;
import reactor.test.StepVerifier;

import run.halo.aifoundation.AiModelService;
import run.halo.aifoundation.LanguageModel;
import run.halo.aifoundation.chat.FinishReason;
import run.halo.aifoundation.chat.GenerateTextRequest;
import run.halo.aifoundation.chat.GenerateTextResult;
import run.halo.aifoundation.chat.StreamTextResult;
import run.halo.app.plugin.extensionpoint.ExtensionGetter;

class FoundationBridgeTest {

    /**
     * A review whose shape does not fit (an unknown verdict) is invalid output, not a failure.
     */
    @Test
    void badlyShapedReviewIsInvalidOutput() {
        var context = new StaticApplicationContext();
        // The stub model always answers generateText with a map whose verdict value is not one the
        // review accepts, and finishes normally with STOP.
        context.getBeanFactory().registerSingleton("models", new AiModelService() {
            @Override
            public Mono<LanguageModel> languageModel() {
                return Mono.just(new LanguageModel() {
                    @Override
                    public Mono<GenerateTextResult> generateText(GenerateTextRequest request) {
                        return Mono.just(new GenerateTextResult(Map.of("verdict", "PROBABLY_FINE"),
                                FinishReason.STOP));
                    }

                    @Override
                    public StreamTextResult streamText(GenerateTextRequest request) {
                        // The review is expected to go through generateText only, so streaming is
                        // left unsupported.
                        throw new UnsupportedOperationException();
                    }
                });
            }

            @Override
            public Mono<LanguageModel> languageModel(String name) {
                // A lookup by model name returns the same stub, so the test passes whichever
                // lookup the bridge uses.
                return languageModel();
            }
        });
        // ExtensionGetter is built over the static context, where it finds the registered model
        // service; the review must fail with INVALID_OUTPUT, not with a general error.
        StepVerifier.create(new FoundationBridge(new ExtensionGetter(context)).review("system", "prompt"))
                .expectErrorSatisfies(error -> assertThat(((AiReviewException) error).reason())
                        .isEqualTo(AiReviewException.Reason.INVALID_OUTPUT))
                .verify();
    }
}
