/*
 * Static helpers for the SMS flow: checking the shape of a mainland mobile number, drawing a
 * numeric code from a SecureRandom, and reading the locale of a reactive web exchange with a
 * JVM-default fallback.
 */
package run.halo.app.sms.utils;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.regex.Pattern;

import org.springframework.web.server.ServerWebExchange;

public final class SmsUtils {

    /**
     * A mainland mobile number, optionally with the +86 or 86 country code.
     */
    private static final Pattern PHONE = Pattern.compile("(\\+?86)?1[3-9]\\d{9}");

    /**
     * One SecureRandom is shared by all calls.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private SmsUtils() {
    }

    public static boolean isPhone(String phone) {
        // The match covers the whole string, so surrounding spaces or separators make it fail. A
        // null input returns false rather than throwing.
        return phone != null && PHONE.matcher(phone).matches();
    }

    /**
     * A random code of the given number of digits (6 when null).
     */
    public static String generateTokenCode(Integer length) {
        // A zero or negative length also falls back to 6.
        int digits = length == null || length <= 0 ? 6 : length;
        var code = new StringBuilder(digits);
        for (int i = 0; i < digits; i++) {
            // Each position is an independent digit from 0 to 9, so codes can start with zero.
            // That is why the result is a String and not a number.
            code.append(RANDOM.nextInt(10));
        }
        return code.toString();
    }

    public static Locale getLocale(ServerWebExchange exchange) {
        var locale = exchange.getLocaleContext().getLocale();
        // The JVM default stands in only when the exchange's locale context yields no locale.
        return locale == null ? Locale.getDefault() : locale;
    }
}
