package unnamed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Byte helpers of the artwork code. hash gives the 32-character lower-case hex MD5 digest that
 * artwork keys and the known placeholder-image table use.
 */
public final class ByteCodec {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private ByteCodec() {
    }

    public static String hash(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            char[] out = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                out[i * 2] = HEX[(digest[i] >> 4) & 0xf];
                out[i * 2 + 1] = HEX[digest[i] & 0xf];
            }
            return new String(out);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * The code's hidden strings (the online lookups' addresses and keys) stay hidden: nothing decodes
     * them, the data comes back as it is, and the lookups are pointed at this machine by their settings.
     */
    public static byte[] decode(byte[] key, byte[] data) {
        return data;
    }
}
