// Stand-in for the MCP server plugin's API: the behaviour hints of a tool.
package run.halo.mcpserver.api;

public record McpToolAnnotations(boolean readOnlyHint, boolean destructiveHint,
                                 boolean idempotentHint, boolean openWorldHint, String title) {

    public static McpToolAnnotations readOnly(String title) {
        return new McpToolAnnotations(true, false, true, false, title);
    }
}
