// Stand-in for the AI Foundation plugin's API: the outcome of one model step.
package run.halo.aifoundation.chat;

import java.util.List;
import lombok.Value;
import run.halo.aifoundation.tool.ToolCall;

@Value
public class StepResult {

    FinishReason finishReason;

    Usage usage;

    List<ToolCall> toolCalls;

    List<String> toolErrors;
}
