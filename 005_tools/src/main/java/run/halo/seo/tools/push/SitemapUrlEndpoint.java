/*
 * Registers a console API route that downloads the site's own sitemap.xml over HTTP and returns
 * the URLs found in its loc elements as a JSON array of strings. The base address comes from the
 * incoming request, so the sitemap is fetched from the same external URL the caller used. An
 * upstream non-2xx answer is passed back with that status, and any other failure becomes a 400
 * with the error text.
 */
package run.halo.seo.tools.push;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.app.infra.ExternalUrlSupplier;
import run.halo.seo.tools.utils.WebClientUtils;

@Slf4j
@Component
@AllArgsConstructor
public class SitemapUrlEndpoint implements CustomEndpoint {
  /**
   * Captures the text between an opening and closing loc tag; the character class stops at the
   * first '<', so each match covers one element's text only.
   */
  private static final Pattern LOC_PATTERN = Pattern.compile("<loc>([^<]+)</loc>");
  private final ExternalUrlSupplier externalUrlSupplier;

  @Override
  public RouterFunction<ServerResponse> endpoint() {
    return RouterFunctions.route()
      .GET("/sitemap-urls", request -> {
        String url = externalUrlSupplier.getURL(request.exchange().getRequest()) + "/sitemap.xml";
        
        return WebClientUtils.webClient()
          .get()
          .uri(url)
          .exchangeToMono(response -> {
            // The error is raised inside the exchange so the upstream status reaches the
            // onErrorResume handler below unchanged.
            if (!response.statusCode().is2xxSuccessful()) {
              return Mono.error(new ResponseStatusException(response.statusCode(), "Sitemap not available"));
            }
            return response.bodyToMono(String.class);
          })
          .map(this::parseSitemapUrls)
          .flatMap(urls -> ServerResponse.ok().bodyValue(urls))
          .onErrorResume(e -> {
            // Only the exception built above carries a status here; connection, timeout and
            // decoding failures fall through to the logged 400 branch.
            if (e instanceof ResponseStatusException ex) {
              return ServerResponse.status(ex.getStatusCode())
                .bodyValue(Map.of("message", ex.getReason()));
            }
            log.error("Failed to fetch sitemap from {}", url, e);
            return ServerResponse.badRequest()
              .bodyValue(Map.of("message", "Failed to fetch sitemap: " + e.getMessage()));
          });
      })
      .build();
  }

  /**
   * A regex scan rather than an XML parse: URLs come back in document order, duplicates are kept,
   * surrounding whitespace is trimmed, and a body with no loc elements gives an empty list.
   */
  private List<String> parseSitemapUrls(String xml) {
    Matcher matcher = LOC_PATTERN.matcher(xml);
    List<String> urls = new ArrayList<>();
    while (matcher.find()) {
      urls.add(matcher.group(1).trim());
    }
    return urls;
  }

  @Override
  public GroupVersion groupVersion() {
    return GroupVersion.parseAPIVersion("console.api.seo.halo.run/v1alpha1");
  }
}
