package run.halo.seo.tools.push;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * One push of one or more URLs to one search engine, as stored.
 */
@Data
public class PushRecord {
    private String id;
    private String searchEngine;
    private Status status;
    private Integer httpStatusCode;
    private String requestUrl;
    private String requestBody;
    private String responseBody;
    private String errorMessage;
    private Instant pushedAt;
    private List<String> urls = new ArrayList<>();

    public enum Status {
        SUCCESS,
        FAILED
    }
}
