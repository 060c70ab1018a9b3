// Stand-in for the AI Foundation plugin's API: one text generation request.
package run.halo.aifoundation.chat;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import lombok.Builder;
import lombok.Value;
import run.halo.aifoundation.control.CancellationToken;
import run.halo.aifoundation.lifecycle.GenerationLifecycle;
import run.halo.aifoundation.message.ModelMessage;
import run.halo.aifoundation.schema.OutputSpec;
import run.halo.aifoundation.tool.ToolChoice;
import run.halo.aifoundation.tool.ToolDefinition;

@Value
@Builder
public class GenerateTextRequest {

    String system;

    String prompt;

    List<ModelMessage> messages;

    OutputSpec output;

    Double temperature;

    Integer maxOutputTokens;

    Integer maxRetries;

    List<ToolDefinition> tools;

    ToolChoice toolChoice;

    Boolean parallelToolCalls;

    /**
     * Asked after each step that ended in tool calls: the loop runs another step while it holds.
     */
    Predicate<StepContext> stopWhen;

    /**
     * Called before each step; the messages it returns are sent for that step only.
     */
    Function<PrepareStepContext, PreparedStep> prepareStep;

    GenerationLifecycle lifecycle;

    CancellationToken cancellationToken;
}
