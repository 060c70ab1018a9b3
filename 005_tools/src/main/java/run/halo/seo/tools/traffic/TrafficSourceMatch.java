package run.halo.seo.tools.traffic;

/**
 * Normalized detected source for one request.
 *
 * @param sourceCategory broad category
 * @param sourceProvider provider value
 * @param sourceProduct product identifier
 * @param legacyEngine legacy search-engine compatibility value
 * @param detectionMethod detection method
 */
public record TrafficSourceMatch(
    String sourceCategory,
    String sourceProvider,
    String sourceProduct,
    String legacyEngine,
    String detectionMethod) {
}
