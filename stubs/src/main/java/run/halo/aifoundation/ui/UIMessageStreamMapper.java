// Stand-in for the AI Foundation plugin's API: turns the parts of a generation into the chunks a
// chat UI renders (text, tool input and output, step boundaries).
package run.halo.aifoundation.ui;

import java.util.LinkedHashMap;
import java.util.UUID;
import reactor.core.publisher.Flux;
import run.halo.aifoundation.part.TextStreamPart;

public final class UIMessageStreamMapper {

    private UIMessageStreamMapper() {
    }

    public static UIMessageStream toUIMessageStream(Flux<TextStreamPart> parts) {
        return new UIMessageStream(parts.map(UIMessageStreamMapper::chunk));
    }

    private static UIMessageChunk chunk(TextStreamPart part) {
        var fields = new LinkedHashMap<String, Object>();
        var type = switch (part.getType()) {
            case "start" -> {
                fields.put("messageId", part.getId() == null ? UUID.randomUUID().toString()
                    : part.getId());
                yield "start";
            }
            case "tool-call" -> {
                fields.put("toolCallId", part.getToolCallId());
                fields.put("toolName", part.getToolName());
                fields.put("input", part.getInput());
                yield "tool-input-available";
            }
            case "tool-result" -> {
                fields.put("toolCallId", part.getToolCallId());
                fields.put("output", part.getOutput());
                yield "tool-output-available";
            }
            case "tool-error" -> {
                fields.put("toolCallId", part.getToolCallId());
                fields.put("errorText", part.getErrorText());
                yield "tool-output-error";
            }
            default -> {
                if (part.getId() != null) {
                    fields.put("id", part.getId());
                }
                if (part.getDelta() != null) {
                    fields.put("delta", part.getDelta());
                }
                yield part.getType();
            }
        };
        return new UIMessageChunk(type, fields);
    }
}
