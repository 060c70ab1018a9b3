/*
 * Keeps preview tickets in an in-memory map keyed by the SHA-256 hex of a random token, so the raw
 * token lives only in the returned Ticket. issue prunes expired entries and the actor's previous
 * ticket for that page, evicts the soonest-expiring entry at capacity, then stores a 15-minute
 * entry. get checks the token's shape, looks up its hash and drops the entry if it has expired.
 * Every method touching the map is synchronized on the store.
 */
package run.halo.aipagebuilder.page;

import jakarta.annotation.PreDestroy;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import org.springframework.stereotype.Component;

/// Issues short-lived preview tokens; only their SHA-256 hashes are kept, in memory.
@Component
public class PagePreviewStore {
    public static final String PATH = "/preview/ai-page-builder/";

    static final Duration TTL = Duration.ofMinutes(15);
    static final int CAPACITY = 128;

    private final Map<String, Entry> entries = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Clock clock;

    public PagePreviewStore() {
        this(Clock.systemUTC());
    }

    PagePreviewStore(Clock clock) {
        this.clock = clock;
    }

    public synchronized Ticket issue(PageApi.PageSummary page, String actor) {
        // Drop expired tickets and the actor's earlier ticket for the same page.
        entries.values().removeIf(entry -> !clock.instant().isBefore(entry.expiresAt())
            || (entry.name().equals(page.name()) && entry.actor().equals(actor)));
        // Example: with 128 live entries the one with the earliest expiresAt is removed, leaving
        // 127 before the insert, so the map stays at 128 entries or fewer.
        if (entries.size() >= CAPACITY) {
            entries.entrySet().stream().min(Comparator.comparing(item -> item.getValue().expiresAt()))
                .ifPresent(item -> entries.remove(item.getKey()));
        }
        var bytes = new byte[32];
        random.nextBytes(bytes);
        // 32 random bytes encode to 43 URL-safe base64 characters without padding, which is
        // exactly the shape get accepts.
        var token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        var expiry = clock.instant().plus(TTL);
        entries.put(hash(token), new Entry(page.name(), actor, page.version(), page.draftRevision(), expiry));
        return new Ticket(token, expiry);
    }

    synchronized Entry get(String token) {
        // Malformed tokens are turned away before any hashing or lookup.
        if (token == null || !token.matches("[A-Za-z0-9_-]{43}")) {
            return null;
        }
        var key = hash(token);
        var entry = entries.get(key);
        // Expired entries are also removed lazily here, in addition to the sweep in issue.
        if (entry != null && !clock.instant().isBefore(entry.expiresAt())) {
            entries.remove(key);
            return null;
        }
        return entry;
    }

    @PreDestroy
    public synchronized void clear() {
        entries.clear();
    }

    private static String hash(String value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    public record Ticket(String token, Instant expiresAt) {
        @Override
        public String toString() {
            // The redacted string keeps the token out of logs and error messages that print a
            // Ticket.
            return "PreviewTicket[redacted]";
        }
    }

    /**
     * version and revision record the page state at issue time, and the route compares them with
     * the current page.
     */
    record Entry(String name, String actor, Long version, String revision, Instant expiresAt) {
    }
}
