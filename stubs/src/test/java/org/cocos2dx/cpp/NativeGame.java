// Stand-in for the game's native (C++) side, which is not part of this project: Robolectric shadows that
// catch the JNI calls into it, record each one with its arguments and log it.
package org.cocos2dx.cpp;

import android.util.Log;

import org.cocos2dx.cpp.InAppPurchase.InAppPurchase;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NativeGame {
    public static final String TAG = "NativeGame";
    /** Each call heard: its name, then its arguments (InAppPurchase.callback's array spread out). */
    public static final List<List<Object>> heard = new ArrayList<>();

    static synchronized void hear(Object... call) {
        Log.i(TAG, "heard " + Arrays.toString(call));
        heard.add(Arrays.asList(call));
    }

    @Implements(Admob.class)
    public static class AdmobSide {
        @Implementation
        public static void watchVideoCompleted(int source) {
            hear("watchVideoCompleted", source);
        }

        @Implementation
        public static void interstitialHide(String strAdsName, boolean isReward) {
            hear("interstitialHide", strAdsName, isReward);
        }
    }

    @Implements(InAppPurchase.class)
    public static class InAppPurchaseSide {
        @Implementation
        protected static void callback(String identifier, int code, Object[] args) {
            List<Object> call = new ArrayList<>(Arrays.asList(identifier, code));
            call.addAll(Arrays.asList(args));
            hear(call.toArray());
        }
    }
}
