// Stand-in for the AI Foundation plugin's API: a step has finished.
package run.halo.aifoundation.lifecycle;

import lombok.Value;
import run.halo.aifoundation.chat.StepResult;

@Value
public class GenerationStepFinishEvent {

    StepResult step;
}
