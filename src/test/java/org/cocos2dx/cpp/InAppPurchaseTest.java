/*
 * Robolectric tests of the InAppPurchase wrapper against the in-memory PlayStore, covering product
 * details, purchase flows, consuming, acknowledging, inventory and malformed purchase JSON. Each
 * test starts the app through AppHarness, drives the static InAppPurchase methods and compares
 * NativeGame.heard. In it, each call is recorded as its name, a response code and a success, fail
 * or pending word, followed by its data. A purchase completes only when PlayStore.completeNextFlow
 * ran before purchaseItem. Its outcome arrives on the main looper, so buy idles the looper before
 * reading what the game heard.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase.PurchaseState;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.cocos2dx.cpp.InAppPurchase.InAppPurchase;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class InAppPurchaseTest extends AppHarness {
    /**
     * ruby is listed but lies past the size of 2 passed with it, so it never gets details.
     */
    private static final String[] PRODUCTS = {"gold", "silver", "ruby"};

    private static List<Object> lastHeard() {
        return NativeGame.heard.get(NativeGame.heard.size() - 1);
    }

    /** Starts the app, loads the details of gold and silver, buys the product and returns what the game heard of it. */
    private List<Object> buy(String productId, int paidAs) {
        start();
        InAppPurchase.querySkuDetails(PRODUCTS, 2);
        // UNSPECIFIED_STATE leaves the store unpaid, so the flow ends cancelled.
        if (paidAs != PurchaseState.UNSPECIFIED_STATE) {
            PlayStore.completeNextFlow(paidAs);
        }
        NativeGame.heard.clear();
        InAppPurchase.purchaseItem(productId);
        // The flow result is posted to the main looper, and idling runs it before the last call is
        // read.
        idle(Duration.ZERO);
        return lastHeard();
    }

    /**
     * Index 3 of a purchase call holds the purchase JSON, which carries the token.
     */
    private static String token(List<Object> purchaseHeard) throws JSONException {
        return new JSONObject((String) purchaseHeard.get(3)).getString("purchaseToken");
    }

    @Test
    public void detailsListTheFirstSizeProductsAsked() throws JSONException {
        start();
        InAppPurchase.querySkuDetails(PRODUCTS, 2);

        List<Object> heard = lastHeard();
        // The first three entries are the call name, response code 0 and success; the fourth is
        // the details as a JSON array.
        assertEquals(call("onQuerySkuDetailFinished", 0, "success"), heard.subList(0, 3));
        JSONArray details = new JSONArray((String) heard.get(3));
        assertEquals(2, details.length());
        assertEquals("gold", details.getJSONObject(0).getString("productId"));
        assertEquals("silver", details.getJSONObject(1).getString("productId"));
        assertEquals("inapp", InAppPurchase.getInstance().getSkuDetails("silver").getType());
        assertNull(InAppPurchase.getInstance().getSkuDetails("ruby"));
    }

    @Test
    public void unpaidPurchaseFailsWithTheProductId() {
        // A cancelled flow reports USER_CANCELED (1) and fail, with the product id in place of
        // purchase JSON.
        assertEquals(call("onIabPurchaseFinished", BillingResponseCode.USER_CANCELED, "fail", "gold"), buy("gold", PurchaseState.UNSPECIFIED_STATE));
    }

    @Test
    public void paidPurchaseSucceedsWithItsJsonTypeAndSignature() throws JSONException {
        List<Object> heard = buy("gold", PurchaseState.PURCHASED);

        assertEquals(call("onIabPurchaseFinished", 0, "success"), heard.subList(0, 3));
        assertEquals("gold", new JSONObject((String) heard.get(3)).getString("productId"));
        // After the JSON come the product type inapp and a non-empty signature.
        assertEquals("inapp", heard.get(4));
        assertTrue(!((String) heard.get(5)).isEmpty());
    }

    @Test
    public void pendingPurchaseIsReportedPending() {
        // A pending purchase reports pending where a paid one reports success.
        assertEquals("pending", buy("gold", PurchaseState.PENDING).get(2));
    }

    @Test
    public void productNotAmongTheDetailsShowsAnAlert() {
        start();
        InAppPurchase.querySkuDetails(PRODUCTS, 2);

        // ruby has no details, so asking to buy it shows an alert with this message.
        InAppPurchase.purchaseItem("ruby");

        assertEquals("ProductId was not found!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void purchaseBeforeAnyDetailsQueriesThem() {
        start();
        NativeGame.heard.clear();

        // With no details loaded yet, the game hears only a details call carrying an empty array.
        InAppPurchase.purchaseItem("gold");

        assertEquals(Collections.singletonList(call("onQuerySkuDetailFinished", 0, "success", "[]")), NativeGame.heard);
    }

    @Test
    public void consumeSucceedsOnceForAPaidPurchase() throws JSONException {
        List<Object> bought = buy("gold", PurchaseState.PURCHASED);
        String token = token(bought);

        // The second consume finds the token gone and fails with ITEM_NOT_OWNED (8), still passing
        // the token back.
        InAppPurchase.consumePurchase((String) bought.get(3), (String) bought.get(5));
        InAppPurchase.consumePurchase((String) bought.get(3), (String) bought.get(5));

        assertEquals(Arrays.asList(bought, call("onIabConsumeFinished", 0, "success", token),
                call("onIabConsumeFinished", BillingResponseCode.ITEM_NOT_OWNED, "fail", token)), NativeGame.heard);
    }

    @Test
    public void acknowledgeSucceedsOnceForAnOwnedPurchase() {
        List<Object> bought = buy("gold", PurchaseState.PURCHASED);

        InAppPurchase.acknowledgePurchase((String) bought.get(3), (String) bought.get(5));
        assertEquals(call("onIabAcknowledgeFinished", 0, "success", "gold"), lastHeard());

        // queryInventory re-reads the purchase from the store after the acknowledgement, and
        // acknowledging that newer copy fails with ITEM_ALREADY_OWNED (7).
        InAppPurchase.queryInventory();
        List<Object> acknowledged = lastHeard();
        InAppPurchase.acknowledgePurchase((String) acknowledged.get(3), (String) acknowledged.get(5));
        assertEquals(call("onIabAcknowledgeFinished", BillingResponseCode.ITEM_ALREADY_OWNED, "fail", "gold"), lastHeard());

        // Consuming removes the token from the store, so a later acknowledge fails with
        // ITEM_NOT_OWNED (8).
        InAppPurchase.consumePurchase((String) bought.get(3), (String) bought.get(5));
        InAppPurchase.acknowledgePurchase((String) bought.get(3), (String) bought.get(5));
        assertEquals(call("onIabAcknowledgeFinished", BillingResponseCode.ITEM_NOT_OWNED, "fail", "gold"), lastHeard());
    }

    @Test
    public void pendingPurchaseIsNeitherConsumedNorAcknowledged() throws JSONException {
        // The store still holds this pending purchase's token, yet the game hears ITEM_NOT_OWNED
        // for both the consume and the acknowledge.
        List<Object> bought = buy("gold", PurchaseState.PENDING);

        InAppPurchase.consumePurchase((String) bought.get(3), (String) bought.get(5));
        InAppPurchase.acknowledgePurchase((String) bought.get(3), (String) bought.get(5));

        assertEquals(Arrays.asList(bought, call("onIabConsumeFinished", BillingResponseCode.ITEM_NOT_OWNED, "fail", token(bought)),
                call("onIabAcknowledgeFinished", BillingResponseCode.ITEM_NOT_OWNED, "fail", "gold")), NativeGame.heard);
    }

    @Test
    public void malformedPurchaseJsonGoesToCrashlyticsAndTheGameHearsNothing() {
        start();
        NativeGame.heard.clear();

        // Text that is not JSON, and a JSON array where an object is expected, each raise a
        // JSONException that reaches the Crashlytics log, and no call reaches the game.
        InAppPurchase.consumePurchase("{not json", "signature");
        InAppPurchase.acknowledgePurchase("[]", "signature");

        assertEquals(Collections.emptyList(), NativeGame.heard);
        assertEquals(2, ShadowLog.getLogsForTag(FirebaseCrashlytics.TAG).stream().filter(log -> log.throwable instanceof JSONException).count());
    }

    @Test
    public void inventoryReportsAPaidPurchaseUntilItIsConsumed() {
        List<Object> bought = buy("gold", PurchaseState.PURCHASED);

        InAppPurchase.queryInventory();
        // Inventory repeats the purchase call exactly, signature included, because the store signs
        // the same unchanged JSON again.
        assertEquals(Arrays.asList(bought, bought), NativeGame.heard);

        InAppPurchase.consumePurchase((String) bought.get(3), (String) bought.get(5));
        NativeGame.heard.clear();
        InAppPurchase.queryInventory();
        // Once consumed, the purchase is gone and inventory reports nothing.
        assertEquals(Collections.emptyList(), NativeGame.heard);
    }
}
