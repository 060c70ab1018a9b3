/*
 * Turns the DocTrees of one ProjectVersion into a read-only tree model. Validated copies go to a
 * builder that first finds parent cycles and sets aside every node in or under one. For the nodes
 * that remain it then derives effective parents, sorted children, language roots, slug paths and a
 * depth-first reading order. Results come out two ways: a projection with an entry for every input
 * node plus the issues found, and a per-page context with breadcrumbs, children, navigation roots
 * and previous/next links. The builder's steps share one issue list and each reads maps made by
 * earlier steps, so their order inside build matters.
 */
package run.halo.doc.topology;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

import run.halo.app.extension.MetadataUtil;
import run.halo.doc.extensions.DocTree;

/**
 * Immutable topology facts for one ProjectVersion.
 *
 * <p>This class is a pure domain analyzer. It does not query Extension resources,
 * persist repair state, render runtime DTOs, or call reconciliation services.
 */
public final class DocTreeTopology {

    /**
     * Sibling and root order used throughout: lower priority first, then older creation time with
     * missing timestamps last, then name. Names are unique after validation, so two distinct nodes
     * never compare equal and sorting never depends on input order.
     */
    private static final Comparator<SourceNode> NODE_ORDER =
        Comparator.comparingInt(SourceNode::priority)
            .thenComparing(SourceNode::creationTimestamp,
                Comparator.nullsLast(Comparator.naturalOrder()))
            .thenComparing(SourceNode::name);

    /**
     * Holds an entry for every input node, including cycle-isolated ones, plus the scope lists and
     * all issues.
     */
    private final TopologyProjection projection;
    /**
     * Keyed by name; only active nodes get a context, so names of cycle-isolated nodes are absent.
     */
    private final Map<String, PageContext> pagesByName;

    private DocTreeTopology(TopologyProjection projection,
        Map<String, PageContext> pagesByName) {
        this.projection = projection;
        this.pagesByName = Map.copyOf(pagesByName);
    }

    /**
     * Analyze all DocTrees for a ProjectVersion in one pure, deterministic pass.
     */
    public static DocTreeTopology analyze(String projectVersionName,
        Collection<DocTree> docTrees) {
        if (StringUtils.isBlank(projectVersionName)) {
            throw new IllegalArgumentException("ProjectVersion name must not be blank");
        }
        Objects.requireNonNull(docTrees, "DocTrees must not be null");
        // Validation fails fast with IllegalArgumentException on the first bad tree, before any
        // topology is built.
        Map<String, SourceNode> sources = validateAndCopy(projectVersionName, docTrees);
        return new Builder(sources).build();
    }

    /**
     * Empty for unknown names and for nodes set aside because they sit in or under a parent cycle.
     */
    public Optional<PageContext> page(String name) {
        return Optional.ofNullable(pagesByName.get(name));
    }

    public TopologyProjection projection() {
        return projection;
    }

    /**
     * Reduces each DocTree to a SourceNode. Every tree must have a name, a slug and a type, and
     * must point at the given ProjectVersion; a null element, a blank field or a different version
     * throws IllegalArgumentException.
     */
    private static Map<String, SourceNode> validateAndCopy(String projectVersionName,
        Collection<DocTree> docTrees) {
        var sources = new LinkedHashMap<String, SourceNode>();
        for (var docTree : docTrees) {
            if (docTree == null) {
                throw new IllegalArgumentException("DocTree must not be null");
            }
            var metadata = docTree.getMetadata();
            var spec = docTree.getSpec();
            if (metadata == null || StringUtils.isBlank(metadata.getName())) {
                throw new IllegalArgumentException("DocTree name must not be blank");
            }
            if (spec == null || StringUtils.isBlank(spec.getSlug())
                || spec.getType() == null) {
                throw new IllegalArgumentException(
                    "DocTree [%s] must have slug and type".formatted(metadata.getName()));
            }
            if (!projectVersionName.equals(spec.getProjectVersionName())) {
                throw new IllegalArgumentException(
                    "DocTree [%s] belongs to ProjectVersion [%s], expected [%s]"
                        .formatted(metadata.getName(), spec.getProjectVersionName(),
                            projectVersionName));
            }
            // A blank parent becomes null, so the node is treated as a root later. Only the exact
            // label value "true" marks a language root; any other value or a missing label counts
            // as false.
            var source = new SourceNode(metadata.getName(), spec.getTitle(), spec.getSlug(),
                spec.getType(), StringUtils.defaultIfBlank(spec.getParent(), null),
                spec.getPriority(), metadata.getCreationTimestamp(),
                "true".equals(MetadataUtil.nullSafeLabels(docTree)
                    .get("doc.halo.run/marked-as-language")));
            // putIfAbsent returns the earlier node when the name was already seen, so a second
            // tree with the same name aborts the whole analysis.
            if (sources.putIfAbsent(source.name(), source) != null) {
                throw new IllegalArgumentException(
                    "Duplicate DocTree name: " + source.name());
            }
        }
        // The LinkedHashMap keeps input order; cycle detection and the active set walk the map in
        // this order, which fixes the order of cycle issues.
        return Collections.unmodifiableMap(new LinkedHashMap<>(sources));
    }

    public record TopologyNode(
        String name,
        @Nullable String title,
        String slug,
        DocTree.Type type
    ) {
    }

    /**
     * Scope of a page: rootName is the language root at the top of its tree and language is that
     * root's slug; both are null for the default scope.
     */
    public record LanguageScope(
        @Nullable String rootName,
        @Nullable String language
    ) {

        public static final LanguageScope DEFAULT = new LanguageScope(null, null);

        /**
         * The builder always sets both fields together, from a language root's name and non-blank
         * slug, so testing rootName alone is enough.
         */
        public boolean isDefault() {
            return this.rootName == null;
        }
    }

    /**
     * ACTIVE nodes take part in paths, scopes and reading order; CYCLE_ISOLATED nodes are in a
     * parent cycle or below one and keep only their node data.
     */
    public enum Participation {
        ACTIVE,
        CYCLE_ISOLATED
    }

    /**
     * One row per input node. For an isolated node parentName, topologyPath and languageScope are
     * null, childNames is empty and readingIndex is -1; for an active node readingIndex is its
     * position in its own scope's reading order.
     */
    public record ProjectionEntry(
        TopologyNode node,
        Participation participation,
        @Nullable String parentName,
        List<String> childNames,
        @Nullable String topologyPath,
        @Nullable LanguageScope languageScope,
        int readingIndex
    ) {

        /**
         * List.copyOf takes an unmodifiable copy and rejects null elements.
         */
        public ProjectionEntry {
            childNames = List.copyOf(childNames);
        }
    }

    /**
     * rootNames are the tree roots in this scope in NODE_ORDER; pageNames is their depth-first
     * pre-order reading sequence, each parent before its children.
     */
    public record LanguageScopeProjection(
        LanguageScope scope,
        List<String> rootNames,
        List<String> pageNames
    ) {

        public LanguageScopeProjection {
            rootNames = List.copyOf(rootNames);
            pageNames = List.copyOf(pageNames);
        }

        /**
         * Empty when the scope has no pages, which happens for the default scope when every root
         * is a valid language root.
         */
        public Optional<String> firstPageName() {
            return pageNames.stream().findFirst();
        }
    }

    /**
     * pathConflicts repeats the PathConflict values that are also in issues, so callers can read
     * them without filtering by type.
     */
    public record TopologyProjection(
        List<ProjectionEntry> entries,
        List<LanguageScopeProjection> languageScopes,
        List<PathConflict> pathConflicts,
        List<TopologyIssue> issues
    ) {

        public TopologyProjection {
            entries = List.copyOf(entries);
            languageScopes = List.copyOf(languageScopes);
            pathConflicts = List.copyOf(pathConflicts);
            issues = List.copyOf(issues);
        }

        /**
         * Linear scan over entries; returns empty for a name with no entry.
         */
        public Optional<ProjectionEntry> entry(String name) {
            return entries.stream()
                .filter(entry -> entry.node().name().equals(name))
                .findFirst();
        }

        /**
         * Matches by record equality, so rootName and language must both agree;
         * LanguageScope.DEFAULT finds the default scope, which the builder always includes.
         */
        public Optional<LanguageScopeProjection> scope(LanguageScope scope) {
            return languageScopes.stream()
                .filter(item -> item.scope().equals(scope))
                .findFirst();
        }
    }

    /**
     * Crumbs run from the page's tree root down to and including the page itself; children are its
     * active children in NODE_ORDER; previous and next are its neighbours in its scope's reading
     * order and are empty at either end.
     */
    public record PageContext(
        TopologyNode current,
        String topologyPath,
        LanguageScope scope,
        List<TopologyNode> languageRoots,
        List<TopologyNode> navigationRoots,
        List<TopologyNode> crumbs,
        List<TopologyNode> children,
        Optional<TopologyNode> previous,
        Optional<TopologyNode> next
    ) {

        /**
         * previous and next must be Optional values, never null; a missing neighbour is
         * Optional.empty().
         */
        public PageContext {
            languageRoots = List.copyOf(languageRoots);
            navigationRoots = List.copyOf(navigationRoots);
            crumbs = List.copyOf(crumbs);
            children = List.copyOf(children);
            previous = Objects.requireNonNull(previous);
            next = Objects.requireNonNull(next);
        }
    }

    /**
     * Closed set of problem kinds; none of them stops analysis, they are collected and returned in
     * the projection.
     */
    public sealed interface TopologyIssue
        permits OrphanDocTree, CyclicDocTrees, InvalidLanguageRoot, PathConflict {
    }

    public record OrphanDocTree(String name, String missingParentName)
        implements TopologyIssue {
    }

    /**
     * cycleNames are the nodes whose parent links loop back on themselves; isolatedDescendantNames
     * are the other nodes whose parent chain leads into that loop.
     */
    public record CyclicDocTrees(
        Set<String> cycleNames,
        Set<String> isolatedDescendantNames
    ) implements TopologyIssue {

        public CyclicDocTrees {
            cycleNames = Set.copyOf(cycleNames);
            isolatedDescendantNames = Set.copyOf(isolatedDescendantNames);
        }
    }

    /**
     * NOT_ROOT is checked before NOT_TREE, so a marked node that is neither a root nor of type
     * TREE reports only NOT_ROOT.
     */
    public record InvalidLanguageRoot(String name, InvalidLanguageRoot.Reason reason)
        implements TopologyIssue {

        public enum Reason {
            NOT_ROOT,
            NOT_TREE
        }
    }

    /**
     * Two or more active nodes resolve to the same slash-joined slug path, for example two roots
     * that both have slug docs.
     */
    public record PathConflict(String topologyPath, Set<String> names)
        implements TopologyIssue {

        public PathConflict {
            names = Set.copyOf(names);
        }
    }

    /**
     * Validated, flattened copy of a DocTree; parentName is the raw link, which may name a tree
     * that does not exist or close a cycle.
     */
    private record SourceNode(
        String name,
        @Nullable String title,
        String slug,
        DocTree.Type type,
        @Nullable String parentName,
        int priority,
        @Nullable Instant creationTimestamp,
        boolean markedAsLanguage
    ) {

        TopologyNode toNode() {
            return new TopologyNode(name, title, slug, type);
        }
    }

    /**
     * Works out one topology per instance: build runs its steps once and the shared issues list
     * accumulates across them.
     */
    private static final class Builder {

        /**
         * Input nodes keyed by name in input order; only read here.
         */
        private final Map<String, SourceNode> sources;
        /**
         * Children grouped by raw parent name, including names that do not exist and links inside
         * cycles; used only to find everything below a cycle.
         */
        private final Map<String, List<SourceNode>> rawChildren;
        /**
         * Filled in step order: cycles, then orphans, then invalid language roots, then path
         * conflicts.
         */
        private final List<TopologyIssue> issues = new ArrayList<>();

        private Builder(Map<String, SourceNode> sources) {
            this.sources = sources;
            this.rawChildren = childrenByParent(sources.values());
        }

        private DocTreeTopology build() {
            var cycleGroups = findCycleGroups();
            // Every later step works on active names only, whose parent chains are therefore
            // finite and free of loops.
            var isolated = findIsolatedNodes(cycleGroups);
            // Keeps input order, so later loops over active visit names in that order.
            var active = sources.keySet()
                .stream()
                .filter(name -> !isolated.contains(name))
                .collect(Collectors.toCollection(LinkedHashSet::new));
            addCycleIssues(cycleGroups, isolated);

            // No active node has an isolated parent, because findIsolatedNodes follows all raw
            // children of isolated nodes; an active node's parent is therefore active or missing.
            var parentByName = effectiveParents(active);
            var childrenByName = activeChildren(active, parentByName);
            // Roots include orphans, whose missing parent was dropped in effectiveParents.
            var roots = sorted(active.stream()
                .filter(name -> parentByName.get(name) == null)
                .map(sources::get)
                .toList());
            // Runs after effectiveParents, since an orphan counts as a root and so can be a valid
            // language root.
            var languageRoots = validLanguageRoots(active, parentByName);
            var scopeByName = languageScopes(active, parentByName, languageRoots);
            var pathByName = topologyPaths(active, parentByName);
            var scopeProjections = scopeProjections(roots, childrenByName, languageRoots,
                scopeByName);
            // Each active node lies under exactly one root and each root feeds exactly one scope,
            // so every active name gets one index and none is overwritten.
            var readingIndexByName = readingIndexes(scopeProjections);
            var conflicts = pathConflicts(pathByName);
            this.issues.addAll(conflicts);

            // Entries cover all inputs and are sorted by name, independent of input order.
            var entries = sources.values()
                .stream()
                .sorted(Comparator.comparing(SourceNode::name))
                .map(source -> {
                    if (isolated.contains(source.name())) {
                        return new ProjectionEntry(source.toNode(),
                            Participation.CYCLE_ISOLATED, null, List.of(), null, null, -1);
                    }
                    return new ProjectionEntry(source.toNode(), Participation.ACTIVE,
                        parentByName.get(source.name()),
                        childrenByName.getOrDefault(source.name(), List.of()).stream()
                            .map(SourceNode::name)
                            .toList(),
                        pathByName.get(source.name()), scopeByName.get(source.name()),
                        readingIndexByName.get(source.name()));
                })
                .toList();

            var projection = new TopologyProjection(entries, scopeProjections, conflicts,
                this.issues);
            return new DocTreeTopology(projection, pageContexts(active, parentByName,
                childrenByName, languageRoots, scopeByName, pathByName, scopeProjections,
                readingIndexByName));
        }

        /**
         * Maps each active name to its parent, or to null for a root. A parent name not among the
         * inputs makes the node a root and records an OrphanDocTree; nodes are visited by name, so
         * orphan issues come out in name order.
         */
        private Map<String, String> effectiveParents(Set<String> active) {
            var result = new HashMap<String, String>();
            sources.values()
                .stream()
                .sorted(Comparator.comparing(SourceNode::name))
                .filter(source -> active.contains(source.name()))
                .forEach(source -> {
                    var parent = source.parentName();
                    if (parent == null) {
                        result.put(source.name(), null);
                    } else if (!sources.containsKey(parent)) {
                        result.put(source.name(), null);
                        this.issues.add(new OrphanDocTree(source.name(), parent));
                    } else {
                        result.put(source.name(), parent);
                    }
                });
            return result;
        }

        /**
         * Groups active names under their effective parent; roots appear in no child list. Each
         * list is then sorted with NODE_ORDER, which sets sibling reading order.
         */
        private Map<String, List<SourceNode>> activeChildren(Set<String> active,
            Map<String, String> parentByName) {
            var result = new HashMap<String, List<SourceNode>>();
            for (var name : active) {
                var parent = parentByName.get(name);
                if (parent != null) {
                    result.computeIfAbsent(parent, ignored -> new ArrayList<>())
                        .add(sources.get(name));
                }
            }
            result.replaceAll((ignored, children) -> sorted(children));
            return result;
        }

        /**
         * Visits marked active nodes in NODE_ORDER, so valid roots and issues both come out in
         * that order. A valid language root must be a root and of type TREE.
         */
        private Set<String> validLanguageRoots(Set<String> active,
            Map<String, String> parentByName) {
            var result = new LinkedHashSet<String>();
            sources.values()
                .stream()
                .sorted(NODE_ORDER)
                .filter(source -> active.contains(source.name()) && source.markedAsLanguage())
                .forEach(source -> {
                    if (parentByName.get(source.name()) != null) {
                        this.issues.add(new InvalidLanguageRoot(source.name(),
                            InvalidLanguageRoot.Reason.NOT_ROOT));
                    } else if (source.type() != DocTree.Type.TREE) {
                        this.issues.add(new InvalidLanguageRoot(source.name(),
                            InvalidLanguageRoot.Reason.NOT_TREE));
                    } else {
                        result.add(source.name());
                    }
                });
            return result;
        }

        /**
         * Walks up effective parents to the first valid language root. Because valid language
         * roots have no parent, that is always the node's tree root; for example every page under
         * a language root with name en and slug en gets LanguageScope(en, en), and pages under any
         * other root get DEFAULT.
         */
        private Map<String, LanguageScope> languageScopes(Set<String> active,
            Map<String, String> parentByName, Set<String> languageRoots) {
            var result = new HashMap<String, LanguageScope>();
            for (var name : active) {
                var scope = LanguageScope.DEFAULT;
                var cursor = name;
                // Ends because active parent chains contain no cycle.
                while (cursor != null) {
                    if (languageRoots.contains(cursor)) {
                        var root = sources.get(cursor);
                        scope = new LanguageScope(root.name(), root.slug());
                        break;
                    }
                    cursor = parentByName.get(cursor);
                }
                result.put(name, scope);
            }
            return result;
        }

        /**
         * Joins slugs from root to node with "/", for example root slug guide and child slug
         * install give guide/install.
         */
        private Map<String, String> topologyPaths(Set<String> active,
            Map<String, String> parentByName) {
            var result = new HashMap<String, String>();
            for (var name : active) {
                computePath(name, parentByName, result);
            }
            return result;
        }

        /**
         * Memoised recursion: a parent's path is computed once and reused by all its descendants.
         * Depth equals tree depth, and it ends because active chains are acyclic.
         */
        private String computePath(String name, Map<String, String> parentByName,
            Map<String, String> cache) {
            if (cache.containsKey(name)) {
                return cache.get(name);
            }
            var source = sources.get(name);
            var parent = parentByName.get(name);
            var path = parent == null ? source.slug()
                : computePath(parent, parentByName, cache) + "/" + source.slug();
            cache.put(name, path);
            return path;
        }

        /**
         * The default scope always comes first and covers every non-language root; each valid
         * language root then gets its own scope, in root order, whose only root is itself.
         */
        private List<LanguageScopeProjection> scopeProjections(List<SourceNode> roots,
            Map<String, List<SourceNode>> childrenByName, Set<String> languageRoots,
            Map<String, LanguageScope> scopeByName) {
            var result = new ArrayList<LanguageScopeProjection>();
            var defaultRoots = roots.stream()
                .filter(root -> !languageRoots.contains(root.name()))
                .toList();
            result.add(new LanguageScopeProjection(LanguageScope.DEFAULT,
                defaultRoots.stream().map(SourceNode::name).toList(),
                depthFirst(defaultRoots, childrenByName)));

            roots.stream()
                .filter(root -> languageRoots.contains(root.name()))
                .forEach(root -> {
                    var scope = scopeByName.get(root.name());
                    result.add(new LanguageScopeProjection(scope, List.of(root.name()),
                        depthFirst(List.of(root), childrenByName)));
                });
            return result;
        }

        /**
         * Indexes restart at zero in each scope, so readingIndex is only comparable between nodes
         * of the same scope.
         */
        private Map<String, Integer> readingIndexes(List<LanguageScopeProjection> scopeProjections) {
            var result = new HashMap<String, Integer>();
            for (var scope : scopeProjections) {
                for (int i = 0; i < scope.pageNames().size(); i++) {
                    result.put(scope.pageNames().get(i), i);
                }
            }
            return result;
        }

        /**
         * Groups active names by path, keeps groups with more than one name and sorts them by
         * path. A conflict changes nothing else: each node keeps its path and context.
         */
        private List<PathConflict> pathConflicts(Map<String, String> pathByName) {
            return pathByName.entrySet()
                .stream()
                .collect(Collectors.groupingBy(Map.Entry::getValue, LinkedHashMap::new,
                    Collectors.mapping(Map.Entry::getKey,
                        Collectors.toCollection(LinkedHashSet::new))))
                .entrySet()
                .stream()
                .filter(entry -> entry.getValue().size() > 1)
                .sorted(Map.Entry.comparingByKey())
                .map(entry -> new PathConflict(entry.getKey(), entry.getValue()))
                .toList();
        }

        /**
         * Builds a context for every active node from the maps computed earlier; it adds no
         * issues.
         */
        private Map<String, PageContext> pageContexts(Set<String> active,
            Map<String, String> parentByName, Map<String, List<SourceNode>> childrenByName,
            Set<String> languageRoots, Map<String, LanguageScope> scopeByName,
            Map<String, String> pathByName, List<LanguageScopeProjection> scopeProjections,
            Map<String, Integer> readingIndexByName) {
            var result = new HashMap<String, PageContext>();
            // The same list for every page: all valid language roots in NODE_ORDER, whatever scope
            // the page is in.
            var languageRootNodes = languageRoots.stream()
                .map(sources::get)
                .sorted(NODE_ORDER)
                .map(SourceNode::toNode)
                .toList();
            // toMap throws on equal keys, but scopes differ by root name and there is one default
            // scope, so keys are unique.
            var scopeProjectionByScope = scopeProjections.stream()
                .collect(Collectors.toMap(LanguageScopeProjection::scope,
                    Function.identity()));

            for (var name : active) {
                var source = sources.get(name);
                var scope = scopeByName.get(name);
                var scopeProjection = scopeProjectionByScope.get(scope);
                var pageNames = scopeProjection.pageNames();
                var index = readingIndexByName.get(name);
                // Neighbours come from the scope's pre-order list, so the previous page of a first
                // child is its parent; with roots A (child A1) and B the order is A, A1, B and
                // next of A1 is B.
                var previous = index > 0
                    ? Optional.of(sources.get(pageNames.get(index - 1)).toNode())
                    : Optional.<TopologyNode>empty();
                var next = index + 1 < pageNames.size()
                    ? Optional.of(sources.get(pageNames.get(index + 1)).toNode())
                    : Optional.<TopologyNode>empty();
                // Default-scope pages navigate among all default roots; pages in a language scope
                // navigate among the children of their language root, so that root is not itself a
                // navigation entry.
                var navigationRootNames = scope.isDefault()
                    ? scopeProjection.rootNames()
                    : childrenByName.getOrDefault(scope.rootName(), List.of()).stream()
                        .map(SourceNode::name)
                        .toList();
                result.put(name, new PageContext(source.toNode(), pathByName.get(name), scope,
                    languageRootNodes, nodes(navigationRootNames),
                    nodes(ancestorNames(name, parentByName)),
                    childrenByName.getOrDefault(name, List.of()).stream()
                        .map(SourceNode::toNode)
                        .toList(),
                    previous, next));
            }
            return result;
        }

        /**
         * Returns names root first, ending with the given name itself; for root docs, child a and
         * grandchild b it gives [docs, a, b] for b.
         */
        private List<String> ancestorNames(String name, Map<String, String> parentByName) {
            var names = new ArrayList<String>();
            var cursor = name;
            while (cursor != null) {
                names.add(0, cursor);
                cursor = parentByName.get(cursor);
            }
            return names;
        }

        private List<TopologyNode> nodes(List<String> names) {
            return names.stream()
                .map(sources::get)
                .map(SourceNode::toNode)
                .toList();
        }

        /**
         * Walks each unvisited node's raw parent chain, remembering each name's position in the
         * current walk. Meeting a name already in this walk closes a cycle made of the names from
         * its first position on: A to B to C to B yields {B, C}, and a tree that is its own parent
         * yields {A}. A walk also stops at a null or missing parent or at a name finished by an
         * earlier walk, whose cycle was already recorded.
         */
        private List<Set<String>> findCycleGroups() {
            var processed = new HashSet<String>();
            var cycles = new ArrayList<Set<String>>();
            for (var start : sources.keySet()) {
                if (processed.contains(start)) {
                    continue;
                }
                var path = new ArrayList<String>();
                var position = new HashMap<String, Integer>();
                var cursor = start;
                while (cursor != null && sources.containsKey(cursor)
                    && !processed.contains(cursor)) {
                    var existing = position.putIfAbsent(cursor, path.size());
                    if (existing != null) {
                        cycles.add(new LinkedHashSet<>(path.subList(existing, path.size())));
                        break;
                    }
                    path.add(cursor);
                    cursor = sources.get(cursor).parentName();
                }
                // Marking the whole walk stops later starts from walking it again and from
                // recording the same cycle twice.
                processed.addAll(path);
            }
            return cycles;
        }

        /**
         * Breadth-first over raw children from each cycle's members, so every node whose parent
         * chain leads into a cycle is isolated, not just the loop itself.
         */
        private Set<String> findIsolatedNodes(List<Set<String>> cycleGroups) {
            var isolated = new LinkedHashSet<String>();
            for (var cycle : cycleGroups) {
                var queue = new ArrayDeque<String>(cycle);
                while (!queue.isEmpty()) {
                    var name = queue.remove();
                    // add returns false for names already reached, which stops the walk from going
                    // round the loop again.
                    if (!isolated.add(name)) {
                        continue;
                    }
                    rawChildren.getOrDefault(name, List.of()).stream()
                        .map(SourceNode::name)
                        .forEach(queue::add);
                }
            }
            return isolated;
        }

        /**
         * One issue per cycle, in detection order. Each isolated node outside a cycle is listed
         * under the one cycle its parent chain reaches.
         */
        private void addCycleIssues(List<Set<String>> cycleGroups, Set<String> isolated) {
            for (var cycle : cycleGroups) {
                var descendants = isolated.stream()
                    .filter(name -> !cycle.contains(name) && reachesCycle(name, cycle))
                    .collect(Collectors.toCollection(LinkedHashSet::new));
                this.issues.add(new CyclicDocTrees(cycle, descendants));
            }
        }

        /**
         * Follows raw parent links until it meets the cycle, a null or missing parent, or a name
         * seen before; the seen set stops a walk that enters a different loop.
         */
        private boolean reachesCycle(String name, Set<String> cycle) {
            var seen = new HashSet<String>();
            var cursor = name;
            while (cursor != null && seen.add(cursor)) {
                if (cycle.contains(cursor)) {
                    return true;
                }
                var source = sources.get(cursor);
                cursor = source == null ? null : source.parentName();
            }
            return false;
        }

        /**
         * Raw grouping by parentName, built before any link is checked, so it includes children of
         * missing parents and of nodes in cycles.
         */
        private static Map<String, List<SourceNode>> childrenByParent(
            Collection<SourceNode> sources) {
            var result = new HashMap<String, List<SourceNode>>();
            for (var source : sources) {
                if (source.parentName() != null) {
                    result.computeIfAbsent(source.parentName(), ignored -> new ArrayList<>())
                        .add(source);
                }
            }
            return result;
        }

        private static List<SourceNode> sorted(Collection<SourceNode> nodes) {
            return nodes.stream().sorted(NODE_ORDER).toList();
        }

        /**
         * Pre-order traversal: each node is listed before its children, children in their already
         * sorted order and roots in the order given; recursion depth equals tree depth.
         */
        private static List<String> depthFirst(List<SourceNode> roots,
            Map<String, List<SourceNode>> childrenByName) {
            var result = new ArrayList<String>();
            for (var root : roots) {
                depthFirst(root, childrenByName, result);
            }
            return result;
        }

        private static void depthFirst(SourceNode node,
            Map<String, List<SourceNode>> childrenByName, List<String> result) {
            result.add(node.name());
            for (var child : childrenByName.getOrDefault(node.name(), List.of())) {
                depthFirst(child, childrenByName, result);
            }
        }
    }
}
