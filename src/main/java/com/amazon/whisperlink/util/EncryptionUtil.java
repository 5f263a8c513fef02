/*
 * Hashes the UTF-8 bytes of the text with SHA-256 and writes the 32-byte digest as 64 hex
 * characters. The checked exceptions for a missing algorithm or charset become
 * IllegalStateException.
 */
package com.amazon.whisperlink.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EncryptionUtil {

    /** The SHA-256 of the UTF-8 text, as lower-case hex. */
    public static String oneWayHash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // The b & 0xff keeps negative bytes from sign-extending, so the byte -1 prints as
                // "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
