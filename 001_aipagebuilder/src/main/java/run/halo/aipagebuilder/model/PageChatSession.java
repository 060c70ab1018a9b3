package run.halo.aipagebuilder.model;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.aipagebuilder.ai.ChatApi;
import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * Extension for one chat session of a page. The session named after the page is the coordinator:
 * it also holds the page's active run and any session deletion in progress.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(kind = "PageChatSession", group = "aipagebuilder.halo.run", version = "v1alpha1",
  singular = "pagechatsession", plural = "pagechatsessions")
public class PageChatSession extends AbstractExtension {

  private Spec spec;

  @Data
  public static class Spec {

    private String pageName;

    private String title;

    private Instant createdAt;

    private Instant updatedAt;

    /**
     * Turns stored inline by earlier versions; they are moved to turn records on load.
     */
    private List<ChatApi.Turn> turns = new ArrayList<>();

    private ChatApi.Turn active;

    private String activeSessionId;

    private String owner;

    private String deletingSessionId;

    private boolean deleting;
  }
}
