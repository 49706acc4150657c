// Stand-in for Google Play Billing (a billing service, not rebuilt), written against the 3.x API that the code uses.
// The store behind every BillingClient: it holds the owned purchases in memory and answers unpaid. Only a
// test's own call to completeNextFlow makes the next billing flow end in a purchase.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PlayStore {
    /** Token to purchase JSON, and token to product type, of what the user owns. */
    private static final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private static final Map<String, String> types = new LinkedHashMap<>();
    private static int nextFlowState = Purchase.PurchaseState.UNSPECIFIED_STATE;

    /** Makes the next billing flow end in a purchase, in the given Purchase.PurchaseState. */
    public static synchronized void completeNextFlow(int purchaseState) {
        nextFlowState = purchaseState;
    }

    /** Forgets every purchase, and the next flow goes back to unpaid. */
    public static synchronized void reset() {
        owned.clear();
        types.clear();
        nextFlowState = Purchase.PurchaseState.UNSPECIFIED_STATE;
    }

    static SkuDetails details(String sku, String type) {
        try {
            return new SkuDetails(new JSONObject().put("productId", sku).put("type", type).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The purchase that the flow made, or null when it ended unpaid. */
    static synchronized Purchase completeFlow(SkuDetails skuDetails) {
        int state = nextFlowState;
        nextFlowState = Purchase.PurchaseState.UNSPECIFIED_STATE;
        if (state == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        try {
            owned.put(token, new JSONObject().put("productId", skuDetails.getSku()).put("purchaseToken", token)
                    .put("purchaseState", state).put("acknowledged", false));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        types.put(token, skuDetails.getType());
        return purchase(token);
    }

    static synchronized int consume(String token) {
        if (owned.remove(token) == null) {
            return BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
        }
        types.remove(token);
        return BillingClient.BillingResponseCode.OK;
    }

    static synchronized int acknowledge(String token) {
        JSONObject json = owned.get(token);
        if (json == null) {
            return BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
        }
        try {
            json.put("acknowledged", true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return BillingClient.BillingResponseCode.OK;
    }

    static synchronized List<Purchase> owned(String type) {
        List<Purchase> purchases = new ArrayList<>();
        for (String token : owned.keySet()) {
            if (types.get(token).equals(type)) {
                purchases.add(purchase(token));
            }
        }
        return purchases;
    }

    /** The purchase of a token the store owns, signed with the SHA-256 digest of its JSON. */
    private static Purchase purchase(String token) {
        String json = owned.get(token).toString();
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return new Purchase(json, Base64.getEncoder().encodeToString(digest));
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
