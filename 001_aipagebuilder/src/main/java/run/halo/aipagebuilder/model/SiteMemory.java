package run.halo.aipagebuilder.model;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * The single "site-memory" extension: reusable site facts and brand preferences, each with the
 * user quote it came from.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(kind = "SiteMemory", group = "aipagebuilder.halo.run", version = "v1alpha1",
  singular = "sitememory", plural = "sitememories")
public class SiteMemory extends AbstractExtension {

  private Spec spec;

  @Data
  public static class Spec {

    private List<Entry> entries = new ArrayList<>();
  }

  public record Entry(String id, String subject, String key, String kind, String value,
    Source source, Instant updatedAt) {
  }

  public record Source(String pageName, String sessionId, String runId, String sourceId,
    String quote, String actor) {
  }
}
