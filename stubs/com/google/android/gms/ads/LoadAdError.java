// Stand-in for Google Mobile Ads' LoadAdError: why an ad did not load.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    private LoadAdError(int code, String message) {
        super(code, message);
    }

    /** The stand-in ad service's answer to every load a test has not filled (code 3). */
    public static LoadAdError noFill() {
        return new LoadAdError(3, "No fill.");
    }
}
