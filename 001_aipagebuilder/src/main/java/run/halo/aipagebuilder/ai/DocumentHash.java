package run.halo.aipagebuilder.ai;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Identifies the exact html, css and js of a page document.
 *
 * <p>The hash is the lowercase hex SHA-256 of the UTF-8 bytes of
 * {@code html.length + ":" + html + css.length + ":" + css + js.length + ":" + js}, where each
 * length counts UTF-16 code units (JavaScript's {@code String.length}) and a null field counts as
 * "". The length prefixes keep the encoding unambiguous, so moving text from one field to another
 * always changes the hash. Clients that send baseHash compute it the same way.</p>
 */
public final class DocumentHash {
    private DocumentHash() {
    }

    public static String of(String html, String css, String js) {
        var encoded = new StringBuilder();
        for (var field : new String[] {html, css, js}) {
            var value = field == null ? "" : field;
            encoded.append(value.length()).append(':').append(value);
        }
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(encoded.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }
}
