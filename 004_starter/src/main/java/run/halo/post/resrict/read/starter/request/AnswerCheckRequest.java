/*
 * Carries a visitor's answer and which Post or SinglePage it unlocks.
 */
package run.halo.post.resrict.read.starter.request;

import lombok.Data;

@Data
public class AnswerCheckRequest {
    /**
     * Post or SinglePage.
     */
    private String kind;
    private String objMetadataName;
    private String answerVal;
}
