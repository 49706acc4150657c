/*
 * Passes a caught throwable to Firebase Crashlytics as a non-fatal report.
 */
package org.cocos2dx.cpp;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class FirebaseCrashlyticsController {
    public static void recordException(Throwable e) {
        FirebaseCrashlytics.getInstance().recordException(e);
    }
}
