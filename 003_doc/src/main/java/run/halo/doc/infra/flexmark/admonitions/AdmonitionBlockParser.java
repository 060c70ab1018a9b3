/*
 * Parses fenced admonition blocks that open with three colons, a type word and an optional title,
 * and close on a line of just three colons. The factory's tryStart recognizes the opening line and
 * creates one parser per block. Flexmark then calls tryContinue on each following line until the
 * closing marker appears. Meanwhile the block acts as a container, so its lines are parsed as
 * child Markdown. The properlyClosed flag is set only by the closing marker; it stops further
 * nesting and gates closeBlock.
 */
package run.halo.doc.infra.flexmark.admonitions;

import com.vladsch.flexmark.parser.block.AbstractBlockParser;
import com.vladsch.flexmark.parser.block.AbstractBlockParserFactory;
import com.vladsch.flexmark.parser.block.BlockContinue;
import com.vladsch.flexmark.parser.block.BlockParser;
import com.vladsch.flexmark.parser.block.BlockParserFactory;
import com.vladsch.flexmark.parser.block.BlockStart;
import com.vladsch.flexmark.parser.block.CustomBlockParserFactory;
import com.vladsch.flexmark.parser.block.MatchedBlockParser;
import com.vladsch.flexmark.parser.block.ParserState;
import com.vladsch.flexmark.util.ast.Block;
import com.vladsch.flexmark.util.data.DataHolder;
import com.vladsch.flexmark.util.sequence.BasedSequence;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;
import org.jspecify.annotations.NonNull;

public class AdmonitionBlockParser extends AbstractBlockParser {

    /**
     * Group 1 takes the type word and optional group 2 the rest of the line after whitespace.
     * ":::tip Read this" gives type "tip" and title "Read this", while ":::tip" leaves group 2
     * null.
     */
    private static final Pattern REGEX_BEGIN = Pattern.compile("^:::(\\w+)(?:\\s+(.*?))?$");
    /**
     * Only a line that is exactly three colons closes the block; a line such as "::: end" has
     * trailing text, so it stays inside as content.
     */
    private static final Pattern REGEX_END = Pattern.compile("^:::$");

    private final AdmonitionBlock block;
    /**
     * Set once the closing line is seen; canContain and closeBlock both read it.
     */
    private boolean properlyClosed = false;

    public AdmonitionBlockParser(BasedSequence type, BasedSequence title) {
        this.block = new AdmonitionBlock(type, title);
    }

    @Override
    public Block getBlock() {
        return block;
    }

    @Override
    public BlockContinue tryContinue(ParserState state) {
        var line = state.getLine();
        // Test for the end of the block
        Matcher m = REGEX_END.matcher(line);
        if (m.find()) {
            properlyClosed = true;
            return BlockContinue.finished();
        }
        // Any other line continues the block from the current index, leaving its text to child
        // parsers.
        return BlockContinue.atIndex(state.getIndex());
    }

    @Override
    public boolean canContain(ParserState state, BlockParser blockParser, Block block) {
        // Once the closing line has been seen, the block accepts no further children.
        return !properlyClosed;
    }

    @Override
    public boolean isContainer() {
        return true;
    }

    @Override
    public void closeBlock(ParserState state) {
        if (!properlyClosed) {
            // An unclosed block, such as one still open at the end of the document, skips setting
            // its source characters.
            return;
        }
        block.setCharsFromContent();
    }


    public static class Factory implements CustomBlockParserFactory {

        @Override
        public @NonNull BlockParserFactory apply(@NonNull DataHolder options) {
            return new AbstractBlockParserFactory(options) {
                @Override
                public BlockStart tryStart(
                        ParserState state,
                        MatchedBlockParser matchedBlockParser
                ) {
                    var line = state.getLine();

                    Matcher m = REGEX_BEGIN.matcher(line);
                    if (m.find()) {
                        var type = BasedSequence.of(m.group(1));
                        // Unknown types such as ":::caution" start nothing, so the line is parsed
                        // as ordinary text.
                        if (AdmonitionBlock.isInvalidType(type)) {
                            return BlockStart.none();
                        }

                        BasedSequence title;
                        if (m.groupCount() > 1 && m.group(2) != null) {
                            // The title is cut from the original line so it keeps its source
                            // position, whereas the type is a detached copy of the matched text.
                            title = line.subSequence(m.start(2), m.end(2));
                        } else {
                            title = BasedSequence.NULL;
                        }

                        var blockParser = new AdmonitionBlockParser(type, title);
                        // Starting at the line's end consumes the whole opening line, so the title
                        // is not parsed again as child content.
                        return BlockStart.of(blockParser).atIndex(line.length());
                    }
                    return BlockStart.none();
                }
            };
        }

        @Override
        public
        @Nullable
        Set<Class<?>> getAfterDependents() {
            return null;
        }

        @Override
        public
        @Nullable
        Set<Class<?>> getBeforeDependents() {
            return null;
        }

        @Override
        public boolean affectsGlobalScope() {
            return false;
        }
    }
}
