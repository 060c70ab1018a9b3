/*
 * Builds an in-memory ZIP of a page's saved draft for the export route. It holds page.json
 * metadata (format marker, version 1, title, description, layout, authorizeRequired), the raw body
 * HTML, CSS, JavaScript and a README. It adds index.html for local viewing together with a
 * normalize stylesheet and its license, both copied from the classpath folder static/.
 */
package run.halo.aipagebuilder.page;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jsoup.nodes.Entities;

import run.halo.aipagebuilder.Json;
import run.halo.aipagebuilder.model.PageDocument;

final class PageExport {
    /**
     * Each name serves as both the ZIP entry name and the classpath resource name, and index.html
     * links to NORMALIZE, so the href and the entry match.
     */
    private static final String NORMALIZE = "modern-normalize-3.0.1.css";
    private static final String NORMALIZE_LICENSE = "modern-normalize-3.0.1.LICENSE.txt";

    private PageExport() {
    }

    static byte[] zip(PageApi.PageDetail detail) {
        PageDocument document = detail.document();
        PageArchive.Metadata metadata = new PageArchive.Metadata(
                "ai-page-builder", 1, detail.page().title(), detail.page().description(),
                detail.page().themeLayout(), detail.page().authorizeRequired());
        // Only the title is escaped; the body HTML goes in as stored. The script tag is added only
        // for non-empty JavaScript, though script.js is written regardless.
        String html = "<!doctype html>\n<html lang=\"zh-CN\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>"
                + Entities.escape(detail.page().title())
                + "</title><link rel=\"stylesheet\" href=\"" + NORMALIZE + "\">"
                + "<link rel=\"stylesheet\" href=\"styles.css\"></head><body>\n"
                + document.html()
                + (document.js().isEmpty() ? "" : "\n<script src=\"script.js\"></script>")
                + "\n</body></html>\n";
        // Closing both streams is left to try-with-resources, after the bytes are taken.
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
             ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
            entry(zip, "page.json", Json.toJson(metadata));
            entry(zip, "page.html", document.html());
            entry(zip, "index.html", html);
            entry(zip, NORMALIZE, resource(NORMALIZE));
            entry(zip, NORMALIZE_LICENSE, resource(NORMALIZE_LICENSE));
            entry(zip, "styles.css", document.css());
            entry(zip, "script.js", document.js());
            entry(zip, "README.txt", """
                    AI Page Builder 页面源码导出

                    这是已保存草稿的 HTML/CSS/JavaScript，不含主题外壳、主题样式、附件文件、聊天或历史。
                    可在新建页面时导入此 ZIP，创建新的未发布草稿。
                    导入读取 page.json（format: ai-page-builder，version: 1）、page.html 正文、styles.css 和 script.js。
                    page.json 保存 title、description、themeLayout、authorizeRequired；成员列表不随包导出。index.html 仅用于本地预览，并引用 modern-normalize-3.0.1.css 作为渲染基线（许可证见 modern-normalize-3.0.1.LICENSE.txt）。
                    图片、字体、相对路径和主题变量可能需要原站点环境；离线使用前请调整资源地址。
                    主题亮暗根条件需由集成环境设置（如 html.dark），导出不会复制主题私有脚本。
                    script.js 在直接打开或部署此源码时会执行；Console 运行预览的 iframe 沙箱不随源码包提供。
                    """);
            // Writes the central directory; without it toByteArray would return an archive that is
            // cut short.
            zip.finish();
            return bytes.toByteArray();
        } catch (IOException error) {
            // Wraps I/O failures as unchecked, which the route's fromCallable turns into an error
            // signal.
            throw new IllegalStateException("页面导出失败", error);
        }
    }

    /**
     * Reads the whole resource as UTF-8 text and fails with the missing name if it is not on the
     * classpath.
     */
    private static String resource(String name) {
        try (InputStream input = PageExport.class.getClassLoader().getResourceAsStream("static/" + name)) {
            if (input == null) throw new IllegalStateException("缺少页面导出资源：" + name);
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException error) {
            throw new IllegalStateException("页面导出失败", error);
        }
    }

    /**
     * Writes one complete entry. A repeated name would make putNextEntry throw, so entry names in
     * zip must stay distinct.
     */
    private static void entry(ZipOutputStream zip, String name, String content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

}
