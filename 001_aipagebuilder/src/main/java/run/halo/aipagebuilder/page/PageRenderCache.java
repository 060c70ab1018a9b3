/*
 * Compiles a page document into sanitized HTML and root-scoped CSS through the content policy, and
 * keeps the results in a bounded cache keyed by the root id plus a SHA-256 of the document's JSON.
 * Lookup and insertion take the lock separately, so validation and compilation run unlocked and
 * two threads may compile the same key; the later put replaces the earlier entry and corrects the
 * byte total.
 */
package run.halo.aipagebuilder.page;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;

import run.halo.aipagebuilder.Json;
import run.halo.aipagebuilder.content.ContentPolicy;
import run.halo.aipagebuilder.model.PageDocument;

final class PageRenderCache {
    private static final int MAX_ENTRIES = 128;
    private static final long MAX_BYTES = 16L * 1024 * 1024;
    private final ContentPolicy policy;
    /**
     * Access order is on, so every get moves an entry to the tail and the iterator's first entry
     * is always the least recently used one, which eviction removes first.
     */
    private final LinkedHashMap<String, Compiled> entries = new LinkedHashMap<>(16, 0.75f, true);
    private long bytes;

    PageRenderCache(ContentPolicy policy) { this.policy = policy; }

    Compiled compile(String rootId, PageDocument document) {
        var key = rootId + ':' + hash(Json.toJson(document));
        synchronized (this) {
            var cached = entries.get(key);
            if (cached != null) return cached;
        }
        policy.validate(document);
        var compiled = new Compiled(policy.sanitizeHtml(document.html()), policy.renderCss(document.css(), rootId));
        synchronized (this) {
            var previous = entries.put(key, compiled);
            // Only the size difference is added on replacement, e.g. an old entry of 300 replaced
            // by one of 500 adds 200.
            bytes += compiled.bytes() - (previous == null ? 0 : previous.bytes());
            // Evicts until both the entry count and the approximate byte total are back within
            // their limits.
            while (entries.size() > MAX_ENTRIES || bytes > MAX_BYTES) {
                var iterator = entries.entrySet().iterator();
                bytes -= iterator.next().getValue().bytes();
                iterator.remove();
            }
            return compiled;
        }
    }

    synchronized void clear() {
        entries.clear();
        bytes = 0;
    }

    private static String hash(String value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    record Compiled(String html, String css) {
        /**
         * Approximates memory as two bytes per UTF-16 char, e.g. 100 HTML chars plus 50 CSS chars
         * gives 300.
         */
        long bytes() { return 2L * (html.length() + css.length()); }
    }
}
