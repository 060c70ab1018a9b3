package run.halo.post.resrict.read.starter.aes;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * The WeChat MP signature: the SHA-1 hex of the sorted, joined strings.
 */
public final class SHA1 {

    private SHA1() {
    }

    public static String getSHA1(String... values) throws NoSuchAlgorithmException {
        String[] sorted = values.clone();
        Arrays.sort(sorted);
        byte[] digest = MessageDigest.getInstance("SHA-1")
            .digest(String.join("", sorted).getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(digest);
    }

    /**
     * Checks the signature WeChat sends when it verifies the server URL.
     */
    public static boolean validateMp(String token, String timestamp, String nonce,
        String signature) throws NoSuchAlgorithmException {
        return getSHA1(token, timestamp, nonce).equals(signature);
    }
}
