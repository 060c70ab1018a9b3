/*
 * Contract for pushing to one search engine: a name used for selection, an enabled flag, and
 * single or batch URL submission.
 */
package run.halo.seo.tools.push;

import java.util.List;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface SearchEnginePushStrategy {

    /**
     * Pushes a single URL to this engine.
     */
    Mono<PushResult> push(String url);

    /**
     * The default batch pushes URLs one at a time in list order, because concatMap waits for each
     * push to finish before starting the next.
     */
    default Flux<PushResult> pushBatch(List<String> urls) {
        return Flux.fromIterable(urls).concatMap(this::push);
    }

    String getEngineName();

    boolean isEnabled();
}
