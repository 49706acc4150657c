/*
 * Creation runs in a fixed order: analytics first, then the Admob wrapper, then billing. onDestroy
 * stops the ads before the activity itself is destroyed. showArlertAndroid may be called from any
 * thread, because it posts its dialog to the UI thread.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import org.cocos2dx.cpp.InAppPurchase.InAppPurchase;

/**
 * The launcher activity: starts the ads and billing wrappers that the native game calls, and
 * forwards the activity lifecycle to the ads.
 */
public class AppActivity extends Activity {
    private Admob mAdmob = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Analytics is set up before the ads, so a load-failure event logged through
        // FirebaseAnalyticsController finds its instance already set.
        FirebaseAnalyticsController.init(this);
        mAdmob = new Admob();
        mAdmob.create(this);
        InAppPurchase.create(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mAdmob.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAdmob.onResume();
    }

    @Override
    protected void onDestroy() {
        mAdmob.onDestroy();
        super.onDestroy();
    }

    public void showArlertAndroid(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The OK button has no listener, so pressing it only dismisses the dialog.
                new AlertDialog.Builder(AppActivity.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }
}
