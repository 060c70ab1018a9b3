/*
 * Helpers for documentation tree nodes. copyDocTreeList clones a version's nodes under fresh
 * random names and keeps their parent links. buildRoutePathWithGivenVariables fills the fixed
 * route template from a variable map, and the permalink pair percent-encodes and decodes the
 * resulting path with UTF-8.
 */
package run.halo.doc.utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.util.UriUtils;

import run.halo.doc.extensions.DocTree;

import tools.jackson.databind.json.JsonMapper;

@UtilityClass
public class DocTreeUtils {
    /**
     * The names between braces are the keys that buildRoutePathWithGivenVariables looks up. Every
     * placeholder follows a slash, which the removal branch relies on.
     */
    public static final String ROUTE_PATTERN = "/docs/{projectSlug}/{versionSlug}/{docTreePath}";

    public static List<DocTree> copyDocTreeList(String newVersionName,
                                                List<DocTree> originalList) {
        // 创建一个源名称到目标名称的映射
        var nameMapping = new HashMap<String, String>();
        var copiedList = new ArrayList<DocTree>();

        // 第一步，先生成所有新名称
        for (var node : originalList) {
            var newName = generateNewName();
            nameMapping.put(node.getMetadata().getName(), newName);
        }

        // 第二步，复制所有新对象
        for (var originalNode : originalList) {
            // A parent outside the list has no mapping, so the copy gets a null parent.
            var newParentName = nameMapping.get(originalNode.getSpec().getParent());
            var newName = nameMapping.get(originalNode.getMetadata().getName());
            // Create a copy of the node.
            var newNode = JsonMapper.shared().convertValue(
                originalNode, DocTree.class);
            newNode.getMetadata().setName(newName);
            newNode.getSpec().setProjectVersionName(newVersionName);
            newNode.getSpec().setParent(newParentName);
            // Status is cleared so the copy carries none of the source node's state.
            newNode.setStatus(null);
            copiedList.add(newNode);
        }

        return copiedList;
    }

    public static String buildRoutePathWithGivenVariables(Map<String, String> pathVariables) {
        int pos = 0;
        var pattern = ROUTE_PATTERN;
        String match;
        // Each resolved placeholder is replaced in place, and the scan resumes just after the
        // inserted value. A blank or missing value removes the placeholder together with the slash
        // before it. Example: {projectSlug=p, versionSlug=v, docTreePath=a/b} gives /docs/p/v/a/b,
        // and a blank versionSlug gives /docs/p/a/b.
        while (pos < pattern.length()) {
            int start = pattern.indexOf('{', pos);
            if (start == -1) {
                break;
            }
            int end = pattern.indexOf('}', start);
            if (end == -1) {
                break;
            }

            String name = pattern.substring(start + 1, end);
            match = pathVariables.get(name);
            if (StringUtils.isNotBlank(match)) {
                pattern = pattern.substring(0, start)
                    + match
                    + pattern.substring(end + 1);
                pos = start + match.length();
            } else {
                // Drop the placeholder together with its leading slash
                pattern = pattern.substring(0, (start - 1))
                    + pattern.substring(end + 1);
            }
        }
        return pattern;
    }

    public static String encodePermalink(String routePath) {
        return UriUtils.encodePath(routePath, StandardCharsets.UTF_8);
    }

    /**
     * UriUtils.decode throws IllegalArgumentException on an invalid escape sequence, and the input
     * is then returned undecoded.
     */
    public static String decodePermalink(String permalink) {
        try {
            return UriUtils.decode(permalink, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return permalink;
        }
    }

    private static String generateNewName() {
        return UUID.randomUUID().toString();
    }
}
