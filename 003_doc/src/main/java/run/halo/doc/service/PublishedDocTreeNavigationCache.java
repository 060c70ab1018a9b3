/*
 * Caches, per version name, the published DocTrees of that version and loads them from
 * DocTreeLister on a miss. Caffeine's size-based eviction caps the cache at 256 entries, and an
 * entry is dropped when a DocTreeNodeChangedEvent reports a change to a tree in that version.
 */
package run.halo.doc.service;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.doc.event.DocTreeNodeChangedEvent;
import run.halo.doc.extensions.DocTree;

@Component
@RequiredArgsConstructor
public class PublishedDocTreeNavigationCache {

    private static final int MAXIMUM_SIZE = 256;

    private final DocTreeLister docTreeLister;

    private final Cache<String, List<DocTree>> cache = Caffeine.newBuilder()
        .maximumSize(MAXIMUM_SIZE)
        .build();

    public Mono<List<DocTree>> listByVersion(String versionName) {
        var cached = cache.getIfPresent(versionName);
        if (cached != null) {
            return Mono.just(cached);
        }

        // An empty result is cached as well. The stored List.copyOf is immutable, so later callers
        // cannot alter the cached entry.
        return docTreeLister.listByVersion(versionName)
            .filter(DocTree::isPublished)
            .collectList()
            .doOnNext(docTrees -> cache.put(versionName, List.copyOf(docTrees)));
    }

    public void evictVersion(String versionName) {
        cache.invalidate(versionName);
    }

    @EventListener(DocTreeNodeChangedEvent.class)
    public void onDocTreeNodeChanged(DocTreeNodeChangedEvent event) {
        // Evicts only the version that the changed tree belongs to.
        evictVersion(event.getDocTree().getSpec().getProjectVersionName());
    }
}
