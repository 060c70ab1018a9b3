package run.halo.aipagebuilder.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * Extension holding one immutable document of a page, tagged with its page, author, source and
 * the revision it replaced.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(kind = "ThemePageRevision", group = "aipagebuilder.halo.run", version = "v1alpha1",
  singular = "themepagerevision", plural = "themepagerevisions")
public class ThemePageRevision extends AbstractExtension {

  private Spec spec;

  @Data
  public static class Spec {

    private String pageName;

    private String createdBy;

    /**
     * manual, ai or restore.
     */
    private String source;

    private ThemeRef theme;

    private PageDocument document;

    private String contentHash;

    private String parentRevision;
  }
}
