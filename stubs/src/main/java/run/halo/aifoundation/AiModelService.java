// Stand-in for the AI Foundation plugin's API: the service that hands out language models.
package run.halo.aifoundation;

import reactor.core.publisher.Mono;

public interface AiModelService {

    /**
     * The default language model.
     */
    Mono<LanguageModel> languageModel();

    /**
     * The named language model; a null or blank name selects the default.
     */
    Mono<LanguageModel> languageModel(String name);
}
