// Stand-in for the AI Foundation plugin's API: one message of a model conversation.
package run.halo.aifoundation.message;

import java.util.List;
import lombok.Value;
import run.halo.aifoundation.tool.ToolCall;

@Value
public class ModelMessage {

    /**
     * user, assistant or tool.
     */
    String role;

    List<String> content;

    List<ToolCall> toolCalls;

    /**
     * The call a tool message answers, and its output.
     */
    String toolCallId;

    Object output;

    public static ModelMessage user(String text) {
        return new ModelMessage("user", List.of(text), List.of(), null, null);
    }

    public static ModelMessage user(List<String> parts) {
        return new ModelMessage("user", List.copyOf(parts), List.of(), null, null);
    }

    public static ModelMessage assistant(List<String> parts, List<ToolCall> toolCalls) {
        return new ModelMessage("assistant", List.copyOf(parts), List.copyOf(toolCalls), null, null);
    }

    public static ModelMessage tool(String toolCallId, Object output) {
        return new ModelMessage("tool", List.of(), List.of(), toolCallId, output);
    }
}
