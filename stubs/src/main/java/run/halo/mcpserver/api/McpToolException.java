// Stand-in for the MCP server plugin's API: a tool failure with an error code.
package run.halo.mcpserver.api;

import lombok.Getter;

@Getter
public class McpToolException extends RuntimeException {

    private final String code;

    public McpToolException(String code, String message) {
        super(message);
        this.code = code;
    }

    public McpToolException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }
}
