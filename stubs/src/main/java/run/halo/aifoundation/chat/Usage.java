// Stand-in for the AI Foundation plugin's API: the tokens a step used.
package run.halo.aifoundation.chat;

import lombok.Value;

@Value
public class Usage {

    Long inputTokens;

    Long outputTokens;
}
