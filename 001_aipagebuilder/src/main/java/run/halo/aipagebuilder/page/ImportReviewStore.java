package run.halo.aipagebuilder.page;

import java.time.Instant;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * In-memory store of import reviews keyed by review id, together with malicious verdicts
 * and in-flight reviews keyed by archive hash.
 */
@Component
public class ImportReviewStore {

    /**
     * Upper bound on stored reviews: put evicts one entry when the map holds this many, so after
     * any put the map holds at most 128 reviews.
     */
    static final int MAX_ENTRIES = 128;

    private final ConcurrentHashMap<String, Entry> entries = new ConcurrentHashMap<>();
    /** archiveHash → expiry of a malicious verdict. */
    private final ConcurrentHashMap<String, Instant> malicious = new ConcurrentHashMap<>();
    /**
     * archiveHash of archives with an AI review currently in flight → in-flight count.
     * Counted so overlapping reviews of the same archive release independently.
     */
    private final ConcurrentHashMap<String, Integer> inFlight = new ConcurrentHashMap<>();

    synchronized void put(String actor, String archiveHash, PageApi.ImportReview review) {
        var now = Instant.now();
        // Expired reviews and verdicts are dropped first, so the cap only evicts a live review
        // when no expired ones remain.
        entries.entrySet().removeIf(item -> item.getValue().review().expiresAt().isBefore(now));
        malicious.entrySet().removeIf(item -> item.getValue().isBefore(now));
        evictOldest(entries);
        var entry = new Entry(actor, archiveHash, review);
        entries.put(review.reviewId(), entry);
        // Only a "malicious" verdict blocks later imports; "safe" and "suspicious" reviews are
        // stored without a block.
        if ("malicious".equals(review.verdict())) {
            // The block lasts as long as the review; a newer malicious review of the same archive
            // replaces the expiry.
            malicious.put(archiveHash, review.expiresAt());
        }
    }

    /**
     * Brackets an in-flight review of {@code archiveHash}; each call must be paired with
     * {@link #endReview(String)}.
     */
    synchronized void beginReview(String archiveHash) {
        inFlight.merge(archiveHash, 1, Integer::sum);
    }

    synchronized void endReview(String archiveHash) {
        // A count of 1 maps to null, which removes the key, so isReviewing turns false only after
        // every begin is released; ending an unknown hash does nothing.
        inFlight.computeIfPresent(archiveHash, (hash, count) -> count == 1 ? null : count - 1);
    }

    synchronized boolean isReviewing(String archiveHash) {
        return inFlight.containsKey(archiveHash);
    }

    /**
     * Resolves what (if anything) blocks an import of {@code archiveHash}, under one
     * lock: a malicious verdict wins over an in-flight review.
     */
    synchronized ImportBlock importBlock(String archiveHash) {
        var expiresAt = malicious.get(archiveHash);
        // Expired verdicts are removed lazily; the two-argument remove leaves a newer verdict
        // stored under the same hash.
        if (expiresAt != null && expiresAt.isBefore(Instant.now())) {
            malicious.remove(archiveHash, expiresAt);
            expiresAt = null;
        }
        if (expiresAt != null) {
            return ImportBlock.MALICIOUS;
        }
        return inFlight.containsKey(archiveHash) ? ImportBlock.REVIEWING : ImportBlock.NONE;
    }

    enum ImportBlock {
        NONE, MALICIOUS, REVIEWING
    }

    /**
     * Removes at most one entry, the one expiring soonest, and only if the key still maps to that
     * same entry.
     */
    private static void evictOldest(ConcurrentHashMap<String, Entry> map) {
        if (map.size() >= MAX_ENTRIES) {
            map.entrySet().stream()
                .min(Comparator.comparing(item -> item.getValue().review().expiresAt()))
                .ifPresent(item -> map.remove(item.getKey(), item.getValue()));
        }
    }

    /**
     * Not synchronized; the conditional remove keeps a newer entry stored under the same id.
     */
    Entry get(String reviewId) {
        var entry = entries.get(reviewId);
        if (entry == null) {
            return null;
        }
        if (entry.review().expiresAt().isBefore(Instant.now())) {
            entries.remove(reviewId, entry);
            return null;
        }
        return entry;
    }

    Instant getMalicious(String archiveHash) {
        var expiresAt = malicious.get(archiveHash);
        if (expiresAt == null) {
            return null;
        }
        if (expiresAt.isBefore(Instant.now())) {
            malicious.remove(archiveHash, expiresAt);
            return null;
        }
        return expiresAt;
    }

    int size() {
        return entries.size();
    }

    record Entry(String actor, String archiveHash, PageApi.ImportReview review) {}
}
