/*
 * Halo extension that stores one chat turn together with its page, session and run names and a
 * sort key string; Lombok generates accessors, and equality includes the inherited extension
 * fields.
 */
package run.halo.aipagebuilder.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.aipagebuilder.ai.ChatApi;
import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

@Data
@EqualsAndHashCode(callSuper = true)
@GVK(kind = "PageChatTurnRecord", group = "aipagebuilder.halo.run", version = "v1alpha1",
  singular = "pagechatturnrecord", plural = "pagechatturnrecords")
public class PageChatTurnRecord extends AbstractExtension {

  private Spec spec;

  @Data
  public static class Spec {

    private String pageName;

    private String sessionId;

    private String runId;

    private String sortKey;

    private ChatApi.Turn turn;
  }
}
