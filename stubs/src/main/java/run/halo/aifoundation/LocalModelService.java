// Stand-in for the AI Foundation plugin's model service: one local language model (setting
// halo.ai.model, default "local") that computes its answers from the request; see LocalLanguageModel.
package run.halo.aifoundation;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import reactor.core.publisher.Mono;
import run.halo.aifoundation.exception.ModelNotFoundException;

@Component
public class LocalModelService implements AiModelService {

    private final String modelName;

    public LocalModelService(@Value("${halo.ai.model:local}") String modelName) {
        this.modelName = modelName;
    }

    @Override
    public Mono<LanguageModel> languageModel() {
        return Mono.just(new LocalLanguageModel());
    }

    @Override
    public Mono<LanguageModel> languageModel(String name) {
        if (name == null || name.isBlank() || name.equals(modelName)) {
            return languageModel();
        }
        return Mono.error(new ModelNotFoundException("Language model not found: " + name));
    }
}
