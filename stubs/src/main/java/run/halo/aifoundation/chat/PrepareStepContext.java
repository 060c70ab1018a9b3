// Stand-in for the AI Foundation plugin's API: what prepareStep sees before a step.
package run.halo.aifoundation.chat;

import java.util.List;
import lombok.Value;
import run.halo.aifoundation.message.ModelMessage;
import run.halo.aifoundation.tool.ToolDefinition;

@Value
public class PrepareStepContext {

    List<ModelMessage> messages;

    List<ToolDefinition> tools;
}
