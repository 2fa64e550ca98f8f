// Stand-in for the ironSource mediation SDK and its ad network, which no machine here reaches: only
// the members the app calls, serving a plain in-process ad.
package com.ironsource.mediationsdk.impressionData;

/** One shown ad's impression: its unit, network and revenue. */
public class ImpressionData {
    private final String adUnit;
    private final String adNetwork;
    private final Double revenue;
    private final String segmentName;

    public ImpressionData(String adUnit, String adNetwork, Double revenue, String segmentName) {
        this.adUnit = adUnit;
        this.adNetwork = adNetwork;
        this.revenue = revenue;
        this.segmentName = segmentName;
    }

    public String getAb() { return "a"; }
    public String getAdNetwork() { return adNetwork; }
    public String getAdUnit() { return adUnit; }
    public String getAuctionId() { return adUnit + "-" + adNetwork; }
    public String getCountry() { return null; }
    public String getInstanceId() { return "0"; }
    public String getInstanceName() { return adNetwork; }
    public Double getLifetimeRevenue() { return revenue; }
    /**
     * Returns the segment name, not the placement name the library gives.
     */
    public String getPlacement() { return segmentName; }
    public String getPrecision() { return "estimated"; }
    public Double getRevenue() { return revenue; }
}
