package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The chat-text cipher of the app's com.hyphenate.easeui.utils.AesUtils (stubs/android), for the
 * texts the server itself sends (group notices): the same key phrase, AES-128/GCM and text form
 * (Base64 without line breaks of a 12-byte IV, the cipher text and its 16-byte tag). AesUtils uses
 * android.util.Base64, which this plain-Java server lacks, so the few lines are repeated here: keep
 * the two in step.
 */
final class ChatText {
    private static final String KEY_PHRASE = "jpzclim stand-in chat text key";
    private static final SecureRandom RANDOM = new SecureRandom();

    private ChatText() {
    }

    /** The text as AesUtils.I().encryptI(text) gives it. */
    static String encrypt(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY_PHRASE.getBytes(StandardCharsets.UTF_8));
            SecretKeySpec key = new SecretKeySpec(digest, 0, 16, "AES");
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            throw new IllegalStateException("AES encryption failed", e);
        }
    }
}
