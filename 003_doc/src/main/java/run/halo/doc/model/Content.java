/*
 * Request or response body holding a document's raw source, its rendered content and the raw type,
 * all three required in the generated schema.
 */
package run.halo.doc.model;

import io.swagger.v3.oas.annotations.media.Schema;

public record Content(
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    String raw,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    String content,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    String rawType
) {
}
