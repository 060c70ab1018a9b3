/*
 * Builds the live view of a streamed chat reply: accept folds each chunk map, chosen by its type,
 * into text, reasoning or tool display parts kept in arrival order, and snapshot turns them into
 * an immutable list for a given run status. Every method synchronizes on the instance, so accept
 * and snapshot can run on different threads without interleaving inside the map. New parts stop at
 * 96, text per part and reasoning overall at 16,000 characters each, and tool summaries at 300
 * characters.
 */
package run.halo.aipagebuilder.ai;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Bounded live display content rebuilt from streamed message chunks. */
final class ChatDisplay {
    /**
     * Chunks that would create a part beyond this count are dropped silently, but parts already
     * present keep updating.
     */
    private static final int MAX_PARTS = 96;

    /**
     * LinkedHashMap keeps insertion order, so snapshot lists parts by the arrival of their first
     * chunk; keys are kind:id, so a text part and a reasoning part sharing an id stay separate.
     */
    private final Map<String, ChatApi.DisplayPart> parts = new LinkedHashMap<>();
    /**
     * Reasoning characters kept across all reasoning parts, so the 16,000 cap is shared by every
     * reasoning id, while each text part is capped on its own.
     */
    private int reasoningLength;

    synchronized void accept(Map<String, Object> chunk) {
        String type = string(chunk, "type");
        // Start, delta and end chunks all take this branch; only -delta chunks add text, and the
        // others just create the part or rewrite it unchanged.
        if (type.startsWith("text-") || type.startsWith("reasoning-")) {
            String kind = type.startsWith("text-") ? "text" : "reasoning";
            String id = string(chunk, "id");
            if (id.isEmpty()) {
                return;
            }
            String key = kind + ":" + id;
            ChatApi.DisplayPart old = parts.get(key);
            if (old == null && parts.size() >= MAX_PARTS) {
                return;
            }
            String text = old == null ? "" : old.text();
            boolean truncated = old != null && Boolean.TRUE.equals(old.truncated());
            if (type.endsWith("-delta")) {
                String delta = string(chunk, "delta");
                // Example: with 15,990 reasoning characters kept and a 25-character delta, the
                // limit is 10, ten characters are appended and truncated becomes true. The text
                // limit never goes negative because text is never allowed past 16,000.
                int limit = "reasoning".equals(kind)
                        ? Math.max(0, 16_000 - reasoningLength)
                        : 16_000 - text.length();
                String retained = delta.substring(0, Math.min(limit, delta.length()));
                if ("reasoning".equals(kind)) {
                    reasoningLength += retained.length();
                }
                text += retained;
                // The flag is sticky: once a delta is cut, the part stays marked truncated.
                truncated |= retained.length() < delta.length();
            }
            parts.put(key, new ChatApi.DisplayPart(kind, id, text, null, null, null, truncated));
        } else if (type.startsWith("tool-")) {
            // Tool chunks are keyed by toolCallId, so every event of one call updates the same
            // part.
            String id = string(chunk, "toolCallId");
            if (id.isEmpty()) {
                return;
            }
            String key = "tool:" + id;
            ChatApi.DisplayPart old = parts.get(key);
            if (old == null && parts.size() >= MAX_PARTS) {
                return;
            }
            // Later chunks may omit toolName, in which case the name stored for the part is
            // reused; a new part with no name is never created.
            String name = string(chunk, "toolName");
            if (name.isEmpty() && old != null) {
                name = old.toolName();
            }
            if (name.isEmpty()) {
                return;
            }
            String status = old == null ? "running" : old.status();
            String summary = old == null ? "" : old.summary();
            // Output counts as failed when valid is false or error is a string. The summary
            // prefers a non-blank summary string, then the error text, then fixed messages chosen
            // by tool name, the staged flag or the valid flag, and finally a generic completion
            // message.
            if ("tool-output-available".equals(type)) {
                Object rawOutput = chunk.get("output");
                Map<?, ?> output = rawOutput instanceof Map<?, ?> value ? value : Map.of();
                boolean invalid = Boolean.FALSE.equals(output.get("valid"))
                        || output.get("error") instanceof String;
                status = invalid ? "error" : "completed";
                summary = output.get("summary") instanceof String message && !message.isBlank()
                        ? message
                        : output.get("error") instanceof String error
                        ? error
                        : "rename_session".equals(name)
                        ? "已更新会话名称"
                        : Boolean.TRUE.equals(output.get("staged"))
                        ? "修改已通过校验并暂存"
                        : Boolean.TRUE.equals(output.get("valid"))
                        ? "内容未发生变化"
                        : "读取完成";
            } else if (type.endsWith("-error") || type.endsWith("-denied")) {
                // Error and denied chunks both mark the tool failed, using errorText or a fixed
                // fallback; other tool chunk types keep the old status and summary, or running and
                // empty for a new part.
                status = "error";
                summary = string(chunk, "errorText");
                if (summary.isBlank()) {
                    summary = "工具未完成";
                }
            }
            // The summary is cut to 300 characters on every update, and tool parts never carry
            // text or a truncated flag.
            parts.put(key, new ChatApi.DisplayPart("tool", id, null, name, status,
                    summary.substring(0, Math.min(300, summary.length())), false));
        }
    }

    /**
     * Returns an empty string when no tool part exists for this id.
     */
    synchronized String toolName(String id) {
        ChatApi.DisplayPart part = parts.get("tool:" + id);
        return part == null ? "" : part.toolName();
    }

    /**
     * Tool parts still marked "running" are reported as failed once the run is
     * neither running nor waiting for the user.
     */
    synchronized List<ChatApi.DisplayPart> snapshot(String status) {
        return snapshot(status, Map.of());
    }

    /**
     * Like {@link #snapshot(String)}, but site memory tool parts take the status
     * and summary of the matching outcome.
     */
    synchronized List<ChatApi.DisplayPart> snapshot(String status,
                                                    Map<String, ChatApi.Tool> memoryOutcomes) {
        // The stored parts are never changed, and substitutions exist only in the returned list.
        // An update_site_memory part with an outcome takes that outcome whatever the run status.
        // Any other tool part still running is shown as failed once status is neither running nor
        // waiting_for_user; for example, status completed turns a running part into an error part.
        ArrayList<ChatApi.DisplayPart> result = new ArrayList<>();
        for (ChatApi.DisplayPart part : parts.values()) {
            ChatApi.Tool outcome = memoryOutcomes.get(part.id());
            if ("tool".equals(part.type()) && "update_site_memory".equals(part.toolName())
                    && outcome != null) {
                result.add(new ChatApi.DisplayPart(part.type(), part.id(), null, part.toolName(),
                        outcome.status(), outcome.summary(), false));
                continue;
            }
            if ("tool".equals(part.type()) && "running".equals(part.status())
                    && !"running".equals(status) && !"waiting_for_user".equals(status)) {
                result.add(new ChatApi.DisplayPart(part.type(), part.id(), null, part.toolName(),
                        "error", "本轮结束，工具未完成", false));
                continue;
            }
            result.add(part);
        }
        return List.copyOf(result);
    }

    /**
     * Missing keys and non-string values both read as an empty string, so callers test isEmpty
     * rather than null.
     */
    private static String string(Map<String, Object> value, String name) {
        return value.get(name) instanceof String text ? text : "";
    }
}
