/*
 * A Lombok data holder with a builder for an SMS send result: a numeric code and a message.
 */
package run.halo.app.sms.response;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class SmsSendResp {

    private int code;

    private String message;
}
