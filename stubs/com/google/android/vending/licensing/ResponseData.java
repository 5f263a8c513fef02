// Stand-in for the Google Play Licensing Library (LVL, not served here): the parts of a licence response.
package com.google.android.vending.licensing;

public class ResponseData {
    public int responseCode;
    public int nonce;
    public String packageName;
    public String versionCode;
    public String userId;
    public long timestamp;
    public String extra;
}
