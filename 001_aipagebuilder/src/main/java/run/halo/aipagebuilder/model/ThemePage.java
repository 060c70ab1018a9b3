package run.halo.aipagebuilder.model;

import java.time.Instant;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * Extension for one AI-built page: its route, properties, access members and the draft and
 * published revision pointers.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(kind = "ThemePage", group = "aipagebuilder.halo.run", version = "v1alpha1",
  singular = "themepage", plural = "themepages")
public class ThemePage extends AbstractExtension {

  private Spec spec;

  @Data
  public static class Spec {

    private String slug;

    private String title;

    private String description;

    private boolean themeLayout;

    private boolean authorizeRequired;

    private List<PageMember> members;

    private String draftRevision;

    private String publishedRevision;

    private ThemeRef publishedTheme;

    private Instant updatedAt;

    private AiCommit lastAiCommit;
  }

  /**
   * The last chat run whose result was saved, and the revision it made (null when the run changed
   * only properties).
   */
  public record AiCommit(String runId, String revision) {
  }

  public record PageMember(MemberType kind, String name) {
  }

  public enum MemberType {
    USER, ROLE
  }
}
