// Stand-in for the Google Play Licensing Library (LVL, not served here): how a policy hides what it stores.
package com.google.android.vending.licensing;

public interface Obfuscator {
    String obfuscate(String original, String key);

    String unobfuscate(String obfuscated, String key) throws ValidationException;
}
