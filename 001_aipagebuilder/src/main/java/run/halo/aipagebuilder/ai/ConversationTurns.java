/*
 * Stores a page's chat across extension objects: a coordinator session whose name is the page
 * name, further sessions linked to the page by spec.pageName, and one PageChatTurnRecord per
 * archived turn. initialize fetches or creates the coordinator, moves turns still embedded in a
 * session spec into records, and resumes any deletion left marked in deletingSessionId. finish
 * archives a completed run's turn into the session that ran it and only then clears the
 * coordinator's active run. history pages records by sortKey, newest first, and returns each page
 * oldest first. deleteSession persists its marker on the coordinator before removing anything, so
 * an interrupted deletion can be finished later.
 */
package run.halo.aipagebuilder.ai;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;

import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.aipagebuilder.model.PageChatCheckpoint;
import run.halo.aipagebuilder.model.PageChatSession;
import run.halo.aipagebuilder.model.PageChatTurnRecord;
import run.halo.app.extension.Extension;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.PageRequestImpl;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.Queries;
import run.halo.app.extension.router.selector.FieldSelector;

/** Archives conversation turns and manages the chat sessions of a page. */
public final class ConversationTurns {

    private final ReactiveExtensionClient client;
    /**
     * Used by completeDeletion to drop a deleted session's checkpoints along with its turn
     * records.
     */
    private final PageCheckpoints checkpoints;

    ConversationTurns(ReactiveExtensionClient client, PageCheckpoints checkpoints) {
        this.client = client;
        this.checkpoints = checkpoints;
    }

    /**
     * turns is in chronological order; nextBefore is the sortKey to pass as before for the next
     * older page, and is null when hasMore is false.
     */
    record History(List<ChatApi.Turn> turns, boolean hasMore, String nextBefore) {}
    /**
     * Pairs an archived turn with the id of the session whose record holds it.
     */
    record ArchivedTurn(String sessionId, ChatApi.Turn turn) {}

    /**
     * A session carrying a deletionTimestamp counts as absent and a new coordinator is created. If
     * creating fails with an optimistic-lock or integrity error, another caller created it
     * concurrently, so the stored one is fetched instead.
     */
    Mono<PageChatSession> initialize(String name) {
        return client.fetch(PageChatSession.class, name)
            .filter(session -> session.getMetadata().getDeletionTimestamp() == null)
            .switchIfEmpty(
                Mono.defer(() -> create(name, name, "默认会话")
                    .onErrorResume(
                        error -> error instanceof OptimisticLockingFailureException
                            || error instanceof DataIntegrityViolationException,
                        error -> client.fetch(PageChatSession.class, name)
                    ))
            )
            .flatMap(session -> {
                // A session with the page's name that belongs to another page is a conflict; a
                // null pageName marks an older session, which migrate adopts.
                if (session.getSpec().getPageName() != null
                    && !name.equals(session.getSpec().getPageName())) {
                    return Mono.error(conflict("默认会话名称冲突"));
                }
                // Migration runs first, so completeDeletion reads the marker from the saved
                // session.
                return migrate(name, session).flatMap(this::completeDeletion);
            });
    }

    /**
     * name is the owning page and id becomes the object name; the coordinator uses the page name
     * for both.
     */
    Mono<PageChatSession> create(String name, String id, String title) {
        return client.create(newSession(name, id, title));
    }

    /**
     * Most recently updated first, with the object name breaking ties so equal timestamps keep a
     * stable order.
     */
    Flux<PageChatSession> sessions(String name) {
        return client.listAll(
            PageChatSession.class,
            sessionOptions(name),
            Sort.by(
                Sort.Order.desc("spec.updatedAt"),
                Sort.Order.asc("metadata.name")
            )
        );
    }

    /**
     * The caller's version must equal the stored one, no run may be active, and only one session
     * per page can be deleting at a time; repeating the request for the session already marked is
     * allowed. The marker is saved before anything is deleted so initialize can complete an
     * interrupted deletion.
     */
    Mono<Void> deleteSession(PageChatSession coordinator, String sessionId, Long version) {
        var name = coordinator.getMetadata().getName();
        return selected(name, sessionId, coordinator).flatMap(session -> {
            // Checked after selection, so an unknown session yields 404 before a missing version
            // yields 400.
            if (version == null) {
                return Mono.error(
                    new ResponseStatusException(HttpStatus.BAD_REQUEST, "version 必填")
                );
            }
            if (!version.equals(session.getMetadata().getVersion())) {
                return Mono.error(conflict("会话已变化，请重新载入"));
            }
            if (coordinator.getSpec().getActive() != null) {
                return Mono.error(conflict("请先结束当前会话运行"));
            }
            var deleting = coordinator.getSpec().getDeletingSessionId();
            if (deleting != null && !sessionId.equals(deleting)) {
                return Mono.error(conflict("其他会话正在删除，请稍后重试"));
            }
            coordinator.getSpec().setDeletingSessionId(sessionId);
            return client.update(coordinator)
                .flatMap(this::completeDeletion)
                .then();
        });
    }

    /**
     * The turn must belong to the run active on the coordinator. The record is archived, the
     * session touched, and only then is the active run cleared, so if an earlier step fails the
     * run still shows as active. Record names come from session and run ids, so a retried finish
     * reuses the record already written.
     */
    Mono<PageChatSession> finish(PageChatSession coordinator, ChatApi.Turn turn) {
        var name = coordinator.getMetadata().getName();
        var active = coordinator.getSpec().getActive();
        if (active == null || !turn.runId().equals(active.runId())) {
            return Mono.error(conflict("会话运行已变化"));
        }
        // A null activeSessionId means the run belongs to the coordinator's own session.
        var sessionId = activeSessionId(coordinator);
        return archive(name, sessionId, turn)
            .then(touchSession(name, sessionId))
            .then(Mono.defer(() -> {
                coordinator.getSpec().setActive(null);
                coordinator.getSpec().setActiveSessionId(null);
                coordinator.getSpec().setUpdatedAt(Instant.now());
                return client.update(coordinator);
            }));
    }

    /**
     * Requests size + 1 records to learn whether older ones exist without counting. With size 20
     * and 21 records returned, hasMore is true, the 20 newest are kept, and nextBefore is the
     * sortKey of the oldest kept one.
     */
    Mono<History> history(String sessionId, String before, int size) {
        var options = turnOptions(sessionId);
        // before is exclusive, so the record it names is not returned again.
        if (before != null) {
            options.setFieldSelector(
                options.getFieldSelector().andQuery(Queries.lessThan("spec.sortKey", before))
            );
        }
        return client.listBy(
            PageChatTurnRecord.class,
            options,
            PageRequestImpl.of(1, size + 1,
                Sort.by(Sort.Order.desc("spec.sortKey"))
            )
        ).map(result -> {
            var records = result.getItems();
            var hasMore = records.size() > size;
            var visible = records.subList(0, Math.min(size, records.size()));
            return new History(
                visible.stream().map(record -> record.getSpec().getTurn()).toList().reversed(),
                hasMore,
                hasMore ? visible.getLast().getSpec().getSortKey() : null
            );
        });
    }

    /**
     * Deletes the marked session's turn records one at a time, then its checkpoints, then the
     * session object, unless it is the coordinator, which is kept. The coordinator is fetched
     * again before the marker is cleared, and the marker is cleared only if it still names this
     * session. Each step works from the current stored state, so a rerun after partial failure
     * handles only what remains.
     */
    private Mono<PageChatSession> completeDeletion(PageChatSession coordinator) {
        var deletingId = coordinator.getSpec().getDeletingSessionId();
        if (deletingId == null) {
            return Mono.just(coordinator);
        }
        var name = coordinator.getMetadata().getName();
        return client.listAll(
                PageChatTurnRecord.class,
                turnOptions(deletingId),
                Sort.unsorted()
            )
            .concatMap(client::delete)
            .then(checkpoints.delete(deletingId))
            .then(Mono.defer(() -> deletingId.equals(name)
                ? Mono.<PageChatSession>empty()
                : client.fetch(PageChatSession.class, deletingId)
                    .filter(session -> session.getMetadata().getDeletionTimestamp() == null
                        && name.equals(session.getSpec().getPageName()))
                    .flatMap(client::delete)
                    .then()))
            .then(client.fetch(PageChatSession.class, name))
            .flatMap(latest -> {
                // The marker changed meanwhile, so the latest coordinator is returned untouched.
                if (!deletingId.equals(latest.getSpec().getDeletingSessionId())) {
                    return Mono.just(latest);
                }
                latest.getSpec().setDeletingSessionId(null);
                // A cleared coordinator gets the default title back and a fresh updatedAt.
                if (deletingId.equals(name)) {
                    latest.getSpec().setTitle("默认会话");
                    latest.getSpec().setUpdatedAt(Instant.now());
                }
                return client.update(latest);
            });
    }

    /**
     * A null id or the page name selects the coordinator as passed in. Any other id must name a
     * live session of the same page, otherwise 404; embedded turns are migrated on the way.
     */
    Mono<PageChatSession> selected(
        String name,
        String sessionId,
        PageChatSession coordinator
    ) {
        if (sessionId == null || sessionId.equals(name)) {
            return Mono.just(coordinator);
        }
        return client.fetch(PageChatSession.class, sessionId)
            .filter(session -> session.getMetadata().getDeletionTimestamp() == null
                && name.equals(session.getSpec().getPageName()))
            .switchIfEmpty(Mono.error(
                new ResponseStatusException(HttpStatus.NOT_FOUND, "会话不存在")
            ))
            .flatMap(session -> migrate(name, session));
    }

    /**
     * A null pageName marks an older session: it is adopted for this page with the default title
     * and its creation timestamp, or now, as both createdAt and updatedAt. Embedded turns are
     * archived one at a time in list order, then cleared from the spec and the session is saved.
     */
    private Mono<PageChatSession> migrate(String name, PageChatSession session) {
        var spec = session.getSpec();
        var id = session.getMetadata().getName();
        var initialize = spec.getPageName() == null;
        // Already owned and with no embedded turns, so nothing is written.
        if (!initialize && spec.getTurns().isEmpty()) {
            return Mono.just(session);
        }
        return Flux.fromIterable(List.copyOf(spec.getTurns()))
            .concatMap(turn -> archive(name, id, turn))
            .then(Mono.defer(() -> {
                if (initialize) {
                    spec.setPageName(name);
                    spec.setTitle("默认会话");
                    spec.setCreatedAt(session.getMetadata().getCreationTimestamp() == null
                        ? Instant.now()
                        : session.getMetadata().getCreationTimestamp());
                    spec.setUpdatedAt(spec.getCreatedAt());
                }
                spec.getTurns().clear();
                return client.update(session);
            }));
    }

    private static PageChatSession newSession(String name, String id, String title) {
        var session = new PageChatSession();
        var metadata = new Metadata();
        metadata.setName(id);
        session.setMetadata(metadata);
        var spec = new PageChatSession.Spec();
        spec.setPageName(name);
        spec.setTitle(title);
        spec.setCreatedAt(Instant.now());
        spec.setUpdatedAt(spec.getCreatedAt());
        session.setSpec(spec);
        return session;
    }

    /**
     * Searches every session of the page for the record of runId and returns the first match, or
     * empty when there is none.
     */
    Mono<ArchivedTurn> find(String name, String runId) {
        var options = turnPageOptions(name);
        options.setFieldSelector(
            options.getFieldSelector().andQuery(Queries.equal("spec.runId", runId))
        );
        return client.listBy(PageChatTurnRecord.class, options, PageRequestImpl.of(1, 1, Sort.unsorted()))
            .flatMap(result -> Mono.justOrEmpty(result.getItems().stream().findFirst()))
            .map(record -> new ArchivedTurn(record.getSpec().getSessionId(), record.getSpec().getTurn()));
    }

    /**
     * Idempotent: the record name is derived from session and run ids, so an existing record is
     * returned unchanged. If create loses a race, the winner's record is fetched; if that is still
     * absent, the original error is raised.
     */
    private Mono<PageChatTurnRecord> archive(
        String name,
        String sessionId,
        ChatApi.Turn turn
    ) {
        var record = new PageChatTurnRecord();
        var metadata = new Metadata();
        metadata.setName(turnName(sessionId, turn.runId()));
        record.setMetadata(metadata);
        var spec = new PageChatTurnRecord.Spec();
        spec.setPageName(name);
        spec.setSessionId(sessionId);
        spec.setRunId(turn.runId());
        // A fixed-width UTC timestamp with nine fractional digits makes string order follow time
        // order; the appended runId orders turns created in the same nanosecond.
        spec.setSortKey(
            DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSSSSSSS'Z'")
                .withZone(ZoneOffset.UTC)
                .format(turn.createdAt()) + "/" + turn.runId()
        );
        spec.setTurn(turn);
        record.setSpec(spec);
        return client.fetch(PageChatTurnRecord.class, metadata.getName())
            .switchIfEmpty(Mono.defer(() -> client.create(record).onErrorResume(
                error -> error instanceof OptimisticLockingFailureException
                    || error instanceof DataIntegrityViolationException,
                error -> client.fetch(PageChatTurnRecord.class, metadata.getName())
                    .switchIfEmpty(Mono.error(error))
            )));
    }

    /**
     * A name-based UUID, so the same session and run pair always yields the same record name.
     */
    private static String turnName(String sessionId, String runId) {
        return UUID.nameUUIDFromBytes((sessionId + "/" + runId).getBytes(StandardCharsets.UTF_8))
            .toString();
    }

    private Mono<Void> touchSession(String name, String sessionId) {
        // The coordinator is skipped here because finish updates it right after; a missing session
        // is ignored.
        if (name.equals(sessionId)) {
            return Mono.empty();
        }
        return client.fetch(PageChatSession.class, sessionId)
            .flatMap(session -> {
                session.getSpec().setUpdatedAt(Instant.now());
                return client.update(session);
            })
            .then();
    }

    /**
     * Matches sessions whose pageName is this page, plus the older coordinator named after the
     * page that has no pageName yet; sessions already being deleted are left out.
     */
    private static ListOptions sessionOptions(String name) {
        return new ListOptions().setFieldSelector(
            FieldSelector.of(Queries.or(
                Queries.equal("spec.pageName", name),
                Queries.and(
                    Queries.equal("metadata.name", name),
                    Queries.isNull("spec.pageName")
                )
            )).andQuery(Queries.isNull("metadata.deletionTimestamp"))
        );
    }

    /**
     * Spans every session of the page; also used to list checkpoints by their pageName.
     */
    private static ListOptions turnPageOptions(String name) {
        return new ListOptions().setFieldSelector(
            FieldSelector.of(Queries.equal("spec.pageName", name))
                .andQuery(Queries.isNull("metadata.deletionTimestamp"))
        );
    }

    private static ListOptions turnOptions(String sessionId) {
        return new ListOptions().setFieldSelector(
            FieldSelector.of(Queries.equal("spec.sessionId", sessionId))
                .andQuery(Queries.isNull("metadata.deletionTimestamp"))
        );
    }

    /**
     * Removes the page's turn records, then its checkpoints, then its sessions, each one at a
     * time; an object already gone counts as deleted.
     */
    public static Mono<Void> deletePageHistory(ReactiveExtensionClient client, String name) {
        return client.listAll(
            PageChatTurnRecord.class,
            turnPageOptions(name),
            Sort.unsorted()
        )
            .concatMap(record -> delete(client, record))
            .thenMany(client.listAll(
                PageChatCheckpoint.class,
                turnPageOptions(name),
                Sort.unsorted()
            ))
            .concatMap(checkpoint -> delete(client, checkpoint))
            .thenMany(client.listAll(
                PageChatSession.class,
                sessionOptions(name),
                Sort.unsorted()
            ))
            .concatMap(session -> delete(client, session))
            .then();
    }

    /**
     * The page's cleanup runs from its delete request and from the reconciler at once, so an
     * object the other one removed meanwhile counts as deleted.
     */
    public static Mono<Void> delete(ReactiveExtensionClient client, Extension extension) {
        return client.delete(extension).then().onErrorResume(ConversationTurns::removed, error -> Mono.empty());
    }

    /**
     * Only a ResponseStatusException with status 404 counts as already removed.
     */
    public static boolean removed(Throwable error) {
        return error instanceof ResponseStatusException status && status.getStatusCode().value() == 404;
    }

    /**
     * Falls back to the coordinator's own name when no other session is active.
     */
    private static String activeSessionId(PageChatSession coordinator) {
        var id = coordinator.getSpec().getActiveSessionId();
        return id == null ? coordinator.getMetadata().getName() : id;
    }

    private static ResponseStatusException conflict(String message) {
        return new ResponseStatusException(HttpStatus.CONFLICT, message);
    }
}
