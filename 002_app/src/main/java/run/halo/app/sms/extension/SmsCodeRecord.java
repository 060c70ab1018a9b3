package run.halo.app.sms.extension;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;
import java.util.regex.Pattern;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * <p>A record of SMS verification code.</p>
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@GVK(group = SmsCodeRecord.GROUP, version = SmsCodeRecord.VERSION,
    kind = SmsCodeRecord.KIND, singular = "smsCodeRecord", plural = "smsCodeRecords")
public class SmsCodeRecord extends AbstractExtension {

    public static final String GROUP = "";

    public static final String VERSION = "v1alpha1";

    public static final String KIND = "SmsCodeRecord";

    public static final String PHONE_LABEL = "sms.halo.run/phone";

    public static final String PURPOSE_ANNO = "sms.halo.run/code-purpose";

    public static final String CLAIM_ANNO = "sms.halo.run/claim";

    /**
     * Accepts sms- followed by 11 digits that start with 1 and then 3 to 9. reservationName keeps
     * any last 11 digits, so its result passes this check only when those digits have that form.
     */
    private static final Pattern RESERVATION_NAME =
        Pattern.compile("sms-1[3-9]\\d{9}");

    /**
     * Stable, DNS-1123-safe identifier for a phone number, built from the last 11 digits of
     * the number. Reservation records are keyed by this name. Numbers with fewer than 11
     * digits are rejected.
     */
    public static String reservationName(String phone) {
        // Only ASCII digits are kept, so spaces, dashes and a leading + are dropped, and a null
        // phone throws NullPointerException. Example: "+86 138-0013-8000" gives 8613800138000 and
        // the name sms-13800138000.
        var digits = new StringBuilder(phone.length());
        for (int i = 0; i < phone.length(); i++) {
            char c = phone.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
            }
        }
        if (digits.length() < 11) {
            // Fewer than 11 digits cannot form a reservation name.
            throw new IllegalArgumentException(
                "Phone number cannot be used as an SMS reservation name");
        }
        // Keyed by the last 11 digits, so a +86/86 prefix is dropped and the prefixed and
        // unprefixed forms of a number reserve one identifier.
        return "sms-" + digits.substring(digits.length() - 11);
    }

    /**
     * Whether a name has the form of a phone-claim reservation
     * ({@code sms-1[3-9]} followed by nine digits).
     */
    public static boolean isReservation(String name) {
        // A null name is never a reservation.
        return name != null && RESERVATION_NAME.matcher(name).matches();
    }

    @Schema(requiredMode = REQUIRED)
    private CodeRecordSpec spec;

    @Data
    public static class CodeRecordSpec {

        // Mobile phone number.
        private String phone;

        private String code;

        private Instant createInstant;

        private Integer duration;
    }
}
