// The MCP server plugin's door, as plain HTTP: GET /mcp/tools lists the tools of every
// McpToolProvider; POST /mcp/tools/{name} with the arguments as a JSON object checks the tool's
// permission in the caller's security context, then runs its handler.
package run.halo.launcher;

import java.util.LinkedHashMap;
import java.util.Map;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.HandlerFunction;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import run.halo.mcpserver.api.McpToolDefinition;
import run.halo.mcpserver.api.McpToolException;
import run.halo.mcpserver.api.McpToolInvocation;
import run.halo.mcpserver.api.McpToolProvider;
import run.halo.mcpserver.api.McpToolResult;

@Component
@Order(200)
public class McpDoor implements RouterFunction<ServerResponse> {

    private final HostPluginManager pluginManager;

    private final RouterFunction<ServerResponse> routes;

    public McpDoor(HostPluginManager pluginManager) {
        this.pluginManager = pluginManager;
        this.routes = RouterFunctions.route()
            .GET("/mcp/tools", request -> tools().map(McpDoor::describe).collectList()
                .flatMap(list -> ServerResponse.ok().bodyValue(list)))
            .POST("/mcp/tools/{name}", this::call)
            .build();
    }

    @Override
    public Mono<HandlerFunction<ServerResponse>> route(ServerRequest request) {
        return routes.route(request);
    }

    private Flux<McpToolDefinition> tools() {
        return Flux.fromIterable(pluginManager.startedContexts())
            .flatMapIterable(context -> HostPluginManager.localBeans(context,
                McpToolProvider.class))
            .concatMap(McpToolProvider::tools);
    }

    private static Map<String, Object> describe(McpToolDefinition tool) {
        var map = new LinkedHashMap<String, Object>();
        map.put("name", tool.getName());
        map.put("title", tool.getTitle());
        map.put("description", tool.getDescription());
        map.put("inputSchema", tool.getInputSchema());
        map.put("outputSchema", tool.getOutputSchema());
        map.put("annotations", tool.getAnnotations());
        return map;
    }

    /**
     * Unlike the MCP protocol, which answers an unknown tool with a JSON-RPC error, this door
     * answers HTTP 404. It answers 403 when the permission check gives false or nothing. Only a
     * McpToolException becomes an ordinary 200 result.
     */
    private Mono<ServerResponse> call(ServerRequest request) {
        var name = request.pathVariable("name");
        return request.bodyToMono(new ParameterizedTypeReference<Map<String, Object>>() {
            })
            .defaultIfEmpty(Map.of())
            .flatMap(arguments -> tools().filter(tool -> tool.getName().equals(name)).next()
                .switchIfEmpty(Mono.error(() -> new ResponseStatusException(
                    HttpStatus.NOT_FOUND, "No MCP tool " + name)))
                .flatMap(tool -> {
                    var invocation = new McpToolInvocation(name, arguments);
                    return tool.getPermission().apply(invocation)
                        .defaultIfEmpty(false)
                        .flatMap(permitted -> permitted ? tool.getHandler().apply(invocation)
                            : Mono.error(new ResponseStatusException(HttpStatus.FORBIDDEN,
                            "Not permitted to call " + name)));
                }))
            .onErrorResume(McpToolException.class,
                e -> Mono.just(McpToolResult.error(e.getCode(), e.getMessage())))
            .flatMap(result -> ServerResponse.ok().bodyValue(result));
    }
}
