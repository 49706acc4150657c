// Stand-in for Google Play Billing (a billing service, not rebuilt), written against the 3.x API that the code uses.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
