// Stand-in for the ironSource mediation SDK and its ad network, which no machine here reaches: only
// the members the app calls, serving a plain in-process ad.
package com.ironsource.mediationsdk;

/** The audience segment the app reports. */
public class IronSourceSegment {
    private int age = -1;
    private String segmentName;

    public void setAge(int age) {
        this.age = age;
    }

    public int getAge() {
        return age;
    }

    public void setSegmentName(String segmentName) {
        this.segmentName = segmentName;
    }

    public String getSegmentName() {
        return segmentName;
    }
}
