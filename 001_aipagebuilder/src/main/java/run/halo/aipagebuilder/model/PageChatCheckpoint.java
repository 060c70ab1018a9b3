package run.halo.aipagebuilder.model;

import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.aipagebuilder.ai.ChatApi;
import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * Extension holding the resumable progress of a session's last run: the request, the working copy
 * and the turn so far.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(kind = "PageChatCheckpoint", group = "aipagebuilder.halo.run", version = "v1alpha1",
  singular = "pagechatcheckpoint", plural = "pagechatcheckpoints")
public class PageChatCheckpoint extends AbstractExtension {

  private Spec spec;

  @Data
  public static class Spec {

    /**
     * The format this plugin writes and reads; every new checkpoint carries it.
     */
    private int formatVersion = 1;

    private String pageName;

    private String sessionId;

    private String actor;

    private ChatApi.Request request;

    private String baseRevision;

    private PageDocument document;

    private boolean invalidUpdate;

    private String slug;

    private String title;

    private String description;

    private boolean invalidTitleUpdate;

    private boolean invalidSlugUpdate;

    private ChatApi.Turn turn;

    private int steps;

    private int toolCalls;

    private int recoveries;

    private Instant updatedAt;

    private boolean available;
  }
}
