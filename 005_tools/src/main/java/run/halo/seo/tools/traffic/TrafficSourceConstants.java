package run.halo.seo.tools.traffic;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Traffic-source classification constants: broad categories, detection methods and
 * grouping values.
 * Java contract: pure constants and detection confidence helper.
 * Concurrency: immutable constants only; safe from any thread.
 */
public final class TrafficSourceConstants {
    /** Category for search engines. */
    public static final String CATEGORY_SEARCH_ENGINE = "search_engine";

    /** Category for advertising click identities. */
    public static final String CATEGORY_ADVERTISER = "advertiser";

    /** Category for generative-search and large-model referral surfaces. */
    public static final String CATEGORY_AI_REFERRAL = "ai_referral";

    /**
     * Category for unclassified external traffic.
     */
    public static final String CATEGORY_UNKNOWN = "unknown";

    /** Detection method retained for historic records. */
    public static final String DETECTION_LEGACY = "legacy";

    /** Browser Referer match. */
    public static final String DETECTION_REFERER = "referer";

    /** Advertising platform click identity. */
    public static final String DETECTION_CLICK_ID = "click_id";

    /** Structured paid-search UTM fields. */
    public static final String DETECTION_PAID_UTM = "paid_utm";

    /**
     * Grouping by category.
     */
    public static final String GROUP_BY_CATEGORY = "category";

    /** Grouping by source product. */
    public static final String GROUP_BY_SOURCE_PRODUCT = "sourceProduct";

    /**
     * Higher values have more trustworthy direct evidence when sources conflict.
     * Unknown or malformed values normalize to {@link #DETECTION_LEGACY}.
     */
    private static final Map<String, Integer> DETECTION_CONFIDENCE = Map.of(
        DETECTION_CLICK_ID, 4,
        DETECTION_PAID_UTM, 3,
        DETECTION_REFERER, 2,
        DETECTION_LEGACY, 1
    );

    /** Constants are intentionally non-instantiable. */
    private TrafficSourceConstants() { }

    /**
     * Picks the more trustworthy of two detection methods. Unknown values rank below
     * every known method.
     *
     * @param first current detection method
     * @param second incoming detection method
     * @return the more trustworthy method, normalized; ties keep the first
     */
    public static String strongerDetectionMethod(String first, String second) {
        // Unknown and null methods score 0, below legacy's 1, so a known method always beats an
        // unknown one. If both are unknown, the result normalizes to legacy. Examples: ("referer",
        // "click_id") gives click_id, ("bogus", "referer") gives referer, and ("referer",
        // "referer") keeps the first.
        if (confidence(first) >= confidence(second)) {
            return normalizeDetectionMethod(first);
        }
        return normalizeDetectionMethod(second);
    }

    /** Normalizes blank or unknown methods to {@link #DETECTION_LEGACY}.
     * @param method persisted or incoming method
     * @return a known method token
     */
    public static String normalizeDetectionMethod(String method) {
        if (StringUtils.isBlank(method)) {
            return DETECTION_LEGACY;
        }
        // The lookup is case-sensitive, so "Referer" normalizes to legacy.
        return DETECTION_CONFIDENCE.containsKey(method) ? method : DETECTION_LEGACY;
    }

    /**
     * Unknown methods score 0 here, while normalization maps them to legacy. This keeps them
     * ranked below a real legacy value.
     */
    private static int confidence(String method) {
        // Map.of rejects null lookups
        if (method == null) {
            return 0;
        }
        return DETECTION_CONFIDENCE.getOrDefault(method, 0);
    }
}
