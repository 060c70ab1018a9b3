package run.halo.post.resrict.read.starter.aes;

import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * The WeChat MP message encryption: AES-256-CBC with the key decoded from the EncodingAESKey and
 * the IV its first 16 bytes, PKCS#7 padded to 32 bytes, over 16 random bytes, the message length
 * (4 bytes, big-endian), the message and the app id. The signature is the SHA-1 of the sorted
 * token, timestamp, nonce and ciphertext.
 */
public class WXBizMsgCrypt {

    private static final int BLOCK_SIZE = 32;

    private final String token;
    private final String encodingAESKey;
    private final String appId;

    public WXBizMsgCrypt(String token, String encodingAESKey, String appId) {
        this.token = token;
        this.encodingAESKey = encodingAESKey;
        this.appId = appId;
    }

    /**
     * Checks the signature of the posted {@code Encrypt} element and returns the plain message.
     */
    public String decryptMsg(String msgSignature, String timestamp, String nonce, String postData)
        throws GeneralSecurityException, DocumentException {
        // The reader without external entities; the caller has already parsed this body.
        Document document = SAXReader.createDefault().read(new StringReader(postData));
        String encrypt = document.getRootElement().elementText("Encrypt");
        if (encrypt == null) {
            throw new GeneralSecurityException("No Encrypt element in the message");
        }
        if (!SHA1.getSHA1(token, timestamp, nonce, encrypt).equals(msgSignature)) {
            throw new GeneralSecurityException("Message signature does not match");
        }
        byte[] plain = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(encrypt));
        plain = Arrays.copyOf(plain, plain.length - (plain[plain.length - 1] & 0xff));
        int length = ByteBuffer.wrap(plain, 16, 4).getInt();
        String fromAppId = new String(plain, 20 + length, plain.length - 20 - length,
            StandardCharsets.UTF_8);
        if (!fromAppId.equals(appId)) {
            throw new GeneralSecurityException("App id does not match");
        }
        return new String(plain, 20, length, StandardCharsets.UTF_8);
    }

    /**
     * Encrypts a reply; a blank timestamp means now.
     */
    public String encryptMsg(String replyMsg, String timestamp, String nonce)
        throws GeneralSecurityException {
        String ts = timestamp == null || timestamp.isBlank()
            ? String.valueOf(Instant.now().getEpochSecond()) : timestamp;
        byte[] msg = replyMsg.getBytes(StandardCharsets.UTF_8);
        byte[] app = appId.getBytes(StandardCharsets.UTF_8);
        int length = 20 + msg.length + app.length;
        int pad = BLOCK_SIZE - length % BLOCK_SIZE;
        ByteBuffer buffer = ByteBuffer.allocate(length + pad);
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        buffer.put(random).putInt(msg.length).put(msg).put(app);
        while (buffer.hasRemaining()) {
            buffer.put((byte) pad);
        }
        String encrypt = Base64.getEncoder()
            .encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(buffer.array()));
        String signature = SHA1.getSHA1(token, ts, nonce, encrypt);
        Document reply = DocumentHelper.createDocument();
        Element root = reply.addElement("xml");
        root.addElement("Encrypt").addCDATA(encrypt);
        root.addElement("MsgSignature").addCDATA(signature);
        root.addElement("TimeStamp").addText(ts);
        root.addElement("Nonce").addCDATA(nonce);
        return root.asXML();
    }

    private Cipher cipher(int mode) throws GeneralSecurityException {
        byte[] aesKey = Base64.getDecoder().decode(encodingAESKey + "=");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(aesKey, "AES"),
            new IvParameterSpec(Arrays.copyOfRange(aesKey, 0, 16)));
        return cipher;
    }
}
