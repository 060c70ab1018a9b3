// Stand-in for the MCP server plugin's API: one call of a tool.
package run.halo.mcpserver.api;

import java.util.Map;

public record McpToolInvocation(String toolName, Map<String, Object> arguments) {
}
