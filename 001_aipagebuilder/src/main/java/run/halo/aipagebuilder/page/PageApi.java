/*
 * Declares the request and response records exchanged by the page endpoints, grouped under one
 * non-instantiable holder class. Each record carries OpenAPI schema annotations that declare
 * required properties, nullable fields, slug patterns, length limits and allowed string values.
 * Several records add a shorter constructor that passes null for a trailing theme field, so
 * callers without theme data need not supply it. ImportReview is the value that ImportReviewStore
 * keeps by review id, and its verdict and expiry decide whether an archive hash is recorded as
 * malicious.
 */
package run.halo.aipagebuilder.page;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;
import java.util.List;

import run.halo.aipagebuilder.content.ContentPolicy;
import run.halo.aipagebuilder.model.PageDocument;
import run.halo.aipagebuilder.model.ThemePage;
import run.halo.aipagebuilder.model.ThemeRef;

public final class PageApi {
    private PageApi() {}
    /**
     * The slug pattern accepts lowercase alphanumeric words joined by single hyphens, in one or
     * more slash-separated segments. For example "docs/getting-started" matches, while "Docs",
     * "a--b", "-a" and "a/" do not.
     */
    @Schema(name = "CreatePageRequest", requiredProperties = "title")
    public record CreatePageRequest(
        @Schema(nullable = true, pattern = "^[a-z0-9]+(?:-[a-z0-9]+)*(?:/[a-z0-9]+(?:-[a-z0-9]+)*)*$",
            maxLength = 200)
        String slug,
        String title,
        @Schema(nullable = true, description = "Whether to reuse the theme layout; defaults to true")
        Boolean themeLayout) {
        /**
         * Leaves themeLayout null, which the schema documents as meaning true.
         */
        public CreatePageRequest(String slug, String title) {
            this(slug, title, null);
        }
    }
    /**
     * Only version and title are required; a null slug is allowed by the schema.
     */
    @Schema(name = "ClonePageRequest", requiredProperties = {"version", "title"})
    public record ClonePageRequest(
        Long version,
        @Schema(nullable = true, pattern = "^[a-z0-9]+(?:-[a-z0-9]+)*(?:/[a-z0-9]+(?:-[a-z0-9]+)*)*$",
            maxLength = 200)
        String slug,
        String title) {}
    /**
     * Title and description limits come from ContentPolicy, so the schema stays in step with the
     * limits that class defines.
     */
    @Schema(name = "UpdatePagePropertiesRequest", requiredProperties = "version",
        description = "Page properties take effect immediately. Omitted fields remain unchanged.")
    public record UpdatePagePropertiesRequest(
        Long version,
        @Schema(maxLength = ContentPolicy.MAX_TITLE) String title,
        @Schema(maxLength = ContentPolicy.MAX_DESCRIPTION) String description,
        @Schema(pattern = "^[a-z0-9]+(?:-[a-z0-9]+)*(?:/[a-z0-9]+(?:-[a-z0-9]+)*)*$", maxLength = 200)
        String slug,
        Boolean themeLayout,
        Boolean authorizeRequired,
        @Schema(nullable = true, description = "Users and roles allowed to read a restricted page")
        java.util.List<ThemePage.PageMember> members) {}
    @Schema(name = "SiteUrlResponse", requiredProperties = "baseUrl")
    public record SiteUrlResponse(String baseUrl) {}
    /**
     * The schema allows source to be only "manual" or "ai".
     */
    @Schema(name = "SavePageRequest", requiredProperties = {"version", "document", "source"})
    public record SavePageRequest(Long version, PageDocument document,
        @Schema(allowableValues = {"manual", "ai"}) String source) {}
    @Schema(name = "MutationRequest", requiredProperties = "version")
    public record MutationRequest(Long version) {}
    @Schema(name = "RestoreRequest", requiredProperties = {"version", "revision"})
    public record RestoreRequest(Long version, String revision) {}
    /**
     * Slug, description, members, publishedRevision and publishedTheme are left out of the
     * required list and are marked nullable.
     */
    @Schema(name = "PageSummary", requiredProperties = {"name", "title", "description", "version", "themeLayout",
        "authorizeRequired", "draftRevision", "updatedAt", "hasUnpublishedChanges"})
    public record PageSummary(String name, @Schema(nullable = true) String slug, String title,
        @Schema(nullable = true) String description, Long version,
        boolean themeLayout, boolean authorizeRequired,
        @Schema(nullable = true) java.util.List<ThemePage.PageMember> members,
        String draftRevision, @Schema(nullable = true) String publishedRevision, Instant updatedAt,
        boolean hasUnpublishedChanges, @Schema(nullable = true) ThemeRef publishedTheme) {
        // Fills publishedTheme with null.
        public PageSummary(String name, String slug, String title, String description, Long version,
            boolean themeLayout, boolean authorizeRequired, java.util.List<ThemePage.PageMember> members,
            String draftRevision, String publishedRevision, Instant updatedAt,
            boolean hasUnpublishedChanges) {
            this(name, slug, title, description, version, themeLayout, authorizeRequired, members,
                draftRevision, publishedRevision, updatedAt, hasUnpublishedChanges, null);
        }
    }
    @Schema(name = "PageDetail", requiredProperties = {"page", "document"})
    public record PageDetail(PageSummary page, PageDocument document,
        @Schema(nullable = true) ThemeRef revisionTheme) {
        // Fills revisionTheme with null.
        public PageDetail(PageSummary page, PageDocument document) {
            this(page, document, null);
        }
    }
    /**
     * Total is a long count of all matching pages, while page and size are ints describing the
     * slice returned in items.
     */
    @Schema(name = "PageList", requiredProperties = {"items", "total", "page", "size"})
    public record PageList(List<PageSummary> items, long total, int page, int size,
        @Schema(nullable = true) ThemeRef currentTheme) {
        public PageList(List<PageSummary> items, long total, int page, int size) {
            this(items, total, page, size, null);
        }
    }
    @Schema(name = "RevisionSummary", requiredProperties = {"name", "createdAt", "createdBy", "source"})
    public record RevisionSummary(String name, Instant createdAt, String createdBy, String source,
        String parentRevision, @Schema(nullable = true) ThemeRef theme) {
        // Fills theme with null.
        public RevisionSummary(String name, Instant createdAt, String createdBy, String source,
            String parentRevision) {
            this(name, createdAt, createdBy, source, parentRevision, null);
        }
    }
    @Schema(name = "RevisionDetail", requiredProperties = {"summary", "document"})
    public record RevisionDetail(RevisionSummary summary, PageDocument document) {}
    /**
     * The schema limits verdict to "safe", "suspicious" or "malicious". ImportReviewStore.put
     * records a "malicious" verdict under the archive hash until expiresAt, and the store stops
     * returning a review once its expiresAt has passed.
     */
    @Schema(name = "ImportReview", requiredProperties = {"reviewId", "verdict", "summary", "findings", "title",
        "themeLayout", "expiresAt"})
    public record ImportReview(String reviewId,
        @Schema(allowableValues = {"safe", "suspicious", "malicious"}) String verdict,
        String summary, List<ImportFinding> findings, String title,
        @Schema(nullable = true) String description, boolean themeLayout, Instant expiresAt) {}
    /**
     * The schema marks every field as required.
     */
    @Schema(name = "ImportFinding", requiredProperties = {"severity", "category", "file", "evidence", "explanation"})
    public record ImportFinding(String severity, String category, String file, String evidence,
        String explanation) {}
}
