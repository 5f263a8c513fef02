// Stand-in for the Google Play Licensing Library (LVL, not served here). The real one encrypts the stored
// policy values with a key made from salt, package and device id; this one keeps them tagged with that
// identity and refuses values that carry another one.
package com.google.android.vending.licensing;

import java.util.Arrays;

public class AESObfuscator implements Obfuscator {
    private final String identity;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        this.identity = Arrays.hashCode(salt) + "|" + applicationId + "|" + deviceId;
    }

    @Override
    public String obfuscate(String original, String key) {
        if (original == null) return null;
        return identity + "|" + key + "|" + original;
    }

    @Override
    public String unobfuscate(String obfuscated, String key) throws ValidationException {
        if (obfuscated == null) return null;
        String prefix = identity + "|" + key + "|";
        if (!obfuscated.startsWith(prefix)) throw new ValidationException("Header not found (invalid data or key)");
        return obfuscated.substring(prefix.length());
    }
}
