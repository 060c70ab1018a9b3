/*
 * Produces a single SEO health overview of the site for the console. The handler probes the site's
 * external URL over HTTP: its scheme, sitemap.xml, robots.txt, and the description and robots meta
 * tags of the index page. It also reads the plugin's feature settings. Each check is its own Mono
 * that writes into one shared Overview builder through doOnNext. Mono.when waits for all of them,
 * and only then is the builder built. Most checks turn failures or empty results into fixed
 * fallback values. The index-page check, however, emits an error on a non-2xx response, which
 * fails the whole request.
 */
package run.halo.seo.tools.endpoint;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Scanner;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.springframework.context.annotation.Bean;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import run.halo.app.infra.ExternalUrlSupplier;
import run.halo.app.plugin.ReactiveSettingFetcher;
import run.halo.seo.tools.model.Overview;
import run.halo.seo.tools.model.SeoSetting;
import run.halo.seo.tools.push.PushConfigStore;
import run.halo.seo.tools.utils.WebClientUtils;

@Component
@AllArgsConstructor
public class OverviewEndpoint {

    private final ExternalUrlSupplier externalUrlSupplier;
    private final PushConfigStore pushConfigStore;
    private final ReactiveSettingFetcher settingFetcher;
    /**
     * Both directive constants are lowercase because isCrawlable matches them against lowercased
     * lines.
     */
    private static final String USER_AGENT_DIRECTIVE = "user-agent:";
    private static final String DISALLOW_DIRECTIVE = "disallow:";

    @Bean
    RouterFunction<ServerResponse> overviewRouterFunction() {
        // This route is exposed as a plain bean rather than through CustomEndpoint, so the full
        // API path, including group and version, is written out here.
        return RouterFunctions.route()
            .GET("/apis/console.api.seo.halo.run/v1alpha1/plugins/seo-tools/overview",
                this::handlerFunction)
            .build();
    }

    Mono<ServerResponse> handlerFunction(ServerRequest request) {
        // Deferring creates a fresh builder for each subscription, so concurrent requests never
        // share builder state.
        return Mono.defer(() -> {
                var overviewBuilder = Overview.builder();

                var httpsMono = checkHttpsEnabled(request)
                    .doOnNext(overviewBuilder::httpsEnabled);

                var sitemapMono = checkSitemapExists(request)
                    .doOnNext(overviewBuilder::sitemapEnabled);

                var checkRobotsMono = checkRobotsExists(request)
                    .doOnNext(checkRobotsResult -> {
                        overviewBuilder.robotsEnabled(checkRobotsResult.exists());
                        overviewBuilder.crawlable(checkRobotsResult.crawlable());
                    });

                var checkMetaMono = checkMetaForIndexPage(request)
                    .doOnNext(checkMetaResult -> {
                        overviewBuilder.hasDescription(checkMetaResult.hasDescription());
                        overviewBuilder.hasNoIndexMeta(checkMetaResult.hasRobotsNoIndex());
                    });

                // 独立穿插 SEO 多功能状态 (fetchFeatureStates) 的并行查询
                var featuresMono = fetchFeatureStates()
                    .doOnNext(features -> {
                        overviewBuilder.pushEnabled(features.pushEnabled());
                        overviewBuilder.crawlerEnabled(features.crawlerEnabled());
                        overviewBuilder.searchTrafficEnabled(features.searchTrafficEnabled());
                        overviewBuilder.searchVerificationConfigured(features.searchVerificationConfigured());
                        overviewBuilder.structuredDataEnabled(features.structuredDataEnabled());
                        overviewBuilder.socialMediaConfigured(features.socialMediaConfigured());
                        overviewBuilder.canonicalLinkEnabled(features.canonicalLinkEnabled());
                        overviewBuilder.redirectionCount(features.redirectionCount());
                    });

                // then(fromSupplier) delays build until every check has completed and run its
                // doOnNext. A check that completes empty leaves its fields at the builder's
                // defaults.
                return Mono.when(httpsMono, sitemapMono, checkRobotsMono, checkMetaMono, featuresMono)
                    .then(Mono.fromSupplier(overviewBuilder::build));
            }
        )
            .flatMap(result -> ServerResponse.ok().bodyValue(result));
    }

    /**
     * Every setting read has its own empty and error fallback, so each source emits exactly one
     * value and zip always produces a result. Search traffic defaults to true when missing or
     * failing. The other flags default to false and the redirection count to 0.
     */
    private Mono<FeatureStates> fetchFeatureStates() {
        // 并行拉取各功能开关配置状态
        Mono<Boolean> pushEnabled = Mono.fromCallable(() ->
            pushConfigStore.getConfig().isEnabled()
        ).onErrorReturn(false);

        Mono<Boolean> crawlerEnabled = SeoSetting.getCrawler(settingFetcher)
            .map(SeoSetting.Crawler::isEnabled)
            .defaultIfEmpty(false)
            .onErrorReturn(false);

        Mono<Boolean> searchTrafficEnabled = SeoSetting.getSearchTraffic(settingFetcher)
            .map(SeoSetting.SearchTraffic::isEnabled)
            .defaultIfEmpty(true)
            .onErrorReturn(true);

        // Counts as configured only when the setting is enabled and at least one item value is
        // non-blank. An enabled setting whose items are all blank gives false.
        Mono<Boolean> searchVerificationConfigured = SeoSetting.getSearchEngineVerification(settingFetcher)
            .map(v -> Boolean.TRUE.equals(v.getEnabled())
                && v.getItems() != null
                && !v.getItems().isEmpty()
                && v.getItems().values().stream().anyMatch(StringUtils::isNotBlank))
            .defaultIfEmpty(false)
            .onErrorReturn(false);

        Mono<Boolean> structuredDataEnabled = SeoSetting.getStructuredData(settingFetcher)
            .map(SeoSetting.StructuredDataSetting::isEnabled)
            .defaultIfEmpty(false)
            .onErrorReturn(false);

        // True when any one of the Open Graph, Twitter card or WeChat share sections is present
        // and enabled.
        Mono<Boolean> socialMediaConfigured = SeoSetting.getSocialMedia(settingFetcher)
            .map(s -> {
                var og = s.getOpenGraph();
                var tw = s.getTwitterCard();
                var wx = s.getWechatShare();
                return (og != null && og.isEnabled()) ||
                    (tw != null && tw.isEnabled()) ||
                    (wx != null && wx.isEnabled());
            })
            .defaultIfEmpty(false)
            .onErrorReturn(false);

        Mono<Boolean> canonicalLinkEnabled = SeoSetting.getCanonicalLink(settingFetcher)
            .map(SeoSetting.CanonicalLink::isEnabled)
            .defaultIfEmpty(false)
            .onErrorReturn(false);

        // Enabled with three items gives 3. Disabled, or enabled with null items, gives 0.
        Mono<Integer> redirectionCount = SeoSetting.getRedirection(settingFetcher)
            .map(r -> {
                if (Boolean.TRUE.equals(r.getEnabled()) && r.getItems() != null) {
                    return r.getItems().size();
                }
                return 0;
            })
            .defaultIfEmpty(0)
            .onErrorReturn(0);

        // The tuple positions T1 to T8 follow the argument order here, which must match the
        // FeatureStates constructor order.
        return Mono.zip(
                pushEnabled,
                crawlerEnabled,
                searchTrafficEnabled,
                searchVerificationConfigured,
                structuredDataEnabled,
                socialMediaConfigured,
                canonicalLinkEnabled,
                redirectionCount
            )
            .map(t -> new FeatureStates(
                t.getT1(), // pushEnabled
                t.getT2(), // crawlerEnabled
                t.getT3(), // searchTrafficEnabled
                t.getT4(), // searchVerificationConfigured
                t.getT5(), // structuredDataEnabled
                t.getT6(), // socialMediaConfigured
                t.getT7(), // canonicalLinkEnabled
                t.getT8()  // redirectionCount
            ));
    }

    record FeatureStates(
        boolean pushEnabled,
        boolean crawlerEnabled,
        boolean searchTrafficEnabled,
        boolean searchVerificationConfigured,
        boolean structuredDataEnabled,
        boolean socialMediaConfigured,
        boolean canonicalLinkEnabled,
        int redirectionCount
    ) {
    }

    Mono<Boolean> checkHttpsEnabled(ServerRequest request) {
        // The scheme comes from the configured external URL, not from the incoming request, so any
        // case of "https" counts as enabled.
        var url = externalUrlSupplier.getURL(request.exchange().getRequest());
        return Mono.fromCallable(() -> "https".equalsIgnoreCase(url.getProtocol()));
    }

    Mono<CheckMetaResult> checkMetaForIndexPage(ServerRequest request) {
        var url = externalUrlSupplier.getURL(request.exchange().getRequest());
        // Fetches the site root itself and passes failures to the shared error-resume function
        // before the response is inspected.
        return WebClientUtils.getDataBuffer(toUri(url))
            .onErrorResume(WebClientUtils.errorResumeFunction(url.toString()))
            .flatMap(response -> {
                // A missing response or body completes empty, which defaultIfEmpty below turns
                // into (false, false).
                if (response == null || response.getBody() == null) {
                    return Mono.empty();
                }
                if (!response.getStatusCode().is2xxSuccessful()) {
                    return Mono.error(new ResponseStatusException(response.getStatusCode(),
                        "Failed to fetch index page"));
                }
                return Mono.fromCallable(() -> {
                        var content = response.getBody();
                        // subscriberInputStream exposes the buffer stream as an InputStream with a
                        // demand of 1. Jsoup detects the charset because none is given, and the
                        // site URL serves as the base URI. Reading this stream blocks, which is
                        // why the work is moved to boundedElastic.
                        try (var is = DataBufferUtils.subscriberInputStream(content, 1)) {
                            var document = Jsoup.parse(is, null, url.toString());
                            var metaDescription = document.select("meta[name=description]");
                            // Elements.attr reads the attribute from the first matched tag that
                            // has it. A description tag with blank content counts as absent.
                            var hasDescription =
                                !metaDescription.isEmpty() && StringUtils.isNotBlank(
                                    metaDescription.attr("content"));

                            var metaRobots = document.select("meta[name=robots]");
                            // This is a case-insensitive substring test, so a content of "NOINDEX,
                            // follow" counts as noindex.
                            var hasRobotsNoIndex = !metaRobots.isEmpty() &&
                                StringUtils.containsIgnoreCase(metaRobots.attr("content"),
                                    "noindex");
                            return new CheckMetaResult(hasDescription, hasRobotsNoIndex);
                        }
                    })
                    .subscribeOn(Schedulers.boundedElastic());
            })
            .defaultIfEmpty(new CheckMetaResult(false, false));
    }

    URI toUri(URL url) {
        try {
            // The checked URISyntaxException is rethrown unchecked, and it surfaces while the
            // check is being assembled.
            return url.toURI();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    Mono<Boolean> checkSitemapExists(ServerRequest request) {
        var url = externalUrlSupplier.getURL(request.exchange().getRequest()) + "/sitemap.xml";
        return WebClientUtils.webClient()
            .get()
            .uri(url)
            .exchangeToMono(response -> Mono.just(response.statusCode().is2xxSuccessful()))
            .onErrorResume(e -> Mono.just(false))
            .defaultIfEmpty(false);
    }

    Mono<CheckRobotsResult> checkRobotsExists(ServerRequest request) {
        var url = externalUrlSupplier.getURL(request.exchange().getRequest()) + "/robots.txt";
        // A non-2xx status means no robots file, and crawlable is then true. A request error gives
        // (false, false). A 2xx response with an empty body falls through to defaultIfEmpty and
        // gives (false, true).
        return WebClientUtils.webClient()
            .get()
            .uri(url)
            .exchangeToMono(response -> {
                if (!response.statusCode().is2xxSuccessful()) {
                    return Mono.just(new CheckRobotsResult(false, true));
                }
                return response.bodyToMono(String.class)
                    .map(body -> new CheckRobotsResult(true, isCrawlable(body)));
            })
            .onErrorResume(e -> Mono.just(new CheckRobotsResult(false, false)))
            .defaultIfEmpty(new CheckRobotsResult(false, true));
    }

    /**
     * Tracks whether the current group applies to "User-agent: *", and returns false only for a
     * "Disallow: /" inside such a group. "Disallow: /admin" keeps the site crawlable, and so does
     * "Disallow: /" under "User-agent: bot". Each user-agent line resets the flag, so "User-agent:
     * *" followed by "User-agent: bot" and then "Disallow: /" still yields true.
     */
    private static boolean isCrawlable(String body) {
        boolean inGlobalBlock = false;
        try (var scanner = new Scanner(body)) {
            while (scanner.hasNextLine()) {
                var line = StringUtils.trim(scanner.nextLine());
                if (StringUtils.isBlank(line) || line.startsWith("#")) {
                    continue;
                }

                var lower = line.toLowerCase();
                if (lower.startsWith(USER_AGENT_DIRECTIVE)) {
                    var agent = StringUtils.trim(lower.substring(USER_AGENT_DIRECTIVE.length()));
                    inGlobalBlock = "*".equals(agent);
                    continue;
                }

                if (inGlobalBlock && lower.startsWith(DISALLOW_DIRECTIVE)) {
                    // The path is cut from the original line, not the lowercased one, and only
                    // exactly "/" blocks crawling.
                    var path = StringUtils.trim(line.substring(DISALLOW_DIRECTIVE.length()));
                    if ("/".equals(path)) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * hasRobotsNoIndex reflects the index page's robots meta tag, separate from the robots.txt
     * result.
     */
    record CheckMetaResult(boolean hasDescription, boolean hasRobotsNoIndex) {
    }

    /**
     * exists and crawlable are independent: a missing robots file reports exists=false with
     * crawlable=true.
     */
    record CheckRobotsResult(boolean exists, boolean crawlable) {
    }
}
