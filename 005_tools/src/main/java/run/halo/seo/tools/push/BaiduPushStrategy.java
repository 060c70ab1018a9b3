/*
 * Sends page URLs to Baidu's link submission API. pushBatch checks isEnabled, groups the URLs by
 * site, splits each site's list into requests of up to 2000 and sends them one after another, each
 * request giving one PushResult. A single failure for all hostless URLs comes first, then the
 * sites in the order their first URL appeared. A successful reply's remain count is stored in
 * PushQuotaTracker, and request errors become failure results rather than errors in the Flux.
 */
package run.halo.seo.tools.push;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.util.UriComponentsBuilder;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Push strategy for Baidu's link submission API: the URLs of one site, one per line, with the
 * site's token. The reply's remaining daily quota is kept in {@link PushQuotaTracker}.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class BaiduPushStrategy implements SearchEnginePushStrategy {

    private static final String ENGINE_NAME = "Baidu";
    /**
     * Used when the push.baidu.apiUrl setting is blank.
     */
    private static final String DEFAULT_API_URL = "http://data.zz.baidu.com/urls";
    /**
     * The per-request limit that pushBatch slices by.
     */
    private static final int MAX_URLS_PER_REQUEST = 2000;
    /**
     * Only used to read the remain field from replies.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final PushConfigStore pushConfigStore;
    private final PushQuotaTracker pushQuotaTracker;

    @Override
    public Mono<PushResult> push(String url) {
        // Gives at most one result, and an empty Mono when push is disabled.
        return pushBatch(List.of(url)).next();
    }

    /**
     * URLs are grouped by site (scheme, host and port), at most 2000 per request. URLs without a
     * host fail without a request.
     */
    @Override
    public Flux<PushResult> pushBatch(List<String> urls) {
        // Disabled or tokenless config yields no results at all, not failures.
        if (!isEnabled()) {
            log.debug("Baidu push skipped: not enabled or not configured");
            return Flux.empty();
        }
        PushConfig.Baidu config = pushConfigStore.getConfig().getBaidu();
        // LinkedHashMap keeps sites in first-seen order, and the results follow that order.
        Map<String, List<String>> urlsBySite = new LinkedHashMap<>();
        List<String> invalid = new ArrayList<>();
        for (String url : urls) {
            String site = siteOf(url);
            if (site == null) {
                invalid.add(url);
            } else {
                urlsBySite.computeIfAbsent(site, key -> new ArrayList<>()).add(url);
            }
        }
        Flux<PushResult> failures = invalid.isEmpty() ? Flux.empty()
            : Flux.just(PushResult.failure(ENGINE_NAME, invalid, "Cannot extract site from URL"));
        // concatMap sends one request at a time, so results keep the site and batch order.
        return failures.concatWith(Flux.fromIterable(urlsBySite.entrySet())
            .concatMap(entry -> {
                List<String> siteUrls = entry.getValue();
                List<List<String>> batches = new ArrayList<>();
                // Slices of 2000: 4500 URLs give 0–1999, 2000–3999 and 4000–4499. Each slice is
                // copied because subList is only a view of siteUrls.
                for (int i = 0; i < siteUrls.size(); i += MAX_URLS_PER_REQUEST) {
                    batches.add(new ArrayList<>(siteUrls.subList(i,
                        Math.min(i + MAX_URLS_PER_REQUEST, siteUrls.size()))));
                }
                return Flux.fromIterable(batches)
                    .concatMap(batch -> send(config, entry.getKey(), batch));
            }));
    }

    /**
     * Posts one batch for one site and turns any outcome into exactly one PushResult.
     */
    private Mono<PushResult> send(PushConfig.Baidu config, String site, List<String> batchUrls) {
        String apiUrl = StringUtils.defaultIfBlank(config.getApiUrl(), DEFAULT_API_URL);
        // The recorded request URL leaves the token out.
        String requestUrl = UriComponentsBuilder.fromUriString(apiUrl)
            .queryParam("site", site)
            .build().toUriString();
        // The URI actually sent carries the token and is encoded; it is not put into the result.
        URI uri = UriComponentsBuilder.fromUriString(apiUrl)
            .queryParam("site", site)
            .queryParam("token", config.getToken())
            .encode()
            .build()
            .toUri();
        // The body has one URL per line, with no trailing newline.
        String requestBody = String.join("\n", batchUrls);
        return WebClient.create().post()
            .uri(uri)
            .contentType(MediaType.TEXT_PLAIN)
            .bodyValue(requestBody)
            .exchangeToMono(response -> {
                int statusCode = response.statusCode().value();
                // defaultIfEmpty lets map run on an empty body, so an empty reply still gives a
                // result.
                return response.bodyToMono(String.class)
                    .defaultIfEmpty("")
                    .map(body -> {
                        // Any status outside 2xx is a failure carrying the status, the request and
                        // the reply; remain is not read then.
                        if (!response.statusCode().is2xxSuccessful()) {
                            return PushResult.failure(ENGINE_NAME, batchUrls, statusCode,
                                requestUrl, requestBody, body);
                        }
                        recordRemain(body);
                        return PushResult.success(ENGINE_NAME, batchUrls, statusCode,
                            requestUrl, requestBody, body);
                    });
            })
            .onErrorResume(e -> {
                // Reached on transport errors or exceptions during the exchange; the result then
                // has only the message and no status.
                log.error("Error pushing to Baidu: {} urls", batchUrls.size(), e);
                return Mono.just(PushResult.failure(ENGINE_NAME, batchUrls, e.getMessage()));
            });
    }

    /**
     * Updates the quota only when the reply has a remain field that fits an int; otherwise the
     * stored value stays as it was.
     */
    private void recordRemain(String body) {
        try {
            JsonNode remain = OBJECT_MAPPER.readTree(body).get("remain");
            if (remain != null && remain.canConvertToInt()) {
                pushQuotaTracker.setBaiduRemain(remain.asInt());
            }
        } catch (Exception e) {
            log.warn("Unreadable Baidu push reply: {}", body);
        }
    }

    @Override
    public String getEngineName() {
        return ENGINE_NAME;
    }

    @Override
    public boolean isEnabled() {
        // All four must hold: push enabled overall, a Baidu section present and enabled, and a
        // non-blank token.
        PushConfig config = pushConfigStore.getConfig();
        return config.isEnabled()
            && config.getBaidu() != null
            && config.getBaidu().isEnabled()
            && StringUtils.isNotBlank(config.getBaidu().getToken());
    }

    private static String siteOf(String url) {
        try {
            URI uri = URI.create(url);
            if (uri.getHost() == null) {
                return null;
            }
            return uri.getScheme() + "://" + uri.getHost()
                + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
        } catch (Exception e) {
            return null;
        }
    }
}
