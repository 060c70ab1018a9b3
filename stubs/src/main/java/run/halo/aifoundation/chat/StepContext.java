// Stand-in for the AI Foundation plugin's API: what stopWhen sees after a step.
package run.halo.aifoundation.chat;

import lombok.Value;

@Value
public class StepContext {

    StepResult step;
}
