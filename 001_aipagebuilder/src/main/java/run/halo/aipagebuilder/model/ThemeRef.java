/*
 * API record referencing a theme by name, with an optional display name.
 */
package run.halo.aipagebuilder.model;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "ThemeRef", requiredProperties = "name")
public record ThemeRef(String name, @Schema(nullable = true) String displayName) {
}
