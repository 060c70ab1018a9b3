/*
 * Builds JSON Schemas, as nested maps, describing the structured output of each page tool, and
 * forTool picks one by tool name. Objects made by fields list every property as required and
 * forbid extra properties. add then mutates such an object, putting an optional or extra required
 * property into its property map and required list. Small leaf helpers supply immutable string,
 * integer, timestamp, URI, enum and array schemas that are nested freely. An unknown tool name
 * throws, so every tool the provider lists needs a case here.
 */
package run.halo.aipagebuilder.mcp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PageMcpOutputSchemas {
    private PageMcpOutputSchemas() {
    }

    /**
     * Called once per tool while the provider lists its tools; a name without a case makes the
     * whole listing fail with IllegalArgumentException.
     */
    static Map<String, Object> forTool(String name) {
        return switch (name) {
            case "get_page_capabilities" -> fields(
                "maxCharacters", fields(
                    "html", integer(), "css", integer(), "js", integer(),
                    "title", integer(), "description", integer()),
                "htmlTags", array(text()), "htmlAttributes", array(text()),
                "rules", array(text()), "workflow", array(text()));
            case "get_theme_context" -> theme();
            // List items use the short summary without mode or URL fields, wrapped in the paging
            // envelope with an optional currentTheme reference.
            case "list_pages" -> {
                var output = page(summary(false));
                add(output, "currentTheme", themeRef(), false);
                yield output;
            }
            case "get_page" -> detail();
            // All mutating tools answer with the single-page summary, which matches what the
            // provider's summary method puts in its response.
            case "create_page", "update_page_properties", "update_page", "patch_page",
                 "publish_page", "unpublish_page", "restore_page_revision" -> summary(true);
            case "preview_page" -> fields("name", text(), "version", integer(),
                "draftRevision", text(), "previewUrl", uri(), "expiresAt", timestamp());
            case "list_page_revisions" -> page(revision());
            default -> throw new IllegalArgumentException("Missing output schema for tool: " + name);
        };
    }

    /**
     * With detail=true the required mode and the optional publicPath and publicUrl are added; list
     * items leave them out.
     */
    private static Map<String, Object> summary(boolean detail) {
        var output = fields(
            "name", text(), "title", text(), "version", integer(), "themeLayout",
            Map.of("type", "boolean"), "authorizeRequired", Map.of("type", "boolean"),
            "draftRevision", text(), "updatedAt", timestamp(),
            "hasUnpublishedChanges", Map.of("type", "boolean"));
        // These properties are optional because a page may lack a slug, description, members or a
        // published revision.
        add(output, "slug", text(), false);
        add(output, "description", text(), false);
        add(output, "members", array(fields("kind", enumeration("USER", "ROLE"), "name", text())), false);
        add(output, "publishedRevision", text(), false);
        add(output, "publishedTheme", themeRef(), false);
        if (detail) {
            add(output, "mode", enumeration("visual", "code"), true);
            add(output, "publicPath", Map.of("type", "string",
            "description", "Page path; public access depends on publishedRevision being present."), false);
            add(output, "publicUrl", Map.of("type", "string", "format", "uri",
            "description", "Page URL when Halo's external URL is configured; may be unpublished."), false);
        }
        return output;
    }

    /**
     * Extends the single-page summary with the selected source and its hash, which get_page
     * returns and patch_page must send back as baseHash.
     */
    private static Map<String, Object> detail() {
        var output = summary(true);
        add(output, "target", enumeration("draft", "published", "revision"), true);
        add(output, "revision", text(), true);
        add(output, "document", fields("html", text(), "css", text(), "js", text()), true);
        // The pattern accepts exactly 64 lowercase hex characters.
        add(output, "baseHash", Map.of("type", "string", "pattern", "^[a-f0-9]{64}$",
            "description", "Hash of the selected document's HTML, CSS and JavaScript."), true);
        return output;
    }

    private static Map<String, Object> revision() {
        var output = fields(
            "name", text(), "createdAt", timestamp(),
            "createdBy", text(), "source", text());
        add(output, "parentRevision", text(), false);
        add(output, "theme", themeRef(), false);
        return output;
    }

    private static Map<String, Object> themeRef() {
        var output = fields("name", text());
        add(output, "displayName", text(), false);
        return output;
    }

    private static Map<String, Object> theme() {
        var root = fields(
            "mode", enumeration("light", "dark"), "selector", text(),
            "classes", array(text()), "attributes", Map.of("type", "object",
                "additionalProperties", text()));
        // One wrapper schema is shared by both the slot and wrapper arrays; only its style is
        // optional.
        var wrapper = fields("tag", text(), "classes", array(text()));
        add(wrapper, "style", text(), false);
        var contentSlot = fields(
            "template", text(), "slot", array(wrapper), "wrapper", array(wrapper),
            "contentClasses", array(text()), "mainLandmark",
            enumeration("present", "absent", "unknown"));
        var uiStack = fields("frameworks", array(text()), "componentClasses", array(text()));
        var output = fields(
            "layoutState", text(), "sources", array(fields(
                "path", text(), "kind", text(), "content", text())),
            "notes", array(text()), "previewCss", text(),
            "colorMode", fields("strategy",
                enumeration("unknown", "explicit"), "rootStates", array(root),
                "evidence", array(text())),
            "contentSlot", contentSlot, "uiStack", uiStack,
            "coverage", fields("gaps", array(fields("path", text(),
                "reason", text(), "detail", text())), "hasMore", Map.of("type", "boolean")));
        add(output, "themeName", text(), false);
        add(output, "displayName", text(), false);
        return output;
    }

    /**
     * Paging envelope shared by list_pages and list_page_revisions: the items plus total, page and
     * size, all required.
     */
    private static Map<String, Object> page(Map<String, Object> itemSchema) {
        return fields("items", array(itemSchema), "total", integer(), "page", integer(), "size", integer());
    }

    /**
     * Takes alternating name and schema pairs; fields("name", text(), "version", integer()) gives
     * those two properties in that order with required ["name", "version"]. An odd count reads
     * past the end and throws ArrayIndexOutOfBoundsException, and a non-String name throws
     * ClassCastException.
     */
    private static Map<String, Object> fields(Object... values) {
        var properties = new LinkedHashMap<String, Object>();
        for (var index = 0; index < values.length; index += 2) {
            properties.put((String) values[index], values[index + 1]);
        }
        // LinkedHashMap keeps the property order, and the required list is a mutable ArrayList so
        // add can append to it later.
        var schema = new LinkedHashMap<String, Object>();
        schema.put("type", "object");
        schema.put("properties", properties);
        schema.put("required", new ArrayList<>(properties.keySet()));
        schema.put("additionalProperties", false);
        return schema;
    }

    /**
     * The schema must come from fields, because only those maps hold a mutable properties map and
     * required list; leaf helpers return immutable maps with neither.
     */
    private static void add(
        Map<String, Object> schema, String name, Map<String, Object> value, boolean required) {
        var properties = (Map<String, Object>) schema.get("properties");
        properties.put(name, value);
        if (required) {
            ((List<String>) schema.get("required")).add(name);
        }
    }

    /**
     * Leaf schemas are immutable Map.of values, so they can be nested anywhere but never passed to
     * add.
     */
    private static Map<String, Object> text() {
        return Map.of("type", "string");
    }

    private static Map<String, Object> integer() {
        return Map.of("type", "integer");
    }

    private static Map<String, Object> timestamp() {
        return Map.of("type", "string", "format", "date-time");
    }

    private static Map<String, Object> uri() {
        return Map.of("type", "string", "format", "uri");
    }

    /**
     * The enum list keeps the given order.
     */
    private static Map<String, Object> enumeration(String... values) {
        return Map.of("type", "string", "enum", List.of(values));
    }

    private static Map<String, Object> array(Map<String, Object> itemSchema) {
        return Map.of("type", "array", "items", itemSchema);
    }
}
