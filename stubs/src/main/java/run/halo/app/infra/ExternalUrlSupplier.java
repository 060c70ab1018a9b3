// Stand-in for the host's supplier of the site's external URL.
package run.halo.app.infra;

import java.net.URI;
import java.net.URL;
import org.springframework.http.HttpRequest;

public interface ExternalUrlSupplier {

    URI get();

    /**
     * The configured external URL, or null when none is set.
     */
    URL getRaw();

    /**
     * The external URL, or the request's own origin when none is set; no trailing slash.
     */
    URL getURL(HttpRequest request);
}
