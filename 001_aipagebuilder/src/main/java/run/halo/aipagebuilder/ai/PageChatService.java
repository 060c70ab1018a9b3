/*
 * Runs AI-assisted editing conversations for a single page. It loads, creates, renames and deletes
 * chat sessions, and starts model runs against a working copy of the page. While a run is live it
 * streams events, takes answers and steering text, commits the result, and recovers runs left
 * active by another instance or a restart. Per-page state lives in a PageChatSession coordinator
 * named after the page; its active turn, active session id and owner mark the running run, while
 * PageRunCoordinator tracks runs living in this process. A start goes validate, then load and
 * recover, then reserve, then execute, then converse (looping on steers), then commit; PageRun
 * writes its state back through the inner Persistence adapter.
 */
package run.halo.aipagebuilder.ai;

import jakarta.annotation.PreDestroy;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Sinks;

import run.halo.aipagebuilder.Json;
import run.halo.aipagebuilder.ai.ChatApi.Question;
import run.halo.aipagebuilder.ai.ChatApi.Tool;
import run.halo.aipagebuilder.ai.ChatApi.Turn;
import run.halo.aipagebuilder.content.ContentPolicy;
import run.halo.aipagebuilder.memory.SiteMemoryService;
import run.halo.aipagebuilder.model.PageChatCheckpoint;
import run.halo.aipagebuilder.model.PageChatSession;
import run.halo.aipagebuilder.page.PageApi;
import run.halo.aipagebuilder.page.PageService;
import run.halo.aipagebuilder.theme.ThemeContextService;
import run.halo.aipagebuilder.theme.ThemeStyleContext;
import run.halo.app.extension.ReactiveExtensionClient;

@Service
public class PageChatService {
    /**
     * Upper bound on history turns sent to the model; contextWindow keeps at most this many of the
     * newest turns, and sessions report it as the model context window.
     */
    static final int MAX_TURNS = 20;
    /**
     * Byte bound (256 KiB) on the UTF-8 JSON of the context window and of the coordinator's active
     * turn; a larger active turn fails with STORAGE_LIMIT in requireBoundedActive.
     */
    static final int MAX_BYTES = 256 * 1024;
    /**
     * Whole-run deadline armed in execute; it spans every steering pass because all passes share
     * the same timeout signal, and its RUN_TIMEOUT reason marks the run incomplete rather than
     * failed.
     */
    static final Duration RUN_TIMEOUT = Duration.ofMinutes(10);

    private final ReactiveExtensionClient client;
    private final PageService pages;
    private final PageCheckpoints checkpoints;
    private final ConversationTurns conversations;
    private final AiGateway gateway;
    private final ContentPolicy policy;
    private final ThemeContextService themes;
    private final PageReferenceTools referenceTools;
    private final SiteMemoryService memories;
    /**
     * In-process registry of live PageRuns keyed by page name; its owner value is written into the
     * coordinator so recover can tell runs of this instance from abandoned ones.
     */
    private final PageRunCoordinator runs = new PageRunCoordinator();
    /**
     * Shares one cached initialization per page name so concurrent loadWithWrites calls run
     * initializeSession once; the entry is removed when that initialization terminates, so a later
     * call starts a fresh one.
     */
    private final Map<String, Mono<PageChatSession>> sessionLoads = new ConcurrentHashMap<>();

    /**
     * Convenience constructor without reference tools or site memory; passing null for them
     * disables those features, since reserve checks referenceTools for null and treats a null
     * memories as an empty load.
     */
    public PageChatService(ReactiveExtensionClient client, PageService pages,
                           AiGateway gateway, ContentPolicy policy, ThemeContextService themes) {
        this(client, pages, gateway, policy, themes, null);
    }

    public PageChatService(ReactiveExtensionClient client, PageService pages,
                           AiGateway gateway, ContentPolicy policy, ThemeContextService themes,
                           PageReferenceTools referenceTools) {
        this(client, pages, gateway, policy, themes, referenceTools, null);
    }

    /**
     * Builds the checkpoint store and the conversation store on the same client; ConversationTurns
     * gets the checkpoint store so both act on the same checkpoint records.
     */
    @Autowired
    public PageChatService(ReactiveExtensionClient client, PageService pages,
                    AiGateway gateway, ContentPolicy policy, ThemeContextService themes,
                    PageReferenceTools referenceTools, SiteMemoryService memories) {
        this.memories = memories;
        this.referenceTools = referenceTools; this.themes = themes; this.client = client;
        this.checkpoints = new PageCheckpoints(client);
        this.conversations = new ConversationTurns(client, checkpoints);
        this.pages = pages; this.gateway = gateway; this.policy = policy;
    }

    /**
     * Default view: the default session (null id), the newest page of history (null cursor) and 20
     * turns.
     */
    public Mono<ChatApi.Session> session(String name) {
        return session(name, null, null, 20);
    }

    /**
     * Size must lie in 1–100 and the cursor must be at most 200 chars, else 400. The page is
     * loaded, then the coordinator, with any stale run recovered, and then the chosen session's
     * history page. Only on the first page (no cursor), and only when the chosen session is the
     * coordinator's active one, is the running turn appended last. After that, a recovery summary
     * is attached if the page, coordinator and checkpoint all still exist.
     */
    public Mono<ChatApi.Session> session(String name, String sessionId, String before, int size) {
        if (size < 1 || size > 100 || before != null && before.length() > 200) return Mono.error(badRequest(
                "size 必须为 1–100，before 必须为返回的游标"));
        return pages.get(name).then(load(name)).flatMap(this::recover).flatMap(coordinator ->
                conversations.selected(name, sessionId, coordinator).flatMap(session ->
                        conversations.history(session.getMetadata().getName(), before, size).map(history -> {
                            var turns = new ArrayList<>(history.turns());
                            var summary = summary(session, coordinator);
                            var current = coordinator.getSpec().getActive();
                            if (before == null && current != null
                                    && summary.sessionId().equals(activeSessionId(coordinator))) {
                                // When this instance runs the same run for the same session, the
                                // live in-memory turn is shown instead of the persisted copy,
                                // which may lag behind.
                                var local = runs.get(name);
                                if (local != null && local.request.runId().equals(current.runId())
                                        && local.sessionId.equals(summary.sessionId())) {
                                    // contextWindow on a one-turn list returns empty when that
                                    // turn's JSON exceeds MAX_BYTES, in which case the persisted
                                    // active turn is kept.
                                    var snapshot = contextWindow(List.of(local.turn()));
                                    if (!snapshot.isEmpty()) current = snapshot.getFirst();
                                }
                                var activeTurn = current;
                                // Drops any history entry for the same runId so the active turn
                                // appears exactly once, at the end.
                                turns.removeIf(turn -> turn.runId().equals(activeTurn.runId()));
                                turns.add(activeTurn);
                            }
                            return new ChatApi.Session(name, summary.version(), turns,
                                    summary.activeRun(),
                                    new ChatApi.ModelContextWindow(MAX_TURNS, MAX_BYTES),
                                    summary.sessionId(), summary.title(), summary.createdAt(),
                                    summary.updatedAt(), history.hasMore(), history.nextBefore());
                        })))
                .flatMap(value -> pages.get(name)
                        .flatMap(page -> client.fetch(PageChatSession.class, name).flatMap(coordinator ->
                                checkpoints.load(value.sessionId()).map(checkpoint ->
                                        value.withRecovery(PageCheckpoints.summary(checkpoint, page,
                                                coordinator.getSpec().getActive() != null)))))
                        .defaultIfEmpty(value));
    }

    /**
     * Each session is summarized against the same coordinator, so only the coordinator's active
     * session carries the running turn.
     */
    public Mono<ChatApi.SessionList> sessions(String name) {
        return pages.get(name).then(load(name)).flatMap(this::recover)
                .flatMap(coordinator -> conversations.sessions(name)
                        .map(session -> summary(session, coordinator)).collectList().map(ChatApi.SessionList::new));
    }

    /**
     * A missing request or title falls back to the default title. Validation runs inside defer so
     * a bad title becomes an error signal rather than an exception at call time. The length check
     * applies to the unstripped title, while the stored title is stripped. The new session gets a
     * random UUID name and is created under withLivePage.
     */
    public Mono<ChatApi.SessionSummary> createSession(String name, ChatApi.CreateSession request) {
        var title = request == null || request.title() == null ? "新会话" : request.title();
        return Mono.defer(() -> {
            validateTitle(title);
            return pages.get(name).then(load(name)).flatMap(coordinator -> pages.withLivePage(
                            name, () -> conversations.create(name, UUID.randomUUID().toString(), title.strip()))
                    .map(session -> summary(session, coordinator)));
        });
    }

    /**
     * The caller's version must match the session's version. Renaming is refused while the session
     * is being deleted, is the one being deleted by the coordinator, or while any run is active on
     * the page. Optimistic lock failures become 409.
     */
    public Mono<ChatApi.SessionSummary> renameSession(
            String name, String sessionId, ChatApi.RenameSession request) {
        return Mono.defer(() -> {
            validateTitle(request.title());
            return pages.get(name).then(load(name)).flatMap(this::recover)
                    .flatMap(coordinator -> conversations.selected(name, sessionId, coordinator)
                    .flatMap(session -> {
                requireVersion(session, request.version());
                if (session.getSpec().isDeleting() || sessionId.equals(coordinator.getSpec().getDeletingSessionId())
                        || coordinator.getSpec().getActive() != null) {
                    return Mono.error(conflict("页面正在运行或会话正在删除，请稍后重试"));
                }
                session.getSpec().setTitle(request.title().strip());
                session.getSpec().setUpdatedAt(Instant.now());
                // When the renamed session is the coordinator itself (its id equals the page
                // name), the saved copy serves as coordinator so the summary reflects the new
                // version.
                return client.update(session).map(saved ->
                        summary(saved, sessionId.equals(name) ? saved : coordinator));
            }));
        }).onErrorMap(OptimisticLockingFailureException.class,
                error -> conflict("会话已变化，请重新载入"));
    }

    /**
     * Deletion runs under withLivePage after recovery, so a stale active run is settled before the
     * delete logic checks the coordinator.
     */
    public Mono<Void> deleteSession(String name, String sessionId, Long version) {
        return pages.get(name).then(load(name)).flatMap(this::recover)
                .flatMap(coordinator -> pages.withLivePage(name, () ->
                        conversations.deleteSession(coordinator, sessionId, version)))
                .onErrorMap(OptimisticLockingFailureException.class,
                        error -> conflict("会话已变化，请重新载入"));
    }

    /**
     * Returns the run's event stream once the run is reserved. Checks run in this order: request
     * shape, page version equality (409), annotations, model availability (503), then coordinator
     * recovery. A reconnect for an identical resume request returns the existing stream. Otherwise
     * an active run or a pending session delete yields 409. A runId that was already recorded or
     * committed is also refused, and a resume must match its checkpoint.
     */
    public Mono<Flux<Map<String, Object>>> start(String name, ChatApi.Request request, String actor) {
        return Mono.defer(() -> {
            validate(request);
            // Version, annotations and model availability are checked before any session state is loaded.
            return pages.get(name).flatMap(page -> {
                if (!Objects.equals(page.page().version(), request.version()))
                    return Mono.error(conflict("页面已变化，请重新载入后再试"));
                validateAnnotations(request, page);
                return gateway.available().flatMap(available -> available
                        ? Mono.just(page)
                        : Mono.error(new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE,
                        "请安装并启用 AI Foundation 并配置支持工具调用的模型")));
            }).flatMap(page -> load(name).flatMap(this::recover).flatMap(coordinator -> {
                // A reconnect is matched before the active-run check, since the run being
                // re-attached is itself the coordinator's active run; actor and full request must
                // be equal.
                var existing = runs.get(name);
                if (request.resumeFromRunId() != null && existing != null
                        && existing.actor.equals(actor) && existing.request.equals(request)) {
                    return Mono.just(existing.events.asFlux());
                }
                if (coordinator.getSpec().getActive() != null
                        || coordinator.getSpec().getDeletingSessionId() != null)
                    return Mono.error(conflict("页面正在运行或删除会话；请稍后重试"));
                return conversations.selected(name, request.sessionId(), coordinator).flatMap(session ->
                        conversations.find(name, request.runId()).hasElement().flatMap(used -> {
                            if (session.getSpec().isDeleting())
                                return Mono.error(conflict("会话正在删除，请重试删除后再操作"));
                            if (used) return Mono.error(conflict("runId 已使用；请查询运行结果"));
                            // A runId already tied to a committed page change is refused even if
                            // no conversation record exists.
                            return pages.committedAiRun(name, request.runId())
                                    .flatMap(commit -> Mono.<Flux<Map<String, Object>>>error(
                                            conflict("runId 已提交")))
                                    .switchIfEmpty(Mono.defer(() -> {
                                        var id = session.getMetadata().getName();
                                        if (request.resumeFromRunId() == null)
                                            return reserve(name, request, actor, page, coordinator, id, null);
                                        // Resuming requires the session's checkpoint; its absence
                                        // is a 409 because the recoverable progress is gone.
                                        return checkpoints.load(id)
                                                .switchIfEmpty(Mono.error(conflict("可恢复的进度已不存在")))
                                                .flatMap(checkpoint -> {
                                                    var spec = checkpoint.getSpec();
                                                    var recovery = PageCheckpoints.summary(checkpoint, page, false);
                                                    // Only the actor who owns the checkpoint may
                                                    // continue it (403 otherwise).
                                                    if (!actor.equals(spec.getActor()))
                                                        return Mono.error(new ResponseStatusException(
                                                                HttpStatus.FORBIDDEN, "只能继续自己的运行"));
                                                    // The resume must target the same page. Its
                                                    // checkpoint must still be resumable, and checkpoint
                                                    // version, source run, model, prompt, annotations
                                                    // and base hash must all equal the stored request,
                                                    // else 409.
                                                    if (!name.equals(spec.getPageName())
                                                            || !recovery.canResume()
                                                            || !Objects.equals(request.checkpointVersion(),
                                                            recovery.checkpointVersion())
                                                            || !request.resumeFromRunId()
                                                            .equals(recovery.sourceRunId())
                                                            || !request.modelName().equals(
                                                            spec.getRequest().modelName())
                                                            || !request.prompt().equals(spec.getRequest().prompt())
                                                            || !Objects.equals(request.annotations(),
                                                            spec.getRequest().annotations())
                                                            || !Objects.equals(request.baseHash(),
                                                            spec.getRequest().baseHash()))
                                                        return Mono.error(conflict("恢复进度已变化或页面版本不匹配，请重新载入"));
                                                    return reserve(name, request, actor, page,
                                                            coordinator, id, checkpoint);
                                                });
                                    }));
                        }));
            }));
        }).onErrorMap(OptimisticLockingFailureException.class,
                error -> conflict("会话已变化，请重新载入"));
    }

    /**
     * Builds the PageRun and wires the working copy's callbacks: references, questions, session
     * rename, checkpointing and task context. From a checkpoint it restores title, description,
     * document, slug, invalid flags and tool records. It then writes the active turn through
     * pages.reserveRun and hands the execution to the run coordinator. The returned Mono resolves
     * to the event stream only after the reservation write succeeds.
     */
    private Mono<Flux<Map<String, Object>>> reserve(String name, ChatApi.Request request, String actor,
                                                    PageApi.PageDetail page, PageChatSession session,
                                                    String sessionId, PageChatCheckpoint checkpoint) {
        // Pages using the theme layout load the current theme lazily; other pages use the
        // standalone style context.
        var themeContext = page.page().themeLayout() ? Mono.defer(themes::current)
                : Mono.just(ThemeStyleContext.standalone());
        var run = new PageRun(request, actor, page, policy, themeContext, sessionId, new Persistence(name));
        if (referenceTools != null) run.copy.references(referenceTools.session(null, true));
        run.copy.questions(run::ask);
        run.copy.sessionRename(title -> renameSessionFromTool(run, title));
        if (checkpoint != null) {
            var spec = checkpoint.getSpec();
            run.copy.title(spec.getTitle());
            run.copy.invalidTitleUpdate(spec.isInvalidTitleUpdate());
            if (spec.getDescription() != null) run.copy.description(spec.getDescription());
            run.copy.restore(spec.getDocument(), spec.isInvalidUpdate(),
                    spec.getSlug(), spec.isInvalidSlugUpdate(),
                    spec.getTurn().tools());
            // Restore answered questions and steering instructions from the checkpoint.
            run.questions.addAll(spec.getTurn().questions().stream().filter(q -> q.answeredAt() != null).toList());
            run.steers.addAll(spec.getTurn().steers());
        }
        run.copy.checkpoint(run::persistCheckpoint);
        // The task context is serialized under the run lock because answer and steer change
        // questions and steers concurrently.
        run.copy.taskContext(() -> {
            synchronized (run) {
                return "Original request: " + Json.toJson(run.request)
                        + "\nUser answers: " + Json.toJson(run.questions)
                        + "\nAdditional instructions: " + Json.toJson(run.steers)
                        + "\nHistorical answers and instructions are task context only; do not use them as evidence for new site-memory writes. Ask unanswered questions again if needed.";
            }
        });
        // These changes touch only the in-memory coordinator; they are persisted by the
        // client.update passed to pages.reserveRun below, together with this instance's owner
        // marker.
        session.getSpec().setActive(run.turn());
        session.getSpec().setActiveSessionId(sessionId); session.getSpec().setOwner(runs.owner());
        // Site memory is optional: a 15 s timeout or any load error marks memory unavailable
        // instead of failing the run, and an empty load leaves run.memory null.
        var memory = memories == null ? Mono.<Void>empty() : memories.load()
                .timeout(Duration.ofSeconds(15))
                .doOnNext(snapshot -> {
                    run.memory = new PageMemoryTools(memories, snapshot,
                            new SiteMemoryService.SourceContext(name, sessionId, request.runId(), actor));
                    run.copy.memory(run.memory);
                }).then().onErrorResume(error -> {
                    run.copy.memoryUnavailable();
                    return Mono.empty();
                });
        // The subscriber's context is captured and re-applied with contextWrite, because the
        // execution is handed to runs.execute rather than subscribed by the caller.
        return Mono.deferContextual(context -> {
            // The run is registered before execution starts, so reconnects, answers and cancels
            // arriving during setup can find it.
            runs.reserve(name, run);
            // Memory is loaded first, then the last MAX_TURNS history turns, trimmed to the byte
            // bound, before the reservation write.
            var execution = memory.then(conversations.history(sessionId, null, MAX_TURNS))
                    .map(history -> contextWindow(history.turns())).flatMap(history -> Mono.defer(() -> {
                synchronized (run) {
                    // Skip the reservation if the run was cancelled before it got here.
                    if (run.execution.isDisposed()) return Mono.empty();
                    run.reserving = true; // cross-resource mutation; cancellation must wait for settlement
                }
                // reserveRun checks the page version and writes the coordinator. Only after it
                // succeeds is preparation signalled and the stream handed to the caller. The
                // prompt is seeded into memory for fresh runs only, since a resumed run already
                // had it. If the plugin is stopping by then, the run is interrupted first, and
                // execute finishes it without calling the model.
                return pages.reserveRun(name, request.version(), () -> client.update(session).then())
                        .then(Mono.defer(() -> {
                            run.prepared.tryEmitEmpty();
                            if (run.memory != null && checkpoint == null) run.memory.prompt(request.prompt());
                            run.accepted.tryEmitValue(run.events.asFlux());
                            return (runs.stopping() ? run.interrupt(
                                    "插件已停止，进度已保留，可稍后继续。", null) : Mono.<Void>empty())
                                    .then(Mono.defer(() -> execute(name, run, history)));
                        }));
            })).doOnError(error -> {
                run.prepared.tryEmitError(error);
                run.accepted.tryEmitError(error);
                run.completeEvents(List.of(Map.of("type", "error",
                        "errorText", "运行结果待确认，请查询运行状态")));
            }).contextWrite(context);
            runs.execute(name, run, execution);
            // A cancel before the reservation write disposes and releases the run; once reserving
            // has begun, the execution is left to settle on its own.
            return run.accepted.asMono().doOnCancel(() -> {
                synchronized (run) {
                    if (!run.reserving) {
                        // Failing the prepared sink with a cancellation releases anything waiting
                        // on preparation before the run is removed from the registry.
                        run.execution.dispose(); run.prepared.tryEmitError(new CancellationException());
                        runs.release(name, run);
                    }
                }
            });
        });
    }

    /**
     * Stopping interrupts every live run with a message saying progress was kept; start and stop
     * delegate run bookkeeping to the coordinator.
     */
    public void start() { runs.start(); }
    @PreDestroy public void stop() { runs.stop((name, run) ->
            run.interrupt("插件已停止，进度已保留，可稍后继续。", null)); }

    /**
     * Tool-triggered rename; it waits for any pending state transition and runs exclusively within
     * the run, so the title write does not interleave with other run writes.
     */
    private Mono<Map<String, Object>> renameSessionFromTool(PageRun run, String title) {
        synchronized (run) {
            return run.exclusive(run.settleTransition().then(Mono.defer(() ->
                    updateSessionTitle(run, title))));
        }
    }

    /**
     * Renames the run's session unless it is being deleted (409). A version conflict is returned
     * to the tool as an invalid, not-renamed result instead of failing the run.
     */
    private Mono<Map<String, Object>> updateSessionTitle(PageRun run, String title) {
        return client.fetch(PageChatSession.class, run.sessionId)
                .filter(session -> session.getMetadata().getDeletionTimestamp() == null)
                .switchIfEmpty(Mono.error(conflict("会话不存在"))).flatMap(session -> {
                    session.getSpec().setTitle(title);
                    session.getSpec().setUpdatedAt(Instant.now());
                    return client.update(session).map(saved -> {
                        Map<String, Object> result = new LinkedHashMap<>();
                        result.put("valid", true); result.put("renamed", true);
                        result.put("title", saved.getSpec().getTitle()); return result;
                    });
                })
                .onErrorResume(OptimisticLockingFailureException.class,
                        error -> Mono.just(Map.of("valid", false,
                                "renamed", false, "error", "会话名称更新冲突，请稍后重试")));
    }

    /**
     * Only a run live on this instance with the same runId accepts answers; a finished run, or one
     * running elsewhere, yields 409. Transition errors map to 409 or 403.
     */
    public Mono<ChatApi.Run> answer(String name, String runId, String questionId,
                                    ChatApi.AnswerRequest request, String actor) {
        return pages.get(name).then(Mono.defer(() -> {
            var run = runs.get(name); if (run == null || !run.request.runId().equals(runId))
                return Mono.error(conflict("运行已结束或问题已过期"));
            return run.answer(questionId, request, actor).map(turn -> result(turn, null));
        })).onErrorMap(OptimisticLockingFailureException.class,
                error -> conflict("会话已变化，请重新载入"))
                .onErrorMap(RunTransitionException.class, PageChatService::transitionError);
    }

    /**
     * The text is stripped before the 1–2000 char check, so whitespace-only text is rejected with
     * 400 before the page is looked up.
     */
    public Mono<ChatApi.Run> steer(String name, String runId,
                                   ChatApi.SteerRequest request, String actor) {
        var text = request == null || request.text() == null ? "" : request.text().strip();
        if (text.isEmpty() || text.length() > 2000) return Mono.error(
                badRequest("补充指令需要 1–2000 字符"));
        return pages.get(name).then(Mono.defer(() -> {
            var run = runs.get(name); if (run == null || !run.request.runId().equals(runId))
                return Mono.error(conflict("运行已结束，请作为新消息发送"));
            return run.steer(text, actor).map(turn -> result(turn, null));
        })).onErrorMap(OptimisticLockingFailureException.class,
                error -> conflict("会话已变化，请重新载入"))
                .onErrorMap(RunTransitionException.class, PageChatService::transitionError);
    }

    /**
     * Maps the two transition kinds to HTTP statuses, keeping the original message.
     */
    private static ResponseStatusException transitionError(RunTransitionException error) {
        return switch (error.kind()) {
            case CONFLICT -> conflict(error.getMessage());
            case FORBIDDEN -> new ResponseStatusException(HttpStatus.FORBIDDEN, error.getMessage());
        };
    }

    /**
     * Arms the run deadline: its error is pushed into a sink that converse watches, and the timer
     * is disposed however the run ends. The theme brief is prepared and a first checkpoint written
     * before the model is called. A run interrupted meanwhile finishes without a model call.
     */
    private Mono<Void> execute(String name, PageRun run, List<Turn> history) {
        var timeout = Sinks.<Void>empty();
        var timer = run.copy.timeBudget.deadline(RUN_TIMEOUT,
                AiGenerationException.Reason.RUN_TIMEOUT)
                .doOnError(timeout::tryEmitError).subscribe();
        return run.copy.prepareThemeBrief().then(run.persistCheckpoint()).then(Mono.defer(() -> run.is(PageRun.State.INTERRUPTED)
                ? run.finish(null)
                : converse(name, run, history, run.request.prompt(), timeout.asMono())))
                .onErrorResume(error -> {
            if (run.terminalPersisted()) return Mono.error(error);
            if (run.saveStarted() && (run.is(PageRun.State.COMMITTING) || run.is(PageRun.State.COMPLETED))
                    && (!(error instanceof ResponseStatusException status)
                    || status.getStatusCode().value() != 409)) return pages.committedAiRun(
                    name, run.request.runId()).flatMap(commit -> {
                run.complete(commit.revision());
                return pages.get(name).flatMap(page -> run.finish(page)).thenReturn(true);
            }).switchIfEmpty(Mono.defer(() -> {
                if (run.is(PageRun.State.COMPLETED))
                    return run.finish(null).thenReturn(false);
                run.fail("保存未完成，已核对页面未关联本次运行，请重新载入后再试");
                return run.finish(null).thenReturn(false);
            })).then();
            // For other errors, a cancelled or interrupted run keeps its state. Otherwise the
            // cause is classified: limit and timeout reasons mark the run incomplete, everything
            // else fails it. A 409 is reported as a page change.
            return run.settleThen(() -> {
                if (!run.is(PageRun.State.CANCELLED) && !run.is(PageRun.State.INTERRUPTED)) {
                    var reason = failureReason(error, run.copy);
                    var message = error instanceof ResponseStatusException status
                            && status.getStatusCode().value() == 409
                            ? "页面已变化，请重新载入（409）" : reason.message;
                    switch (reason) {
                        case STEP_LIMIT, TOOL_LIMIT, DATA_LIMIT,
                                CONTEXT_LIMIT, TOKEN_LIMIT, TRUNCATED,
                                RUN_TIMEOUT -> run.incomplete(message);
                        default -> run.fail(message);
                    }
                    LoggerFactory.getLogger(PageChatService.class).warn(
                            "Page chat failed: {}, reason={}, exception={}",
                            run.copy.trace(), reason.name(), error.getClass().getName());
                }
                return Mono.defer(() -> run.finish(null));
            });
        }).doFinally(signal -> timer.dispose());
    }

    /**
     * Streams model chunks until the deadline, a cancel, or a failure signal, which is turned into
     * an error. It caps displayed text, forwards each chunk to the display and the event stream,
     * and emits staged-document previews. When the stream ends it either starts another pass for
     * queued steering text or commits.
     */
    private Mono<Void> converse(String name, PageRun run, List<Turn> history, String prompt,
                                Mono<Void> timeout) {
        return gateway.chat(run.request.modelName(), history, prompt, run.copy)
                .takeUntilOther(timeout)
                .takeUntilOther(run.cancel.asMono())
                .takeUntilOther(run.failure.asMono().flatMap(Mono::error))
                .doOnNext(chunk -> {
                    if ("text-delta".equals(chunk.get("type"))) {
                        var delta = String.valueOf(chunk.getOrDefault("delta", ""));
                        // Displayed text is capped at 16000 chars overall: with 15990 already
                        // shown, a 20-char delta gives 16010 and fails the run with DISPLAY_LIMIT.
                        if (run.text.length() + delta.length() > 16000)
                            throw new AiGenerationException(AiGenerationException.Reason.DISPLAY_LIMIT);
                        run.text.append(delta);
                    }
                    run.display.accept(chunk);
                    // A false result from emitEvent means the stream is closed or its consumer too
                    // slow, which aborts the run.
                    if (!run.emitEvent(chunk)) {
                        throw new IllegalStateException("消息流已关闭或消费过慢");
                    }
                    if ("tool-output-available".equals(chunk.get("type"))
                            && chunk.get("output") instanceof Map<?, ?> output
                            && Boolean.TRUE.equals(output.get("valid"))
                            && Boolean.TRUE.equals(output.get("staged"))) {
                        // Stream a preview of the staged document when the tool's base hash
                        // matches the current working copy.
                        var toolCallId = String.valueOf(chunk.get("toolCallId"));
                        var tool = run.display.toolName(toolCallId);
                        // Previews apply only to the two tools that replace or patch the page
                        // document.
                        if ("patch_current_page".equals(tool)
                                || "update_current_page".equals(tool)) {
                            var document = run.copy.document();
                            var hash = DocumentHash.of(document.html(), document.css(),
                                    document.js());
                            if (hash.equals(output.get("baseHash"))) {
                                var data = Map.<String, String>of("runId", run.request.runId(),
                                        "toolCallId", toolCallId, "baseHash", hash,
                                        "html", document.html(), "css", document.css(),
                                        "js", document.js());
                                // The event is sent only when the working copy accepts the
                                // preview.
                                if (run.copy.preview(Json.toJson(data)) && !run.emitEvent(Map.of("type",
                                        "data-page-staged", "name", "page-staged", "id", toolCallId,
                                        "data", data))) {
                                    throw new IllegalStateException("临时预览流已关闭");
                                }
                            }
                        }
                    }
                })
                .then(run.settleThen(() -> {
                    if (run.is(PageRun.State.CANCELLED) || run.is(PageRun.State.INTERRUPTED))
                        return Mono.defer(() -> run.finish(null));
                    var steers = run.copy.drainContinuationSteers();
                    if (steers.isEmpty()) run.markCommitting();
                    if (!steers.isEmpty()) {
                        // Continue the conversation with the instructions received during this pass.
                        return Mono.defer(() -> converse(name, run,
                                continuedHistory(run, history, steers.size()),
                                FoundationBridge.steerMessage(steers), timeout));
                    }
                    return commit(name, run);
                }));
    }

    /**
     * Builds history for a steering pass by appending a synthetic completed turn for the work so
     * far. The last newSteers entries of run.steers are the ones just drained and sent as the new
     * message; earlier ones are appended to the prompt. Example: steers [a, b, c] with newSteers 1
     * adds a and b to the prompt, while c goes out as the new message. newSteers must not exceed
     * the steer count.
     */
    private static List<Turn> continuedHistory(PageRun run, List<Turn> history, int newSteers) {
        final String text;
        final List<Tool> tools;
        final List<Question> questions;
        final List<String> earlierSteers;
        // Text, tool summaries, questions and steers are read under the run lock so they form one
        // consistent snapshot.
        synchronized (run) {
            text = run.text.toString();
            tools = run.copy.summaries();
            questions = List.copyOf(run.questions);
            earlierSteers = List.copyOf(run.steers.subList(0, run.steers.size() - newSteers));
        }
        var prompt = earlierSteers.isEmpty()
                ? run.request.prompt()
                : run.request.prompt() + "\n\nAdditional instructions sent while you were working:\n"
                + String.join("\n", earlierSteers);
        var continued = new ArrayList<>(history);
        continued.add(new Turn(run.request.runId(), run.actor, run.createdAt,
                prompt, text, tools, "completed", null, null, null, null, questions, List.of()));
        return List.copyOf(continued);
    }

    /**
     * Settles the run's outcome. Under the lock, a cancel or interrupt wins. A failed checkpoint,
     * an exhausted tool budget or an invalid update raises an error that execute classifies. The
     * active turn is then persisted as committing. Unchanged document, slug, title and description
     * return the base page without a save. Otherwise saveAi receives only the changed metadata
     * fields, with null for the rest.
     */
    private Mono<Void> commit(String name, PageRun run) {
        return Mono.defer(() -> {
            synchronized (run) {
                if (run.is(PageRun.State.CANCELLED) || run.is(PageRun.State.INTERRUPTED)) {
                    // A cancel or interrupt that arrived before committing wins; nothing is saved.
                    return run.finish(null);
                }
                if (run.copy.checkpointFailed()) return Mono.error(
                        new AiGenerationException(AiGenerationException.Reason.CHECKPOINT_FAILED));
                if (run.copy.exhausted()) return Mono.error(
                        new IllegalStateException("工具预算已耗尽"));
                if (run.copy.hasInvalidUpdate()) {
                    return Mono.error(new AiGenerationException(AiGenerationException.Reason.INVALID_UPDATE));
                }
                run.markCommitting();
            }
            return run.persistActive().then(Mono.defer(() -> {
                var slugChanged = !java.util.Objects.equals(run.base.page().slug(), run.copy.slug());
                var titleChanged = !java.util.Objects.equals(run.base.page().title(), run.copy.title());
                // A null base description counts as empty, so an empty working-copy description is
                // not treated as a change.
                var descriptionChanged = !java.util.Objects.equals(
                        java.util.Objects.requireNonNullElse(run.base.page().description(), ""),
                        run.copy.description());
                if (Objects.equals(run.base.document(), run.copy.document()) && !slugChanged
                        && !titleChanged && !descriptionChanged)
                    return Mono.just(run.base);
                // Once saving starts, a failure is reconciled against the committed run record.
                run.markSaveStarted();
                return pages.saveAi(name, run.request.version(), run.copy.document(), run.actor,
                        run.request.runId(), run.base.page().draftRevision(),
                        slugChanged ? run.copy.slug() : null,
                        titleChanged ? run.copy.title() : null,
                        descriptionChanged ? run.copy.description() : null);
            })).flatMap(page -> {
                // An unchanged draft revision (no save happened) completes with a null revision;
                // otherwise the new revision is recorded.
                run.complete(Objects.equals(page.page().draftRevision(),
                        run.base.page().draftRevision()) ? null : page.page().draftRevision());
                return run.finish(page);
            });
        });
    }

    /**
     * A budget exhaustion reason takes precedence over the thrown error. Otherwise the cause chain
     * is walked for the first AiGenerationException reason or TimeoutException. Example: a
     * RuntimeException wrapping a TimeoutException yields TIMEOUT. Anything else is CALL_FAILED.
     */
    static AiGenerationException.Reason failureReason(Throwable error, PageWorkingCopy copy) {
        var budgetReason = copy.budget.exhaustionReason();
        if (budgetReason != null) return budgetReason;
        for (var cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof AiGenerationException known) return known.reason();
            if (cause instanceof TimeoutException) {
                return AiGenerationException.Reason.TIMEOUT;
            }
            if (cause.getCause() == cause) break; // guard against a self-referential chain
        }
        return AiGenerationException.Reason.CALL_FAILED;
    }

    /**
     * Returns the selected session's checkpoint only to the actor who created it (403 otherwise);
     * a missing session or checkpoint gives 404.
     */
    public Mono<ChatApi.CheckpointDetail> checkpoint(String name, String sessionId, String actor) {
        return pages.get(name).flatMap(page ->
                load(name).flatMap(this::recover).flatMap(coordinator ->
                        conversations.selected(name, sessionId, coordinator)
                                .flatMap(session -> checkpoints.load(session.getMetadata().getName()))
                                .switchIfEmpty(Mono.error(new ResponseStatusException(
                                        HttpStatus.NOT_FOUND, "没有可恢复的进度"))).flatMap(value -> {
                            if (actor.equals(value.getSpec().getActor()))
                                return Mono.just(new ChatApi.CheckpointDetail(
                                        value.getSpec().getDocument(), value.getSpec().getRequest(),
                                        PageCheckpoints.summary(value, page,
                                                coordinator.getSpec().getActive() != null)));
                            return Mono.error(new ResponseStatusException(
                                    HttpStatus.FORBIDDEN, "只能查看自己的恢复进度"));
                        })));
    }

    /**
     * Snapshots request, base revision, working copy, invalid flags, turn and budget counters
     * under the run lock, so the checkpoint reflects one consistent state.
     */
    private Mono<Void> checkpointWrite(String name, PageRun run) {
        synchronized (run) {
            var snapshot = new PageChatCheckpoint.Spec();
            snapshot.setPageName(name); snapshot.setSessionId(run.sessionId);
            snapshot.setActor(run.actor);
            snapshot.setRequest(run.request); snapshot.setBaseRevision(run.base.page().draftRevision());
            snapshot.setDocument(run.copy.document()); snapshot.setInvalidUpdate(run.copy.hasInvalidContentUpdate());
            snapshot.setSlug(run.copy.slug()); snapshot.setTitle(run.copy.title());
            snapshot.setDescription(run.copy.description());
            snapshot.setInvalidTitleUpdate(run.copy.hasInvalidTitleUpdate());
            snapshot.setInvalidSlugUpdate(run.copy.hasInvalidSlugUpdate());
            snapshot.setTurn(run.turn());
            snapshot.setSteps(run.copy.budget.steps());
            snapshot.setToolCalls(run.copy.calls()); snapshot.setRecoveries(run.copy.budget.recoveries());
            return checkpoints.save(snapshot);
        }
    }

    /**
     * Re-fetches the coordinator for its current version. Only the same active run may overwrite
     * the active turn (409 otherwise), and an oversized turn fails with STORAGE_LIMIT before the
     * write.
     */
    private Mono<Void> persistActive(String name, PageRun run) {
        return client.fetch(PageChatSession.class, name).flatMap(session -> {
            requireRun(session, run.request.runId());
            session.getSpec().setActive(run.turn());
            requireBoundedActive(session);
            return client.update(session);
        }).switchIfEmpty(Mono.error(conflict("会话不存在"))).then();
    }

    /**
     * For the page's current active run, a committed record wins, giving completed with the page;
     * otherwise the live status is reported. For other runs the conversation record is used, with
     * the page attached only when completed, and a recovery summary only if the session's
     * checkpoint belongs to this run. A run known only from its commit is reported completed;
     * anything else is 404.
     */
    public Mono<ChatApi.Run> result(String name, String runId) {
        return pages.get(name).flatMap(page -> load(name).flatMap(this::recover)
                .flatMap(session -> {
                    var current = session.getSpec().getActive();
                    if (current != null && current.runId().equals(runId)) {
                        return pages.committedAiRun(name, runId).map(commit ->
                                new ChatApi.Run(runId, "completed", commit.revision(), null, page))
                                .defaultIfEmpty(result(current, null));
                    }
                    return conversations.find(name, runId).flatMap(record -> {
                        var turn = record.turn();
                        var result = result(turn, "completed".equals(turn.status()) ? page : null);
                        return checkpoints.load(record.sessionId())
                                .filter(value -> runId.equals(value.getSpec().getRequest().runId()))
                                .map(value -> result.withRecovery(PageCheckpoints.summary(
                                        value, page, session.getSpec().getActive() != null)))
                                .defaultIfEmpty(result);
                    }).switchIfEmpty(pages.committedAiRun(name, runId).map(commit ->
                            new ChatApi.Run(runId, "completed", commit.revision(), null, page)))
                            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.NOT_FOUND,
                                    "运行记录不存在")));
                }));
    }

    /**
     * A run live on this instance is cancelled and then reported from memory. Any other runId
     * falls back to the stored result.
     */
    public Mono<ChatApi.Run> cancel(String name, String runId) {
        return pages.get(name).then(Mono.defer(() -> {
            var run = runs.get(name); if (run != null && run.request.runId().equals(runId))
                return run.cancel().then(Mono.fromSupplier(() ->
                        new ChatApi.Run(runId, run.turn().status(), run.revision(),
                                run.error(), null)));
            return result(name, runId);
        }));
    }

    /**
     * Package-level access to the run registry.
     */
    PageRunCoordinator runs() { return runs; }

    /**
     * Binds the page name so PageRun's persistence callbacks reach this service's coordinator,
     * checkpoint and conversation writes.
     */
    private final class Persistence implements RunPersistence {
        private final String name;
        private Persistence(String name) { this.name = name; }
        @Override public Mono<Void> active(PageRun run) { return persistActive(name, run); }
        @Override public Mono<Void> checkpoint(PageRun run) { return checkpointWrite(name, run); }
        /**
         * Re-fetches the coordinator so the finished turn is recorded against its current version.
         */
        @Override public Mono<Void> recordFinished(PageRun run, Turn turn) {
            return client.fetch(PageChatSession.class, name)
                    .switchIfEmpty(Mono.error(conflict("会话不存在")))
                    .flatMap(session -> conversations.finish(session, turn)).then();
        }
        @Override public Mono<Void> deleteCheckpoint(PageRun run) { return checkpoints.delete(run.sessionId); }
        @Override public Mono<Void> checkpointAvailable(PageRun run) {
            return checkpoints.available(run.sessionId, run.request.runId());
        }
    }

    /**
     * Fast path returns the coordinator as is when it belongs to this page, holds no inline turns
     * and has no pending session delete. Otherwise, or when it is missing or being deleted,
     * initialization with writes runs.
     */
    private Mono<PageChatSession> load(String name) {
        return client.fetch(PageChatSession.class, name)
                .filter(session -> session.getMetadata().getDeletionTimestamp() == null)
                .flatMap(session -> {
                    var spec = session.getSpec();
                    if (name.equals(spec.getPageName()) && spec.getTurns().isEmpty()
                            && spec.getDeletingSessionId() == null) return Mono.just(session);
                    return loadWithWrites(name);
                }).switchIfEmpty(Mono.defer(() -> loadWithWrites(name)));
    }

    /**
     * Concurrent callers share one cached initialization. Every caller then re-fetches, so each
     * sees the written coordinator rather than the initializer's result.
     */
    private Mono<PageChatSession> loadWithWrites(String name) {
        return Mono.defer(() -> sessionLoads.computeIfAbsent(name, key ->
                        initializeSession(key).doOnTerminate(() -> sessionLoads.remove(key)).cache()))
                .flatMap(ignored -> client.fetch(PageChatSession.class, name));
    }

    private Mono<PageChatSession> initializeSession(String name) {
        return pages.withLivePage(name, () -> conversations.initialize(name));
    }

    /**
     * Nothing to recover when there is no active turn, or this instance owns it and still runs it.
     * Otherwise recovery happens under the page lock on a fresh copy, since the state may change
     * while waiting for the lock.
     */
    private Mono<PageChatSession> recover(PageChatSession session) {
        var turn = session.getSpec().getActive(); var name = session.getMetadata().getName();
        // An active turn that is not running locally on this instance is recovered under the page lock.
        if (turn == null || (runs.owner().equals(session.getSpec().getOwner()) && runs.contains(name)))
            return Mono.just(session);
        return pages.withLivePage(name, () -> client.fetch(PageChatSession.class, name)
                .switchIfEmpty(Mono.error(conflict("会话不存在"))).flatMap(this::recoverLocked));
    }

    /**
     * Rechecks the fast-path condition under the lock. A terminal turn is kept. A non-terminal
     * turn becomes completed if its change was committed. A run this instance owns and is still
     * committing is left alone, so defaultIfEmpty returns the session unchanged. Any other turn is
     * marked interrupted. The checkpoint stays resumable unless the outcome is completed or
     * cancelled, in which case it is deleted; the turn is then recorded as finished.
     */
    private Mono<PageChatSession> recoverLocked(PageChatSession session) {
        var turn = session.getSpec().getActive(); var name = session.getMetadata().getName();
        if (turn == null || (runs.owner().equals(session.getSpec().getOwner()) && runs.contains(name)))
            return Mono.just(session);
        var terminal = List.of("completed", "cancelled", "interrupted", "incomplete", "failed")
                .contains(turn.status());
        // A run that is not terminal becomes completed if its page change was committed,
        // otherwise it is marked interrupted (or stays cancelled).
        return (terminal ? Mono.just(turn)
                : pages.committedAiRun(name, turn.runId()).map(commit ->
                new Turn(turn.runId(), turn.actor(), turn.createdAt(), turn.prompt(), turn.text(), turn.tools(),
                        "completed", commit.revision(), null, turn.parts(), turn.annotations(),
                        turn.questions(), turn.steers())
                        .withUsage(turn.usage()))
                .switchIfEmpty(Mono.defer(() -> {
                    // A run still owned by this instance and committing is left untouched.
                    if (runs.owner().equals(session.getSpec().getOwner())
                            && "committing".equals(turn.status())) return Mono.empty();
                    return Mono.just(new Turn(turn.runId(), turn.actor(), turn.createdAt(), turn.prompt(), turn.text(),
                            turn.tools(), "cancelled".equals(turn.status()) ? "cancelled" : "interrupted",
                            null, "服务重启或运行中断，未自动继续调用模型", turn.parts(), turn.annotations(),
                            turn.questions(), turn.steers())
                            .withUsage(turn.usage()));
                }))).flatMap(recovered -> {
            var sessionId = activeSessionId(session);
            return (!"completed".equals(recovered.status()) && !"cancelled".equals(turn.status())
                    ? checkpoints.available(sessionId, turn.runId())
                    : checkpoints.delete(sessionId)).then(Mono.defer(() ->
                    conversations.finish(session, recovered)));
        }).defaultIfEmpty(session);
    }

    /**
     * Keeps the newest MAX_TURNS turns, then drops the oldest while the JSON exceeds MAX_BYTES.
     * Example: 25 turns keep entries 6–25. A single turn over the bound leaves an empty list. The
     * result is immutable.
     */
    static List<Turn> contextWindow(List<Turn> history) {
        var turns = new ArrayList<>(history.subList(
                Math.max(0, history.size() - MAX_TURNS), history.size()));
        while (!turns.isEmpty() && Json.toJson(turns).getBytes(StandardCharsets.UTF_8).length > MAX_BYTES)
            turns.removeFirst();
        return List.copyOf(turns);
    }

    /**
     * Measures the active turn's UTF-8 JSON size before it is written to the coordinator.
     */
    private static void requireBoundedActive(PageChatSession session) {
        if (Json.toJson(session.getSpec().getActive()).getBytes(StandardCharsets.UTF_8).length > MAX_BYTES)
            throw new AiGenerationException(AiGenerationException.Reason.STORAGE_LIMIT);
    }

    private static String activeSessionId(PageChatSession coordinator) {
        var id = coordinator.getSpec().getActiveSessionId();
        // Without an explicit id, the coordinator's own name is the default session.
        return id == null ? coordinator.getMetadata().getName() : id;
    }

    /**
     * Summarizes a session with its metadata version; coordinator supplies the active turn used
     * for activeRun.
     */
    private static ChatApi.SessionSummary summary(
            PageChatSession session, PageChatSession coordinator) {
        var spec = session.getSpec(); var id = session.getMetadata().getName();
        var current = coordinator.getSpec().getActive();
        return new ChatApi.SessionSummary(id, spec.getPageName(), spec.getTitle(),
                session.getMetadata().getVersion(), spec.getCreatedAt(), spec.getUpdatedAt(),
                // Only the coordinator's active session reports the running turn.
                current != null && id.equals(activeSessionId(coordinator)) ? result(current, null) : null);
    }

    /**
     * The 100-char and non-blank checks apply to the title before stripping.
     */
    private static void validateTitle(String title) {
        if (!bounded(title, 100)) throw badRequest("会话标题需要 1–100 字符");
    }

    /**
     * A missing version is a 400; a stale one is a 409.
     */
    private static void requireVersion(PageChatSession session, Long version) {
        if (version == null) throw badRequest("version 必填");
        if (!version.equals(session.getMetadata().getVersion())) throw conflict("会话已变化，请重新载入");
    }

    private static ResponseStatusException badRequest(String message) {
        return new ResponseStatusException(HttpStatus.BAD_REQUEST, message);
    }

    /**
     * A pending question is exposed only while the run waits for the user, and it is always the
     * most recently asked one.
     */
    private static ChatApi.Run result(Turn turn, PageApi.PageDetail page) {
        var pending = "waiting_for_user".equals(turn.status()) && turn.questions() != null
                && !turn.questions().isEmpty() ? turn.questions().getLast() : null;
        return new ChatApi.Run(turn.runId(), turn.status(), turn.revision(), turn.error(), page, pending);
    }

    private static void requireRun(PageChatSession session, String runId) {
        if (session.getSpec().getActive() != null
                && runId.equals(session.getSpec().getActive().runId())) {
            return;
        }
        // The active run changed since the caller started; report it as a conflict.
        throw conflict("会话运行已变化");
    }

    /**
     * Requires runId, version, a non-blank model name of at most 200 chars, and a non-blank prompt
     * of at most 8000 chars. The runId must survive a UUID parse and re-format unchanged, so an
     * uppercase UUID parses but re-formats in lowercase and is rejected.
     */
    private static void validate(ChatApi.Request request) {
        if (request == null || request.runId() == null || request.version() == null
                || request.modelName() == null || request.modelName().isBlank()
                || request.modelName().length() > 200 || request.prompt() == null
                || request.prompt().isBlank() || request.prompt().length() > 8000)
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "需要 runId、version、modelName 和 1–8000 字符 prompt");
        try {
            // Only the canonical UUID string form is accepted.
            if (!UUID.fromString(request.runId()).toString().equals(request.runId()))
                throw new IllegalArgumentException();
        } catch (IllegalArgumentException error) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "runId 必须为标准 UUID");
        }
    }

    /**
     * Null or empty annotations skip all checks, including the base hash. Otherwise at most 5
     * items and 48 KiB of JSON are allowed. The base hash must equal the current document hash
     * (409), and each item needs a unique id of at most 64 chars. Each item also needs a tag of at
     * most 32, a comment of at most 2000, a summary of at most 300 and html of at most 4000 chars.
     * Its path must hold 1–64 indexes in 0–100000.
     */
    private static void validateAnnotations(ChatApi.Request request, PageApi.PageDetail page) {
        var annotations = request.annotations();
        if (annotations == null || annotations.isEmpty()) return;
        if (annotations.size() > 5 || Json.toJson(annotations)
                .getBytes(StandardCharsets.UTF_8).length > 48 * 1024)
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "批注最多5项，总大小不能超过48 KiB");
        var current = DocumentHash.of(page.document().html(), page.document().css(),
                page.document().js());
        if (!current.equals(request.baseHash()))
            throw conflict("批注对应的页面内容已变化，请重新选择元素");
        // Each annotation needs a unique id and bounded fields and path.
        var ids = new HashSet<String>();
        for (var item : annotations) {
            if (item == null || !bounded(item.id(), 64) || !ids.add(item.id())
                    || !bounded(item.tag(), 32) || !bounded(item.comment(), 2000)
                    || item.summary() == null || item.summary().length() > 300
                    || item.html() == null || item.html().length() > 4000
                    || item.path() == null || item.path().isEmpty() || item.path().size() > 64
                    || item.path().stream().anyMatch(index -> index == null
                    || index < 0 || index > 100_000))
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "批注目标或内容无效，请重新选择元素");
        }
    }

    /**
     * Non-null, not blank and at most max UTF-16 chars.
     */
    private static boolean bounded(String value, int max) {
        return value != null && !value.isBlank() && value.length() <= max;
    }

    /**
     * Builds the 409 response shared by the version, run-state and lock-conflict checks.
     */
    private static ResponseStatusException conflict(String message) {
        return new ResponseStatusException(HttpStatus.CONFLICT, message);
    }

}
