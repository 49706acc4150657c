/*
 * Bridges Google Play Billing to native game code: one shared instance owns a BillingClient and
 * reports most outcomes (setup, SKU query, purchase, consume, acknowledge) by posting the native
 * callback with an identifier, a response code and an argument array onto the GL thread. The
 * static export methods are the entry points and forward to the instance made by create(), which
 * must run first. Each operation checks mIsSetupFinished, and when the connection is not ready it
 * starts a new connection instead of doing the work, so callers retry after a successful
 * onSetupFinished. Purchases need SKU details fetched earlier by querySkuDetails, and
 * mCurrentProductId carries a product id from a request to its asynchronous result.
 */
package org.cocos2dx.cpp.InAppPurchase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.FirebaseCrashlyticsController;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the four billing listener interfaces so the instance itself is handed to the client
 * as listener for purchase updates, consumes, acknowledgements and history queries.
 */
public class InAppPurchase implements PurchasesUpdatedListener, ConsumeResponseListener, AcknowledgePurchaseResponseListener, PurchaseHistoryResponseListener {
    public final static String TAG = "InAppPurchase";
    public final static boolean DEBUG = false;
    /**
     * Reported as the response code where no BillingResult exists: on service disconnection and
     * when a SKU query is attempted without a connection.
     */
    public final static int MY_RESULT_CODE_FAILURE = -4;

    private BillingClient mBillingClient;
    private AppActivity mActivity;
    private List<String> mListSku;
    /**
     * Holds only the last successful SKU query result and is replaced wholesale by it;
     * callPurchaseItem and getSkuDetails search it by SKU.
     */
    private List<SkuDetails> mListSkuDetails;
    /**
     * Set true only when setup returns OK and false on setup failure or disconnection; every
     * operation is gated on it.
     */
    private boolean mIsSetupFinished;
    /**
     * Empty when no request is pending; set by callPurchaseItem and acknowledgePurchase and read
     * when their asynchronous results arrive, because those results carry no product id.
     */
    private String mCurrentProductId;
    /**
     * Null until create() runs; the static exports other than querySkuDetails check it and do
     * nothing while it is null.
     */
    private static InAppPurchase mInstance = null;

    /**
     * Replaces any earlier instance, then immediately starts the billing connection through
     * initialize().
     */
    public static void create(AppActivity activity) {
        mInstance = new InAppPurchase(activity);
        mInstance.initialize();
    }

    public static InAppPurchase getInstance() {
        return mInstance;
    }

    public InAppPurchase(AppActivity activity) {
        mActivity = activity;
        mBillingClient = null;
        mListSku = new ArrayList<String>();
        mListSkuDetails = new ArrayList<SkuDetails>();
        mIsSetupFinished = false;
        mCurrentProductId = "";
    }

    /**
     * Serializes each cached SkuDetails by re-parsing its original JSON into a JSON array string;
     * entries that fail to parse are dropped, so the array can be shorter than the list, and an
     * empty list gives "[]".
     */
    private String getListSkuDetails() {
        JSONArray detailsArray = new JSONArray();
        for (int i = 0; i < mListSkuDetails.size(); i++) {
            try {
                detailsArray.put(new JSONObject(mListSkuDetails.get(i).getOriginalJson()));
            } catch (JSONException e) {
                // Malformed entries are skipped.
            }
        }
        return detailsArray.toString();
    }

    /**
     * DEBUG is a compile-time false constant, so every call returns at once and nothing is logged.
     */
    public static void logDebug(String msg) {
        if (!DEBUG) {
            return;
        }
        android.util.Log.d(TAG, "InAppPurchase: " + msg);
    }


    /**
     * Queries owned in-app items, then subscriptions; each result is passed through
     * onPurchasesUpdated, so owned purchases reach native code as onIabPurchaseFinished callbacks
     * rather than as a separate inventory result.
     */
    public static void queryInventory() {
        if (mInstance != null) {
            mInstance.queryPurchases(BillingClient.SkuType.INAPP);
            mInstance.queryPurchases(BillingClient.SkuType.SUBS);
        }
    }

    /**
     * The history responses land in onPurchaseHistoryResponse, which only logs them; no native
     * callback is sent.
     */
    public static void queryInventoryHistory() {
        if (mInstance != null) {
            mInstance.queryPurchasesHistory(BillingClient.SkuType.INAPP);
            mInstance.queryPurchasesHistory(BillingClient.SkuType.SUBS);
        }
    }

    public static void purchaseItem(String productId) {
        if (mInstance != null) {
            mInstance.callPurchaseItem(productId);
        }
    }

    /**
     * Each call builds a fresh client and overwrites mBillingClient, and setListener(this) routes
     * purchase results to onPurchasesUpdated.
     */
    private void startConnection() {
        /*
          Builds a new billing client and starts an asynchronous connection. The result is reported
          via BillingClientStateListener.onBillingSetupFinished().
         */
        mBillingClient = BillingClient.newBuilder(mActivity)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull final BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    mIsSetupFinished = true;
                    // The native callback is posted to the GL thread rather than called from the
                    // billing listener's thread.
                    Cocos2dxHelper.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            InAppPurchase.callback("onSetupFinished", responseCode, new Object[]{"success"});
                        }
                    });
                } else {
                    mIsSetupFinished = false;
                    Cocos2dxHelper.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            InAppPurchase.callback("onSetupFinished", responseCode, new Object[]{"fail"});
                        }
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // No BillingResult is available here, so MY_RESULT_CODE_FAILURE is reported under
                // the same onSetupFinished identifier used for setup results.
                mIsSetupFinished = false;
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        InAppPurchase.callback("onSetupFinished", MY_RESULT_CODE_FAILURE, new Object[]{"fail"});
                    }
                });
            }
        });
    }

    /**
     * Only a PURCHASED, not yet acknowledged purchase is sent to the client; an acknowledged one
     * reports ITEM_ALREADY_OWNED and any other state reports ITEM_NOT_OWNED, both with its SKU.
     * Without a connection it only reconnects and sends no callback.
     */
    public void acknowledgePurchase(Purchase purchase) {
        if (mIsSetupFinished) {
            int purchaseState = purchase.getPurchaseState();
            if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.isAcknowledged()) {
                    // Stored because onAcknowledgePurchaseResponse receives only a BillingResult
                    // and reports the product id from this field.
                    mCurrentProductId = purchase.getSku();
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
                } else {
                    final String sku = purchase.getSku();
                    Cocos2dxHelper.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            InAppPurchase.callback("onIabAcknowledgeFinished", BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, new Object[]{"fail", sku});
                        }
                    });
                }

            } else {
                logDebug("Error while acknowledge Purchase with State: " + purchaseState);
                final String sku = purchase.getSku();
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        InAppPurchase.callback("onIabAcknowledgeFinished", BillingClient.BillingResponseCode.ITEM_NOT_OWNED, new Object[]{"fail", sku});
                    }
                });
            }
        } else {
            logDebug("acknowledgePurchase service wasn't connected!");
            startConnection();
        }
    }

    /**
     * Looks up productID linearly in the cached details. With an empty cache it starts a SKU query
     * instead of buying, so the caller must call again after onQuerySkuDetailFinished; an unknown
     * id shows an alert and sends no native callback.
     */
    public void callPurchaseItem(final String productID) {
        if (mIsSetupFinished) {
            if (mListSkuDetails.size() > 0) {
                SkuDetails skuDetails = null;
                for (SkuDetails tempDetails : mListSkuDetails) {
                    if (tempDetails.getSku().equals(productID)) {
                        skuDetails = tempDetails;
                        break;
                    }
                }
                if (skuDetails != null) {
                    mCurrentProductId = productID;
                    final BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                    // launchBillingFlow is posted to the activity's UI thread; the final result
                    // still arrives later through onPurchasesUpdated.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int responseCode = mBillingClient.launchBillingFlow(mActivity, flowParams).getResponseCode();
                            if (responseCode == BillingClient.BillingResponseCode.OK) {
                                logDebug("purchaseItem launchBillingFlow Success");
                            } else {
                                logDebug("purchaseItem launchBillingFlow Failure. Code: " + responseCode);
                                // No flow was started, so the pending product id is cleared here
                                // rather than by onPurchasesUpdated.
                                mCurrentProductId = "";
                            }
                        }
                    });
                } else {
                    logDebug("purchaseItem not found ProductID: " + productID);
                    mActivity.showArlertAndroid("ProductId was not found!");
                }
            } else {
                logDebug("purchaseItem mListSkuDetails is empty!");
                querySkuDetails();
            }
        } else {
            logDebug("purchaseItem service wasn't connected!");
            startConnection();
        }
    }

    /**
     * Only a PURCHASED purchase is consumed; a pending or unspecified one is reported as
     * ITEM_NOT_OWNED with its token. The consume result arrives in onConsumeResponse, keyed by the
     * same token.
     */
    public void consumePurchase(Purchase purchase) {
        if (mIsSetupFinished) {
            int purchaseState = purchase.getPurchaseState();
            if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                logDebug("consumeItem " + purchase.getPurchaseToken());
                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                mBillingClient.consumeAsync(consumeParams, this);
            } else {
                logDebug("Error while consume Purchase with State: " + purchaseState);
                final String token = purchase.getPurchaseToken();
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        InAppPurchase.callback("onIabConsumeFinished", BillingClient.BillingResponseCode.ITEM_NOT_OWNED, new Object[]{"fail", token});
                    }
                });
            }
        } else {
            logDebug("consumePurchase service wasn't connected!");
            startConnection();
        }
    }

    /**
     * Ends the connection only if setup succeeded and the client reports ready; mIsSetupFinished
     * is left as it is.
     */
    public void endConnection() {
        if (mIsSetupFinished && mBillingClient.isReady()) {
            logDebug("endConnection");
            mBillingClient.endConnection();
        }
    }

    /**
     * Returns null when the SKU is not in the cached list, for example before any SKU query
     * succeeded.
     */
    public SkuDetails getSkuDetails(String sku) {
        for (SkuDetails item : mListSkuDetails) {
            if (item.getSku().equals(sku)) {
                return item;
            }
        }
        return null;
    }

    // -------------------------------- FUNCTIONS ----------------------------------
    public void initialize() {
        startConnection();
    }

    /**
     * Handle a callback when a purchase is updated.
     */
    @Override
    public void onPurchasesUpdated(@NonNull final BillingResult billingResult, @Nullable List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        logDebug("onPurchasesUpdated. Code: " + responseCode);
        // Success needs an OK code and a non-null list; an OK result with an empty list sends no
        // callbacks at all.
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            logDebug("Purchase finished successfully: " + purchases.toString());
            for (final Purchase purchase : purchases) {
                final int purchaseState = purchase.getPurchaseState();
                if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                    logDebug("purchased");
                } else if (purchaseState == Purchase.PurchaseState.PENDING) {
                    logDebug("pending");
                } else {
                    logDebug("unspecified state");
                }
                logDebug("getOriginalJson: " + purchase.getOriginalJson());
                logDebug("getPurchaseToken: " + purchase.getPurchaseToken());
                logDebug("getSignature: " + purchase.getSignature());
                // Purchases in any other state are not reported.
                if (purchaseState != Purchase.PurchaseState.PURCHASED && purchaseState != Purchase.PurchaseState.PENDING) {
                    continue;
                }
                // mListSkuDetails is filled only by an INAPP-typed query, and a SKU missing from
                // it falls back to INAPP as the reported type.
                SkuDetails skuDetails = getSkuDetails(purchase.getSku());
                final String purchaseType = skuDetails == null ? BillingClient.SkuType.INAPP : skuDetails.getType();
                final String stateCode = purchaseState == Purchase.PurchaseState.PURCHASED ? "success" : "pending";
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        // Sends state, original JSON, type and signature; the JSON and signature
                        // are what the consumePurchase and acknowledgePurchase exports need to
                        // rebuild the Purchase.
                        InAppPurchase.callback("onIabPurchaseFinished", responseCode, new Object[]{stateCode, purchase.getOriginalJson(), purchaseType, purchase.getSignature()});
                    }
                });
            }
        } else {
            logDebug("Purchase finished fail: " + billingResult.getDebugMessage());
            if (purchases != null) {
                logDebug("Purchases: " + purchases.toString());
            }
            // The pending id is copied and cleared before posting, so the runnable reports the id
            // of the flow that failed, or an empty string when none was pending, such as when a
            // queryPurchases call fails.
            final String productId = this.mCurrentProductId;
            this.mCurrentProductId = "";
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    InAppPurchase.callback("onIabPurchaseFinished", responseCode, new Object[]{"fail", productId});
                }
            });
        }
    }

    /**
     * Handle a callback when a purchase is consumed
     */
    @Override
    public void onConsumeResponse(@NonNull final BillingResult billingResult, @NonNull final String purchaseToken) {
        // Runs for every consumeAsync call; the token identifies which purchase the native side
        // should provision or retry.
        logDebug("Consumption finished. Purchase Token: " + purchaseToken);
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            logDebug("Consumption successful. Provisioning.");
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    InAppPurchase.callback("onIabConsumeFinished", responseCode, new Object[]{"success", purchaseToken});
                }
            });
        } else {
            logDebug("Error while consuming: " + responseCode);
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    InAppPurchase.callback("onIabConsumeFinished", responseCode, new Object[]{"fail", purchaseToken});
                }
            });
        }
        logDebug("End consumption flow.");
    }

    /**
     * Handle a callback when a purchase is acknowledged
     */
    @Override
    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
        logDebug("Acknowledge finished. Purchase");
        // Final so the runnables below can capture it.
        final int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            logDebug("Acknowledge successful. Provisioning.");
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    // mCurrentProductId is read when the runnable runs on the GL thread, not when
                    // this response arrives, and it is not cleared after acknowledgement.
                    InAppPurchase.callback("onIabAcknowledgeFinished", responseCode, new Object[]{"success", mCurrentProductId});
                }
            });
        } else {
            logDebug("Error while Acknowledging: " + billingResult.getDebugMessage());
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    InAppPurchase.callback("onIabAcknowledgeFinished", responseCode, new Object[]{"fail", mCurrentProductId});
                }
            });
        }
        logDebug("End acknowledge flow.");
    }

    /**
     * Query the purchases of the given type
     *
     * @param type will be SkuType.SUBS or SkuType.INAPP
     */
    public void queryPurchases(String type) {
        if (mIsSetupFinished) {
            // This query is synchronous; its result goes through onPurchasesUpdated, so a failure
            // there is reported as a failed onIabPurchaseFinished carrying the current product id.
            Purchase.PurchasesResult result = mBillingClient.queryPurchases(type);
            onPurchasesUpdated(result.getBillingResult(), result.getPurchasesList());
        } else {
            logDebug("purchaseItem service wasn't connected!");
            startConnection();
        }
    }

    /**
     * Query the purchase history of the given type
     *
     * @param type will be SkuType.SUBS or SkuType.INAPP
     */
    public void queryPurchasesHistory(String type) {
        if (mIsSetupFinished) {
            // Asynchronous; the result comes back to onPurchaseHistoryResponse on this instance.
            mBillingClient.queryPurchaseHistoryAsync(type, this);
        } else {
            logDebug("purchaseItem service wasn't connected!");
            startConnection();
        }
    }

    /**
     * Handle a callback when a purchase history is done querying
     */
    @Override
    public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult, @Nullable List<PurchaseHistoryRecord> purchases) {
        // Only logs the records; nothing is forwarded to native code whatever the response code.
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            logDebug("Purchase history finished. Purchase" + purchases.toString());
            for (final PurchaseHistoryRecord purchase : purchases) {
                logDebug("Purchase Info: " + purchase.getOriginalJson());
            }
        }
    }

    /**
     * Query SkuDetails
     */
    public void querySkuDetails() {
        if (mIsSetupFinished) {
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            // Uses the SKU list set by setListSku, and the type is always INAPP, so subscription
            // details are never fetched here.
            params.setSkusList(mListSku).setType(BillingClient.SkuType.INAPP);
            mBillingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(@NonNull final BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList) {
                            int responseCode = billingResult.getResponseCode();
                            if (responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                                // Replaces the cache with the library's list, so SKUs missing from
                                // the response can no longer be purchased.
                                mListSkuDetails = skuDetailsList;
                                final String detailsJson = getListSkuDetails();
                                logDebug("querySkuDetail Success!");
                                logDebug(detailsJson);
                                Cocos2dxHelper.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // billingResult.getResponseCode() here gives the same
                                        // value as responseCode above, which is OK.
                                        InAppPurchase.callback("onQuerySkuDetailFinished", billingResult.getResponseCode(), new Object[]{"success", detailsJson});
                                    }
                                });
                            } else {
                                logDebug("querySkuDetail Failure!");
                                Cocos2dxHelper.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        InAppPurchase.callback("onQuerySkuDetailFinished", billingResult.getResponseCode(), new Object[]{"fail"});
                                    }
                                });
                            }
                        }
                    });
        } else {
            logDebug("querySkuDetail service wasn't connected!");
            // Fails immediately with MY_RESULT_CODE_FAILURE and then reconnects; the caller should
            // query again after a successful onSetupFinished.
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    InAppPurchase.callback("onQuerySkuDetailFinished", MY_RESULT_CODE_FAILURE, new Object[]{"fail"});
                }
            });
            startConnection();
        }
    }

    /**
     * Copies into the existing list so mListSku keeps its reference, which querySkuDetails passes
     * to the params builder.
     */
    public void setListSku(ArrayList<String> listSku) {
        mListSku.clear();
        mListSku.addAll(listSku);
    }

    // -------------------------------- END FUNCTIONS ----------------------------------


    // -------------------------------- EXPORTS ----------------------------------
    public static void querySkuDetails(String[] list, int listSize) {
        // Copies the first listSize entries, so listSize must not exceed list.length; mInstance is
        // used directly, so create() must have run.
        ArrayList<String> listSkus = new ArrayList<String>();
        for (int i = 0; i < listSize; i++) {
            listSkus.add(list[i]);
        }
        mInstance.setListSku(listSkus);
        mInstance.querySkuDetails();
    }

    public static void consumePurchase(String purchaseData, String dataSignature) {
        if (mInstance != null) {
            try {
                // Rebuilds the Purchase from the JSON and signature delivered by
                // onIabPurchaseFinished; malformed JSON is logged and recorded to Crashlytics, and
                // no native callback is sent.
                Purchase purchase = new Purchase(purchaseData, dataSignature);
                mInstance.consumePurchase(purchase);
            } catch (JSONException e) {
                logDebug("consumePurchase: " + e.getMessage());
                FirebaseCrashlyticsController.recordException(e);
            }
        }
    }

    public static void acknowledgePurchase(String purchaseData, String dataSignature){
        if (mInstance != null) {
            try {
                // Same rebuild as the consume export; a JSONException here also ends with no
                // acknowledge callback.
                Purchase purchase = new Purchase(purchaseData, dataSignature);
                mInstance.acknowledgePurchase(purchase);
            } catch (JSONException e) {
                logDebug("acknowledgePurchase: " + e.getMessage());
                FirebaseCrashlyticsController.recordException(e);
            }
        }
    }

    // -------------------------------- END EXPORTS ----------------------------------
    private static native void callback(String identifier, int code, Object[] args);
}
