// Stand-in for the legacy Google AdMob mediation API (com.google.ads.mediation, not served here).
package com.google.ads.mediation;

import android.location.Location;

import com.google.ads.AdRequest;

import java.util.Date;
import java.util.Set;

@Deprecated
public class MediationAdRequest {
    private final Date birthday;
    private final AdRequest.Gender gender;
    private final Set<String> keywords;
    private final boolean isTesting;
    private final Location location;

    public MediationAdRequest(Date birthday, AdRequest.Gender gender, Set<String> keywords, boolean isTesting, Location location) {
        this.birthday = birthday;
        this.gender = gender;
        this.keywords = keywords;
        this.isTesting = isTesting;
        this.location = location;
    }

    public Date getBirthday() { return birthday; }

    public AdRequest.Gender getGender() { return gender; }

    public Set<String> getKeywords() { return keywords; }

    public Location getLocation() { return location; }

    public boolean isTesting() { return isTesting; }
}
