/*
 * Checks page slugs and resolves the slug to use for a page, falling back to the page name when
 * none is set. A slug must be lowercase hyphenated segments joined by slashes, at most 200
 * characters, with a first segment that is not a reserved system route.
 */
package run.halo.aipagebuilder.page;

import java.util.Set;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

import run.halo.aipagebuilder.model.ThemePage;

/// Page addresses are the complete public site-relative route below the application context path.
public final class PagePaths {
    public static final String SLUG_PATTERN = "^[a-z0-9]+(?:-[a-z0-9]+)*(?:/[a-z0-9]+(?:-[a-z0-9]+)*)*$";
    private static final Set<String> RESERVED = Set.of(
        "api", "apis", "actuator", "console", "uc", "login", "logout", "signup", "password-reset",
        "challenges", "captcha", "complete-profile", "oauth2", "social", "sudo", "system", "preview",
        "plugins", "themes", "upload", "ui-assets", "webjars", "js", "styles", "images", "error"
    );

    private PagePaths() {
    }

    public static String slug(ThemePage page) {
        String slug = page.getSpec().getSlug();
        // A null or blank slug falls back to metadata.name.
        return slug != null && !slug.isBlank() ? slug : page.getMetadata().getName();
    }

    public static boolean allowed(String slug) {
        // Only the first segment is checked against RESERVED, so blog/api is accepted, while api
        // and api/blog are rejected.
        return slug != null && slug.length() <= 200 && slug.matches(SLUG_PATTERN)
            && !RESERVED.contains(slug.split("/", 2)[0]);
    }

    public static void validate(String slug) {
        if (!allowed(slug)) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                "访问路径须由小写字母、数字和连字符组成，可用 / 分层，且不能使用系统保留路径");
        }
    }

}
