/*
 * Applies a batch of exact-text replacements to the html, css and js of a page document and
 * returns all three resulting strings. The caller must supply the hash of the copy it edited.
 * Matches are found in the unmodified text and checked for uniqueness and overlap before any
 * replacement is applied, so a batch either applies in full or not at all.
 */
package run.halo.aipagebuilder.content;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import run.halo.aipagebuilder.ai.DocumentHash;
import run.halo.aipagebuilder.model.PageDocument;

public final class PageDocumentPatch {
    private PageDocumentPatch() {
    }

    public static Map<String, String> apply(PageDocument document, Map<String, Object> input) {
        // Rejects edits based on a stale read: the hash must match the current html, css and js
        // together.
        if (input == null || !(input.get("baseHash") instanceof String hash)
                || !DocumentHash.of(document.html(), document.css(), document.js()).equals(hash)) {
            throw new IllegalArgumentException("baseHash 与当前工作副本不一致，请重新读取页面");
        }
        if (!(input.get("patches") instanceof List<?> patches) || patches.isEmpty() || patches.size() > 20) {
            throw new IllegalArgumentException("patches 必须包含 1–20 项修改");
        }
        var replacements = new ArrayList<Replacement>();
        for (var entry : patches) {
            if (!(entry instanceof Map<?, ?> patch) || !(patch.get("field") instanceof String field)
                    || !("html".equals(field) || "css".equals(field) || "js".equals(field))
                    || !(patch.get("oldText") instanceof String oldText) || oldText.isEmpty()
                    || !(patch.get("newText") instanceof String newText)) {
                throw new IllegalArgumentException("每项修改须指定 html/css/js 字段、非空 oldText 和字符串 newText");
            }
            String original = switch (field) {
                case "html" -> document.html();
                case "css" -> document.css();
                default -> document.js();
            };
            int start = original.indexOf(oldText);
            // The second search starts one character after the first hit, so overlapping repeats
            // also fail; for example, "aa" in "aaa" is found at 0 and again at 1.
            if (start < 0 || original.indexOf(oldText, start + 1) >= 0) {
                throw new IllegalArgumentException("oldText 必须在原始字段中精确且唯一匹配");
            }
            int end = start + oldText.length();
            for (var existing : replacements) {
                // Half-open ranges in the same field must not intersect; adjacent ranges such as
                // [0,3) and [3,5) are allowed.
                if (existing.field().equals(field) && start < existing.end() && existing.start() < end) {
                    throw new IllegalArgumentException("同批修改的匹配区间不能重叠");
                }
            }
            replacements.add(new Replacement(field, start, end, newText));
        }
        var html = new StringBuilder(document.html());
        var css = new StringBuilder(document.css());
        var js = new StringBuilder(document.js());
        // All offsets refer to the original strings, so applying replacements from the highest
        // start down keeps the lower offsets valid as lengths change.
        replacements.sort(Comparator.comparingInt(Replacement::start).reversed());
        for (var replacement : replacements) {
            var value = switch (replacement.field()) {
                case "html" -> html;
                case "css" -> css;
                default -> js;
            };
            value.replace(replacement.start(), replacement.end(), replacement.newText());
        }
        return Map.of("html", html.toString(), "css", css.toString(), "js", js.toString());
    }

    private record Replacement(String field, int start, int end, String newText) {
    }
}
