/*
 * Turns an uploaded ZIP page package into a code-mode PageDocument plus page properties. read
 * first rejects oversized input, then readEntries unzips it while limiting entry count, paths and
 * total uncompressed size, keeping only the four source files as strict UTF-8 text. read then
 * checks page.json for the expected format, version 1 and field types, validates title and
 * description through PageService, and builds the result. Every rejection is a 400
 * ResponseStatusException carrying a user-facing message.
 */
package run.halo.aipagebuilder.page;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

import run.halo.aipagebuilder.Json;
import run.halo.aipagebuilder.model.PageDocument;

import tools.jackson.databind.JsonNode;

final class PageArchive {

    static final String FORMAT = "ai-page-builder";
    /**
     * 4 × 1024 × 1024 = 4,194,304 bytes. The same limit applies to the compressed upload and to
     * the sum of the uncompressed entries.
     */
    static final int MAX_BYTES = 4 * 1024 * 1024;
    private static final Set<String> SOURCE_FILES =
        Set.of("page.json", "page.html", "styles.css", "script.js");

    private PageArchive() {}

    record Metadata(String format, int version, String title, String description,
        boolean themeLayout, boolean authorizeRequired) {}

    record ImportedPage(PageDocument document, String title, String description,
        boolean themeLayout, boolean authorizeRequired) {}

    static ImportedPage read(byte[] bytes) {
        // Checked before unzipping, so an oversized upload is never inflated.
        if (bytes.length > MAX_BYTES) {
            throw invalid("ZIP 文件不能超过 4 MB");
        }
        var files = readEntries(bytes);
        // All four names must be present; any extra entries are read and counted toward the size
        // limit but then dropped.
        if (!files.keySet().containsAll(SOURCE_FILES)) {
            throw invalid("页面包缺少 page.json、page.html、styles.css 或 script.js，请使用新版导出格式");
        }
        JsonNode metadata;
        try {
            var json = files.get("page.json");
            // The strict decoder keeps a leading U+FEFF byte order mark, so it is removed before
            // parsing.
            metadata = Json.fromJson(json.startsWith("\uFEFF") ? json.substring(1) : json, JsonNode.class);
        } catch (RuntimeException error) {
            throw invalid("page.json 不是有效的 JSON");
        }
        // Version must be an integral JSON number that fits in an int and equals 1. For example,
        // 1.0 or "1" fails this check.
        if (metadata == null
            || !metadata.isObject()
            || !FORMAT.equals(metadata.path("format").asString())
            || !metadata.path("version").isIntegralNumber()
            || !metadata.path("version").canConvertToInt()
            || metadata.path("version").intValue() != 1) {
            throw invalid("不支持的页面包格式或版本");
        }
        // Title must be a string and themeLayout a boolean. Description and authorizeRequired may
        // be absent or null, but otherwise must have the right type.
        if (!metadata.path("title").isString()
            || !metadata.path("themeLayout").isBoolean()
            || (metadata.hasNonNull("description") && !metadata.get("description").isString())
            || (metadata.hasNonNull("authorizeRequired")
                && !metadata.get("authorizeRequired").isBoolean())) {
            throw invalid("page.json 的页面信息无效");
        }

        // The page.html, styles.css and script.js texts are passed in that order.
        var document = new PageDocument(2, "code", null, null,
            files.get("page.html"), files.get("styles.css"), files.get("script.js"));
        var title = metadata.get("title").stringValue();
        // Yields null when description is missing or JSON null.
        var description = metadata.path("description").asString(null);
        PageService.validateProperties(title, description);
        // A missing or null authorizeRequired means false.
        var authorizeRequired = metadata.hasNonNull("authorizeRequired")
            && metadata.get("authorizeRequired").booleanValue();
        return new ImportedPage(document, title, description,
            metadata.get("themeLayout").booleanValue(), authorizeRequired);
    }

    private static Map<String, String> readEntries(byte[] bytes) {
        var files = new HashMap<String, String>();
        var names = new HashSet<String>();
        var total = 0;
        try (var zip = new ZipInputStream(new ByteArrayInputStream(bytes), StandardCharsets.UTF_8)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                var name = entry.getName();
                // Repeatedly strips "./", so "././page.json" becomes "page.json" before the
                // duplicate and path checks.
                while (name.startsWith("./")) {
                    name = name.substring(2);
                }
                // Size is checked before adding, so the 65th entry is rejected. Directories count
                // toward the limit. Names that match after normalisation, such as "page.json" and
                // "./page.json", count as duplicates.
                if (names.size() >= 64 || !names.add(name)) {
                    throw invalid("ZIP 文件条目过多或包含重复文件");
                }
                // Rejects absolute paths, backslashes, colons and any ".." segment.
                if (name.startsWith("/")
                    || name.contains("\\")
                    || name.contains(":")
                    || Arrays.asList(name.split("/")).contains("..")) {
                    throw invalid("ZIP 包含无效的文件路径");
                }
                // Reads at most the remaining budget plus one byte, so an overrun shows up without
                // inflating the whole entry. For example, with total at 4,194,000 it reads up to
                // 305 bytes, and a full read brings total to 4,194,305, which fails the next
                // check.
                var content = zip.readNBytes(MAX_BYTES - total + 1);
                total += content.length;
                if (total > MAX_BYTES) {
                    throw invalid("ZIP 解压后的总大小不能超过 4 MB");
                }
                if (SOURCE_FILES.contains(name) && !entry.isDirectory()) {
                    // 16384 bytes is 16 KB.
                    if ("page.json".equals(name) && content.length > 16384) {
                        throw invalid("page.json 不能超过 16 KB");
                    }
                    // REPORT makes invalid UTF-8 throw CharacterCodingException, an IOException,
                    // instead of inserting replacement characters.
                    var text = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(content))
                        .toString();
                    files.put(name, text);
                }
                zip.closeEntry();
            }
        } catch (IOException | IllegalArgumentException error) {
            // IOException covers corrupt archives and invalid text. IllegalArgumentException
            // covers ZipInputStream rejecting an entry name that is not valid UTF-8.
            throw invalid("ZIP 文件已损坏或内容不是有效的 UTF-8 文本");
        }
        return files;
    }

    /**
     * Returns rather than throws, so call sites write "throw invalid(...)" and the compiler sees
     * that control ends there.
     */
    private static ResponseStatusException invalid(String message) {
        return new ResponseStatusException(HttpStatus.BAD_REQUEST, message);
    }
}
