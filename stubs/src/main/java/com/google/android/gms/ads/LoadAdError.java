// Stand-in for Google Mobile Ads (an ad service, not rebuilt): the error of a failed load.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final String DOMAIN = "com.google.android.gms.ads";

    public LoadAdError(int code, String message) {
        super(code, message, DOMAIN, null);
    }
}
