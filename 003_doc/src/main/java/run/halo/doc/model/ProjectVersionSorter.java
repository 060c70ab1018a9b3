/*
 * Orders a project's versions by arranging them into a parent/child tree and flattening it. The
 * constructor turns each version into a VersionNode keyed by its metadata name and parent version
 * name, builds root nodes through NaryTreeWalker.listToTree, sorts the roots newest first, and
 * keeps a name-to-version map. sortedVersions walks each root's subtree depth-first and maps the
 * visited names back to the original ProjectVersion objects.
 */
package run.halo.doc.model;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;

import org.springframework.util.Assert;

import run.halo.doc.extensions.ProjectVersion;
import run.halo.doc.utils.NaryTreeWalker;

public class ProjectVersionSorter {

    private final Map<String, ProjectVersion> nameVersionMap;
    private final List<VersionNode> treeNodes;

    public ProjectVersionSorter(List<ProjectVersion> versions) {
        // A null list fails here with IllegalArgumentException.
        Assert.notNull(versions, "Versions must not be null");
        var nodeList = versions.stream()
            .map(version -> new VersionNode(version.getMetadata().getName(),
                version.getSpec().getParentVersion(),
                version.getMetadata().getCreationTimestamp())
            )
            .toList();
        this.treeNodes = NaryTreeWalker.listToTree(nodeList);
        // Sorts the root list in place, newest creation time first, so the tree-building step must
        // hand back a modifiable list.
        this.treeNodes.sort(Comparator.comparing(VersionNode::getCreationTime).reversed());
        // Collectors.toMap throws IllegalStateException if two versions share a metadata name.
        this.nameVersionMap = versions.stream()
            .collect(Collectors.toMap(
                version -> version.getMetadata().getName(),
                Function.identity()
            ));
    }

    public static ProjectVersionSorter of(List<ProjectVersion> versions) {
        return new ProjectVersionSorter(versions);
    }

    /**
     * Each root's subtree is gathered into its own list and appended in root order, so no subtree
     * is interleaved with another.
     */
    static List<VersionNode> dfs(List<VersionNode> treeNodes) {
        var result = new ArrayList<VersionNode>();
        for (var versionNode : treeNodes) {
            var nodeVersions = new ArrayList<VersionNode>();
            dfs(versionNode, nodeVersions);
            result.addAll(nodeVersions);
        }
        return result;
    }

    static void dfs(VersionNode root, List<VersionNode> result) {
        if (root == null) {
            return;
        }
        // Inserting at index 0 reverses preorder: root A with children B (child D) and C yields
        // [A], [B,A], [D,B,A], then [C,D,B,A].
        result.add(0, root);
        for (var child : root.getChildren()) {
            dfs(child, result);
        }
    }

    public List<ProjectVersion> sortedVersions() {
        return dfs(treeNodes).stream()
            .map(NaryTreeWalker.TreeNode::getName)
            .map(nameVersionMap::get)
            .toList();
    }

    static class VersionNode extends NaryTreeWalker.TreeNode<VersionNode> {

        @Getter
        private final Instant creationTime;

        /**
         * Constructor of VersionNode.
         *
         * @param name the name of the version
         * @param parent the parent version name of the version
         * @param creationTime the creation time of the version, if null, use current time
         */
        public VersionNode(String name, String parent, Instant creationTime) {
            super(name, parent);
            // A missing timestamp becomes the current time, so such a version counts as the newest
            // root.
            this.creationTime = Objects.requireNonNullElse(creationTime, Instant.now());
        }
    }
}
