/*
 * Renders a flat list of nodes linked by parent id as a text tree with box-drawing connectors.
 * printTree groups nodes by parentId, then prints each node whose parentId is null as a top-level
 * entry. printNode writes one line per node and recurses into its children, growing the indent
 * prefix. The withDirFlag and withId switches append a marker for non-directory nodes or the node
 * id; children appear in input-list order.
 */
package run.halo.doc.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class TreePrinter {

    private List<Node> nodes;

    private boolean withId;

    private boolean withDirFlag;

    public TreePrinter(List<Node> nodes) {
        this.nodes = nodes;
    }

    public String printTree() {
        // 创建一个Map，键是父节点id，值是对应的子Node列表
        Map<String, List<Node>> map = new HashMap<>();

        // 填充Map
        for (Node node : nodes) {
            // HashMap accepts the null key, so root nodes are also grouped here, though roots are
            // picked by the second loop; nodes whose parentId matches no node id are never
            // printed.
            map.computeIfAbsent(node.parentId, k -> new ArrayList<>()).add(node);
        }

        // 构建顶层节点
        StringBuilder sb = new StringBuilder();
        for (Node node : nodes) {
            if (node.getParentId() == null) {
                printNode(sb, node, "", true, map);
            }
        }

        return sb.toString();
    }

    void printNode(StringBuilder sb, Node node, String prefix, boolean isTail,
        Map<String, List<Node>> map) {
        // 打印当前节点
        sb.append(prefix)
            .append(isTail ? "└── " : "├── ")
            .append(node.title);
        if (withDirFlag) {
            // Non-directory nodes get a trailing " *"; directories get nothing.
            sb.append(node.isDir ? "" : " *");
        }
        if (withId) {
            sb.append(" [id: ").append(node.id).append("]");
        }
        sb.append("\n");

        // 处理子节点
        List<Node> children = map.get(node.id);
        // A child's prefix adds four spaces below a last entry and "│   " otherwise. Example: root
        // R with children A, B prints "└── R", "    ├── A", "    └── B".
        if (children != null) {
            // All but the final child use the "├── " connector; the final one is printed next as
            // the tail.
            for (int i = 0; i < children.size() - 1; i++) {
                printNode(sb,
                    children.get(i), prefix + (isTail ? "    " : "│   "), false, map);
            }
            if (!children.isEmpty()) {
                printNode(sb,
                    children.get(children.size() - 1), prefix + (isTail ? "    " : "│   "), true,
                    map);
            }
        }
    }

    @Data
    @Accessors(chain = true)
    @Builder
    public static final class Node {
        private final String id;
        private final String title;
        private final boolean isDir;
        private final String parentId;
    }
}
