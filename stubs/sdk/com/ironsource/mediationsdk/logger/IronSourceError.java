// Stand-in for the ironSource mediation SDK and its ad network, which no machine here reaches: only
// the members the app calls, serving a plain in-process ad.
package com.ironsource.mediationsdk.logger;

/** An error code and message, shown by toString. */
public class IronSourceError {
    public static final int ERROR_CODE_NO_ADS_TO_SHOW = 509;
    public static final int ERROR_CODE_INIT_FAILED = 508;

    private final int code;
    private final String message;

    public IronSourceError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "errorCode:" + code + ", errorMessage:" + message;
    }
}
