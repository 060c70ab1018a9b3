// Stand-in for the MCP server plugin's API: a tool's structured result or error.
package run.halo.mcpserver.api;

import java.util.Map;

public record McpToolResult(boolean isError, Map<String, Object> structuredContent,
                            String errorCode, String errorMessage) {

    public static McpToolResult success(Map<String, Object> structuredContent) {
        return new McpToolResult(false, structuredContent, null, null);
    }

    public static McpToolResult error(String code, String message) {
        return new McpToolResult(true, null, code, message);
    }
}
