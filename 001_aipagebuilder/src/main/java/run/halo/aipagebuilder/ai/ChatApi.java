/*
 * Defines the request and response records of the page chat API, each with a schema annotation for
 * the API description. A Request starts a run against a page version with a prompt, optional
 * element annotations, a session id and an optional checkpoint to resume from. A Session returns
 * its Turns, the active Run, pending Questions and Recovery state. Shorter constructors fill
 * trailing fields with null or empty lists, so callers can leave them out. The with-methods copy a
 * record with one field swapped, and Session.withRecovery also pushes the recovery down onto the
 * matching turn.
 */
package run.halo.aipagebuilder.ai;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;
import java.util.List;

import run.halo.aipagebuilder.model.PageDocument;
import run.halo.aipagebuilder.page.PageApi;

/**
 * Only holds nested records, and the private constructor keeps it from being instantiated.
 */
public final class ChatApi {
    private ChatApi() {
    }

    /**
     * Only runId, version, modelName and prompt are marked required in the schema, and nothing
     * here checks them at construction; resumeFromRunId and checkpointVersion are the fields the
     * shorter constructors leave null.
     */
    @Schema(name = "PageChatRequest", requiredProperties = {"runId", "version", "modelName", "prompt"})
    public record Request(
            String runId,
            Long version,
            String modelName,
            String prompt,
            String baseHash,
            List<Annotation> annotations,
            String sessionId,
            String resumeFromRunId,
            Long checkpointVersion
    ) {
        // Each shorter constructor fills its missing tail and delegates to the next longer one,
        // ending at the canonical constructor; the four-argument form passes an empty annotation
        // list rather than null, while sessionId and both resume fields stay null.
        public Request(String runId, Long version, String modelName, String prompt,
                       String baseHash, List<Annotation> annotations, String sessionId) {
            this(runId, version, modelName, prompt, baseHash, annotations, sessionId, null, null);
        }

        public Request(String runId, Long version, String modelName, String prompt,
                       String baseHash, List<Annotation> annotations) {
            this(runId, version, modelName, prompt, baseHash, annotations, null);
        }

        public Request(String runId, Long version, String modelName, String prompt) {
            this(runId, version, modelName, prompt, null, List.of(), null);
        }
    }

    /**
     * All six fields are marked required in the schema only; the record stores whatever it is
     * given, including null.
     */
    @Schema(name = "PageAnnotation", requiredProperties = {"id", "path", "tag", "summary", "html", "comment"})
    public record Annotation(String id, List<Integer> path, String tag, String summary, String html, String comment) {
    }

    /**
     * ChatDisplay builds these: text and reasoning parts use text and truncated and leave the tool
     * fields null, while tool parts use toolName, status and summary and leave text null.
     */
    @Schema(name = "PageChatDisplayPart", requiredProperties = {"type", "id"})
    public record DisplayPart(String type, String id, String text, String toolName, String status, String summary,
                              Boolean truncated) {
    }

    @Schema(name = "PageChatTool", requiredProperties = {"name", "status", "summary"})
    public record Tool(String name, String status, String summary) {
    }

    /**
     * The shorter constructors chain down to the canonical one: questions and steers become empty
     * lists, the nine-argument form leaves parts and annotations null, and recovery and usage
     * become null.
     */
    @Schema(name = "PageChatTurn", requiredProperties = {"runId", "actor", "createdAt", "prompt", "text", "tools", "status"})
    public record Turn(String runId, String actor, Instant createdAt, String prompt, String text,
                       List<Tool> tools, String status, String revision, String error, List<DisplayPart> parts,
                       List<Annotation> annotations, List<Question> questions, List<String> steers,
                       Recovery recovery,
                       @Schema(description = "Reported model usage and bounded resource counters for this run") Usage usage) {
        public Turn(String runId, String actor, Instant createdAt, String prompt, String text,
                    List<Tool> tools, String status, String revision,
                    String error, List<DisplayPart> parts, List<Annotation> annotations, List<Question> questions,
                    List<String> steers, Recovery recovery) {
            this(runId, actor, createdAt, prompt, text, tools, status, revision, error, parts, annotations,
                    questions, steers, recovery, null);
        }

        public Turn(String runId, String actor, Instant createdAt, String prompt, String text,
                    List<Tool> tools, String status, String revision,
                    String error, List<DisplayPart> parts, List<Annotation> annotations, List<Question> questions,
                    List<String> steers) {
            this(runId, actor, createdAt, prompt, text, tools, status, revision, error, parts, annotations,
                    questions, steers, null);
        }

        // Makes steers non-null and unmodifiable, detached from the caller's list; List.copyOf
        // throws if the list holds a null element. Every other list field is stored exactly as
        // passed.
        public Turn {
            steers = steers == null ? List.of() : List.copyOf(steers);
        }

        public Turn(String runId, String actor, Instant createdAt, String prompt, String text,
                    List<Tool> tools, String status, String revision,
                    String error, List<DisplayPart> parts, List<Annotation> annotations, List<Question> questions) {
            this(runId, actor, createdAt, prompt, text, tools, status, revision, error, parts, annotations, questions, List.of());
        }

        public Turn(String runId, String actor, Instant createdAt, String prompt, String text,
                    List<Tool> tools, String status, String revision,
                    String error, List<DisplayPart> parts, List<Annotation> annotations) {
            this(runId, actor, createdAt, prompt, text, tools, status, revision, error, parts, annotations, List.of(), List.of());
        }

        public Turn(String runId, String actor, Instant createdAt, String prompt, String text,
                    List<Tool> tools, String status, String revision,
                    String error) {
            this(runId, actor, createdAt, prompt, text, tools, status, revision, error, null, null, List.of(), List.of());
        }

        // Returns a copy with only usage replaced; the canonical constructor runs again, so steers
        // is copied once more.
        public Turn withUsage(Usage value) {
            return new Turn(runId, actor, createdAt, prompt, text, tools, status, revision, error, parts,
                    annotations, questions, steers, recovery, value);
        }

        public Turn withRecovery(Recovery value) {
            return new Turn(runId, actor, createdAt, prompt, text, tools, status, revision, error, parts,
                    annotations, questions, steers, value, usage);
        }

        // Explicit accessor that exists to carry the same schema description on the getter; it
        // returns the component unchanged.
        @Schema(description = "Reported model usage and bounded resource counters for this run")
        public Usage usage() {
            return usage;
        }
    }

    /**
     * The token totals are boxed Longs so they can be null, while the step, time and byte counters
     * are primitives and can never be null.
     */
    @Schema(name = "PageChatUsage", description = "Reported provider usage; null token totals mean unknown. Context size is UTF-8 bytes, not a tokenizer estimate.")
    public record Usage(
            String model,
            String promptVersion,
            int steps,
            int reportedSteps,
            int missingUsageSteps,
            Long inputTokens,
            Long outputTokens,
            long elapsedMillis,
            long toolBytes,
            long previewBytes,
            int maxContextBytes
    ) {
    }

    @Schema(name = "PageChatSteerRequest", requiredProperties = "text")
    public record SteerRequest(String text) {
    }

    /**
     * The shorter constructors leave pendingQuestion and recovery null; ChatDisplay.snapshot
     * treats the statuses running and waiting_for_user as still open.
     */
    @Schema(name = "PageChatRun", requiredProperties = {"runId", "status"})
    public record Run(String runId, String status, String revision, String error, PageApi.PageDetail page,
                      Question pendingQuestion, Recovery recovery) {
        public Run(String runId, String status, String revision, String error, PageApi.PageDetail page,
                   Question pendingQuestion) {
            this(runId, status, revision, error, page, pendingQuestion, null);
        }

        public Run(String runId, String status, String revision, String error, PageApi.PageDetail page) {
            this(runId, status, revision, error, page, null);
        }

        // Copies the run with only recovery replaced, keeping the page and pending question.
        public Run withRecovery(Recovery value) {
            return new Run(runId, status, revision, error, page, pendingQuestion, value);
        }
    }

    /**
     * blockedReason is optional, while the other four fields are marked required in the schema.
     */
    @Schema(name = "PageChatRecovery", requiredProperties = {"sourceRunId", "checkpointVersion", "canResume", "updatedAt"})
    public record Recovery(String sourceRunId, Long checkpointVersion, boolean canResume, String blockedReason,
                           Instant updatedAt) {
    }

    @Schema(name = "PageChatCheckpointDetail", requiredProperties = {"document", "request", "recovery"})
    public record CheckpointDetail(PageDocument document, Request request, Recovery recovery) {
    }

    @Schema(name = "PageChatQuestionOption", requiredProperties = {"id", "label"})
    public record QuestionOption(String id, String label) {
    }

    @Schema(name = "PageChatQuestionItem", requiredProperties = {"id", "title", "options", "allowCustomAnswer"})
    public record QuestionItem(String id, String title, List<QuestionOption> options, boolean allowCustomAnswer) {
    }

    @Schema(name = "PageChatAnswerItem", requiredProperties = "questionId")
    public record AnswerItem(String questionId, String optionId, String text) {
    }

    @Schema(name = "PageChatAnswerRequest", requiredProperties = "answers")
    public record AnswerRequest(List<AnswerItem> answers) {
    }

    @Schema(name = "PageChatQuestion", requiredProperties = {"id", "questions", "createdAt"})
    public record Question(String id, List<QuestionItem> questions, List<AnswerItem> answers, Instant createdAt,
                           Instant answeredAt) {
    }

    /**
     * Both limits are plain ints with no range check here.
     */
    @Schema(name = "PageChatModelContextWindow", description = "History selected for the model; archived conversations are not deleted by these limits.", requiredProperties = {"maxTurns", "maxBytes"})
    public record ModelContextWindow(int maxTurns, int maxBytes) {
    }

    /**
     * hasMore and nextBefore page through older turns, and recovery is the session-wide value that
     * withRecovery also copies onto one turn.
     */
    @Schema(name = "PageChatSession", requiredProperties = {"pageName", "version", "turns", "modelContextWindow", "sessionId", "title", "hasMore"})
    public record Session(String pageName, Long version, List<Turn> turns, Run activeRun,
                          @Schema(description = "Model history window; does not delete archived turns") ModelContextWindow modelContextWindow,
                          String sessionId, String title, Instant createdAt, Instant updatedAt,
                          boolean hasMore, String nextBefore, Recovery recovery) {
        public Session(String pageName, Long version, List<Turn> turns, Run activeRun,
                       ModelContextWindow modelContextWindow, String sessionId, String title,
                       Instant createdAt, Instant updatedAt, boolean hasMore, String nextBefore) {
            this(pageName, version, turns, activeRun, modelContextWindow, sessionId, title,
                    createdAt, updatedAt, hasMore, nextBefore, null);
        }

        // Short form: sessionId is set to the page name and title to a fixed default title, both
        // timestamps and nextBefore are null, and hasMore is false.
        public Session(String pageName, Long version, List<Turn> turns, Run activeRun,
                       ModelContextWindow modelContextWindow) {
            this(pageName, version, turns, activeRun, modelContextWindow, pageName, "默认会话",
                    null, null, false, null);
        }

        // Sets the session recovery and rebuilds each turn so that only turns whose runId equals
        // value.sourceRunId keep it, while all other turns get null; a null value clears it
        // everywhere. For example, turns r1 and r2 with sourceRunId r2 leave r1 with null and r2
        // with the value. A turn with a null runId makes equals throw when value is non-null.
        public Session withRecovery(Recovery value) {
            return new Session(pageName, version,
                    turns.stream().map(turn -> turn.withRecovery(
                            value != null && turn.runId().equals(value.sourceRunId()) ? value : null)).toList(),
                    activeRun, modelContextWindow, sessionId, title, createdAt, updatedAt, hasMore,
                    nextBefore, value);
        }

        // Explicit accessor that exists to carry the schema description on the getter; it returns
        // the component unchanged.
        @Schema(description = "Model history window; does not delete archived turns")
        public ModelContextWindow modelContextWindow() {
            return modelContextWindow;
        }
    }

    /**
     * activeRun may be null when the session has no run in progress; it is not marked required.
     */
    @Schema(name = "PageChatSessionSummary", requiredProperties = {"sessionId", "pageName", "title", "version", "createdAt", "updatedAt"})
    public record SessionSummary(String sessionId, String pageName, String title, Long version,
                                 Instant createdAt, Instant updatedAt, Run activeRun) {
    }

    @Schema(name = "PageChatSessionList", requiredProperties = "items")
    public record SessionList(List<SessionSummary> items) {
    }

    @Schema(name = "CreatePageChatSessionRequest")
    public record CreateSession(String title) {
    }

    @Schema(name = "RenamePageChatSessionRequest", requiredProperties = {"title", "version"})
    public record RenameSession(String title, Long version) {
    }

    /**
     * Only html and css are marked required in the schema.
     */
    @Schema(name = "ValidatePageContentRequest", requiredProperties = {"html", "css"})
    public record Content(String html, String css, String js) {
        // Turns a null js into an empty string so js() never returns null, whichever constructor
        // is used.
        public Content {
            js = js == null ? "" : js;
        }

        // Two-argument form for content without script, passing an empty js.
        public Content(String html, String css) {
            this(html, css, "");
        }
    }
}
