/*
 * Plugs admonition support into flexmark. It registers the block parser factory on the parser and
 * the node renderer factory on the HTML renderer. Both are needed, since the parser creates
 * AdmonitionBlock nodes and only this renderer writes them as HTML.
 */
package run.halo.doc.infra.flexmark.admonitions;

import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.data.MutableDataHolder;
import com.vladsch.flexmark.util.misc.Extension;

import org.jetbrains.annotations.NotNull;
import org.jspecify.annotations.NonNull;

public class AdmonitionExtension
        implements Parser.ParserExtension, HtmlRenderer.HtmlRendererExtension {

    /**
     * Private, so instances come only from create(), which returns the object typed as flexmark's
     * Extension for use in an extensions list.
     */
    private AdmonitionExtension() {
    }

    public static Extension create() {
        return new AdmonitionExtension();
    }

    @Override
    public void extend(Parser.Builder parserBuilder) {
        parserBuilder.customBlockParserFactory(new AdmonitionBlockParser.Factory());
    }

    @Override
    public void extend(@NotNull HtmlRenderer.Builder builder, @NonNull String format) {
        builder.nodeRendererFactory(new AdmonitionNodeRenderer.Factory());
    }

    @Override
    public void parserOptions(MutableDataHolder options) {
        // do nothing
    }

    @Override
    public void rendererOptions(@NonNull MutableDataHolder options) {
        // do nothing
    }
}
