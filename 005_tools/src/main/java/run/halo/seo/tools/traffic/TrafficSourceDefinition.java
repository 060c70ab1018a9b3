package run.halo.seo.tools.traffic;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Catalog row describing one traffic-source product identity, detected through Referer hosts,
 * advertising click identities, and paid-search UTM fields.
 *
 * @param sourceCategory broad category
 * @param sourceProvider user-facing provider name
 * @param sourceProduct product identifier
 * @param legacyEngine legacy search-engine compatibility value
 * @param refererHostPatterns Referer host patterns
 * @param clickIdParams advertising platform click-identifier query parameters
 * @param utmSourceAliases paid-search utm_source aliases
 * @param requiresPaidUtmForClickId true when a click id needs paid UTM confirmation
 * @param priority priority when identities conflict
 */
record TrafficSourceDefinition(
    String sourceCategory,
    String sourceProvider,
    String sourceProduct,
    String legacyEngine,
    List<Pattern> refererHostPatterns,
    List<String> clickIdParams,
    List<String> utmSourceAliases,
    boolean requiresPaidUtmForClickId,
    int priority) {
}
