/*
 * Sends IndexNow change notifications for one URL or for a list, reading the push settings from
 * PushConfigStore on every call. Both paths build the same JSON body (host, key, keyLocation,
 * urlList) and POST it to the endpoint resolved by apiUrl(). They turn the reply into a
 * PushResult: 2xx is success, any other status is failure with the response body, and transport
 * errors become failure with the exception message. The batch path groups URLs by host and splits
 * each group into requests of at most 1000 URLs. keyLocation points at the key file that
 * IndexNowVerificationRouter serves under the same file name.
 */
package run.halo.seo.tools.push;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.util.UriComponentsBuilder;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.infra.ExternalUrlSupplier;

/**
 * Push strategy of IndexNow protocol based on WebClient.
 * <p>
 * Used to automatically push link update notifications to IndexNow supported
 * search engines.
 * </p>
 */
@Slf4j
@Component
public class IndexNowPushStrategy implements SearchEnginePushStrategy {

    /**
     * Default endpoint, used by the public constructor when the push.indexNow.apiUrl setting is
     * blank. It can be replaced through the package-private constructor.
     */
    private static final String INDEXNOW_API_URL = "https://api.indexnow.org/IndexNow";
    /**
     * Engine name stamped on every PushResult and returned by getEngineName.
     */
    private static final String ENGINE_NAME = "IndexNow";

    private final PushConfigStore pushConfigStore;

    private final ExternalUrlSupplier externalUrlSupplier;

    /**
     * Fallback endpoint, used only when the push.indexNow.apiUrl setting is null or blank.
     */
    private final URI indexNowApiUrl;

    /**
     * Constructor used by Spring injection, which falls back to the public IndexNow endpoint.
     */
    @Autowired
    public IndexNowPushStrategy(PushConfigStore pushConfigStore, ExternalUrlSupplier externalUrlSupplier) {
        this(pushConfigStore, externalUrlSupplier, URI.create(INDEXNOW_API_URL));
    }

    /**
     * Lets a caller in the same package supply another fallback endpoint, for example a local HTTP
     * server.
     */
    IndexNowPushStrategy(PushConfigStore pushConfigStore,
                         ExternalUrlSupplier externalUrlSupplier,
                         URI indexNowApiUrl) {
        this.pushConfigStore = pushConfigStore;
        this.externalUrlSupplier = externalUrlSupplier;
        this.indexNowApiUrl = indexNowApiUrl;
    }

    /**
     * Returns an empty Mono rather than a failure result when the engine is off or has no key, so
     * callers get no result at all for this engine in that case.
     */
    @Override
    public Mono<PushResult> push(String url) {
        PushConfig config = pushConfigStore.getConfig();
        PushConfig.IndexNow indexNowConfig = config.getIndexNow();

        if (!isEnabled() || indexNowConfig == null || indexNowConfig.getKey() == null) {
            log.debug("IndexNow push skipped: not enabled or not configured");
            return Mono.empty();
        }

        String key = indexNowConfig.getKey();
        // A relative link such as "/posts/a" has no host and yields null, as does any string that
        // URI.create rejects, so both end in the failure result below.
        String host = extractHost(url);

        if (host == null || host.isBlank()) {
            log.error("IndexNow push failed: cannot extract host from URL {}", url);
            return Mono.just(PushResult.failure(
                ENGINE_NAME, url, "Cannot extract host from URL: " + url));
        }

        // The single URL is sent as a one-element urlList, which keeps the body the same shape as
        // a batch request.
        HashMap<String, Object> requestBody = new HashMap<>();
        requestBody.put("host", host);
        requestBody.put("key", key);
        requestBody.put("keyLocation", buildKeyLocation(url));
        requestBody.put("urlList", new String[]{url});

        // The JSON text is kept only for the PushResult record; WebClient encodes the map itself.
        String requestBodyJson = serializeRequestBody(requestBody);
        // The endpoint is resolved per request, so a changed setting takes effect on the next
        // push.
        URI apiUrl = apiUrl();

        log.info("IndexNow push request: host={}, key={}, url={}", host, key, url);

        // exchangeToMono hands over the raw response, so the body is read here; an empty body
        // becomes "" so that map still runs and a result is always produced.
        return WebClient.create().post()
                .uri(apiUrl)
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(requestBody)
                .exchangeToMono(response -> {
                    int statusCode = response.statusCode().value();
                    return response.bodyToMono(String.class)
                            .defaultIfEmpty("")
                            .map(body -> {
                                // For example, 200 or 202 count as success, while 403 or 422 are
                                // reported as failure together with the body the server returned.
                                if (statusCode >= 200 && statusCode < 300) {
                                    log.info("Successfully pushed to IndexNow: {}, status: {}",
                                            url, statusCode);
                                    return PushResult.success(
                                        ENGINE_NAME, url, statusCode,
                                        apiUrl.toString(), requestBodyJson, body);
                                } else {
                                    log.warn("Failed to push to IndexNow: {}, status: {}, body: {}",
                                            url, statusCode, body);
                                    return PushResult.failure(
                                        ENGINE_NAME, url, statusCode,
                                        apiUrl.toString(), requestBodyJson, body);
                                }
                            });
                })
                .onErrorResume(e -> {
                    // Catches errors emitted by the request chain, such as connection failures,
                    // and turns them into a failure result, so the returned Mono does not error
                    // for them.
                    log.error("Error pushing to IndexNow: {}", url, e);
                    return Mono.just(PushResult.failure(ENGINE_NAME, url, e.getMessage()));
                });
    }

    /**
     * URLs without an extractable host are dropped silently and produce no result. Example: 2500
     * URLs on one host and 3 on another give batches of 1000, 1000 and 500, plus one of 3, so four
     * requests. flatMap runs them concurrently and emits results in completion order. An empty
     * list yields an empty Flux.
     */
    @Override
    public Flux<PushResult> pushBatch(List<String> urls) {
        PushConfig config = pushConfigStore.getConfig();
        PushConfig.IndexNow indexNowConfig = config.getIndexNow();

        // Check if engine is enabled
        if (!isEnabled() || indexNowConfig == null || indexNowConfig.getKey() == null) {
            log.debug("IndexNow batch push skipped: not enabled or not configured");
            return Flux.empty();
        }

        String key = indexNowConfig.getKey();

        // Group URLs by host
        Map<String, List<String>> urlsByHost = urls.stream()
                .filter(url -> extractHost(url) != null)
                .collect(Collectors.groupingBy(this::extractHost));

        // For each host, batch send URLs (max 1000 per request)
        return Flux.fromIterable(urlsByHost.entrySet())
                .flatMap(entry -> {
                    String host = entry.getKey();
                    List<String> hostUrls = entry.getValue();

                    // Per host batch (limit 1000 URLs per request)
                    return createBatches(hostUrls, 1000)
                            .flatMap(batch -> sendIndexNowBatch(host, key, batch));
                });
    }

    /**
     * Create URL batches
     */
    private Flux<List<String>> createBatches(List<String> urls, int batchSize) {
        // Splits by index: for size 2500 and batchSize 1000, i takes 0, 1000 and 2000, giving
        // [0,1000), [1000,2000) and [2000,2500). An empty list gives no batches; batchSize must be
        // positive for the loop to advance.
        List<List<String>> batches = new ArrayList<>();
        for (int i = 0; i < urls.size(); i += batchSize) {
            // Copies each subList so that a batch does not remain a view onto the caller's list.
            batches.add(new ArrayList<>(
                    urls.subList(i, Math.min(i + batchSize, urls.size()))
            ));
        }
        return Flux.fromIterable(batches);
    }

    /**
     * Send IndexNow batch requests
     */
    private Mono<PushResult> sendIndexNowBatch(String host, String key, List<String> batchUrls) {
        HashMap<String, Object> requestBody = new HashMap<>();
        requestBody.put("host", host);
        requestBody.put("key", key);
        // The batch is never empty and all its URLs share one host, so the first URL stands in for
        // the whole batch when building the key location.
        requestBody.put("keyLocation", buildKeyLocation(batchUrls.getFirst()));
        requestBody.put("urlList", batchUrls.toArray(new String[0]));

        String requestBodyJson = serializeRequestBody(requestBody);
        URI apiUrl = apiUrl();

        log.info("IndexNow batch push: host={}, key={}, urls={}", host, key, batchUrls.size());

        return WebClient.create().post()
                .uri(apiUrl)
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(requestBody)
                .exchangeToMono(response -> {
                    int statusCode = response.statusCode().value();
                    return response.bodyToMono(String.class)
                            .defaultIfEmpty("")
                            .map(body -> {
                                if (statusCode >= 200 && statusCode < 300) {
                                    log.info("Successfully batch pushed to IndexNow: {} urls, status: {}",
                                            batchUrls.size(), statusCode);
                                    // A single success result covers every URL in the batch.
                                    return PushResult.success(
                                        ENGINE_NAME, batchUrls, statusCode,
                                        apiUrl.toString(), requestBodyJson, body);
                                } else {
                                    log.warn("Failed batch push to IndexNow: {} urls, status: {}, body: {}",
                                            batchUrls.size(), statusCode, body);
                                    return PushResult.failure(
                                        ENGINE_NAME, batchUrls, statusCode,
                                        apiUrl.toString(), requestBodyJson, body);
                                }
                            });
                })
                .onErrorResume(e -> {
                    // A transport error fails the whole batch as one result, which carries the
                    // exception message.
                    log.error("Error batch pushing to IndexNow: {} urls", batchUrls.size(), e);
                    return Mono.just(PushResult.failure(ENGINE_NAME, batchUrls, e.getMessage()));
                });
    }

    /**
     * The address from the push.indexNow.apiUrl setting, else the one given at construction.
     */
    private URI apiUrl() {
        // A non-blank setting wins over the fallback; it is read again on every call rather than
        // cached.
        PushConfig.IndexNow indexNow = pushConfigStore.getConfig().getIndexNow();
        return indexNow != null && indexNow.getApiUrl() != null && !indexNow.getApiUrl().isBlank()
            ? URI.create(indexNow.getApiUrl()) : indexNowApiUrl;
    }

    @Override
    public String getEngineName() {
        return ENGINE_NAME;
    }

    @Override
    public boolean isEnabled() {
        // Requires the global push switch, the IndexNow switch and a non-blank key all to hold.
        PushConfig config = pushConfigStore.getConfig();
        return config.isEnabled()
                && config.getIndexNow() != null
                && config.getIndexNow().isEnabled()
                && config.getIndexNow().getKey() != null
                && !config.getIndexNow().getKey().isBlank();
    }

    /**
     * Serialize the request body to JSON format.
     * @param requestBody the request body map
     * @return JSON string
     */
    private String serializeRequestBody(Map<String, Object> requestBody) {
        try {
            // If Jackson cannot write the map, Map.toString is used instead, so a text form of the
            // request is still recorded.
            return new ObjectMapper().writeValueAsString(requestBody);
        } catch (Exception e) {
            return requestBody.toString();
        }
    }

    /**
     * Extracts host information from URL
     *
     * @param url site URL
     * @return host name, return null if extraction fails
     */
    private String extractHost(String url) {
        try {
            // URI.create throws for invalid syntax, and also for a null argument; both cases are
            // caught and give null. getHost returns null for URIs without an authority.
            URI uri = URI.create(url);
            return uri.getHost();
        } catch (Exception e) {
            log.warn("Failed to extract host from URL: {}", url);
            return null;
        }
    }

    private String buildKeyLocation(String url) {
        URI submittedUri = URI.create(url);
        URL externalUrl = externalUrlSupplier.getRaw();
        URI baseUri;

        // Only prefer the configured external URL when it serves the submitted host as well.
        if (externalUrl == null || !submittedUri.getHost().equalsIgnoreCase(externalUrl.getHost())) {
            // Keeps the submitted URL's scheme, host and port, and drops its path, query and
            // fragment.
            baseUri = UriComponentsBuilder.fromUri(submittedUri)
                    .replacePath(null)
                    .replaceQuery(null)
                    .fragment(null)
                    .build()
                    .toUri();
        } else {
            // The external URL's own path is kept, so a site served under a sub-path gets the key
            // file below that path.
            baseUri = URI.create(externalUrl.toString());
        }

        // pathSegment appends the file name with the separating slash as needed; any query or
        // fragment of the base is removed first.
        return UriComponentsBuilder.fromUri(baseUri)
                .replaceQuery(null)
                .fragment(null)
                .pathSegment(IndexNowVerificationRouter.KEY_FILE_NAME)
                .build()
                .toUriString();
    }
}
