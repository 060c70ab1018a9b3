// Stand-in for the host's search extension point: a plugin's supplier of documents of one type.
package run.halo.app.search;

import reactor.core.publisher.Flux;

public interface HaloDocumentsProvider {

    Flux<HaloDocument> fetchAll();

    String getType();
}
