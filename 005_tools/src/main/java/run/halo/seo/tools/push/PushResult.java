/*
 * Carries the outcome of one push call to a search engine: a success flag, the engine name, the
 * pushed URLs and, when an HTTP exchange happened, its status, request and response text. The
 * static factories set the success flag and then fill either the HTTP fields or, for failures
 * described only by a message, errorMessage alone. The single-URL overloads wrap the URL in
 * List.of and delegate to the list versions.
 */
package run.halo.seo.tools.push;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class PushResult {
    private boolean success;
    /**
     * Boxed so it can stay null in the errorMessage-only failures, which set no HTTP fields.
     */
    private Integer httpStatusCode;
    private String requestUrl;
    private String requestBody;
    private String responseBody;
    private String errorMessage;
    private String engineName;
    /**
     * May be an immutable list, since the single-URL factories store the result of List.of.
     */
    private List<String> urls;

    public static PushResult success(String engineName, List<String> urls, int httpStatusCode,
        String requestUrl, String requestBody, String responseBody) {
        return PushResult.builder()
            .success(true)
            .engineName(engineName)
            .urls(urls)
            .httpStatusCode(httpStatusCode)
            .requestUrl(requestUrl)
            .requestBody(requestBody)
            .responseBody(responseBody)
            .build();
    }

    /**
     * List.of rejects null, so a null url throws NullPointerException here.
     */
    public static PushResult success(String engineName, String url, int httpStatusCode,
        String requestUrl, String requestBody, String responseBody) {
        return success(engineName, List.of(url), httpStatusCode, requestUrl, requestBody,
            responseBody);
    }

    public static PushResult failure(String engineName, List<String> urls, int httpStatusCode,
        String requestUrl, String requestBody, String responseBody) {
        return PushResult.builder()
            .success(false)
            .engineName(engineName)
            .urls(urls)
            .httpStatusCode(httpStatusCode)
            .requestUrl(requestUrl)
            .requestBody(requestBody)
            .responseBody(responseBody)
            .build();
    }

    public static PushResult failure(String engineName, String url, int httpStatusCode,
        String requestUrl, String requestBody, String responseBody) {
        return failure(engineName, List.of(url), httpStatusCode, requestUrl, requestBody,
            responseBody);
    }

    public static PushResult failure(String engineName, List<String> urls, String errorMessage) {
        return PushResult.builder()
            .success(false)
            .engineName(engineName)
            .urls(urls)
            .errorMessage(errorMessage)
            .build();
    }

    public static PushResult failure(String engineName, String url, String errorMessage) {
        return failure(engineName, List.of(url), errorMessage);
    }
}
