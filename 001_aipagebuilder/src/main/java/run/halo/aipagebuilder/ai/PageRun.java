/*
 * Tracks one page-chat turn as a state machine and puts each state change behind a single
 * persistence write called the transition barrier. ask, steer, interrupt and cancel wait out a
 * pending barrier, while answer refuses one. Each of them then moves the state under the object
 * lock and installs a write whose success callback publishes effects and whose failure callback
 * rolls the state back. Checkpoint saves are chained so they run one after another. finish drains
 * barriers and checkpoints, stores the final state, then closes the event stream through a queue
 * that keeps events in order.
 */
package run.halo.aipagebuilder.ai;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.LoggerFactory;

import reactor.core.Disposable;
import reactor.core.Disposables;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Sinks;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

import run.halo.aipagebuilder.content.ContentPolicy;
import run.halo.aipagebuilder.page.PageApi;
import run.halo.aipagebuilder.theme.ThemeStyleContext;

/**
 * Mutable execution state for one page-chat turn.
 */
final class PageRun {

    /**
     * Delay before armWaitTimer interrupts a run that is still waiting on a question; the short
     * constructor passes this value, and the long constructor accepts any duration.
     */
    static final Duration WAIT_TIMEOUT = Duration.ofHours(24);

    /**
     * Cap on steer texts per run; the eleventh steer is refused with a conflict.
     */
    static final int MAX_STEERS = 10;

    /**
     * Allowed moves between states; transitionTo always allows a move to the same state. States
     * mapped to an empty set are terminal, which is how terminal() tests them, and getOrDefault
     * also treats a state missing from this map as terminal. Rollback callbacks assign state
     * directly and bypass this table.
     */
    private static final Map<State, Set<State>> TRANSITIONS = Map.of(
        State.RUNNING, Set.of(State.WAITING_FOR_USER, State.COMMITTING,
            State.INTERRUPTED, State.CANCELLED, State.COMPLETED, State.FAILED,
            State.INCOMPLETE),
        State.WAITING_FOR_USER, Set.of(State.RUNNING, State.COMMITTING,
            State.INTERRUPTED, State.CANCELLED, State.FAILED, State.INCOMPLETE),
        State.COMMITTING, Set.of(State.COMPLETED, State.FAILED, State.INCOMPLETE),
        State.INTERRUPTED, Set.of(),
        State.CANCELLED, Set.of(),
        State.COMPLETED, Set.of(),
        State.FAILED, Set.of(),
        State.INCOMPLETE, Set.of());

    final ChatApi.Request request;
    final String actor;
    final String sessionId;
    /**
     * Holds the subscription of the run's execution; the coordinator sets it and disposes it on
     * stop.
     */
    final Disposable.Swap execution = Disposables.swap();
    /**
     * The coordinator's stop waits on this before interrupting the run.
     */
    final Sinks.Empty<Void> prepared = Sinks.empty();
    /**
     * The coordinator's release errors this; if a value was emitted first, that error is a no-op.
     */
    final Sinks.One<Flux<Map<String, Object>>> accepted = Sinks.one();
    /**
     * Completed by release; stop waits on it for each run.
     */
    final Sinks.Empty<Void> finished = Sinks.empty();
    /**
     * Holds the pending wait timer; update disposes the previous timer when it replaces or clears
     * it.
     */
    final Disposable.Swap waiting = Disposables.swap();
    final Instant createdAt = Instant.now();
    final PageApi.PageDetail base;
    final PageWorkingCopy copy;
    /**
     * May be null; every use in this class checks it first.
     */
    PageMemoryTools memory;
    final StringBuilder text = new StringBuilder();
    final ChatDisplay display = new ChatDisplay();
    /**
     * Completed only after an interrupt or cancel write succeeds.
     */
    final Sinks.Empty<Void> cancel = Sinks.empty();
    /**
     * Receives the first error from a checkpoint write, a failed question wait or the wait timer;
     * tryEmitValue drops later values.
     */
    final Sinks.One<Throwable> failure = Sinks.one();
    /**
     * Replays up to the last 256 events to each new subscriber; only drainEvents writes to it.
     */
    final Sinks.Many<Map<String, Object>> events =
        Sinks.many().replay().limit(256);
    /**
     * This queue and the two flags below are guarded by the pendingEvents monitor, not by the run
     * lock.
     */
    private final ArrayDeque<Map<String, Object>> pendingEvents =
        new ArrayDeque<>();
    private boolean emittingEvents;
    private boolean eventsClosed;
    final List<ChatApi.Question> questions = new ArrayList<>();
    final List<String> steers = new ArrayList<>();
    /**
     * Sink that ask's caller waits on; answer either completes it or errors it.
     */
    private Sinks.One<ChatApi.Question> answer;
    private State state = State.RUNNING;
    /**
     * Current transition barrier, or null when no state-changing write is in flight; only the
     * barrier that set it may clear it.
     */
    private Mono<Void> transition;
    /**
     * Tail of the chained checkpoint writes; it starts empty so the first save runs as soon as it
     * is subscribed.
     */
    private Mono<Void> checkpointWrites = Mono.empty();
    /**
     * Set while an answer write is in flight, so a second answer for the same question is refused.
     */
    private boolean answering;
    boolean reserving;
    private volatile boolean saveStarted;
    private volatile boolean terminalPersisted;
    private volatile String revision;
    private volatile String error;
    private final RunPersistence persistence;
    private final Duration waitTimeout;
    private final Supplier<Scheduler> scheduler;

    enum State {
        RUNNING,
        WAITING_FOR_USER,
        COMMITTING,
        INTERRUPTED,
        CANCELLED,
        COMPLETED,
        FAILED,
        INCOMPLETE;

        /**
         * Lower-case name used as the status string in turns and logs, for example RUNNING gives
         * running.
         */
        String wireName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    PageRun(ChatApi.Request request, String actor, PageApi.PageDetail base,
        ContentPolicy policy, Mono<ThemeStyleContext> theme, String sessionId,
        RunPersistence persistence) {
        this(request, actor, base, policy, theme, sessionId, persistence,
            WAIT_TIMEOUT, Schedulers::parallel);
    }

    PageRun(ChatApi.Request request, String actor, PageApi.PageDetail base,
        ContentPolicy policy, Mono<ThemeStyleContext> theme, String sessionId,
        RunPersistence persistence, Duration waitTimeout,
        Supplier<Scheduler> scheduler) {
        this.sessionId = sessionId;
        this.request = request;
        this.actor = actor;
        this.base = base;
        this.persistence = persistence;
        this.waitTimeout = waitTimeout;
        this.scheduler = scheduler;
        // The working copy is seeded from the base page; the published flag is true when the page
        // has a published revision, and missing annotations become an empty list.
        this.copy = new PageWorkingCopy(base.document(), policy, theme,
            base.page().slug(), base.page().publishedRevision() != null);
        copy.title(base.page().title());
        copy.description(base.page().description());
        copy.existingDescription(base.page().description());
        copy.identify(base.page().name(), sessionId, request.runId(),
            request.modelName());
        copy.annotations(
            request.annotations() == null ? List.of() : request.annotations());
    }

    synchronized State state() {
        return state;
    }

    synchronized boolean is(State expected) {
        return state == expected;
    }

    synchronized String revision() {
        return revision;
    }

    synchronized String error() {
        return error;
    }

    synchronized boolean saveStarted() {
        return saveStarted;
    }

    synchronized boolean terminalPersisted() {
        return terminalPersisted;
    }

    synchronized void markSaveStarted() {
        saveStarted = true;
    }

    synchronized Mono<Void> settleTransition() {
        // Covers only the barrier present now; unlike settleTransitions, it does not wait for a
        // barrier installed later.
        return transition == null ? Mono.empty()
            : transition.onErrorComplete();
    }

    Mono<Void> settleTransitions() {
        // Waits for the current barrier, then looks again, and repeats until none is set, because
        // a callback or a retry can install a new barrier while the previous one settles; each
        // barrier's error is swallowed.
        return Mono.defer(() -> {
            Mono<Void> pending;
            synchronized (this) {
                pending = transition;
            }
            if (pending == null) {
                return Mono.empty();
            }
            return pending.onErrorComplete()
                .then(Mono.defer(this::settleTransitions));
        });
    }

    <T> Mono<T> settleThen(Supplier<Mono<T>> decision) {
        // Runs decision under the run lock only once no barrier is set, so the decision sees a
        // settled state. Otherwise it drains all barriers and checks again, because another
        // barrier can appear between the drain and taking the lock.
        return Mono.defer(() -> {
            synchronized (this) {
                if (transition == null) {
                    return decision.get();
                }
            }
            return Mono.<Void>defer(this::settleTransitions)
                .then(Mono.defer(() -> settleThen(decision)));
        });
    }

    synchronized Mono<Void> settleCheckpoints() {
        // Waits for every checkpoint chained so far and ignores their errors.
        return checkpointWrites.onErrorComplete();
    }

    synchronized void markCommitting() {
        transitionTo(State.COMMITTING);
    }

    synchronized void complete(String revision) {
        // Not guarded by terminal(), so calling this from a terminal state other than COMPLETED
        // throws IllegalStateException. A null revision keeps any revision already recorded.
        transitionTo(State.COMPLETED);
        if (revision != null) {
            this.revision = revision;
        }
    }

    synchronized void fail(String message) {
        // Ignored once the run is terminal, so the first terminal outcome and its message are
        // kept.
        if (terminal()) {
            return;
        }
        transitionTo(State.FAILED);
        error = message;
    }

    synchronized void incomplete(String message) {
        if (terminal()) {
            return;
        }
        transitionTo(State.INCOMPLETE);
        error = message;
    }

    Mono<Void> persistActive() {
        return persistence.active(this);
    }

    synchronized Mono<Void> persistCheckpoint() {
        // Chains this save after every earlier one, so saves run in call order even when a caller
        // does not wait. cache makes the chain run once and share its result with the caller,
        // later chains and settleCheckpoints. Because then starts the save only after the earlier
        // chain succeeds, once one save fails every later chain fails without saving; finish
        // checks checkpointFailed to skip its own save.
        Mono<Void> save = persistence.checkpoint(this);
        checkpointWrites = checkpointWrites.then(save)
            .doOnError(writeError -> {
                // Marks the working copy so finish skips its final checkpoint save.
                copy.markCheckpointFailed();
                failure.tryEmitValue(writeError);
            })
            .cache();
        return checkpointWrites;
    }

    synchronized <T> Mono<T> exclusive(Mono<T> write) {
        // Makes write the barrier without callbacks and returns the cached write itself. The
        // caller sees its value or error, while waiters on the barrier see only completion. It
        // replaces any barrier already set instead of waiting for it.
        AtomicReference<Mono<Void>> ref = new AtomicReference<>();
        // All three hooks clear the barrier, so cancellation also clears it through doFinally;
        // clearTransition clears only while this barrier is still the current one.
        Mono<T> update = write
            .doOnSuccess(ignored -> clearTransition(ref.get()))
            .doOnError(ignored -> clearTransition(ref.get()))
            .doFinally(signal -> clearTransition(ref.get()))
            .cache();
        Mono<Void> barrier = update.then().onErrorComplete();
        // ref is filled after the chain is built but before anything subscribes, because the lazy
        // hooks need the final barrier's identity.
        ref.set(barrier);
        transition = barrier;
        return update;
    }

    Mono<ChatApi.Question> ask(ChatApi.Question question) {
        // Called from within the run to pose a question; the result completes with the answered
        // question once answer succeeds.
        return Mono.defer(() -> {
            synchronized (this) {
                // The state is checked before any barrier is awaited, so asking while not RUNNING
                // fails at once instead of after the pending write.
                if (state != State.RUNNING) {
                    return Mono.error(RunTransitionException.conflict(
                        "运行不接受新的问题"));
                }
                if (transition != null) {
                    return transition.onErrorComplete()
                        .then(Mono.defer(() -> ask(question)));
                }
                // The state, the question list and the answer sink change now under the lock,
                // before the write runs; the rollback below undoes each of them if the write
                // fails. Pausing the time budget keeps time spent waiting on the user out of the
                // budget.
                transitionTo(State.WAITING_FOR_USER);
                questions.add(question);
                answer = Sinks.one();
                copy.timeBudget.pause();
                // The active state is saved first and the checkpoint only after it; both must
                // succeed before the timer is armed and the question event is emitted.
                Mono<Void> barrier = install(
                    persistence.active(this)
                        .then(Mono.defer(this::persistCheckpoint)),
                    () -> {
                        armWaitTimer(question.id());
                        emitEvent(Map.of("type", "data-user-question",
                            "name", "user-question", "id", question.id(), "data",
                            Map.of("runId", request.runId(), "question",
                                question)));
                    },
                    ignored -> {
                        // Set directly, bypassing transitionTo, to restore the state from before
                        // the question.
                        state = State.RUNNING;
                        questions.removeLast();
                        answer = null;
                        copy.timeBudget.resume();
                    });
                // answer.asMono() is taken from the sink created above, so the caller resumes when
                // answer emits into that sink or errors it.
                return barrier.then(answer.asMono())
                    .doOnError(error -> failure.tryEmitValue(error));
            }
        });
    }

    Mono<ChatApi.Turn> answer(String questionId,
        ChatApi.AnswerRequest answerRequest, String actor) {
        // Unlike ask, a pending barrier or an in-flight answer is refused rather than awaited, so
        // a second answer gets a conflict.
        return Mono.defer(() -> {
            synchronized (this) {
                if (!this.actor.equals(actor)) {
                    return Mono.error(RunTransitionException.forbidden(
                        "只能回答自己的运行"));
                }
                if (transition != null || answering
                    || state != State.WAITING_FOR_USER || questions.isEmpty()) {
                    return Mono.error(RunTransitionException.conflict(
                        "问题已回答或运行状态已变化"));
                }
                // Only the newest question can be answered; its id must match and it must not yet
                // have an answeredAt time.
                ChatApi.Question pending = questions.getLast();
                if (!pending.id().equals(questionId)
                    || pending.answeredAt() != null) {
                    return Mono.error(RunTransitionException.conflict(
                        "问题已过期或已回答"));
                }
                ChatApi.Question answered =
                    UserQuestions.answer(pending, answerRequest);
                // The timer is cancelled and the state moves to RUNNING before the write, so the
                // timeout cannot interrupt while the answer is being saved; a failed write re-arms
                // the timer for the same question.
                answering = true;
                cancelWaitTimer();
                transitionTo(State.RUNNING);
                questions.set(questions.size() - 1, answered);
                Mono<Void> barrier = install(
                    persistence.active(this)
                        .then(Mono.defer(this::persistCheckpoint)),
                    () -> {
                        answering = false;
                        emitEvent(Map.of("type", "data-user-answer",
                            "name", "user-answer", "id", answered.id(), "data",
                            Map.of("runId", request.runId(), "question",
                                answered)));
                        copy.timeBudget.resume();
                        if (memory != null) {
                            memory.answered(answered);
                        }
                        // Completes the sink that ask's caller waits on, which resumes the run.
                        answer.tryEmitValue(answered);
                    },
                    failure -> {
                        answering = false;
                        state = State.WAITING_FOR_USER;
                        questions.set(questions.size() - 1, pending);
                        armWaitTimer(pending.id());
                        // The error also reaches ask's caller, which reports it through failure.
                        answer.tryEmitError(failure);
                    });
                // The turn snapshot is built after the write settles, so it reflects the answer.
                return barrier.then(Mono.fromSupplier(this::turn));
            }
        });
    }

    Mono<ChatApi.Turn> steer(String text, String actor) {
        // After a pending barrier settles, every check below is repeated against the new state.
        return Mono.defer(() -> {
            synchronized (this) {
                if (!this.actor.equals(actor)) {
                    return Mono.error(RunTransitionException.forbidden(
                        "只能补充自己的运行"));
                }
                if (transition != null) {
                    return transition.onErrorComplete()
                        .then(Mono.defer(() -> steer(text, actor)));
                }
                if (state != State.RUNNING
                    && state != State.WAITING_FOR_USER) {
                    return Mono.error(RunTransitionException.conflict(
                        "运行已结束，请作为新消息发送"));
                }
                if (steers.size() >= MAX_STEERS) {
                    return Mono.error(RunTransitionException.conflict(
                        "本轮补充指令已达上限，请等本轮结束后继续"));
                }
                steers.add(text);
                // The index is the steer's position, so the third steer gets index 2 and event id
                // runId-steer-2. On failure, remove(int) takes it out by that position.
                int index = steers.size() - 1;
                Mono<Void> barrier = install(
                    persistence
                        .active(this).then(Mono.defer(this::persistCheckpoint)),
                    () -> {
                        if (memory != null) {
                            memory.steer(index, text);
                        }
                        // Queued on the working copy only after the save succeeds, so an unsaved
                        // steer never reaches it.
                        copy.queueSteer(text);
                        emitEvent(Map.of("type", "data-steer", "name", "steer",
                            "id", request.runId() + "-steer-" + index, "data",
                            Map.of("runId", request.runId(), "index", index,
                                "text", text)));
                    },
                    ignored -> steers.remove(index));
                return barrier.then(Mono.fromSupplier(this::turn));
            }
        });
    }

    Mono<Void> interrupt(String message, String questionId) {
        // armWaitTimer passes a question id, which limits the interrupt to that question while it
        // is still pending; if the question was answered or replaced, nothing happens.
        return Mono.defer(() -> {
            synchronized (this) {
                if (transition != null) {
                    return transition.onErrorComplete()
                        .then(Mono.defer(
                            () -> interrupt(message, questionId)));
                }
                if (questionId != null
                    && (state != State.WAITING_FOR_USER || questions.isEmpty()
                        || !questionId.equals(questions.getLast().id()))) {
                    return Mono.empty();
                }
                // A run that has finished or is committing is left alone, and the result is empty
                // rather than an error.
                if (state != State.RUNNING
                    && state != State.WAITING_FOR_USER) {
                    return Mono.empty();
                }
                State previous = state;
                transitionTo(State.INTERRUPTED);
                error = message;
                // Only the active state is saved here, with no checkpoint.
                return install(persistence.active(this),
                    () -> {
                        cancelWaitTimer();
                        cancel.tryEmitEmpty();
                    },
                    ignored -> {
                        // Rollback restores the prior state, clears the message and, if the run
                        // was waiting, re-arms the timer for the newest question.
                        state = previous;
                        error = null;
                        if (previous == State.WAITING_FOR_USER
                            && !questions.isEmpty()) {
                            armWaitTimer(questions.getLast().id());
                        }
                    });
            }
        });
    }

    Mono<Void> cancel() {
        // A run already outside RUNNING and WAITING_FOR_USER only has its memory closed; otherwise
        // memory is closed after the CANCELLED state is saved.
        return Mono.defer(() -> {
            synchronized (this) {
                if (transition != null) {
                    return transition.onErrorComplete()
                        .then(Mono.defer(this::cancel));
                }
                if (state != State.RUNNING
                    && state != State.WAITING_FOR_USER) {
                    return copy.closeMemory();
                }
                State previous = state;
                transitionTo(State.CANCELLED);
                Mono<Void> barrier = install(persistence.active(this),
                    () -> {
                        cancelWaitTimer();
                        cancel.tryEmitEmpty();
                    },
                    ignored -> state = previous);
                return barrier.then(Mono.defer(copy::closeMemory));
            }
        });
    }

    Mono<Void> finish(PageApi.PageDetail page) {
        // Order matters: memory and edits close first, then barriers and checkpoints settle so
        // that no earlier write overtakes the final active save. COMPLETED and CANCELLED runs drop
        // their checkpoint, and any other state keeps one and marks it available. Events are
        // completed only if every step succeeds; otherwise the coordinator's release closes them
        // with an error.
        return copy.closeMemory()
            .then(copy.closeEdits())
            .then(Mono.<Void>defer(this::settleTransitions))
            .then(Mono.<Void>defer(this::settleCheckpoints))
            .then(Mono.defer(() -> persistence.active(this))
                .doOnSuccess(ignored -> terminalPersisted = true))
            .then(Mono.defer(() -> {
                if (is(State.COMPLETED) || is(State.CANCELLED)) {
                    return persistence.deleteCheckpoint(this);
                }
                // A fresh save is skipped after an earlier checkpoint failure, and a save error
                // here is swallowed so checkpointAvailable still runs.
                Mono<Void> save = copy.checkpointFailed()
                    ? Mono.empty()
                    : persistCheckpoint().onErrorComplete();
                return save.then(persistence.checkpointAvailable(this));
            }))
            .then(Mono.<Void>defer(() -> persistence.recordFinished(this, turn())))
            .doOnSuccess(ignored -> {
                LoggerFactory.getLogger(PageRun.class).info(
                    "Page chat finished: {}, status={}, usage={}",
                    copy.trace(), status(), copy.usage());
                completeEvents(terminalEvents(page));
            })
            .then();
    }

    synchronized ChatApi.Turn turn() {
        // Taken under the run lock; the lists are copied, so later questions or steers leave the
        // snapshot unchanged. Each annotation keeps its id, tag, summary and comment, with an
        // empty list and an empty string in the other two positions.
        return new ChatApi.Turn(request.runId(), actor, createdAt,
            request.prompt(), text.toString(), copy.summaries(), status(),
            revision, error,
            display.snapshot(status(), copy.memoryOutcomes()),
            request.annotations() == null ? List.of()
                : request.annotations().stream()
                .map(annotation -> new ChatApi.Annotation(annotation.id(),
                    List.of(), annotation.tag(), annotation.summary(), "",
                    annotation.comment()))
                .toList(),
            List.copyOf(questions), List.copyOf(steers))
            .withUsage(copy.usage());
    }

    private synchronized String status() {
        return state.wireName();
    }

    private void transitionTo(State target) {
        // Callers hold the run lock. For example, from COMMITTING a target of RUNNING is missing
        // from the table and throws IllegalStateException, while COMPLETED passes.
        if (target == state) {
            return;
        }
        if (!TRANSITIONS.getOrDefault(state, Set.of()).contains(target)) {
            throw new IllegalStateException(
                "Illegal run transition: " + state + " -> " + target);
        }
        state = target;
    }

    private boolean terminal() {
        // True for the five states that have no outgoing moves.
        return TRANSITIONS.getOrDefault(state, Set.of()).isEmpty();
    }

    /**
     * Makes the write the current transition barrier; the callbacks run under
     * the run lock once the write settles.
     */
    private Mono<Void> install(Mono<Void> write, Runnable onSuccess,
        Consumer<Throwable> onError) {
        // ref lets the hooks clear only this barrier, and it is set before anything subscribes
        // because the chain is lazy. cache makes the write run once, shared by the caller and
        // every waiter that subscribes to transition.
        AtomicReference<Mono<Void>> ref = new AtomicReference<>();
        Mono<Void> barrier = write
            .doOnSuccess(ignored -> {
                synchronized (this) {
                    // Clearing and the callback share one locked block, so no other caller sees
                    // the barrier gone before the callback's effects are applied.
                    clearTransition(ref.get());
                    onSuccess.run();
                }
            })
            .doOnError(writeError -> {
                synchronized (this) {
                    clearTransition(ref.get());
                    onError.accept(writeError);
                }
            })
            .doFinally(signal -> clearTransition(ref.get()))
            .cache();
        ref.set(barrier);
        transition = barrier;
        return barrier;
    }

    private void clearTransition(Mono<Void> barrier) {
        synchronized (this) {
            // Identity check, so a stale barrier that finishes late cannot clear a newer one.
            if (transition == barrier) {
                transition = null;
            }
        }
    }

    private void armWaitTimer(String questionId) {
        // Replaces any earlier timer. When the delay runs out it interrupts with this question's
        // id, so nothing happens if the question was answered in the meantime; the timer's errors
        // go to failure.
        waiting.update(Mono.delay(waitTimeout, scheduler.get())
            .then(Mono.defer(() -> interrupt(
                "等待回答已超过 24 小时，进度已保留，可继续生成。",
                questionId)))
            .subscribe(ignored -> {
            }, error -> failure.tryEmitValue(error)));
    }

    private void cancelWaitTimer() {
        waiting.update(null);
    }

    void disposeWaiting() {
        // Called by the coordinator's release so that no timer outlives the run.
        waiting.dispose();
    }

    private List<Map<String, Object>> terminalEvents(PageApi.PageDetail page) {
        // COMPLETED gives an optional page-committed event and then finish, CANCELLED gives abort,
        // and every other state gives an error carrying the stored message. The commit event is
        // sent only when there is a page and either a recorded revision or a page version that
        // differs from the base, for example base version 3 and page version 4.
        ArrayList<Map<String, Object>> terminalEvents = new ArrayList<>();
        synchronized (this) {
            if (state == State.COMPLETED) {
                if (page != null && (revision != null
                    || !Objects.equals(page.page().version(),
                        base.page().version()))) {
                    terminalEvents.add(Map.of("type", "data-page-committed",
                        "name", "page-committed", "id", request.runId(),
                        "data", page));
                }
                terminalEvents.add(Map.of("type", "finish",
                    "finishReason", "stop"));
            } else if (state == State.CANCELLED) {
                terminalEvents.add(Map.of("type", "abort"));
            } else {
                terminalEvents.add(Map.of("type", "error",
                    "errorText", error));
            }
        }
        return terminalEvents;
    }

    boolean emitEvent(Map<String, Object> event) {
        // Returns false once the stream is closed. If another thread is already draining, the
        // event is only queued and that thread sends it; otherwise this caller becomes the
        // drainer.
        synchronized (pendingEvents) {
            if (eventsClosed) {
                return false;
            }
            pendingEvents.add(event);
            if (emittingEvents) {
                return true;
            }
            emittingEvents = true;
        }
        drainEvents();
        return true;
    }

    void completeEvents(List<Map<String, Object>> terminalEvents) {
        // The closing events are appended and the stream is closed in one step; later emitEvent
        // calls and any second completeEvents call are ignored, so the first caller's terminal
        // events win.
        synchronized (pendingEvents) {
            if (eventsClosed) {
                return;
            }
            pendingEvents.addAll(terminalEvents);
            eventsClosed = true;
            if (emittingEvents) {
                return;
            }
            emittingEvents = true;
        }
        drainEvents();
    }

    /**
     * Only one caller drains at a time, so events reach the sink in order.
     */
    private void drainEvents() {
        while (true) {
            Map<String, Object> event;
            boolean complete;
            synchronized (pendingEvents) {
                event = pendingEvents.poll();
                complete = eventsClosed;
                // The flag is cleared in the same locked block that finds the queue empty, so an
                // event queued right afterwards starts its own drain instead of waiting; sink
                // calls happen outside the lock.
                if (event == null) {
                    emittingEvents = false;
                }
            }
            if (event == null) {
                // Completes only when the stream is closed and drained, so terminal events reach
                // the sink before completion.
                if (complete) {
                    events.tryEmitComplete();
                }
                return;
            }
            events.tryEmitNext(event);
        }
    }
}
