/*
 * Builds a forest from flat nodes that each name their parent, then walks it. listToTree links
 * children into their parents and returns the top nodes, which a walker holds for breadth-first
 * searches, root-to-node path lookups and in-place sorting. Static bfs and dfs flatten a forest
 * level by level or in pre-order. Nodes are shared and mutated: building refills each node's
 * children list, and sortBy reorders those lists.
 */
package run.halo.doc.utils;

import io.micrometer.common.util.StringUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NoArgsConstructor;

import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

/**
 * nodes holds only the top-level nodes; the rest are reached through children. sortBy sorts this
 * list in place, so it must be mutable by then.
 */
public record NaryTreeWalker<T extends NaryTreeWalker.TreeNode<T>>(List<T> nodes) {
    public NaryTreeWalker {
        Assert.notNull(nodes, "Nodes must not be null");
    }

    public static <T extends TreeNode<T>> NaryTreeWalker<T> of(List<T> nodes) {
        return new NaryTreeWalker<>(listToTree(nodes));
    }

    /**
     * The first pass clears every node's children, so rebuilding the same nodes adds no
     * duplicates. It also indexes nodes by non-blank name, and the first node wins for a repeated
     * name. The second pass attaches nodes in input order, and nodes with a blank or unknown
     * parent become top nodes. Example: A, B(parent A), C(parent X) gives tops [A, C] with B under
     * A.
     */
    public static <T extends TreeNode<T>> List<T> listToTree(List<T> nodes) {
        if (CollectionUtils.isEmpty(nodes)) {
            return Collections.emptyList();
        }

        Map<String, T> nodeMap = new HashMap<>();
        for (var node : nodes) {
            node.getChildren().clear();

            var name = node.getName();
            if (StringUtils.isNotBlank(name)) {
                nodeMap.putIfAbsent(name, node);
            }
        }

        var topNodes = new ArrayList<T>();
        for (var element : nodes) {
            var parent = element.getParent();
            if (StringUtils.isBlank(parent)) {
                topNodes.add(element);
                continue;
            }

            var parentNode = nodeMap.get(parent);
            if (parentNode == null) {
                topNodes.add(element);
                continue;
            }
            parentNode.addChild(element);
        }

        return topNodes;
    }

    public static <T extends TreeNode<T>> List<T> treeToList(List<T> treeNodes) {
        if (CollectionUtils.isEmpty(treeNodes)) {
            return List.of();
        }
        var list = new ArrayList<T>();
        bfs(treeNodes, list::add);
        return list;
    }

    /**
     * Each node goes to the consumer before its children are queued, so a consumer that reorders
     * children changes their visit order.
     */
    static <T extends TreeNode<T>> void bfs(List<T> treeNodes, Consumer<T> nodeConsumer) {
        if (treeNodes == null) {
            return;
        }

        var queue = new ArrayDeque<>(treeNodes);
        while (!queue.isEmpty()) {
            T node = queue.poll();
            nodeConsumer.accept(node);
            queue.addAll(node.getChildren());
        }
    }

    /**
     * This returns a list of tree nodes in depth-first order which is a pre-order traversal.
     *
     * @return list of tree nodes.
     */
    public static <T extends TreeNode<T>> List<T> dfs(List<T> treeNodes) {
        var result = new ArrayList<T>();
        dfs(treeNodes, result);
        return result;
    }

    private static <T extends TreeNode<T>> void dfs(List<T> nodes, List<T> result) {
        if (nodes == null) {
            return;
        }

        for (var node : nodes) {
            result.add(node);
            dfs(node.getChildren(), result);
        }
    }

    public List<T> treeToList() {
        return treeToList(nodes);
    }

    /**
     * It returns all children with parent name equal to given name, and returns empty otherwise.
     * The children will be empty when the node is found but has no children.
     */
    public List<T> findChildren(String name) {
        var result = new ArrayList<T>();
        var queue = new ArrayDeque<>(nodes);
        while (!queue.isEmpty()) {
            T node = queue.poll();
            if (node.getName().equals(name)) {
                result.addAll(node.getChildren());
                return result;
            }
            queue.addAll(node.getChildren());
        }
        return result;
    }

    public List<String> computeNodePath(String nodeToFind) {
        Assert.notNull(nodeToFind, "Node name to find must not be null");

        var nodePath = new ArrayList<String>();

        // A nameless virtual root lets one search cover all top nodes. Its null name keeps it out
        // of the path.
        var virtualRoot = new TreeNode<T>();
        for (var node : nodes) {
            virtualRoot.addChild(node);
        }

        // Example: for A over B over C, searching C gives [A, B, C]; an unknown name leaves the
        // list empty.
        findPath(virtualRoot, nodeToFind, nodePath);
        return nodePath;
    }

    @SuppressWarnings("unchecked")
    public List<T> computeNodePath(T nodeToFind) {
        Assert.notNull(nodeToFind, "Node to find must not be null");

        var nodePath = new ArrayList<TreeNode<T>>();

        var virtualRoot = new TreeNode<T>();
        for (var node : nodes) {
            virtualRoot.addChild(node);
        }

        findPath(virtualRoot, nodeToFind, nodePath);
        return nodePath.stream().map(node -> (T) node).collect(Collectors.toList());
    }

    /**
     * On the first match the target is appended, and each named ancestor is prepended as the
     * recursion unwinds. Failed branches return null without touching currPath.
     */
    List<TreeNode<T>> findPath(TreeNode<T> node, TreeNode<T> targetNode,
        List<TreeNode<T>> currPath) {
        if (targetNode.getName().equals(node.getName())) {
            currPath.add(targetNode);
            return currPath;
        }
        for (var child : node.children) {
            var path = findPath(child, targetNode, currPath);
            if (path != null && node.getName() != null) {
                path.add(0, node);
                return path;
            }
        }
        return null;
    }

    List<String> findPath(TreeNode<T> node, String targetName, List<String> currPath) {
        if (targetName.equals(node.getName())) {
            currPath.add(targetName);
            return currPath;
        }
        for (var child : node.children) {
            var path = findPath(child, targetName, currPath);
            if (path != null && node.getName() != null) {
                path.add(0, node.getName());
                return path;
            }
        }
        return null;
    }

    /**
     * Sorts every node's children, then the top-level list, and returns that same list.
     */
    public List<T> sortBy(Comparator<T> comparator) {
        bfs(nodes, node -> node.getChildren().sort(comparator));
        nodes.sort(comparator);
        return nodes;
    }

    @NoArgsConstructor
    public static class TreeNode<T extends TreeNode<T>> {
        @Getter
        protected final List<T> children = new ArrayList<>();

        @Getter
        private String name;

        @Getter
        private String parent;

        public TreeNode(String name, String parent) {
            this.name = name;
            this.parent = parent;
        }

        void addChild(T child) {
            children.add(child);
        }
    }
}
