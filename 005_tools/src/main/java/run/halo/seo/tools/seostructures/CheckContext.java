package run.halo.seo.tools.seostructures;

import java.net.URI;

import lombok.Data;
import lombok.experimental.Accessors;

import org.jsoup.nodes.Document;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;

/**
 * The fetched page that the SEO rules check.
 */
@Data
@Accessors(chain = true)
public class CheckContext {
    private Document document;
    private HttpStatusCode httpStatus;
    private MediaType contentType;
    private URI uri;
}
