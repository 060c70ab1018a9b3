/*
 * Drives the two-step archive import through the admin HTTP API. A review call posts zip bytes and
 * returns a verdict, findings and a reviewId. The import call posts bytes again with that reviewId
 * and a confirmed flag. The tests show that the import is tied to both the reviewed bytes and the
 * id. A middle verdict needs confirmed=true, and the worst verdict blocks both the import and any
 * later review of the same bytes.
 */
package run.halo.aipagebuilder.page;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.reactive.server.WebTestClient;

import run.halo.aipagebuilder.PluginTestSupport;

class ImportTest extends PluginTestSupport {

    @Test
    void reviewsThenImportsASafeArchive() {
        // script.js is empty here, leaving nothing in it to flag.
        var archive = archive("Imported", "<p>Imported body</p>", "p{color:blue}", "");
        var review = review(archive).expectStatus().isOk().expectBody(Map.class).returnResult()
                .getResponseBody();
        // A review with no findings echoes the title from page.json and returns the reviewId that
        // the import call must quote.
        assertThat(review).containsEntry("verdict", "safe").containsEntry("title", "Imported")
                .containsEntry("findings", List.of());
        var reviewId = (String) review.get("reviewId");
        // Other bytes than the reviewed ones are refused.
        importPage(archive("Imported", "<p>Changed</p>", "", ""), reviewId, false).expectStatus().isBadRequest();
        // An unknown reviewId is a bad request, not a not-found.
        importPage(archive, "no-such-review", false).expectStatus().isBadRequest();
        var imported = importPage(archive, reviewId, false).expectStatus().isOk().expectBody(Map.class)
                .returnResult().getResponseBody();
        // The import takes themeLayout from page.json and leaves the page without a slug and
        // unpublished.
        assertThat(page(imported)).containsEntry("title", "Imported").containsEntry("themeLayout", false)
                .containsEntry("slug", null).containsEntry("publishedRevision", null);
        assertThat(document(imported)).containsEntry("html", "<p>Imported body</p>")
                .containsEntry("css", "p{color:blue}");
    }

    @Test
    void suspiciousArchivesNeedConfirmationAndMaliciousOnesAreBlocked() {
        var suspicious = archive("Obfuscated", "<p>x</p>", "", "eval(atob(window.name));");
        var review = review(suspicious).expectStatus().isOk().expectBody(Map.class).returnResult()
                .getResponseBody();
        assertThat(review).containsEntry("verdict", "suspicious");
        // A script that decodes text and evaluates it yields a finding on script.js.
        assertThat((List<?>) review.get("findings")).first().asInstanceOf(
                org.assertj.core.api.InstanceOfAssertFactories.MAP)
                .containsEntry("file", "script.js").containsEntry("category", "obfuscation");
        // This verdict blocks the import with 422 until confirmed=true is sent for the same
        // reviewId, as the next line shows.
        importPage(suspicious, (String) review.get("reviewId"), false).expectStatus().isEqualTo(422);
        importPage(suspicious, (String) review.get("reviewId"), true).expectStatus().isOk();

        var malicious = archive("Steal", "<p>x</p>", "",
                "fetch('https://collector.test/?c=' + document.cookie);");
        var verdict = review(malicious).expectStatus().isOk().expectBody(Map.class).returnResult()
                .getResponseBody();
        assertThat(verdict).containsEntry("verdict", "malicious");
        // Reading cookies and sending them to another host earns the verdict malicious, which
        // confirmation cannot override.
        importPage(malicious, (String) verdict.get("reviewId"), true).expectStatus().isEqualTo(422);
        // A malicious verdict blocks reviewing the same bytes again.
        review(malicious).expectStatus().isEqualTo(422);
        // An archive without the source files is refused before any review.
        review(zip(Map.of("page.html", "<p>x</p>"))).expectStatus().isBadRequest();
    }

    private WebTestClient.ResponseSpec review(byte[] archive) {
        return admin().post().uri(API + "/pages/import/review").header("Content-Type", "application/zip")
                .bodyValue(archive).exchange();
    }

    private WebTestClient.ResponseSpec importPage(byte[] archive, String reviewId, boolean confirmed) {
        // reviewId is concatenated into the query without encoding, so any id passed here must
        // already be URL-safe.
        return admin().post().uri(API + "/pages/import?reviewId=" + reviewId + "&confirmed=" + confirmed)
                .header("Content-Type", "application/zip").bodyValue(archive).exchange();
    }

    private static byte[] archive(String title, String html, String css, String js) {
        // Insertion order fixes the order in which entries are written to the zip.
        var files = new LinkedHashMap<String, String>();
        // The title is spliced into the JSON without escaping, so it must not contain quotes or
        // backslashes.
        files.put("page.json", "{\"format\":\"ai-page-builder\",\"version\":1,\"title\":\"" + title
                + "\",\"themeLayout\":false}");
        files.put("page.html", html);
        files.put("styles.css", css);
        files.put("script.js", js);
        return zip(files);
    }

    private static byte[] zip(Map<String, String> files) {
        var bytes = new ByteArrayOutputStream();
        try (var zip = new ZipOutputStream(bytes)) {
            for (var file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        } catch (java.io.IOException e) {
            // Wrapped in an unchecked exception so callers need no throws clause.
            throw new IllegalStateException(e);
        }
        // Read only after try-with-resources has closed the ZipOutputStream, because closing
        // writes the central directory; bytes taken earlier would not form a complete archive.
        return bytes.toByteArray();
    }
}
