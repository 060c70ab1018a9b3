// Stand-in for the host's search engine: an in-memory index fed by the add and delete requests
// that plugins publish; a document matches when each word of the keyword appears, ignoring case,
// in its title, description or content.
package run.halo.app.search;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import reactor.core.publisher.Mono;
import run.halo.app.search.event.HaloDocumentAddRequestEvent;
import run.halo.app.search.event.HaloDocumentDeleteRequestEvent;

@Component
public class InMemorySearchService implements SearchService {

    private final Map<String, HaloDocument> documents = new ConcurrentHashMap<>();

    @EventListener
    public void onAdd(HaloDocumentAddRequestEvent event) {
        event.getDocuments().forEach(document -> documents.put(document.getId(), document));
    }

    @EventListener
    public void onDelete(HaloDocumentDeleteRequestEvent event) {
        event.getDocIds().forEach(documents::remove);
    }

    @Override
    public Mono<SearchResult> search(SearchOption option) {
        return Mono.fromSupplier(() -> {
            long start = System.currentTimeMillis();
            var words = option.getKeyword() == null ? new String[0]
                : option.getKeyword().toLowerCase(Locale.ROOT).trim().split("\\s+");
            var matched = documents.values().stream()
                .filter(doc -> option.getFilterPublished() == null
                    || option.getFilterPublished() == doc.isPublished())
                .filter(doc -> option.getFilterRecycled() == null
                    || option.getFilterRecycled() == doc.isRecycled())
                .filter(doc -> option.getIncludeTypes() == null
                    || option.getIncludeTypes().contains(doc.getType()))
                .filter(doc -> option.getIncludeCategoryNames() == null
                    || (doc.getCategories() != null
                    && doc.getCategories().containsAll(option.getIncludeCategoryNames())))
                .filter(doc -> {
                    var text = (Objects.toString(doc.getTitle(), "") + " "
                        + Objects.toString(doc.getDescription(), "") + " "
                        + Objects.toString(doc.getContent(), "")).toLowerCase(Locale.ROOT);
                    return Arrays.stream(words).allMatch(text::contains);
                })
                .toList();
            var result = new SearchResult();
            result.setLimit(option.getLimit());
            result.setTotal((long) matched.size());
            result.setHits(matched.stream().limit(Math.max(option.getLimit(), 0)).toList());
            result.setProcessingTimeMillis(System.currentTimeMillis() - start);
            return result;
        });
    }
}
