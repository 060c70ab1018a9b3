/*
 * Stores one shared site memory, the extension named "site-memory", as a list of subject/key
 * entries with provenance. load fetches it and creates an empty one on first use, absorbing a
 * concurrent create. apply checks a batch of one to five changes and the caller's expected
 * version, then applies each change in order to a deep copy through applyChange. The changes share
 * per-batch touched key and ID sets so nothing is changed twice. apply then checks capacity and
 * writes only if something changed. Bad input maps to 400, stale versions and collisions to 409,
 * size limits to 422.
 */
package run.halo.aipagebuilder.memory;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Mono;

import run.halo.aipagebuilder.Json;
import run.halo.aipagebuilder.model.SiteMemory;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;

@Service
public class SiteMemoryService {
  /**
   * Checked after the whole batch is applied, so deletes in the same batch can make room for adds.
   */
  private static final int MAX_ENTRIES = 30;

  /**
   * Sum of subject, key and value lengths in UTF-16 units over all entries.
   */
  private static final int MAX_CONTENT_CHARACTERS = 8_000;

  /**
   * Sum of the six source string lengths over all entries.
   */
  private static final int MAX_SOURCE_CHARACTERS = 24_000;

  /**
   * Limit on the UTF-8 JSON of the whole extension, metadata included.
   */
  private static final int MAX_SERIALIZED_BYTES = 64 * 1024;

  private final ReactiveExtensionClient client;

  public SiteMemoryService(ReactiveExtensionClient client) {
    this.client = client;
  }

  public Mono<SiteMemory> load() {
    // If the fetch is empty, creates the empty memory. When that create loses a race (see
    // isCreateConflict), it fetches again and re-raises the create error only if the memory is
    // still absent. flux().single() turns an empty create result into an error.
    return Mono.defer(() -> client.fetch(SiteMemory.class, "site-memory")
      .switchIfEmpty(Mono.defer(() -> client.create(emptyMemory()).flux().single()
        .onErrorResume(
          SiteMemoryService::isCreateConflict,
          error -> client.fetch(SiteMemory.class, "site-memory")
            .switchIfEmpty(Mono.error(error))
        ))));
  }

  public Mono<SiteMemory> apply(Long expectedVersion, List<Change> changes, SourceContext context) {
    return Mono.defer(() -> {
      // Checks throw inside defer, so each becomes an error signal of the returned Mono rather
      // than escaping apply.
      if (expectedVersion == null || expectedVersion < 0) {
        throw invalid("expectedVersion is required and must not be negative");
      }
      if (changes == null || changes.isEmpty() || changes.size() > 5) {
        throw invalid("A batch must contain between 1 and 5 changes");
      }
      validateContext(context);
      return load().flatMap(current -> {
        // Long.equals against the stored version: expecting 3 when the store holds 4 gives 409, as
        // does a stored null version.
        if (!expectedVersion.equals(current.getMetadata().getVersion())) {
          throw conflict("Site memory changed; reload before applying changes");
        }
        // Changes mutate a copy, so current can be returned untouched for a no-op batch.
        var updated = Json.deepCopy(current);
        var entries = new ArrayList<>(updated.getSpec().getEntries());
        var touchedKeys = new HashSet<MemoryKey>();
        var touchedIds = new HashSet<String>();
        var changed = false;
        for (var change : changes) {
          // |= does not short-circuit, so every change is validated and applied even after one
          // reports a change.
          changed |= applyChange(entries, change, context, touchedKeys, touchedIds);
        }
        updated.getSpec().setEntries(entries);
        // Runs before the no-op check, so a memory already over a limit rejects even a batch that
        // changes nothing.
        validateCapacity(updated);
        if (!changed) {
          return Mono.just(current);
        }
        // A concurrent write between load and update surfaces as
        // OptimisticLockingFailureException, which is mapped to 409 below.
        return client.update(updated).flux().single();
      });
    }).onErrorMap(OptimisticLockingFailureException.class, error -> new ResponseStatusException(
      HttpStatus.CONFLICT,
      "Site memory changed; reload before applying changes",
      error));
  }

  /**
   * Applies one change to the shared entries list. Returns true when it altered the list and false
   * when the change repeats stored state; otherwise throws 400 or 409.
   */
  private static boolean applyChange(
    List<SiteMemory.Entry> entries, Change change, SourceContext context,
    Set<MemoryKey> touchedKeys, Set<String> touchedIds) {
    if (change == null || change.action() == null) {
      throw invalid("Each change must have an action");
    }
    if (!Set.of("add", "update", "delete").contains(change.action())) {
      throw invalid("action must be add, update or delete");
    }
    SiteMemory.Entry existing = null;
    var operationKeys = new HashSet<MemoryKey>();
    if (!"add".equals(change.action())) {
      // update and delete locate the entry by ID; an ID not in the list gives 409.
      identifier(change.entryId(), "entryId", 64);
      if (touchedIds.contains(change.entryId())) {
        throw invalid("A batch must not change the same entry ID twice");
      }
      existing = entries.stream()
        .filter(entry -> entry.id().equals(change.entryId()))
        .findFirst()
        .orElseThrow(() -> conflict("Entry no longer exists"));
      // The entry's current key joins the touched set, so no later change in the batch may target
      // its old subject/key.
      operationKeys.add(key(existing));
    } else if (change.entryId() != null) {
      throw invalid("add must not supply an entryId");
    }

    // Built for every action, so delete also needs a valid sourceId and quote even though it
    // stores neither.
    var source = new SiteMemory.Source(context.pageName(), context.sessionId(), context.runId(),
      identifier(change.sourceId(), "sourceId", 512),
      text(change.quote(), "quote", 500),
      context.actor());
    if ("delete".equals(change.action())) {
      if (change.subject() != null || change.key() != null || change.kind() != null || change.value() != null) {
        throw invalid("delete identifies the entry only by entryId");
      }
      touch(operationKeys, existing.id(), touchedKeys, touchedIds);
      entries.remove(existing);
      return true;
    }

    // Stored stripped with original case; only matching uses the normalized form, so "Brand
    // Color" and "brand color" collide.
    var subject = text(change.subject(), "subject", 100).strip();
    var key = text(change.key(), "key", 100).strip();
    // A null kind becomes "", failing with 400 instead of a NullPointerException.
    if (!Set.of("fact", "brand_preference").contains(Objects.requireNonNullElse(change.kind(), ""))) {
      throw invalid("kind must be fact or brand_preference");
    }
    var value = text(change.value(), "value", 500).strip();
    var targetKey = new MemoryKey(normalizedKey(subject, "subject"), normalizedKey(key, "key"));
    operationKeys.add(targetKey);
    var occupied = entries.stream()
      .filter(entry -> key(entry).equals(targetKey))
      .findFirst()
      .orElse(null);
    if ("add".equals(change.action())) {
      touch(operationKeys, occupied == null ? null : occupied.id(), touchedKeys, touchedIds);
      if (occupied != null) {
        // Re-adding the same value and kind is a no-op, but the key still counts as touched for
        // this batch.
        if (occupied.value().equals(value) && occupied.kind().equals(change.kind())) {
          return false;
        }
        throw conflict("An entry with this subject and key already exists");
      }
      entries.add(new SiteMemory.Entry(
        UUID.randomUUID().toString(), subject, key, change.kind(), value, source, Instant.now()));
      return true;
    }

    touch(operationKeys, existing.id(), touchedKeys, touchedIds);
    // Moving onto a subject/key held by another entry is a conflict; keeping its own key is
    // allowed.
    if (occupied != null && !occupied.id().equals(existing.id())) {
      throw conflict("An entry with this subject and key already exists");
    }
    // Compared by normalized key, so an update that only changes case or spacing of subject or key
    // counts as a no-op and is not stored.
    if (key(existing).equals(targetKey) && existing.kind().equals(change.kind())
      && existing.value().equals(value)) {
      return false;
    }
    // Replaced in place, keeping list position and ID while source and timestamp are renewed.
    entries.set(entries.indexOf(existing), new SiteMemory.Entry(
      existing.id(), subject, key, change.kind(), value, source, Instant.now()));
    return true;
  }

  /**
   * Rejects the operation if any of its keys or its ID was already touched in this batch, then
   * records them; every check precedes any recording.
   */
  private static void touch(
    Set<MemoryKey> keys, String id, Set<MemoryKey> touchedKeys, Set<String> touchedIds) {
    if (keys.stream().anyMatch(touchedKeys::contains) || (id != null && touchedIds.contains(id))) {
      throw invalid("A batch must not change the same subject/key or entry ID twice");
    }
    touchedKeys.addAll(keys);
    if (id != null) {
      touchedIds.add(id);
    }
  }

  private static MemoryKey key(SiteMemory.Entry entry) {
    return new MemoryKey(
      normalizedKey(entry.subject(), "subject"),
      normalizedKey(entry.key(), "key"));
  }

  private static String normalizedKey(String value, String field) {
    // Collapses each run of Unicode whitespace to one space and lowercases with Locale.ROOT, then
    // checks the result's length again.
    var normalized = text(value, field, 100).strip()
      .replaceAll("(?U)\\s+", " ")
      .toLowerCase(Locale.ROOT);
    return text(normalized, field, 100);
  }

  private static String identifier(String value, String field, int limit) {
    text(value, field, limit);
    // Beyond text's checks, bans Unicode space characters such as no-break space, and all controls
    // including newline and tab.
    if (value.codePoints().anyMatch(
      code -> Character.isWhitespace(code) || Character.isSpaceChar(code)
        || Character.isISOControl(code))) {
      throw invalid(field + " must not contain whitespace or control characters");
    }
    return value;
  }

  private static String text(String value, String field, int limit) {
    // Length counts UTF-16 units; blank strings and controls other than newline, carriage return
    // and tab fail with 400.
    if (value == null || value.isBlank() || value.length() > limit
      || value.codePoints().anyMatch(code -> Character.isISOControl(code)
        && code != '\n' && code != '\r' && code != '\t')) {
      throw invalid(field + " must contain 1 to " + limit + " characters without controls");
    }
    return value;
  }

  private static void validateContext(SourceContext context) {
    if (context == null) {
      throw invalid("Source context is required");
    }
    // All four context IDs must be 1 to 253 characters without whitespace.
    identifier(context.pageName(), "pageName", 253);
    identifier(context.sessionId(), "sessionId", 253);
    identifier(context.runId(), "runId", 253);
    identifier(context.actor(), "actor", 253);
  }

  private static void validateCapacity(SiteMemory memory) {
    // Checks run in the order count, content, source, serialized size; the first exceeded limit
    // decides the message.
    var entries = memory.getSpec().getEntries();
    if (entries.size() > MAX_ENTRIES) {
      throw capacity("Site memory supports at most " + MAX_ENTRIES + " entries");
    }
    var contentCharacters = 0;
    var sourceCharacters = 0;
    for (var entry : entries) {
      contentCharacters += entry.subject().length() + entry.key().length() + entry.value().length();
      var source = entry.source();
      sourceCharacters += source.pageName().length() + source.sessionId().length()
        + source.runId().length() + source.sourceId().length() + source.quote().length()
        + source.actor().length();
    }
    if (contentCharacters > MAX_CONTENT_CHARACTERS) {
      throw capacity("Site memory subject/key/value total must not exceed "
        + MAX_CONTENT_CHARACTERS + " characters");
    }
    if (sourceCharacters > MAX_SOURCE_CHARACTERS) {
      throw capacity("Site memory source metadata must not exceed "
        + MAX_SOURCE_CHARACTERS + " characters");
    }
    if (Json.toJson(memory).getBytes(StandardCharsets.UTF_8).length
      > MAX_SERIALIZED_BYTES) {
      throw capacity("Serialized site memory must not exceed 64 KiB");
    }
  }

  private static boolean isCreateConflict(Throwable error) {
    // Treats a duplicate key, an optimistic-lock failure, or a 400 wrapping a duplicate key as the
    // memory having been created by another caller.
    return error instanceof DuplicateKeyException
      || error instanceof OptimisticLockingFailureException
      || (error instanceof ResponseStatusException status
        && status.getStatusCode().value() == HttpStatus.BAD_REQUEST.value()
        && status.getCause() instanceof DuplicateKeyException);
  }

  private static SiteMemory emptyMemory() {
    // Only the fixed name is set; the spec comes from its no-arg constructor.
    var memory = new SiteMemory();
    var metadata = new Metadata();
    metadata.setName("site-memory");
    memory.setMetadata(metadata);
    memory.setSpec(new SiteMemory.Spec());
    return memory;
  }

  /**
   * Helpers return rather than throw, so callers write throw invalid(...) and lambdas such as
   * orElseThrow can supply them.
   */
  private static ResponseStatusException invalid(String reason) {
    return new ResponseStatusException(HttpStatus.BAD_REQUEST, reason);
  }

  private static ResponseStatusException conflict(String reason) {
    return new ResponseStatusException(HttpStatus.CONFLICT, reason);
  }

  private static ResponseStatusException capacity(String reason) {
    return new ResponseStatusException(HttpStatus.UNPROCESSABLE_CONTENT, reason);
  }

  /**
   * Holds a normalized subject and key; record equality is what detects collisions and repeats.
   */
  private record MemoryKey(String subject, String key) {
  }

  /**
   * Which fields may be set depends on action: add forbids entryId, while delete allows only
   * entryId plus sourceId and quote.
   */
  public record Change(
    String action, String entryId, String subject, String key, String kind, String value,
    String sourceId, String quote) {
  }

  /**
   * Provenance copied into the source of every entry this batch writes.
   */
  public record SourceContext(String pageName, String sessionId, String runId, String actor) {
  }
}
