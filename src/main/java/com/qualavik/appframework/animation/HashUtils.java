/*
 * Hashes text with SHA-1 into hex.
 */
package com.qualavik.appframework.animation;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {
    /**
     * Lower-case hex of the SHA-1 digest of the UTF-8 bytes.
     */
    public static String sha1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            // Masking makes each signed byte 0..255, so %02x always gives two digits: byte -1
            // gives ff.
            for (byte b : digest)
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must provide SHA-1; the checked exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
