/*
 * Names the plugin's setting groups and maps each one to a plain data class. Each getter takes a
 * ReactiveSettingFetcher and returns a Mono of that group fetched by its constant name, so the
 * constant and the class must match the stored group. Some groups nest further classes or lists,
 * as SocialMedia does with its three share settings and Redirection with its items.
 */
package run.halo.seo.tools.model;

import java.util.List;
import java.util.Map;

import lombok.Data;

import reactor.core.publisher.Mono;

import run.halo.app.plugin.ReactiveSettingFetcher;

/**
 * The plugin's setting groups, each read from the plugin's settings by its group name.
 */
public final class SeoSetting {

    /**
     * Group names, passed as the key to the fetcher; each must match the name the setting is
     * stored under.
     */
    public static final String CRAWLER_GROUP = "crawler";
    public static final String SEARCH_TRAFFIC_GROUP = "searchTraffic";
    public static final String SEARCH_ENGINE_VERIFICATION_GROUP = "searchEngineVerification";
    public static final String STRUCTURED_DATA_GROUP = "structuredData";
    public static final String SOCIAL_MEDIA_GROUP = "socialMedia";
    public static final String CANONICAL_LINK_GROUP = "canonicalLink";
    public static final String REDIRECTION_GROUP = "redirection";

    private SeoSetting() {
    }

    /**
     * Returns the fetcher's Mono directly, with no default added when the group is empty.
     */
    public static Mono<Crawler> getCrawler(ReactiveSettingFetcher settingFetcher) {
        return settingFetcher.fetch(CRAWLER_GROUP, Crawler.class);
    }

    public static Mono<SearchTraffic> getSearchTraffic(ReactiveSettingFetcher settingFetcher) {
        return settingFetcher.fetch(SEARCH_TRAFFIC_GROUP, SearchTraffic.class);
    }

    public static Mono<SearchEngineVerification> getSearchEngineVerification(
        ReactiveSettingFetcher settingFetcher) {
        return settingFetcher.fetch(SEARCH_ENGINE_VERIFICATION_GROUP,
            SearchEngineVerification.class);
    }

    public static Mono<StructuredDataSetting> getStructuredData(
        ReactiveSettingFetcher settingFetcher) {
        return settingFetcher.fetch(STRUCTURED_DATA_GROUP, StructuredDataSetting.class);
    }

    public static Mono<SocialMedia> getSocialMedia(ReactiveSettingFetcher settingFetcher) {
        return settingFetcher.fetch(SOCIAL_MEDIA_GROUP, SocialMedia.class);
    }

    public static Mono<CanonicalLink> getCanonicalLink(ReactiveSettingFetcher settingFetcher) {
        return settingFetcher.fetch(CANONICAL_LINK_GROUP, CanonicalLink.class);
    }

    public static Mono<Redirection> getRedirection(ReactiveSettingFetcher settingFetcher) {
        return settingFetcher.fetch(REDIRECTION_GROUP, Redirection.class);
    }

    @Data
    public static class Crawler {
        private boolean enabled;
        private CrawlRecordRetentionPolicy retentionPolicy;
    }

    /**
     * Retention limits for crawl records; a null field means unset until
     * ensureDefaultRetentionPolicy fills it.
     */
    @Data
    public static class CrawlRecordRetentionPolicy {
        /**
         * Used by ensureDefaultRetentionPolicy when the matching field is null.
         */
        static final String DEFAULT_RETENTION_DURATION = "30d";
        static final long DEFAULT_RETENTION_COUNT = 10000;

        /**
         * A Spring Boot duration, e.g. "30d" or "PT12H".
         */
        private String retentionDuration;
        /**
         * Boxed, so null (unset) stays distinct from zero.
         */
        private Long retentionCount;

        /**
         * Fills only null fields: a stored count of 0 or an empty duration string is kept. It
         * changes this object in place, so call it before reading the values.
         */
        public void ensureDefaultRetentionPolicy() {
            if (retentionDuration == null) {
                retentionDuration = DEFAULT_RETENTION_DURATION;
            }
            if (retentionCount == null) {
                retentionCount = DEFAULT_RETENTION_COUNT;
            }
        }
    }

    @Data
    public static class SearchTraffic {
        /**
         * A new instance starts enabled, unlike the primitive flags of the other groups, which
         * start false.
         */
        private boolean enabled = true;
    }

    @Data
    public static class SearchEngineVerification {
        /**
         * Boxed, so a missing value stays null rather than false, and readers have to handle null.
         */
        private Boolean enabled;
        /**
         * Meta name (e.g. google-site-verification) to the verification code.
         */
        private Map<String, String> items;
    }

    @Data
    public static class StructuredDataSetting {
        private boolean enabled;
        private Publisher publisher;
    }

    /**
     * The site's publisher as configured; StructuredData.Publisher is the separate output form.
     */
    @Data
    public static class Publisher {
        private String type;
        private String name;
        private String url;
        private String logoUrl;
    }

    @Data
    public static class SocialMedia {
        private OpenGraphSetting openGraph;
        private TwitterCardSetting twitterCard;
        private WechatShareSetting wechatShare;
    }

    @Data
    public static class OpenGraphSetting {
        private boolean enabled;
        /**
         * Used when the page has no image of its own.
         */
        private String defaultImage;
    }

    @Data
    public static class TwitterCardSetting {
        private boolean enabled;
        private String card;
        /**
         * The site's account, e.g. "@example".
         */
        private String site;
    }

    @Data
    public static class WechatShareSetting {
        private boolean enabled;
    }

    @Data
    public static class CanonicalLink {
        private boolean enabled;
    }

    @Data
    public static class Redirection {
        /**
         * Boxed like SearchEngineVerification.enabled, so it can be null as well as true or false.
         */
        private Boolean enabled;
        private List<RedirectItem> items;
    }

    @Data
    public static class RedirectItem {
        private String from;
        private String to;
        /**
         * The HTTP status: 301, 302, 303, 307 or 308.
         */
        private Integer type;
    }
}
