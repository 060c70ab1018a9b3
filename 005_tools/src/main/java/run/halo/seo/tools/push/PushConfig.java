/*
 * Holds the push feature settings as a plain data tree that PushConfigStore maps from the plugin's
 * "push" setting group, with one nested block per target service plus one for record cleanup.
 * Lombok @Data generates the accessors used by the mapper and by callers.
 */
package run.halo.seo.tools.push;

import lombok.Data;

/**
 * 推送功能配置
 */
@Data
public class PushConfig {

    /** 功能总开关 */
    private boolean enabled;

    private IndexNow indexNow;

    private Google google;

    private Baidu baidu;

    private RecordCleanup recordCleanup;

    /**
     * When no cleanup block was mapped, returns a new instance so callers get the defaults below
     * (enabled, 30 days, 5000 records) instead of null; that instance is not stored back into the
     * field.
     */
    public RecordCleanup getRecordCleanupOrDefault() {
        return recordCleanup != null ? recordCleanup : new RecordCleanup();
    }

    @Data
    public static class IndexNow {
        private boolean enabled;
        private String key;
        /** IndexNow 接口地址 */
        private String apiUrl;
    }

    @Data
    public static class Google {
        private boolean enabled;
        /** Google Service Account JSON 内容 */
        private String serviceAccountJson;
        private String proxyHost;
        private Integer proxyPort;
        /** Indexing API 发布地址 */
        private String indexingApiUrl;
    }

    @Data
    public static class Baidu {
        private boolean enabled;
        private String token;
        /** 百度推送接口地址 */
        private String apiUrl;
    }

    @Data
    public static class RecordCleanup {
        /** 是否启用自动清理 */
        private boolean enabled = true;
        /** 保留天数：删除 N 天前的记录，0 表示不按天数清理 */
        private int retentionDays = 30;
        /** 最大记录数：只保留最近的 N 条，0 表示不限制 */
        private int maxRecords = 5000;
    }
}
