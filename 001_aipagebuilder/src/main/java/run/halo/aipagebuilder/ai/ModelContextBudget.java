/*
 * Estimates the size of a model request by serialising its system prompt, messages and tool
 * schemas into one JSON object and counting the UTF-8 bytes.
 */
package run.halo.aipagebuilder.ai;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;

import run.halo.aifoundation.message.ModelMessage;
import run.halo.aifoundation.tool.ToolDefinition;
import run.halo.aipagebuilder.Json;

/** Measures a model request as the UTF-8 byte length of its JSON form. */
final class ModelContextBudget {

    /**
     * Only each tool's name, description and input schema are counted, and null tools count as an
     * empty list. The result is bytes, not characters: "é" adds two bytes where it adds one
     * character. LinkedHashMap keeps the key order fixed, so equal input gives an equal count.
     */
    static int bytes(
        String system,
        List<ModelMessage> messages,
        List<ToolDefinition> tools
    ) {
        var schemas = tools == null ? List.<Object>of() : tools.stream()
            .map(tool -> {
                var schema = new LinkedHashMap<String, Object>();
                schema.put("name", tool.getName());
                schema.put("description", tool.getDescription());
                schema.put("inputSchema", tool.getInputSchema());
                return schema;
            })
            .toList();
        var input = new LinkedHashMap<String, Object>();
        input.put("system", system);
        input.put("messages", messages);
        input.put("tools", schemas);
        return Json.toJson(input).getBytes(StandardCharsets.UTF_8).length;
    }

    private ModelContextBudget() {}
}
