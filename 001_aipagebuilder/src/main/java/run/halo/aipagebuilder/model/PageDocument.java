/*
 * API record holding a page as schema version, editor mode, optional editor project data and its
 * HTML, CSS and JavaScript source.
 */
package run.halo.aipagebuilder.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;

@Schema(name = "PageDocument", requiredProperties = {"schemaVersion", "mode", "html", "css"})
public record PageDocument(
  int schemaVersion,
  @Schema(allowableValues = {"visual", "code"}) String mode,
  @Schema(nullable = true) String editorVersion,
  @Schema(nullable = true, additionalProperties = Schema.AdditionalPropertiesValue.TRUE)
  Map<String, Object> projectData,
  String html,
  String css,
  @Schema(description = "Page JavaScript") String js
) {
  // A null js becomes "", so every instance, including those from the six-argument constructor,
  // carries a non-null script.
  public PageDocument {
    js = js == null ? "" : js;
  }

  public PageDocument(int schemaVersion, String mode, String editorVersion, Map<String, Object> projectData,
      String html, String css) {
    this(schemaVersion, mode, editorVersion, projectData, html, css, "");
  }
}
