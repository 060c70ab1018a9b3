package run.halo.app.sms.entity;

import lombok.Data;

/**
 * A request to send an SMS code to a phone number, for signing in or signing up.
 */
@Data
public class SmsSendRequest {

    private String phoneNum;

    private SendType sendType;

    public enum SendType {
        login,
        sign
    }
}
