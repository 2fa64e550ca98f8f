// Stand-in for the ironSource mediation SDK and its ad network, which no machine here reaches: only
// the members the app calls, serving a plain in-process ad.
package com.ironsource.mediationsdk.adunit.adapter.utility;

/** What an ad callback says of the ad. */
public class AdInfo {
    private final String adUnit;

    public AdInfo(String adUnit) {
        this.adUnit = adUnit;
    }

    public String getAdUnit() {
        return adUnit;
    }
}
