/*
 * Reacts to PostPublishedEvent by loading the post and pushing its public absolute URL to search
 * engines through SearchEnginePushManager. Posts that are not public or have no permalink are
 * skipped, as are URLs pushed within the last 30 seconds. recentPushes records the last push time
 * per URL and is pruned once it holds more than 1000 entries. The work runs asynchronously, so the
 * listener returns before any push is made.
 */
package run.halo.seo.tools.push;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import run.halo.app.core.extension.content.Post;
import run.halo.app.event.post.PostPublishedEvent;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.ExternalLinkProcessor;

/**
 * Post Publish Event Handler.
 * Triggers search engine push when a post is published.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class PostEventPushHandler {

    private final ReactiveExtensionClient client;
    private final ExternalLinkProcessor externalLinkProcessor;
    private final SearchEnginePushManager pushManager;
    private final PushConfigStore pushConfigStore;

    /**
     * Deduplication window: 30 seconds
     */
    private static final Duration DEDUP_WINDOW = Duration.ofSeconds(30);

    /**
     * Cache for recently pushed URLs to prevent duplicate push.
     * Key: full post URL, Value: the instant when pushed.
     */
    private final ConcurrentHashMap<String, Instant> recentPushes = new ConcurrentHashMap<>();

    /**
     * Only the global switch is checked here; per-engine settings are left to the push manager and
     * strategies.
     */
    @EventListener
    public void onPostPublished(PostPublishedEvent event) {
        PushConfig config = pushConfigStore.getConfig();
        if (!config.isEnabled()) {
            log.debug("Search engine push is disabled, skipping post {}", event.getName());
            return;
        }

        // Fetch the post and push to this specific post only
        client.fetch(Post.class, event.getName())
            .flatMap(post -> {
                // Private or otherwise non-public posts are never announced.
                if (!Post.isPublic(post.getSpec())) {
                    log.debug("Post {} is not public, skipping push", event.getName());
                    return Mono.empty();
                }
                // The permalink is site-relative and becomes absolute through
                // ExternalLinkProcessor below.
                String permalink = post.getStatusOrDefault().getPermalink();
                if (permalink == null || permalink.isBlank()) {
                    log.warn("Post {} has no permalink, skipping push", event.getName());
                    return Mono.empty();
                }
                
                // Convert relative path to full URL
                String fullUrl = externalLinkProcessor.processLink(permalink);
                
                // Check if recently pushed (deduplication)
                Instant now = Instant.now();
                // Example: a URL pushed at t=0 and published again at t=20s is skipped (20s <
                // 30s); at t=30s the difference is not less than the window, so it is pushed
                // again.
                Instant lastPush = recentPushes.get(fullUrl);
                if (lastPush != null && Duration.between(lastPush, now).compareTo(DEDUP_WINDOW) < 0) {
                    log.debug("URL {} was recently pushed, skipping duplicate", fullUrl);
                    return Mono.empty();
                }
                
                // Mark as pushed
                recentPushes.put(fullUrl, now);
                
                // Clean up expired entries once the cache grows beyond 1000 entries
                if (recentPushes.size() > 1000) {
                    // Removes only entries aged 30 seconds or more, so the entry just written
                    // always survives. Under a burst of fresh pushes the map can stay above 1000
                    // entries.
                    recentPushes.entrySet().removeIf(e -> 
                        Duration.between(e.getValue(), now).compareTo(DEDUP_WINDOW) >= 0);
                }
                
                log.info("Pushing post {} ({}) to search engines", event.getName(), fullUrl);
                // collectList gathers all engine results into one list, so the subscriber logs a
                // single count per post.
                return pushManager.push(fullUrl).collectList();
            })
            .subscribeOn(Schedulers.boundedElastic())
            .subscribe(
                results -> log.info("Push completed for post {}, results: {}", event.getName(), results.size()),
                error -> log.error("Failed to push post {}", event.getName(), error)
            );
    }
}
