/*
 * Renders Markdown to HTML with a flexmark parser and renderer. Both are built once, at class
 * load, from one shared option set that enables tables, strikethrough and subscript, task lists,
 * autolinks, superscript, YAML front matter, footnotes and admonitions.
 */
package run.halo.doc.utils;

import com.vladsch.flexmark.ext.autolink.AutolinkExtension;
import com.vladsch.flexmark.ext.footnotes.FootnoteExtension;
import com.vladsch.flexmark.ext.gfm.strikethrough.StrikethroughSubscriptExtension;
import com.vladsch.flexmark.ext.gfm.tasklist.TaskListExtension;
import com.vladsch.flexmark.ext.superscript.SuperscriptExtension;
import com.vladsch.flexmark.ext.tables.TablesExtension;
import com.vladsch.flexmark.ext.yaml.front.matter.YamlFrontMatterExtension;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.ast.KeepType;
import com.vladsch.flexmark.util.data.MutableDataSet;

import java.util.Arrays;

import run.halo.doc.infra.flexmark.admonitions.AdmonitionExtension;

public class MarkdownUtils {

    private static final HtmlRenderer HTML_RENDERER;

    private static final Parser PARSER;

    static {
        // A reference defined more than once keeps its last definition, and headings get generated
        // ids written into the HTML. Short table rows get missing cells appended and long rows are
        // cut. Header and separator column counts must match, and column spans are off.
        var options = new MutableDataSet()
            .set(Parser.REFERENCES_KEEP, KeepType.LAST)
            .set(HtmlRenderer.INDENT_SIZE, 2)
            .set(HtmlRenderer.PERCENT_ENCODE_URLS, true)
            .set(HtmlRenderer.GENERATE_HEADER_ID, true)
            .set(HtmlRenderer.RENDER_HEADER_ID, true)
            .set(TablesExtension.COLUMN_SPANS, false)
            .set(TablesExtension.APPEND_MISSING_COLUMNS, true)
            .set(TablesExtension.DISCARD_EXTRA_COLUMNS, true)
            .set(TablesExtension.HEADER_SEPARATOR_COLUMN_MATCH, true)
            .set(Parser.EXTENSIONS, Arrays.asList(
                TablesExtension.create(),
                StrikethroughSubscriptExtension.create(),
                TaskListExtension.create(),
                AutolinkExtension.create(),
                SuperscriptExtension.create(),
                YamlFrontMatterExtension.create(),
                FootnoteExtension.create(),
                AdmonitionExtension.create()
            ))
            .toImmutable();
        PARSER = Parser.builder(options).build();
        HTML_RENDERER = HtmlRenderer.builder(options).build();
    }

    /**
     * The text is parsed into a flexmark node tree, and that tree is rendered by the renderer
     * built from the same options.
     */
    public static String renderMarkdown(String markdown) {
        var document = PARSER.parse(markdown);
        return HTML_RENDERER.render(document);
    }

}
