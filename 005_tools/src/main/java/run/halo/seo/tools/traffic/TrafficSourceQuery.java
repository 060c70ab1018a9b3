package run.halo.seo.tools.traffic;

import org.apache.commons.lang3.StringUtils;

/**
 * Traffic-source query parameters.
 *
 * <p>Every supplied field is an equality predicate. {@link #groupBy} controls only result
 * segmentation.</p>
 *
 * @param category optional category filter
 * @param provider optional provider filter
 * @param sourceProduct optional source-product filter
 * @param groupBy optional distribution segmentation
 */
public record TrafficSourceQuery(
    String category,
    String provider,
    String sourceProduct,
    String groupBy) {

    /** Resolves the distribution segmentation.
     * @return category grouping when requested, otherwise source-product grouping
     */
    public String resolvedGroupBy() {
        // Anything other than exactly "category" falls back to source-product grouping, including
        // null, blank or a different letter case.
        if (TrafficSourceConstants.GROUP_BY_CATEGORY.equals(groupBy)) {
            return TrafficSourceConstants.GROUP_BY_CATEGORY;
        }
        return TrafficSourceConstants.GROUP_BY_SOURCE_PRODUCT;
    }

    /** Indicates whether the caller expressed any source predicate.
     * @return true when at least one filter is present
     */
    public boolean hasSourceFilters() {
        // Whitespace-only values count as absent, which is the same rule matches applies.
        return StringUtils.isNotBlank(category)
            || StringUtils.isNotBlank(provider)
            || StringUtils.isNotBlank(sourceProduct);
    }

    /**
     * @param record persisted source aggregate
     * @return true only when every supplied predicate matches
     */
    public boolean matches(SearchTrafficRecord record) {
        return matches(category, record.getSourceCategory())
            && matches(provider, record.getSourceProvider())
            && matches(sourceProduct, record.getSourceProduct());
    }

    /**
     * A blank filter matches anything, including a null field. A non-blank filter needs an exact,
     * case-sensitive match, so "Google" does not match "google" and a null field never matches.
     */
    private static boolean matches(String expected, String actual) {
        return StringUtils.isBlank(expected) || expected.equals(actual);
    }
}
