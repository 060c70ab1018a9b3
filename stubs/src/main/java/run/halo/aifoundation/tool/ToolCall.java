// Stand-in for the AI Foundation plugin's API: one tool call a model made.
package run.halo.aifoundation.tool;

import java.util.Map;
import lombok.Value;

@Value
public class ToolCall {

    String toolCallId;

    String toolName;

    Map<String, Object> input;
}
