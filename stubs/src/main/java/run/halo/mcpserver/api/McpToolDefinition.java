// Stand-in for the MCP server plugin's API: one tool, its schemas, permission and handler.
package run.halo.mcpserver.api;

import java.util.Map;
import java.util.function.Function;
import lombok.Builder;
import lombok.Value;
import reactor.core.publisher.Mono;

@Value
@Builder
public class McpToolDefinition {

    String name;

    String title;

    String description;

    String displayTitle;

    String displayDescription;

    String category;

    Map<String, Object> inputSchema;

    Map<String, Object> outputSchema;

    McpToolAnnotations annotations;

    Function<McpToolInvocation, Mono<Boolean>> permission;

    Function<McpToolInvocation, Mono<McpToolResult>> handler;
}
