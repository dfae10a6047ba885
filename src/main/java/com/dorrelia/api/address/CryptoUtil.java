package com.dorrelia.api.address;

import android.net.Uri;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of the stored settings and the small text conversions around it.
 */
public final class CryptoUtil {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * A 256-bit key derived from the device build, so it stays the same across restarts.
     */
    public static byte[] getKeyData() throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(("com.dorrelia.xnmvpntrial:" + Build.FINGERPRINT).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the random IV followed by the cipher text, in Base64.
     */
    public static String encrypt(byte[] key, byte[] data) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(data);
        byte[] out = Arrays.copyOf(iv, iv.length + encrypted.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return Base64Codec.encode(out);
    }

    public static String decrypt(byte[] key, String text) throws Exception {
        byte[] in = Base64Codec.decode(text);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(in, 0, 16));
        return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
    }

    public static String decode(String base64) {
        return new String(Base64Codec.decode(base64), StandardCharsets.UTF_8);
    }

    /**
     * The daemon writes text fields percent-encoded, so ';' and line breaks inside a name cannot
     * split its reply.
     */
    public static String decodeField(String field) {
        return Uri.decode(field);
    }

    /**
     * Uptime as hours:minutes:seconds, e.g. 3723000 ms gives "01:02:03".
     */
    public static String formatDuration(long millis) {
        long seconds = Math.max(0, millis / 1000);
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }
}
