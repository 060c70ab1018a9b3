// Stand-in for the host's path helpers.
package run.halo.app.infra.utils;

import java.net.URI;

public final class PathUtils {

    private PathUtils() {
    }

    /**
     * True when the text is a URI with a scheme, such as "https://example.com/a".
     */
    public static boolean isAbsoluteUri(String uriString) {
        if (uriString == null || uriString.isBlank()) {
            return false;
        }
        try {
            return URI.create(uriString).isAbsolute();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
