// Stand-in for the chat UI kit's AesUtils (a fork addition): chat text is sent AES-encrypted and shown decrypted.
package com.hyphenate.easeui.utils;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts chat text before it is sent and decrypts it for display, copy and forwarding.
 * AES-128/GCM with this stand-in's own key; the text form is Base64 (no line breaks) of a random
 * 12-byte IV followed by the cipher text and its 16-byte tag, so a round trip gives the exact text
 * back. GCM's tag lets decryptI tell cipher text from plain text: anything it cannot authenticate
 * (plain text from the server, e.g. group notices, or text sent before encryption) is returned
 * unchanged. The stub server encrypts its group notices the same way (stubserver.ChatText): keep
 * the two in step.
 */
public class AesUtils {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    /** The key is derived from this phrase (SHA-256, first 16 bytes). */
    private static final String KEY_PHRASE = "jpzclim stand-in chat text key";

    private static AesUtils instance;

    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();

    private AesUtils() {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY_PHRASE.getBytes(UTF8));
            byte[] raw = new byte[16];
            System.arraycopy(digest, 0, raw, 0, raw.length);
            key = new SecretKeySpec(raw, "AES");
        } catch (Exception e) {
            throw new IllegalStateException("no SHA-256", e);
        }
    }

    public static synchronized AesUtils I() {
        if (instance == null) {
            instance = new AesUtils();
        }
        return instance;
    }

    /** The cipher text of the given text; null stays null. */
    public String encryptI(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_BYTES];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(text.getBytes(UTF8));
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("AES encryption failed", e);
        }
    }

    /** The plain text of cipher text made by encryptI; any other text is returned unchanged. */
    public String decryptI(String text) {
        if (text == null || text.length() == 0) {
            return text;
        }
        byte[] in;
        try {
            in = Base64.decode(text, Base64.NO_WRAP);
        } catch (IllegalArgumentException notBase64) {
            return text;
        }
        if (in.length < IV_BYTES + TAG_BITS / 8) {
            return text;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, in, 0, IV_BYTES));
            byte[] plain = cipher.doFinal(in, IV_BYTES, in.length - IV_BYTES);
            return new String(plain, UTF8);
        } catch (Exception notOurs) {
            return text;
        }
    }
}
