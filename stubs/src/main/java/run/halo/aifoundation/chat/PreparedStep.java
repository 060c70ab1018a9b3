// Stand-in for the AI Foundation plugin's API: what prepareStep changes for one step.
package run.halo.aifoundation.chat;

import java.util.List;
import lombok.Builder;
import lombok.Value;
import run.halo.aifoundation.message.ModelMessage;

@Value
@Builder
public class PreparedStep {

    List<ModelMessage> messages;
}
