// Stand-in for the host's extension store: objects kept in memory as Jackson 2 trees, a fresh
// copy on every read, versions checked on update, finalizers holding deleted objects, unique
// indexes enforced, and every change reported to the watchers (the reconciler runtime).
package run.halo.app.extension;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import lombok.extern.slf4j.Slf4j;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ResponseStatusException;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import run.halo.app.extension.index.IndexSpec;
import run.halo.app.infra.exception.DuplicateNameException;
import run.halo.app.infra.exception.NotFoundException;
import run.halo.app.infra.utils.JsonUtils;

@Slf4j
public class InMemoryExtensionClient implements ReactiveExtensionClient {

    private final SchemeManager schemeManager;

    private final Map<GroupVersionKind, Map<String, ObjectNode>> store = new HashMap<>();

    private final List<Consumer<Change>> watchers = new CopyOnWriteArrayList<>();

    public InMemoryExtensionClient(SchemeManager schemeManager) {
        this.schemeManager = schemeManager;
    }

    /**
     * One change of a stored object; {@code removed} is true once it has left the store.
     */
    public record Change(GroupVersionKind gvk, String name, Extension before, Extension after,
                         boolean removed) {
    }

    public Runnable watch(Consumer<Change> watcher) {
        watchers.add(watcher);
        return () -> watchers.remove(watcher);
    }

    public List<String> names(GroupVersionKind gvk) {
        synchronized (store) {
            return List.copyOf(store.getOrDefault(gvk, Map.of()).keySet());
        }
    }

    @Override
    public <E extends Extension> Mono<E> fetch(Class<E> type, String name) {
        return Mono.fromCallable(() -> read(GroupVersionKind.fromExtension(type), name)
            .map(node -> convert(node, type)).orElse(null));
    }

    @Override
    public Mono<Unstructured> fetch(GroupVersionKind gvk, String name) {
        return Mono.fromCallable(() -> read(gvk, name)
            .map(node -> convert(node, Unstructured.class)).orElse(null));
    }

    @Override
    public <E extends Extension> Mono<E> get(Class<E> type, String name) {
        return fetch(type, name).switchIfEmpty(Mono.error(() -> new NotFoundException(
            "Extension " + GroupVersionKind.fromExtension(type) + "/" + name
                + " was not found.")));
    }

    @Override
    public <E extends Extension> Mono<E> create(E extension) {
        return Mono.fromCallable(() -> doCreate(extension));
    }

    @Override
    public <E extends Extension> Mono<E> update(E extension) {
        return Mono.fromCallable(() -> doUpdate(extension));
    }

    @Override
    public <E extends Extension> Mono<E> delete(E extension) {
        return Mono.fromCallable(() -> doDelete(extension));
    }

    @Override
    public <E extends Extension> Flux<E> list(Class<E> type, Predicate<E> predicate,
        Comparator<E> comparator) {
        return Flux.defer(() -> {
            var items = all(type).stream().map(Item::extension)
                .filter(e -> predicate == null || predicate.test(e));
            return Flux.fromStream(comparator == null ? items : items.sorted(comparator));
        });
    }

    @Override
    public <E extends Extension> Mono<ListResult<E>> list(Class<E> type, Predicate<E> predicate,
        Comparator<E> comparator, int page, int size) {
        return list(type, predicate, comparator).collectList()
            .map(items -> page(items, page, size));
    }

    @Override
    public <E extends Extension> Flux<E> listAll(Class<E> type, ListOptions options, Sort sort) {
        return Flux.defer(() -> Flux.fromIterable(select(type, options, sort)));
    }

    @Override
    public <E extends Extension> Mono<ListResult<E>> listBy(Class<E> type, ListOptions options,
        PageRequest pageable) {
        return Mono.fromCallable(() -> page(select(type, options, pageable.getSort()),
            pageable.getPageNumber(), pageable.getPageSize()));
    }

    private static <E> ListResult<E> page(List<E> items, int page, int size) {
        if (size <= 0) {
            return new ListResult<>(page, size, items.size(), items);
        }
        int from = (int) Math.min((long) Math.max(page - 1, 0) * size, items.size());
        int to = Math.min(from + size, items.size());
        return new ListResult<>(page, size, items.size(), List.copyOf(items.subList(from, to)));
    }

    private record Item<E extends Extension>(E extension, ObjectNode node,
                                             Function<String, String> fields) {
    }

    private <E extends Extension> List<Item<E>> all(Class<E> type) {
        var gvk = GroupVersionKind.fromExtension(type);
        List<ObjectNode> nodes;
        synchronized (store) {
            nodes = List.copyOf(store.getOrDefault(gvk, Map.of()).values());
        }
        var specs = schemeManager.indexSpecs(gvk);
        return nodes.stream().map(node -> {
            var extension = convert(node, type);
            return new Item<>(extension, node, fieldValues(specs, extension, node));
        }).toList();
    }

    private <E extends Extension> List<E> select(Class<E> type, ListOptions options, Sort sort) {
        var labels = options == null ? null : options.getLabelSelector();
        var fields = options == null ? null : options.getFieldSelector();
        var items = all(type).stream()
            .filter(item -> labels == null
                || labels.test(item.extension().getMetadata().getLabels()))
            .filter(item -> fields == null || fields.query().test(item.fields()));
        if (sort != null && sort.isSorted()) {
            items = items.sorted(comparator(sort));
        }
        return items.map(Item::extension).toList();
    }

    private static <E extends Extension> Comparator<Item<E>> comparator(Sort sort) {
        Comparator<Item<E>> result = (a, b) -> 0;
        for (var order : sort) {
            Comparator<Item<E>> one = (a, b) -> compareValues(
                a.fields().apply(order.getProperty()), b.fields().apply(order.getProperty()));
            result = result.thenComparing(order.isAscending() ? one : one.reversed());
        }
        return result;
    }

    /**
     * Nulls first, then times, numbers and text each in their natural order.
     */
    static int compareValues(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        try {
            return Instant.parse(a).compareTo(Instant.parse(b));
        } catch (DateTimeParseException ignored) {
            // not times
        }
        try {
            return new BigDecimal(a).compareTo(new BigDecimal(b));
        } catch (NumberFormatException ignored) {
            return a.compareTo(b);
        }
    }

    /**
     * A field is read from a registered index of that name, else from the JSON path.
     */
    private static Function<String, String> fieldValues(List<IndexSpec> specs,
        Extension extension, JsonNode node) {
        return field -> {
            for (var spec : specs) {
                if (spec.getName().equals(field)) {
                    return indexValue(spec, extension);
                }
            }
            JsonNode current = node;
            for (var part : field.split("\\.")) {
                current = current == null ? null : current.get(part);
            }
            if (current == null || current.isNull() || current.isMissingNode()) {
                return null;
            }
            return current.isValueNode() ? current.asText() : current.toString();
        };
    }

    private static String indexValue(IndexSpec spec, Extension extension) {
        try {
            return spec.getIndexFunc().getValue(extension);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Optional<ObjectNode> read(GroupVersionKind gvk, String name) {
        synchronized (store) {
            return Optional.ofNullable(store.getOrDefault(gvk, Map.of()).get(name));
        }
    }

    private Scheme scheme(Extension extension) {
        var gvk = extension.groupVersionKind();
        return schemeManager.fetch(gvk).orElseThrow(() -> new ResponseStatusException(
            HttpStatus.BAD_REQUEST, "Scheme not found for " + gvk));
    }

    /**
     * Normalises the object through its registered type, so an Unstructured is stored exactly as
     * the typed extension would be.
     */
    private ObjectNode toNode(Extension extension, Scheme scheme) {
        var typed = JsonUtils.mapper().convertValue(extension, scheme.type());
        return JsonUtils.mapper().valueToTree(typed);
    }

    @SuppressWarnings("unchecked")
    private <E> E convert(ObjectNode node, Class<E> type) {
        return JsonUtils.mapper().convertValue(node.deepCopy(), type);
    }

    @SuppressWarnings("unchecked")
    private <E extends Extension> E result(E requested, ObjectNode node) {
        return (E) convert(node, requested.getClass());
    }

    private <E extends Extension> E doCreate(E extension) {
        var scheme = scheme(extension);
        var node = toNode(extension, scheme);
        var metadata = (ObjectNode) node.get("metadata");
        if (metadata == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Metadata is required");
        }
        Change change;
        synchronized (store) {
            var objects = store.computeIfAbsent(scheme.groupVersionKind(),
                gvk -> new LinkedHashMap<>());
            var name = metadata.path("name").asText("");
            if (!StringUtils.hasText(name)) {
                var prefix = metadata.path("generateName").asText("");
                if (!StringUtils.hasText(prefix)) {
                    throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "Name or generateName is required");
                }
                do {
                    name = prefix + randomSuffix();
                } while (objects.containsKey(name));
            }
            if (objects.containsKey(name)) {
                throw new DuplicateNameException(
                    "Extension " + scheme.groupVersionKind() + "/" + name + " already exists");
            }
            metadata.put("name", name);
            metadata.put("version", 1L);
            metadata.put("creationTimestamp", Instant.now().toString());
            metadata.remove("deletionTimestamp");
            checkUnique(scheme, objects, name, node);
            objects.put(name, node);
            change = new Change(scheme.groupVersionKind(), name, null,
                convert(node, scheme.type()), false);
        }
        notifyWatchers(change);
        return result(extension, node);
    }

    private <E extends Extension> E doUpdate(E extension) {
        var scheme = scheme(extension);
        var node = toNode(extension, scheme);
        var metadata = (ObjectNode) node.get("metadata");
        var name = metadata == null ? null : metadata.path("name").asText(null);
        Change change;
        synchronized (store) {
            var objects = store.getOrDefault(scheme.groupVersionKind(), Map.of());
            var stored = name == null ? null : objects.get(name);
            if (stored == null) {
                throw new NotFoundException(
                    "Extension " + scheme.groupVersionKind() + "/" + name + " was not found.");
            }
            var storedMeta = (ObjectNode) stored.get("metadata");
            long storedVersion = storedMeta.path("version").asLong();
            var version = metadata.get("version");
            if (version != null && !version.isNull() && version.asLong() != storedVersion) {
                throw new OptimisticLockingFailureException("Version conflict on "
                    + scheme.groupVersionKind() + "/" + name + ": expected " + storedVersion
                    + " but was " + version.asLong());
            }
            metadata.set("creationTimestamp", storedMeta.get("creationTimestamp"));
            if (storedMeta.hasNonNull("deletionTimestamp")) {
                metadata.set("deletionTimestamp", storedMeta.get("deletionTimestamp"));
            }
            metadata.put("version", storedVersion);
            if (node.equals(stored)) {
                return result(extension, stored);
            }
            metadata.put("version", storedVersion + 1);
            checkUnique(scheme, objects, name, node);
            change = save(scheme, name, stored, node);
        }
        notifyWatchers(change);
        return result(extension, node);
    }

    private <E extends Extension> E doDelete(E extension) {
        var scheme = scheme(extension);
        var name = extension.getMetadata().getName();
        Change change;
        ObjectNode node;
        synchronized (store) {
            var stored = store.getOrDefault(scheme.groupVersionKind(), Map.of()).get(name);
            if (stored == null) {
                throw new NotFoundException(
                    "Extension " + scheme.groupVersionKind() + "/" + name + " was not found.");
            }
            // The caller's state is stored with the deletion mark, as an update stores it.
            node = toNode(extension, scheme);
            var metadata = (ObjectNode) node.get("metadata");
            var storedMeta = stored.get("metadata");
            metadata.set("creationTimestamp", storedMeta.get("creationTimestamp"));
            metadata.put("deletionTimestamp", storedMeta.hasNonNull("deletionTimestamp")
                ? storedMeta.get("deletionTimestamp").asText() : Instant.now().toString());
            metadata.put("version", storedMeta.path("version").asLong());
            if (node.equals(stored)) {
                // Already being deleted and nothing else changes: as with an update that changes
                // nothing, no new version and no event.
                return result(extension, stored);
            }
            metadata.put("version", storedMeta.path("version").asLong() + 1);
            change = save(scheme, name, stored, node);
        }
        notifyWatchers(change);
        return result(extension, node);
    }

    /**
     * Stores the new state, or removes the object once it is deleting and holds no finalizer.
     */
    private Change save(Scheme scheme, String name, ObjectNode before, ObjectNode after) {
        var metadata = after.get("metadata");
        var finalizers = metadata.get("finalizers");
        boolean removed = metadata.hasNonNull("deletionTimestamp")
            && (finalizers == null || finalizers.isNull() || finalizers.isEmpty());
        var objects = store.get(scheme.groupVersionKind());
        if (removed) {
            objects.remove(name);
        } else {
            objects.put(name, after);
        }
        return new Change(scheme.groupVersionKind(), name, convert(before, scheme.type()),
            convert(after, scheme.type()), removed);
    }

    private void checkUnique(Scheme scheme, Map<String, ObjectNode> objects, String name,
        ObjectNode node) {
        var uniques = schemeManager.indexSpecs(scheme.groupVersionKind()).stream()
            .filter(IndexSpec::isUnique).toList();
        if (uniques.isEmpty()) {
            return;
        }
        var extension = convert(node, scheme.type());
        for (var spec : uniques) {
            var value = indexValue(spec, extension);
            if (value == null) {
                continue;
            }
            for (var entry : objects.entrySet()) {
                if (!entry.getKey().equals(name) && Objects.equals(value,
                    indexValue(spec, convert(entry.getValue(), scheme.type())))) {
                    throw new DuplicateKeyException("Duplicate value '" + value + "' of unique index "
                        + spec.getName() + " on " + scheme.groupVersionKind());
                }
            }
        }
    }

    private void notifyWatchers(Change change) {
        for (var watcher : new ArrayList<>(watchers)) {
            try {
                watcher.accept(change);
            } catch (RuntimeException e) {
                log.warn("Watcher failed on {}/{}", change.gvk(), change.name(), e);
            }
        }
    }

    private static String randomSuffix() {
        var chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        var random = ThreadLocalRandom.current();
        var sb = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }
}
