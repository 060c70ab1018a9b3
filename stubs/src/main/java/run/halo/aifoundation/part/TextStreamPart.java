// Stand-in for the AI Foundation plugin's API: one part of a streamed generation.
package run.halo.aifoundation.part;

import java.util.Map;
import lombok.Builder;
import lombok.Value;
import run.halo.aifoundation.chat.FinishReason;

@Value
@Builder
public class TextStreamPart {

    /**
     * start, start-step, text-start, text-delta, text-end, tool-call, tool-result, tool-error,
     * finish-step, finish or abort.
     */
    String type;

    String id;

    String delta;

    String toolCallId;

    String toolName;

    Map<String, Object> input;

    Object output;

    String errorText;

    FinishReason finishReason;
}
