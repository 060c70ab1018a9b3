// Stand-in for the AI Foundation plugin's API: one call handed to a tool executor.
package run.halo.aifoundation.tool;

import java.util.Map;
import lombok.Value;

@Value
public class ToolExecutionContext {

    String toolCallId;

    Map<String, Object> input;
}
