// Stand-in for the MCP server plugin's API: a provider of MCP tools.
package run.halo.mcpserver.api;

import reactor.core.publisher.Flux;

public interface McpToolProvider {

    Flux<McpToolDefinition> tools();
}
