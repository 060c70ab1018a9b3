/*
 * Renders each AdmonitionBlock as nested divs. An outer div is classed by type and holds a heading
 * div and a content div. The heading shows the type's SVG icon and a title, and the content div
 * holds the block's rendered children. The renderer registers a single handler for AdmonitionBlock
 * and is created through its Factory.
 */
package run.halo.doc.infra.flexmark.admonitions;

import com.vladsch.flexmark.html.renderer.DelegatingNodeRendererFactory;
import com.vladsch.flexmark.html.renderer.NodeRenderer;
import com.vladsch.flexmark.html.renderer.NodeRenderingHandler;
import com.vladsch.flexmark.util.data.DataHolder;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.jspecify.annotations.NonNull;

public class AdmonitionNodeRenderer implements NodeRenderer {

    AdmonitionNodeRenderer(DataHolder options) {
    }

    @Override
    public Set<NodeRenderingHandler<?>> getNodeRenderingHandlers() {
        Set<NodeRenderingHandler<?>> set = new HashSet<>();
        set.add(new NodeRenderingHandler<>(AdmonitionBlock.class, admonitionBlockRenderer()));
        return set;
    }

    private NodeRenderingHandler.CustomNodeRenderer<AdmonitionBlock> admonitionBlockRenderer() {
        return (block, context, html) -> {
            html.line();
            // The class uses the type as written, so ":::Tip" yields "admonition admonition-Tip"
            // while the icon lookup below still finds TIP.
            html.withAttr().attr("class", "admonition admonition-" + block.getType())
                .tagIndent("div", () -> {
                    html.withAttr().attr("class", "admonition-heading")
                            .tagIndent("div", () -> {
                                html.withAttr().attr("class", "admonition-icon").tag("span", () -> {
                                    var type =
                                            AdmonitionBlock.TypeIcon.fromString(
                                                    block.getType().toString());
                                    // Raw output keeps the SVG markup unescaped; fromString gets
                                    // only types the parser already accepted through
                                    // isInvalidType.
                                    html.raw(type.getIcon());
                                });
                                // A blank or absent title falls back to the upper-cased type, so
                                // ":::note" with no title shows "NOTE"; text escapes the title
                                // before writing it.
                                html.text(
                                        StringUtils.defaultIfBlank(block.getTitle(),
                                                block.getType().toUpperCase()));
                            });
                    // The context renders the block's child Markdown nodes inside this content
                    // div.
                    html.withAttr().attr("class", "admonition-content")
                        .tagIndent("div", () -> context.renderChildren(block));
                });
                html.line();
        };
    }

    public static class Factory implements DelegatingNodeRendererFactory {
        @Override
        public @NonNull NodeRenderer apply(@NonNull DataHolder options) {
            return new AdmonitionNodeRenderer(options);
        }

        @Override
        public
        @Nullable
        Set<Class<?>> getDelegates() {
            return null;
        }
    }
}
