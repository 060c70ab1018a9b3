// Stand-in for the host's search service.
package run.halo.app.search;

import reactor.core.publisher.Mono;

public interface SearchService {

    Mono<SearchResult> search(SearchOption option);
}
