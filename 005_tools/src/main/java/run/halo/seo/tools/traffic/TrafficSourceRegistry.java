/*
 * Classifies where a visit came from by matching query parameters or the referer host against a
 * fixed, priority-ordered table of advertiser, search-engine and AI-referral definitions. It also
 * maps the older single "engine" string onto the category, provider and product fields.
 * detectAdvertiser and detectReferer produce a TrafficSourceMatch, apply copies one onto a
 * SearchTrafficRecord, and normalizeRecord back-fills records that hold only some of those fields.
 * The lookup maps and the query helpers all derive from the one sorted table, so an entry added
 * there becomes detectable, filterable and listed among the legacy engines.
 */
package run.halo.seo.tools.traffic;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.MultiValueMap;

public final class TrafficSourceRegistry {

    /**
     * Compared against the lowercased utm_medium, so entries must stay lowercase; a medium outside
     * this list never counts as paid.
     */
    private static final List<String> PAID_MEDIUMS = List.of(
        "cpc", "ppc", "paid", "paid_search", "paid-search",
        "paid_social", "paid-social", "display", "cpm", "sem"
    );

    /**
     * Sorted by priority once at class load, so every loop below visits advertisers (10 to 110)
     * before referer definitions (200 to 310) and the first hit wins; a new entry's priority
     * decides which of two overlapping definitions is reported.
     */
    private static final List<TrafficSourceDefinition> DEFINITIONS = List.of(
        advertiser("google", "google-ads", "google-ads",
            List.of("gclid", "gbraid", "wbraid"), List.of("google", "googleads", "google_ads", "adwords"),
            false, 10),
        advertiser("microsoft", "microsoft-ads", "microsoft-ads",
            List.of("msclkid"), List.of("bing", "microsoft", "microsoftads", "msads"),
            false, 20),
        advertiser("baidu", "baidu-ads", "baidu-ads",
            List.of("bd_vid"), List.of("baidu", "baidupc", "baiduads"),
            false, 30),
        advertiser("tiktok", "tiktok-ads", "tiktok-ads",
            List.of("ttclid"), List.of("tiktok", "tt"),
            false, 40),
        advertiser("linkedin", "linkedin-ads", "linkedin-ads",
            List.of("li_fat_id"), List.of("linkedin", "li"),
            false, 50),
        advertiser("reddit", "reddit-ads", "reddit-ads",
            List.of("rdt_cid"), List.of("reddit"),
            false, 60),
        advertiser("pinterest", "pinterest-ads", "pinterest-ads",
            List.of("epik"), List.of("pinterest"),
            false, 70),
        advertiser("x", "x-ads", "x-ads",
            List.of("twclid"), List.of("x", "twitter"),
            false, 80),
        advertiser("tencent", "tencent-ads", "tencent-ads",
            List.of("qz_gdt", "gdt_vid"), List.of("tencent", "qq", "wechat", "weixin"),
            false, 90),
        advertiser("meta", "meta-ads", "meta-ads",
            List.of("fbclid"), List.of("facebook", "fb", "instagram", "ig", "meta"),
            true, 100),
        advertiser("oceanengine", "oceanengine-ads", "oceanengine-ads",
            List.of("clickid"), List.of("oceanengine", "bytedance", "toutiao", "douyin"),
            true, 110),

        referer("ai_referral", "google", "gemini", "gemini",
            List.of("^gemini\\.google\\.com$"), 200),
        referer("search_engine", "google", "google-search", "google",
            List.of("^(www\\.|m\\.|encrypted\\.)?google\\.([a-z]{2,3}\\.)?[a-z]{2,}$"), 210),
        referer("search_engine", "baidu", "baidu-search", "baidu",
            List.of("^(www\\.|m\\.)?baidu\\.com$"), 220),
        referer("search_engine", "microsoft", "bing-search", "bing",
            List.of("^(www\\d*\\.|m\\.|cn\\.)?bing\\.com$"), 230),
        referer("search_engine", "yandex", "yandex-search", "yandex",
            List.of("^(www\\.)?yandex\\.([a-z]{2,3}\\.)?[a-z]{2,}$"), 240),
        referer("search_engine", "sogou", "sogou-search", "sogou",
            List.of("^(www\\.|m\\.|wap\\.|weixin\\.)?sogou\\.com$"), 250),
        referer("search_engine", "duckduckgo", "duckduckgo-search", "duckduckgo",
            List.of("^(www\\.|html\\.|lite\\.|links\\.)?duckduckgo\\.com$"), 260),
        referer("ai_referral", "openai", "chatgpt", "chatgpt",
            List.of("^(www\\.)?chatgpt\\.com$"), 270),
        referer("ai_referral", "perplexity", "perplexity", "perplexity",
            List.of("^(www\\.)?perplexity\\.ai$"), 280),
        referer("ai_referral", "anthropic", "claude", "claude",
            List.of("^(www\\.)?claude\\.ai$"), 290),
        referer("ai_referral", "bytedance", "doubao", "doubao",
            List.of("^(www\\.)?doubao\\.com$"), 300),
        referer("ai_referral", "moonshot", "kimi", "kimi",
            List.of("^(www\\.)?kimi\\.com$", "^kimi\\.moonshot\\.cn$"), 310)
    ).stream().sorted(Comparator.comparingInt(TrafficSourceDefinition::priority)).toList();

    /**
     * Keyed by legacy engine name; on a duplicate key the merge function keeps the first entry,
     * the one with the lower priority number, instead of throwing.
     */
    private static final Map<String, TrafficSourceDefinition> BY_LEGACY_ENGINE = DEFINITIONS.stream()
        .filter(definition -> StringUtils.isNotBlank(definition.legacyEngine()))
        .collect(Collectors.toUnmodifiableMap(
            TrafficSourceDefinition::legacyEngine,
            Function.identity(),
            (first, ignored) -> first));

    /**
     * Lookup used by normalizeRecord; a duplicate product would likewise resolve to the earlier
     * definition.
     */
    private static final Map<String, TrafficSourceDefinition> BY_PRODUCT = DEFINITIONS.stream()
        .collect(Collectors.toUnmodifiableMap(
            TrafficSourceDefinition::sourceProduct,
            Function.identity(),
            (first, ignored) -> first));

    private TrafficSourceRegistry() {
    }

    /**
     * Expects a non-null parameter map. Two full passes make any click id outrank any paid UTM
     * pair: for ?msclkid=a&utm_source=google&utm_medium=cpc the first pass returns microsoft-ads
     * by "click_id", even though Google has the lower priority number.
     */
    public static Optional<TrafficSourceMatch> detectAdvertiser(MultiValueMap<String, String> queryParams) {
        for (var definition : DEFINITIONS) {
            if (!"advertiser".equals(definition.sourceCategory())) {
                continue;
            }
            // A parameter that is present but blank does not count as a click id.
            boolean hasClickId = definition.clickIdParams().stream()
                .anyMatch(param -> StringUtils.isNotBlank(queryParams.getFirst(param)));
            // Meta and oceanengine set the flag, so fbclid=x alone matches nothing, while
            // fbclid=x&utm_source=facebook&utm_medium=paid yields meta-ads by "click_id".
            if (hasClickId && (!definition.requiresPaidUtmForClickId()
                || paidUtmMatches(definition, queryParams))) {
                return Optional.of(toMatch(definition, "click_id"));
            }
        }

        // Reached only when no click id qualified; utm_source=Google&utm_medium=CPC yields
        // google-ads by "paid_utm".
        for (var definition : DEFINITIONS) {
            if (!"advertiser".equals(definition.sourceCategory())) {
                continue;
            }
            if (paidUtmMatches(definition, queryParams)) {
                return Optional.of(toMatch(definition, "paid_utm"));
            }
        }

        return Optional.empty();
    }

    /**
     * A null, unparseable or scheme-less referer such as "google.com/search" has no host and gives
     * an empty result.
     */
    public static Optional<TrafficSourceMatch> detectReferer(String referer) {
        String host = refererHost(referer);
        if (StringUtils.isBlank(host)) {
            return Optional.empty();
        }
        for (var definition : DEFINITIONS) {
            boolean matched = definition.refererHostPatterns().stream()
                .anyMatch(pattern -> pattern.matcher(host).find());
            if (matched) {
                return Optional.of(toMatch(definition, "referer"));
            }
        }
        return Optional.empty();
    }

    /**
     * Never returns null, and the detection method is always "legacy".
     */
    public static TrafficSourceMatch classifyLegacyEngine(String engine) {
        if (StringUtils.isBlank(engine)) {
            return new TrafficSourceMatch(
                "unknown",
                "unknown",
                "unknown",
                "unknown",
                "legacy");
        }
        TrafficSourceDefinition definition = BY_LEGACY_ENGINE.get(engine);
        if (definition != null) {
            return toMatch(definition, "legacy");
        }
        // An unrecognised engine such as "yahoo" becomes category unknown with provider, product
        // and engine all "yahoo", so the original value survives the conversion.
        return new TrafficSourceMatch(
            "unknown",
            engine,
            engine,
            engine,
            "legacy");
    }

    /**
     * Mutates the record in place and fills only blank fields, except when the product is blank:
     * then every field, detection method included, is overwritten from the engine classification.
     */
    public static void normalizeRecord(SearchTrafficRecord record) {
        if (StringUtils.isBlank(record.getSourceProduct())) {
            apply(record, classifyLegacyEngine(record.getEngine()));
            return;
        }

        // Example: product "chatgpt" with nothing else set gains category ai_referral, provider
        // openai and engine chatgpt.
        var definition = BY_PRODUCT.get(record.getSourceProduct());
        if (definition != null) {
            if (StringUtils.isBlank(record.getSourceCategory())) {
                record.setSourceCategory(definition.sourceCategory());
            }
            if (StringUtils.isBlank(record.getSourceProvider())) {
                record.setSourceProvider(definition.sourceProvider());
            }
            if (StringUtils.isBlank(record.getEngine())) {
                record.setEngine(definition.legacyEngine());
            }
        }

        // Fallbacks for products not in the table: product "foo" ends with category unknown,
        // provider foo and engine foo.
        if (StringUtils.isBlank(record.getSourceCategory())) {
            record.setSourceCategory("unknown");
        }
        if (StringUtils.isBlank(record.getSourceProvider())) {
            record.setSourceProvider(record.getSourceProduct());
        }
        if (StringUtils.isBlank(record.getEngine())) {
            record.setEngine(record.getSourceProduct());
        }
        // Only records that already had a product reach this step; the early branch above has set
        // the method to "legacy".
        record.setDetectionMethod(TrafficSourceConstants.normalizeDetectionMethod(
            record.getDetectionMethod()));
    }

    /**
     * True only for category "unknown" with no provider or product filter; classifyLegacyEngine
     * gives that category to any engine outside the table, so no finite list from legacyEnginesFor
     * can cover such a query.
     */
    public static boolean requiresLegacyFullScan(TrafficSourceQuery query) {
        return "unknown".equals(query.category())
            && StringUtils.isBlank(query.provider())
            && StringUtils.isBlank(query.sourceProduct());
    }

    /**
     * Builds a throwaway record per definition, classified exactly as a legacy row would be, and
     * asks the query whether it matches; the LinkedHashSet drops repeats and keeps priority order.
     */
    public static List<String> legacyEnginesFor(TrafficSourceQuery query) {
        Set<String> engines = new LinkedHashSet<>();
        for (var definition : DEFINITIONS) {
            if (StringUtils.isBlank(definition.legacyEngine())) {
                continue;
            }
            SearchTrafficRecord record = new SearchTrafficRecord();
            apply(record, toMatch(definition, "legacy"));
            if (query.matches(record)) {
                engines.add(definition.legacyEngine());
            }
        }
        // The product filter, or else the provider filter, is also tried as a raw engine name, so
        // a query for provider "yahoo" returns ["yahoo"] when it accepts the unknown-category
        // record built for that name.
        fallbackLegacyEngine(query).ifPresent(engine -> {
            SearchTrafficRecord fallbackRecord = new SearchTrafficRecord();
            apply(fallbackRecord, classifyLegacyEngine(engine));
            if (query.matches(fallbackRecord)) {
                engines.add(engine);
            }
        });
        return new ArrayList<>(engines);
    }

    /**
     * Sorted alphabetically, unlike the priority order used elsewhere.
     */
    public static List<String> knownLegacyEngines() {
        return BY_LEGACY_ENGINE.keySet().stream().sorted().toList();
    }

    /**
     * Overwrites all five fields, copying nulls as well, so no earlier value survives.
     */
    public static void apply(SearchTrafficRecord record, TrafficSourceMatch source) {
        record.setSourceCategory(source.sourceCategory());
        record.setSourceProvider(source.sourceProvider());
        record.setSourceProduct(source.sourceProduct());
        record.setEngine(source.legacyEngine());
        record.setDetectionMethod(source.detectionMethod());
    }

    /**
     * A blank or null medium is never paid; matching ignores case.
     */
    public static boolean isPaidMedium(String medium) {
        return StringUtils.isNotBlank(medium)
            && PAID_MEDIUMS.contains(medium.toLowerCase());
    }

    private static TrafficSourceMatch toMatch(TrafficSourceDefinition definition, String detectionMethod) {
        return new TrafficSourceMatch(
            definition.sourceCategory(),
            definition.sourceProvider(),
            definition.sourceProduct(),
            definition.legacyEngine(),
            detectionMethod);
    }

    /**
     * The product filter takes precedence over the provider filter.
     */
    private static Optional<String> fallbackLegacyEngine(TrafficSourceQuery query) {
        if (StringUtils.isNotBlank(query.sourceProduct())) {
            return Optional.of(query.sourceProduct());
        }
        if (StringUtils.isNotBlank(query.provider())) {
            return Optional.of(query.provider());
        }
        return Optional.empty();
    }

    /**
     * Needs both utm_source and a paid utm_medium; the source is then lowercased and checked only
     * against this definition's aliases.
     */
    private static boolean paidUtmMatches(TrafficSourceDefinition definition,
        MultiValueMap<String, String> queryParams) {
        String utmSource = queryParams.getFirst("utm_source");
        String utmMedium = queryParams.getFirst("utm_medium");
        if (StringUtils.isBlank(utmSource) || !isPaidMedium(utmMedium)) {
            return false;
        }
        String normalizedSource = utmSource.toLowerCase();
        return definition.utmSourceAliases().contains(normalizedSource);
    }

    /**
     * Any failure, including a null referer, is swallowed and reported as no host; the host is
     * lowercased to suit the lowercase patterns.
     */
    private static String refererHost(String referer) {
        try {
            URI uri = URI.create(referer);
            String host = uri.getHost();
            return StringUtils.isBlank(host) ? null : host.toLowerCase();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Advertiser entries get no host patterns, so detectReferer never returns them.
     */
    private static TrafficSourceDefinition advertiser(String provider, String product, String legacyEngine,
        List<String> clickIdParams, List<String> utmSourceAliases, boolean requiresPaidUtmForClickId,
        int priority) {
        return new TrafficSourceDefinition(
            "advertiser",
            provider,
            product,
            legacyEngine,
            List.of(),
            clickIdParams,
            utmSourceAliases,
            requiresPaidUtmForClickId,
            priority);
    }

    /**
     * Patterns are compiled once here at class load; referer entries have no click ids or aliases,
     * and detectAdvertiser skips them by category anyway.
     */
    private static TrafficSourceDefinition referer(String category, String provider, String product,
        String legacyEngine, List<String> hostPatterns, int priority) {
        return new TrafficSourceDefinition(
            category,
            provider,
            product,
            legacyEngine,
            hostPatterns.stream().map(Pattern::compile).toList(),
            List.of(),
            List.of(),
            false,
            priority);
    }
}
