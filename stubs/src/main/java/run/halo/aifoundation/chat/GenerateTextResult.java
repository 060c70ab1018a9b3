// Stand-in for the AI Foundation plugin's API: the result of a non-streamed generation.
package run.halo.aifoundation.chat;

import lombok.Value;

@Value
public class GenerateTextResult {

    /**
     * The structured output when the request asked for one, else null.
     */
    Object output;

    FinishReason finishReason;
}
