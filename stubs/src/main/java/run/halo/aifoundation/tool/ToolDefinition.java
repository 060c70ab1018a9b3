// Stand-in for the AI Foundation plugin's API: a tool offered to the model, with its executor.
package run.halo.aifoundation.tool;

import com.fasterxml.jackson.annotation.JsonIgnore;
import java.util.Map;
import java.util.function.Function;
import lombok.Builder;
import lombok.Value;
import reactor.core.publisher.Mono;

@Value
@Builder
public class ToolDefinition {

    String name;

    String description;

    Map<String, Object> inputSchema;

    @JsonIgnore
    Function<ToolExecutionContext, Mono<Object>> executor;
}
