/*
 * Resolves the active Halo theme from the "system" config map, falling back to "system-default",
 * and exposes that theme's templates directory in two ways: a style-context summary built by
 * ThemeContextExtractor, and paginated listing, reading and substring search of single source
 * files. The file operations check that the requested theme is still active both before and after
 * their blocking filesystem work, which runs on the bounded-elastic scheduler. User-supplied paths
 * go through sourcePath, which confines them to templates, rejects dot-prefixed segments and
 * symlinks, and allows only html, css and js. Every read stops at MAX_SOURCE_BYTES and records
 * whether the file was longer.
 */
package run.halo.aipagebuilder.theme;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import run.halo.aipagebuilder.Json;
import run.halo.aipagebuilder.content.ContentPolicy;
import run.halo.aipagebuilder.model.ThemeRef;
import run.halo.app.core.extension.Theme;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ReactiveExtensionClient;

import tools.jackson.databind.JsonNode;

/**
 * Reads the active Halo theme's rendering source into a bounded bundle.
 */
@Service
public class ThemeContextService {
    /**
     * Cap of 1 MiB on the bytes decoded from one source file. Readers ask for one byte more than
     * this, so a file of exactly this size can be told apart from a longer one.
     */
    public static final int MAX_SOURCE_BYTES = 1048576;
    private final ReactiveExtensionClient client;
    private final ThemeContextExtractor extractor;

    public ThemeContextService(ReactiveExtensionClient client, ContentPolicy contentPolicy) {
        this.client = client;
        // The extractor is built here from the injected content policy, so one instance is shared
        // by every call to extract.
        this.extractor = new ThemeContextExtractor(contentPolicy);
    }

    /**
     * A missing "system" map or a blank active name yields the FALLBACK context. A named theme
     * with no Theme object yields unavailable, and so does any error, including JSON parse
     * failures. "system-default" is consulted only when "system" exists but its theme group has no
     * "active" key; an explicit null there becomes "" and falls back directly.
     */
    public Mono<ThemeStyleContext> current() {
        return client.fetch(ConfigMap.class, "system")
            .flatMap(config -> activeName(config)
                .switchIfEmpty(Mono.defer(() -> client.fetch(ConfigMap.class, "system-default")
                    .flatMap(this::activeName))))
            .filter(name -> !name.isBlank())
            .flatMap(name -> client.fetch(Theme.class, name)
                .flatMap(theme -> Mono.fromCallable(() -> extract(theme))
                    .subscribeOn(Schedulers.boundedElastic()))
                .defaultIfEmpty(ThemeStyleContext.unavailable()))
            .defaultIfEmpty(new ThemeStyleContext(null, null, "FALLBACK", List.of(),
                List.of("没有已激活的主题，页面使用系统备用布局。"), ""))
            .onErrorReturn(ThemeStyleContext.unavailable());
    }

    /**
     * Uses the same lookup as current(), but an absent or blank name becomes an
     * IllegalStateException. Errors from activeName propagate unchanged.
     */
    public Mono<String> activeThemeName() {
        return client.fetch(ConfigMap.class, "system")
            .flatMap(config -> activeName(config)
                .switchIfEmpty(Mono.defer(() -> client.fetch(ConfigMap.class, "system-default")
                    .flatMap(this::activeName))))
            .filter(name -> !name.isBlank())
            .switchIfEmpty(Mono.error(new IllegalStateException("No active theme")));
    }

    /**
     * The display name is null when the theme has no spec. A missing theme, a missing Theme object
     * or any lookup error all give an empty Mono.
     */
    public Mono<ThemeRef> activeThemeIdentity() {
        return activeThemeName()
            .flatMap(name -> client.fetch(Theme.class, name)
                .map(theme -> new ThemeRef(name,
                    theme.getSpec() == null ? null : theme.getSpec().getDisplayName())))
            .onErrorResume(error -> Mono.empty());
    }

    public Mono<Map<String, Object>> listFiles(String themeName, String directory, int offset,
                                               int limit) {
        // Offsets are capped at 2,000 and pages at 100 entries before any theme or filesystem
        // access happens.
        if (offset < 0 || offset > 2_000 || limit < 1 || limit > 100) {
            return Mono.error(new IllegalArgumentException("Invalid file pagination"));
        }
        return withTheme(themeName, root -> {
            // A null directory means templates. sourcePath with file=false requires an existing
            // directory inside templates.
            Path folder = sourcePath(root, directory == null ? "templates" : directory, false);
            ArrayList<String> paths = new ArrayList<>();
            boolean scanTruncated;
            try (Stream<Path> walk = Files.walk(folder)) {
                var iterator = walk.iterator();
                int scanned = 0;
                // The post-increment check pulls at most 4,000 entries from the walk, and
                // directories and skipped files count toward that limit.
                while (iterator.hasNext() && scanned++ < 4_000) {
                    Path entry = iterator.next();
                    if (!Files.isRegularFile(entry) || !sourceExtension(entry.toString())) {
                        continue;
                    }
                    // The path is made relative to the theme root rather than to folder, so it
                    // begins with "templates/" as sourcePath requires. Backslashes are turned into
                    // slashes for Windows-style separators.
                    String relative = root.relativize(entry).toString().replace('\\', '/');
                    try {
                        // Each entry is re-validated as a file, so symlinks, dot-prefixed names
                        // and paths over 512 chars found by the walk are dropped.
                        sourcePath(root, relative, true);
                        paths.add(relative);
                    } catch (IOException | IllegalArgumentException ignored) {
                        // Entries rejected by sourcePath are left out of the listing.
                    }
                }
                // Checked after the loop, this is true only when the 4,000-entry limit stopped the
                // scan before the walk ran out.
                scanTruncated = iterator.hasNext();
            }
            paths.sort(Comparator.naturalOrder());
            // Clamping keeps subList in range. For example, offset 150 over 120 paths gives start
            // and end 120 and an empty page.
            int start = Math.min(offset, paths.size());
            int end = Math.min(start + limit, paths.size());
            String relative = root.relativize(folder).toString().replace('\\', '/');
            // truncated covers both an early stop of the scan and further pages beyond end;
            // scanTruncated reports only the scan.
            return Map.<String, Object>of("themeName", themeName, "path", relative,
                "items", paths.subList(start, end), "offset", offset, "limit", limit,
                "truncated", scanTruncated || end < paths.size(), "scanTruncated", scanTruncated,
                "summary", relative + " · 共 " + paths.size() + " 个文件");
        });
    }

    public Mono<Map<String, Object>> readFile(String themeName, String path, int offset, int limit) {
        // offset and limit count chars of the decoded text, not bytes. Each page holds at most
        // 16,384 chars.
        if (offset < 0 || offset > MAX_SOURCE_BYTES || limit < 1 || limit > 16_384) {
            return Mono.error(new IllegalArgumentException("Invalid source pagination"));
        }
        return withTheme(themeName, root -> {
            ThemeContextExtractor.SourceText read = readSource(root, path);
            String source = read.text();
            boolean byteTruncated = read.byteTruncated();
            // With a 40,000-char file, offset 0 and limit 16,384 give content 0..16384, nextOffset
            // 16,384 and truncated true.
            int start = Math.min(offset, source.length());
            int end = Math.min(start + limit, source.length());
            // The total-count wording is used only when the whole decoded text fits in one page
            // and the file was not cut at the byte cap.
            String summary = path + " · " + (start == 0 && !byteTruncated && end == source.length()
                ? "共 " + source.length() + " 字符"
                : "已读取 " + (end - start) + " / " + source.length() + " 字符");
            return Map.<String, Object>of("themeName", themeName, "path", path,
                "content", source.substring(start, end), "offset", offset, "limit", limit,
                "nextOffset", end, "truncated", byteTruncated || end < source.length(),
                "byteTruncated", byteTruncated, "summary", summary);
        });
    }

    /** Searches the bounded file prefix, not just the current page chunk. */
    public Mono<Map<String, Object>> searchFile(String themeName, String path, String query,
                                                int offset, int limit) {
        // The query must be 1 to 200 chars, and at most 20 matches are returned per call.
        if (query == null || query.isBlank() || query.length() > 200 || offset < 0
            || offset > MAX_SOURCE_BYTES || limit < 1 || limit > 20) {
            return Mono.error(new IllegalArgumentException("Invalid source search"));
        }
        return withTheme(themeName, root -> {
            ThemeContextExtractor.SourceText read = readSource(root, path);
            String source = read.text();
            ArrayList<Map<String, Object>> matches = new ArrayList<>();
            int cursor = Math.min(offset, source.length());
            // Search starts at offset in the decoded prefix. The cursor moves past each match, so
            // matches never overlap: "aa" in "aaaa" is found at 0 and 2.
            while (matches.size() < limit) {
                int index = source.indexOf(query, cursor);
                if (index < 0) {
                    break;
                }
                // The context window starts up to 128 chars before the match and spans at most 512
                // chars. A match at index 50 gives window 0..512, and one at 300 gives 172..684,
                // clamped to the text length.
                int start = Math.max(0, index - 128);
                // If the window would start on the low half of a surrogate pair, it moves back one
                // char to keep the pair whole. The end check below does the same for a high
                // surrogate at the end.
                if (start > 0 && Character.isLowSurrogate(source.charAt(start))) {
                    start--;
                }
                int end = Math.min(source.length(), start + 512);
                if (end < source.length() && Character.isHighSurrogate(source.charAt(end - 1))) {
                    end--;
                }
                matches.add(Map.<String, Object>of("offset", index, "start", start, "end", end,
                    "text", source.substring(start, end)));
                cursor = index + query.length();
            }
            // One more indexOf decides hasMore. When it is false, nextOffset jumps to the text
            // length, so a caller resuming from it finds nothing further.
            boolean hasMore = source.indexOf(query, cursor) >= 0;
            return Map.<String, Object>of("themeName", themeName, "path", path,
                "matches", matches, "nextOffset", hasMore ? cursor : source.length(),
                "hasMore", hasMore, "byteTruncated", read.byteTruncated(),
                "scannedCharacters", source.length(),
                "summary", path + " · " + matches.size() + " 处匹配"
                    + (read.byteTruncated() ? "（仅搜索文件前 1 MiB）" : ""));
        });
    }

    /**
     * The path is validated with file=true, then up to cap+1 bytes are read and the first cap
     * bytes are decoded as UTF-8. A multi-byte character cut at the boundary decodes to a
     * replacement character.
     */
    private static ThemeContextExtractor.SourceText readSource(Path root, String path)
        throws IOException {
        Path file = sourcePath(root, path, true);
        byte[] bytes;
        try (InputStream input = Files.newInputStream(file)) {
            bytes = input.readNBytes(MAX_SOURCE_BYTES + 1);
        }
        return new ThemeContextExtractor.SourceText(
            new String(bytes, 0, Math.min(bytes.length, MAX_SOURCE_BYTES),
                StandardCharsets.UTF_8), bytes.length > MAX_SOURCE_BYTES);
    }

    /**
     * The name must match the active theme before the read. The Theme must not be marked for
     * deletion and must have an absolute location. After the action finishes, the active name is
     * checked again, so a theme switch during the blocking IO turns the result into an "Active
     * theme changed" error.
     */
    private Mono<Map<String, Object>> withTheme(String name, SourceAction action) {
        return activeThemeName().filter(name::equals)
            .switchIfEmpty(Mono.error(new IllegalStateException("Active theme changed")))
            .flatMap(active -> client.fetch(Theme.class, active))
            .switchIfEmpty(Mono.error(new IllegalStateException("Active theme unavailable")))
            .flatMap(theme -> Mono.fromCallable(() -> {
                if (theme.getMetadata().getDeletionTimestamp() != null
                    || theme.getStatus() == null || theme.getStatus().getLocation() == null) {
                    throw new IllegalStateException("Active theme unavailable");
                }
                Path path = Path.of(theme.getStatus().getLocation());
                if (!path.isAbsolute()) {
                    throw new IllegalStateException("Invalid theme location");
                }
                // toRealPath resolves any links in the theme location, so the startsWith checks in
                // sourcePath compare real paths with a real root.
                return action.apply(path.toRealPath());
            }).subscribeOn(Schedulers.boundedElastic()))
            .flatMap(result -> activeThemeName().filter(name::equals)
                .switchIfEmpty(Mono.error(new IllegalStateException("Active theme changed")))
                .thenReturn(result));
    }

    @FunctionalInterface
    private interface SourceAction {
        /**
         * An IOException thrown here reaches the subscriber as an error signal through
         * Mono.fromCallable.
         */
        Map<String, Object> apply(Path root) throws IOException;
    }

    private static Path sourcePath(Path root, String relative, boolean file) throws IOException {
        // Cheap string checks run before any Path parsing or filesystem access.
        if (relative == null || relative.isBlank() || relative.length() > 512
            || relative.contains("\\") || relative.contains("\0")) {
            throw new IllegalArgumentException("Invalid source path");
        }
        Path path = Path.of(relative);
        // Path.startsWith compares whole name elements, so "templatesX/a.html" is rejected while
        // "templates" itself passes.
        if (path.isAbsolute() || !path.startsWith("templates")) {
            throw new IllegalArgumentException("Only templates sources are available");
        }
        for (Path segment : path) {
            // This rejects parent steps and hidden names such as ".git" at any depth.
            if ("..".equals(segment.toString()) || segment.toString().startsWith(".")) {
                throw new IllegalArgumentException("Invalid source path");
            }
        }
        // Each prefix from the root down to the target is checked without following links.
        // toRealPath below would otherwise follow a symlink silently.
        Path ancestor = root;
        for (Path segment : path) {
            ancestor = ancestor.resolve(segment);
            if (Files.isSymbolicLink(ancestor)) {
                throw new IllegalArgumentException("Source symlinks are unavailable");
            }
        }
        // toRealPath throws NoSuchFileException, an IOException, when the target does not exist.
        Path templates = root.resolve("templates").toRealPath();
        Path resolved = root.resolve(path).toRealPath();
        // The extension is checked on both the requested string and the resolved real path.
        if (!templates.startsWith(root) || !resolved.startsWith(templates)
            || (file && (!Files.isRegularFile(resolved) || !sourceExtension(relative)
                || !sourceExtension(resolved.toString())))
            || (!file && !Files.isDirectory(resolved))) {
            throw new IllegalArgumentException("Source path is unavailable");
        }
        return resolved;
    }

    private static boolean sourceExtension(String path) {
        // The suffix match is case-sensitive, so ".HTML" is not a source file.
        return path.endsWith(".html") || path.endsWith(".css") || path.endsWith(".js");
    }

    /**
     * A null return yields an empty Mono, which lets callers fall back. {"active":"earth"} gives
     * "earth", {"active":null} or a JSON null group gives "", {} gives empty, and a non-object
     * group or a non-string active value gives an error.
     */
    private Mono<String> activeName(ConfigMap config) {
        return Mono.fromCallable(() -> {
            String json = config.getData() == null ? null : config.getData().get("theme");
            if (json == null) return null;
            JsonNode group = Json.MAPPER.readTree(json);
            if (group.isNull()) return "";
            if (!group.isObject()) throw new IllegalArgumentException("Invalid theme group");
            if (!group.has("active")) return null;
            JsonNode active = group.get("active");
            if (active.isNull()) return "";
            if (!active.isString()) throw new IllegalArgumentException("Invalid active theme");
            return active.asString();
        });
    }

    /**
     * Missing status, layout or state gives UNAVAILABLE. Any state other than SUPPORTED is
     * returned with a fallback note. A blank or relative location gives unavailable(). Only a
     * SUPPORTED theme with an absolute location reaches the extractor.
     */
    private ThemeStyleContext extract(Theme theme) throws IOException {
        String name = theme.getMetadata().getName();
        String displayName = theme.getSpec() == null ? name : theme.getSpec().getDisplayName();
        Theme.ThemeStatus status = theme.getStatus();
        if (status == null || status.getPageLayout() == null
                || status.getPageLayout().getState() == null) {
            return new ThemeStyleContext(name, displayName, "UNAVAILABLE", List.of(),
                List.of("主题布局状态尚未就绪，不能确定基础样式。"), "");
        }
        // String.valueOf turns the layout state into text whatever its type.
        String state = String.valueOf(status.getPageLayout().getState());
        if (!"SUPPORTED".equals(state)) {
            return new ThemeStyleContext(name, displayName, state, List.of(),
                List.of("当前主题未提供有效页面布局，页面使用系统备用布局，不应依赖此主题的私有样式。"), "");
        }
        if (status.getLocation() == null || status.getLocation().isBlank()) {
            return ThemeStyleContext.unavailable();
        }
        Path declared = Path.of(status.getLocation());
        if (!declared.isAbsolute()) {
            return ThemeStyleContext.unavailable();
        }
        // A missing location directory throws here; current() maps that error to unavailable.
        Path root = declared.toRealPath();
        String pageTemplate = pageTemplate(root, theme);
        ThemeContextExtractor.Result result =
            extractor.extractSources(relative -> read(root, relative), name, pageTemplate);
        var notes = new java.util.ArrayList<String>(result.notes());
        notes.add("sources 包含已解析的布局与基础 CSS，contentSlot 描述页面挂载位置；未展开内容见 coverage。");
        notes.add("colorMode 描述静态提取的亮暗模式；动态设置值与模板表达式未执行。");
        // The content-slot note is added only when the extractor found a wrapper or content
        // classes.
        if (!result.contentSlot().wrapper().isEmpty()
                || !result.contentSlot().contentClasses().isEmpty()) {
            notes.add("已读取主题页面模板 " + result.contentSlot().template()
                + " 的正文容器，仅用于文章页参考，不是落地页必需的容器。");
        }
        return new ThemeStyleContext(name, displayName, state, result.sources(),
            notes, result.previewCss(), result.colorMode(), result.contentSlot(),
            result.uiStack(), result.coverage());
    }

    /**
     * Candidates are tried in order: page.html, post.html, then each custom page template, with
     * "templates/" prefixed when absent. The first that exists as a regular file wins.
     */
    private static String pageTemplate(Path root, Theme theme) {
        var candidates = new java.util.ArrayList<String>();
        candidates.add("templates/page.html");
        candidates.add("templates/post.html");
        Theme.CustomTemplates custom = theme.getSpec() == null ? null
            : theme.getSpec().getCustomTemplates();
        if (custom != null && custom.getPage() != null) {
            for (var descriptor : custom.getPage()) {
                String file = descriptor.getFile();
                if (file != null && !file.isBlank()) {
                    candidates.add(file.startsWith("templates/") ? file : "templates/" + file);
                }
            }
        }
        try {
            for (String candidate : candidates) {
                if (Files.isRegularFile(root.resolve(candidate))) {
                    return candidate;
                }
            }
        } catch (RuntimeException ignored) {
            return null;
        }
        return null;
    }

    /** Reads a theme-relative template source that resolves inside the templates directory. */
    static ThemeContextExtractor.SourceText read(Path root, String relative) {
        try {
            // Unlike sourcePath, this reader returns null for bad input instead of throwing, and
            // accepts only html and css.
            if (relative == null || relative.contains("\\") || relative.contains("\0")) {
                return null;
            }
            Path path = Path.of(relative);
            if (path.isAbsolute() || !relative.startsWith("templates/")
                || (!relative.endsWith(".html") && !relative.endsWith(".css"))) {
                return null;
            }
            for (Path segment : path) {
                if ("..".equals(segment.toString())) {
                    return null;
                }
            }
            // Containment is checked on real paths. A link is followed, but its target must still
            // lie inside the real templates directory.
            Path templates = root.resolve("templates").toRealPath();
            if (!templates.startsWith(root)) {
                return null;
            }
            Path file = root.resolve(path).toRealPath();
            if (!file.startsWith(templates) || !Files.isRegularFile(file)) {
                return null;
            }
            try (InputStream input = Files.newInputStream(file)) {
                byte[] bytes = input.readNBytes(MAX_SOURCE_BYTES + 1);
                // A file of exactly MAX_SOURCE_BYTES is returned whole and not flagged as
                // truncated.
                if (bytes.length <= MAX_SOURCE_BYTES) {
                    return new ThemeContextExtractor.SourceText(
                        new String(bytes, StandardCharsets.UTF_8), false);
                }
                String text = new String(bytes, 0, MAX_SOURCE_BYTES, StandardCharsets.UTF_8);
                // Truncated CSS is cut back to the last complete rule.
                return new ThemeContextExtractor.SourceText(
                    relative.endsWith(".css") ? cssPrefix(text) : text, true);
            }
        } catch (IOException | IllegalArgumentException error) {
            // Missing files and path errors give null and are not propagated.
            return null;
        }
    }

    /** Returns the longest prefix ending at a complete CSS rule, or an empty source. */
    private static String cssPrefix(String text) {
        // depth counts open braces outside comments and strings. lastRule holds the index of the
        // last '}' that brought depth back to zero.
        int depth = 0;
        int lastRule = -1;
        char quote = 0;
        boolean comment = false;
        int end = text.length();
        for (int index = 0; index < end; index++) {
            char current = text.charAt(index);
            // At the end of the text next is 0, which matches none of the two-char tokens.
            char next = index + 1 < end ? text.charAt(index + 1) : 0;
            if (comment) {
                if (current == '*' && next == '/') {
                    comment = false;
                    index++;
                }
                continue;
            }
            if (quote != 0) {
                // Inside a string a backslash skips the next char, so \" does not end the string.
                if (current == '\\') {
                    index++;
                } else if (current == quote) {
                    quote = 0;
                }
                continue;
            }
            // A bare backslash escapes the following character, so `\/*` does not open a comment.
            if (current == '\\') {
                index++;
            } else if (current == '/' && next == '*') {
                comment = true;
                index++;
            } else if (current == '"' || current == '\'') {
                quote = current;
            } else if (current == '{') {
                depth++;
            } else if (current == '}' && depth > 0 && --depth == 0) {
                lastRule = index;
            }
        }
        // "a{color:red}b{x" gives lastRule 11 and returns "a{color:red}". Text with no complete
        // top-level rule gives "".
        return lastRule < 0 ? "" : text.substring(0, lastRule + 1);
    }

}
