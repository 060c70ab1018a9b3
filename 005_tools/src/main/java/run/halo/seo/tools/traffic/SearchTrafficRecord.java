package run.halo.seo.tools.traffic;

import lombok.Data;

/**
 * Search-engine aggregate visit.
 * Java contract: mutable DTO with Lombok accessors.
 * Persistence: aggregated by date, engine, pagePath, and source detection fields.
 */
@Data
public class SearchTrafficRecord {

    private String id;
    private String date; // YYYY-MM-DD
    private String engine; // legacy search-engine compatibility column
    private String pagePath; // landing path within application
    private String source;
    private String sourceCategory;
    private String sourceProvider;
    private String sourceProduct;
    private String detectionMethod;
    /**
     * visits is primitive and defaults to 0. impressions and avgPosition are nullable, and the
     * filter never sets them.
     */
    private long visits;
    private Long impressions;
    private Double avgPosition;
}
