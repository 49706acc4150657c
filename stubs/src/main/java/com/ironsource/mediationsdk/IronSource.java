// Stand-in for the IronSource mediation SDK (an ad service, not rebuilt): lifecycle calls only.
package com.ironsource.mediationsdk;

import android.app.Activity;

public class IronSource {
    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }
}
