/*
 * Keeps the one FirebaseAnalytics instance that init sets, and logs an ad load failure as the
 * admob_load_fail event, with its type, code, message, cause and domain as parameters.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseAnalyticsController {
    public static final String EVENT_ADMOB_LOAD_FAIL = "admob_load_fail";

    private static FirebaseAnalytics sAnalytics = null;

    public static void init(Context context) {
        sAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public static void logAdmobLoadFail(String type, int code, String message, String cause, String domain) {
        Bundle params = new Bundle();
        params.putString("type", type);
        params.putInt("code", code);
        params.putString("message", message);
        params.putString("cause", cause);
        params.putString("domain", domain);
        // sAnalytics starts null, so calling this before init throws a NullPointerException.
        sAnalytics.logEvent(EVENT_ADMOB_LOAD_FAIL, params);
    }
}
