// Stand-in for the Google Play Licensing Library (LVL, not served here).
package com.google.android.vending.licensing;

public class ValidationException extends Exception {
    public ValidationException() {
        super();
    }

    public ValidationException(String s) {
        super(s);
    }
}
