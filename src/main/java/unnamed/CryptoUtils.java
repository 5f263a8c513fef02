package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashing helpers: hex digests used as stable keys (media signatures, artwork and document keys).
 */
public final class CryptoUtils {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private CryptoUtils() {
    }

    /** MD5 of the bytes as 32 lower-case hex digits (the length device ids and keys are checked for), or null when there is nothing to hash. */
    public static String hashToHex(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /** hashToHex of the UTF-8 bytes of the text. */
    public static String hashString(String text) {
        if (text == null) {
            return null;
        }
        return hashToHex(text.getBytes(StandardCharsets.UTF_8));
    }

    /** hashToHex of the UTF-8 bytes of the text (stable ids: device serials, station ids). */
    public static String hash(String text) {
        return hashString(text);
    }

    /** The first {@code count} bytes of the SHA-1 digest as hex (short stable names). */
    public static String hashToString(byte[] data, int count) {
        String hex;
        try {
            hex = data == null ? null : toHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (NoSuchAlgorithmException e) {
            hex = null;
        }
        if (hex == null) {
            return null;
        }
        return hex.substring(0, Math.min(hex.length(), count * 2));
    }

    /** SHA-1 digest of the bytes, Base64 encoded with the given android.util.Base64 flags. */
    public static String hashToBase64Alt(byte[] data, int flags) {
        try {
            return android.util.Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(data), flags);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /** AES with the 16-byte key. */
    public static byte[] encrypt(byte[] key, byte[] data) throws java.security.GeneralSecurityException {
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    /** Reverses {@link #encrypt}. */
    public static byte[] decrypt(byte[] key, byte[] data) throws java.security.GeneralSecurityException {
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }


    private static final java.security.SecureRandom RANDOM = new java.security.SecureRandom();

    /** Fills the array with secure random bytes (keys, nonces, client ids). */
    public static void invokeWithBytes(byte[] bytes) {
        RANDOM.nextBytes(bytes);
    }

    /** A uniformly drawn long in [0, bound); bound must be positive. */
    public static long nextBoundedLong(java.security.SecureRandom random, long bound) {
        if (bound <= 0) {
            throw new IllegalArgumentException("bound must be positive");
        }
        long bits;
        long value;
        do {
            bits = random.nextLong() >>> 1;
            value = bits % bound;
        } while (bits - value + (bound - 1) < 0);
        return value;
    }

    /** A message digest looked up by algorithm name; fromProvider gives null for an unknown one. */
    public static final class ReflectiveDigest {
        private final MessageDigest digest;

        private ReflectiveDigest(MessageDigest digest) {
            this.digest = digest;
        }

        public static ReflectiveDigest fromProvider(String algorithm) {
            try {
                return new ReflectiveDigest(MessageDigest.getInstance(algorithm));
            } catch (NoSuchAlgorithmException e) {
                return null;
            }
        }

        public void update(byte[] data) {
            digest.update(data);
        }

        public byte[] digest() {
            return digest.digest();
        }
    }

    static String toHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[i * 2] = HEX[(bytes[i] >> 4) & 0xf];
            out[i * 2 + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(out);
    }
}
