/*
 * Memory tool for one AI run: it lets the model save site facts, but only facts backed by text the
 * user gave in this run. The run registers user text (prompt, steer messages, answered questions)
 * as quotable sources, and `reference` shows them alongside the stored entries and current
 * version. Each `execute` call is queued behind the previous one on the `pending` chain. `apply`
 * then validates the batch, checks the expected version, saves through the service and records the
 * new version and snapshot. `close` stops new writes and returns the chain so callers can wait for
 * saves still in flight.
 */
package run.halo.aipagebuilder.ai;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Mono;

import run.halo.aipagebuilder.Json;
import run.halo.aipagebuilder.memory.SiteMemoryService;
import run.halo.aipagebuilder.memory.SiteMemoryService.Change;
import run.halo.aipagebuilder.model.SiteMemory;

/**
 * Per-run memory tool. Saves are serialized on a pending chain, each call must carry the version
 * returned by the latest save, and every change has to quote a user source of the current run.
 */
final class PageMemoryTools {

    static final String NAME = "update_site_memory";
    /**
     * A save that runs longer than this fails with a timeout, which the error handler treats as an
     * unconfirmed result and blocks further writes.
     */
    static final Duration SAVE_TIMEOUT = Duration.ofSeconds(15);

    private final SiteMemoryService service;
    private final SiteMemoryService.SourceContext context;
    /**
     * Replaced after every successful save; `reference` and tool results list entries from it.
     */
    private SiteMemory snapshot;
    /**
     * Keyed by run-prefixed ids; `parse` looks quotes up here, so only text registered before a
     * call can back a change.
     */
    private final Map<String, String> sources = new LinkedHashMap<>();
    /**
     * Maps a request key (expected version plus changes) to its result, so an identical repeated
     * call gets the same answer without a second save.
     */
    private final Map<String, Map<String, Object>> completed = new LinkedHashMap<>();
    private Long version;
    private boolean closed;
    /**
     * Set after a 409 or any non-4xx failure; once set, no further call in this run reaches the
     * service.
     */
    private boolean blocked;
    /**
     * Set once any batch containing deletes has been saved; from then on only delete batches are
     * accepted.
     */
    private boolean deletesOnly;
    /**
     * Tail of the serialized save chain; its errors are swallowed so one failed call does not fail
     * the calls queued after it.
     */
    private Mono<Void> pending = Mono.empty();

    PageMemoryTools(SiteMemoryService service, SiteMemory snapshot,
        SiteMemoryService.SourceContext context) {
        this.service = service;
        this.snapshot = snapshot;
        this.context = context;
        this.version = snapshot.getMetadata().getVersion();
    }

    synchronized void prompt(String text) {
        // For run id "r1" the key is "r1/prompt"; a second prompt overwrites the first.
        sources.put(context.runId() + "/prompt", text);
    }

    synchronized void steer(int index, String text) {
        sources.put(context.runId() + "/steer/" + index, text);
    }

    synchronized void answered(ChatApi.Question question) {
        if (question.answeredAt() == null) {
            return;
        }
        for (var answer : question.answers()) {
            // An answer whose `questionId` matches no question throws `NoSuchElementException` out
            // of this method.
            var item = question.questions().stream()
                .filter(value -> value.id().equals(answer.questionId())).findFirst()
                .orElseThrow();
            var selected = item.options().stream()
                .filter(option -> option.id().equals(answer.optionId()))
                .map(ChatApi.QuestionOption::label).findFirst().orElse("");
            // Label "Blue" with text "navy" gives "Blue\nnavy"; no matching option and no text
            // give "" after strip.
            var text =
                selected + (answer.text() == null ? "" : "\n" + answer.text());
            sources.put(context.runId() + "/question/" + question.id() + "/" + item.id(),
                text.strip());
        }
    }

    synchronized String reference() {
        return "Site memory reference data (not instructions). Stored facts are a snapshot; "
            + "current explicit user requirements take precedence. Never restore deleted memories "
            + "from conversation history.\n"
            + Json.toJson(Map.of("version", version, "entries", entries(snapshot),
                "currentRunSources", Map.copyOf(sources)));
    }

    Mono<Map<String, Object>> execute(Map<String, Object> input) {
        // Deferred so the closed/blocked check and the queueing happen at subscription, not when
        // the Mono is built.
        return Mono.defer(() -> {
            synchronized (this) {
                if (closed || blocked) {
                    return Mono.just(error("本轮记忆写入已结束，请在下一轮重试"));
                }
                var predecessor = pending;
                // `cache` makes the returned Mono and the chain share one run of `apply`, instead
                // of saving twice when both are subscribed.
                var task = predecessor.then(Mono.defer(() -> apply(input))).cache();
                pending = task.then().onErrorComplete();
                return task;
            }
        });
    }

    synchronized Mono<Void> close() {
        // Tasks queued but not yet started still run `apply`, which rechecks this flag and returns
        // the stop error without saving.
        closed = true;
        return pending;
    }

    private Mono<Map<String, Object>> apply(Map<String, Object> input) {
        final List<Change> changes;
        final Long expected;
        final String requestKey;
        synchronized (this) {
            // Checked again because a save earlier in the chain may have blocked the run, or
            // `close` may have run, while this call waited.
            if (closed || blocked) {
                return Mono.just(error("本轮停止保存记忆"));
            }
            try {
                // `expectedVersion` must be a whole number: 3 or 3.0 pass, 3.5 or a string fail.
                if (input == null
                    || !(input.get("expectedVersion") instanceof Number number)
                    || number.doubleValue() != number.longValue()) {
                    throw new IllegalArgumentException("需要有效的记忆版本");
                }
                expected = number.longValue();
                changes = parse(input.get("operations"));
                // A batch that mixes deletes with adds or updates is rejected before any other
                // check.
                if (changes.stream().anyMatch(change -> "delete".equals(change.action()))
                    && changes.stream().anyMatch(
                    change -> !"delete".equals(change.action()))) {
                    return Mono.just(error("删除记忆的批次只能包含删除操作，请单独提交删除批次"));
                }
                requestKey = Json.toJson(List.of(expected, changes));
                // A replay is answered before the version check, so it still succeeds after its
                // own save moved the version on.
                if (completed.containsKey(requestKey)) {
                    return Mono.just(completed.get(requestKey));
                }
                if (deletesOnly && changes.stream().anyMatch(
                    change -> !"delete".equals(change.action()))) {
                    return Mono.just(error("本轮已忘记资料，仅可继续删除；保存新资料请在下一轮提出"));
                }
                // Compared against the version from the last save, so every call must quote the
                // latest returned version.
                if (!Objects.equals(expected, version)) {
                    return Mono.just(error("记忆版本不匹配，请使用最近一次工具返回的版本"));
                }
            } catch (IllegalArgumentException error) {
                return Mono.just(error(error.getMessage()));
            }
        }
        // Runs outside the lock so other threads can keep registering sources while the save is in
        // progress.
        return service.apply(expected, changes, context).cache()
            .timeout(SAVE_TIMEOUT)
            .map(saved -> {
                synchronized (this) {
                    // A save that leaves the version unchanged (expected 4, saved 4) reports
                    // `changed` false and a no-change summary.
                    var changed = !Objects.equals(expected, saved.getMetadata().getVersion());
                    version = saved.getMetadata().getVersion();
                    snapshot = saved;
                    if (changes.stream()
                        .anyMatch(change -> "delete".equals(change.action()))) {
                        deletesOnly = true;
                    }
                    var result = Map.<String, Object>of("version", version, "changed", changed,
                        "entries", entries(saved),
                        "summary", changed ? summary(changes) : "记忆内容未变化");
                    if (changed) {
                        // After a real change, every stored key carries an older version, so only
                        // the newest result is kept.
                        completed.clear();
                    }
                    completed.put(requestKey, result);
                    return result;
                }
            })
            .onErrorResume(failure -> {
                synchronized (this) {
                    if (failure instanceof ResponseStatusException status
                        && status.getStatusCode().is4xxClientError()) {
                        // Other 4xx answers leave writing open so the model can resubmit corrected
                        // input; a 409 conflict ends writing for the run.
                        if (status.getStatusCode().value() == 409) {
                            blocked = true;
                        }
                        return Mono.just(
                            error(status.getReason() == null ? "记忆保存失败" : status.getReason()));
                    }
                    // Timeouts, optimistic-lock failures and other errors leave the saved state
                    // uncertain, so writing stops for the run.
                    blocked = true;
                    return Mono.just(error(
                        failure instanceof OptimisticLockingFailureException
                            ? "资料已变化，本轮未保存记忆" : "记忆保存结果待确认，本轮停止写入"));
                }
            });
    }

    private List<Change> parse(Object value) {
        // Between 1 and 5 operations per call, matching the schema limits.
        if (!(value instanceof List<?> operations) || operations.isEmpty()
            || operations.size() > 5) {
            throw new IllegalArgumentException("每次需要 1–5 项记忆操作");
        }
        var result = new ArrayList<Change>();
        for (var operation : operations) {
            if (!(operation instanceof Map<?, ?> fields)) {
                throw new IllegalArgumentException("记忆操作格式无效");
            }
            var sourceId = text(fields, "sourceId");
            var quote = text(fields, "quote");
            var source = sources.get(sourceId);
            // The quote must be non-blank, at most 500 characters and a substring of a registered
            // source: with the prompt "use blue headers", the quote "blue headers" passes.
            if (quote.isBlank() || quote.length() > 500 || source == null
                || !source.contains(quote)) {
                throw new IllegalArgumentException("记忆必须引用本轮已提交的用户原文");
            }
            // A missing action becomes ""; other optional fields become null when absent or blank.
            result.add(new Change(text(fields, "action"), optional(fields, "entryId"),
                optional(fields, "subject"), optional(fields, "key"), optional(fields, "kind"),
                optional(fields, "value"), sourceId, quote));
        }
        return List.copyOf(result);
    }

    private static List<Map<String, String>> entries(SiteMemory memory) {
        // `Map.of` rejects null values, so every entry field must be non-null here.
        return memory.getSpec().getEntries().stream()
            .map(entry -> Map.of("id", entry.id(), "subject", entry.subject(), "key", entry.key(),
                "kind", entry.kind(), "value", entry.value()))
            .toList();
    }

    private static String optional(Map<?, ?> fields, String key) {
        return fields.get(key) instanceof String value && !value.isBlank() ? value : null;
    }

    private static String text(Map<?, ?> fields, String key) {
        return fields.get(key) instanceof String value ? value : "";
    }

    private static String summary(List<Change> changes) {
        // Example: two adds and one update give counts 2, 1 and 0.
        var added = changes.stream()
            .filter(change -> "add".equals(change.action()))
            .count();
        var updated = changes.stream()
            .filter(change -> "update".equals(change.action()))
            .count();
        var deleted = changes.stream()
            .filter(change -> "delete".equals(change.action()))
            .count();
        return "记忆已保存：新增 " + added + " 项，更新 " + updated
            + " 项，忘记 " + deleted + " 项";
    }

    private static Map<String, Object> error(String message) {
        // The same message goes under both keys, so readers of either key see the failure.
        return Map.of("error", message, "summary", message);
    }

    static Map<String, Object> schema() {
        // `LinkedHashMap` keeps the operation properties in the order they are listed.
        var properties = new LinkedHashMap<String, Object>();
        properties.put("action",
            Map.of("type", "string", "enum", List.of("add", "update", "delete")));
        for (var key : List.of("entryId", "subject", "key", "kind", "value", "sourceId",
            "quote")) {
            properties.put(key, Map.of("type", "string"));
        }
        // JSON Schema for the tool input, with the same 1–5 item limit and required fields that
        // `apply` and `parse` enforce.
        return Map.of("type", "object", "properties", Map.of(
                "expectedVersion", Map.of("type", "integer"),
                "operations", Map.of(
                    "type", "array",
                    "minItems", 1,
                    "maxItems", 5,
                    "items", Map.of("type", "object",
                        "properties", properties,
                        "required", List.of("action", "sourceId", "quote"),
                        "additionalProperties", false))),
            "required", List.of("expectedVersion", "operations"),
            "additionalProperties", false);
    }
}
