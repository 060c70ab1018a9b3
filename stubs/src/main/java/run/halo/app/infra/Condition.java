// Stand-in for the host's status condition of an extension.
package run.halo.app.infra;

import java.time.Instant;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Condition {

    private String type;

    private ConditionStatus status;

    private Instant lastTransitionTime;

    private String reason;

    private String message;
}
