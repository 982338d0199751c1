/*
 * Static bridge between the game and BillingClientLifecycle. Each entry point fetches the instance
 * for the current GameActivity and forwards the call. The package-private On* methods carry
 * results back: each one sends a UnityMessageCenter message named after itself, with a code in
 * arg1 and text or JSON in msg. Init is the call that runs Create on the billing instance.
 */
package com.renbetor.vframework.vpay.googleBilling;

import com.obsatix.notifylib.GameActivity;
import com.renbetor.vframework.platform.message.UnityMessageCenter;
import com.renbetor.vframework.vpay.PurchasePriceInfo;
import com.renbetor.vframework.vpay.VPayLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

/**
 * The game's entry to Google Play billing on the running GameActivity; the results go back to the
 * game through UnityMessageCenter under the callbacks' names.
 */
public class GooglePay {

    public static void Init() {
        getBilling().Create();
    }

    /**
     * In-app and subscription ids go out as two separate queries, with true marking subscriptions.
     * A null or empty array skips its query, so two empty arrays query nothing.
     */
    public static void QueryProducts(String[] inAppProductIds, String[] subsProductIds) {
        if (inAppProductIds != null && inAppProductIds.length > 0) {
            getBilling().querySkuDetailsAsync(Arrays.asList(inAppProductIds), false);
        }
        if (subsProductIds != null && subsProductIds.length > 0) {
            getBilling().querySkuDetailsAsync(Arrays.asList(subsProductIds), true);
        }
    }

    public static void Purchase(String productId, String obfuscatedProfileId, String obfuscatedAccountId) {
        getBilling().launchBillingFlow(productId, obfuscatedProfileId, obfuscatedAccountId);
    }

    public static void FinishTransaction(String purchaseToken) {
        getBilling().finishTransaction(purchaseToken);
    }

    public static void QueryLostOrders() {
        getBilling().queryLostOrders();
    }

    public static void Destroy() {
        getBilling().Destroy();
    }

    /**
     * Fetched on every call with the GameActivity of that moment rather than kept in a field here.
     */
    private static BillingClientLifecycle getBilling() {
        return BillingClientLifecycle.getInstance(GameActivity.getInstance());
    }

    static void OnInitialized() {
        // Zeros and an empty msg: the message name alone means success.
        UnityMessageCenter.SendMessage("OnInitialized", 0, 0, "");
    }

    static void OnInitializeFailed(int code, String reason) {
        UnityMessageCenter.SendMessage("OnInitializeFailed", code, 0, reason);
    }

    static void OnProductsRetrieved(List<PurchasePriceInfo> products) {
        try {
            UnityMessageCenter.SendMessage("OnProductsRetrieved", 0, 0, PurchasePriceInfo.ToJson(products));
        } catch (JSONException e) {
            VPayLog.e("OnProductsRetrieved", e);
            OnProductsRetrievedFailed(EnumGoogleIapErrCode.IapDataError.Value(), e.toString());
        }
    }

    static void OnProductsRetrievedFailed(int code, String reason) {
        UnityMessageCenter.SendMessage("OnProductsRetrievedFailed", code, 0, reason);
    }

    static void OnPurchaseSucceeded(String purchaseJson) {
        UnityMessageCenter.SendMessage("OnPurchaseSucceeded", 0, 0, purchaseJson);
    }

    /**
     * The message is {"reason", "productId"}; productId is left out when there is none.
     */
    static void OnPurchaseFailed(int code, String reason, String productId) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("reason", reason);
            // A null productId makes put remove the key, which is how productId is left out.
            jso.put("productId", productId);
        } catch (JSONException e) {
            // The object sent may be partial after this error, but the failure is still reported
            // with its code.
            VPayLog.e("OnPurchaseFailed", e);
        }
        UnityMessageCenter.SendMessage("OnPurchaseFailed", code, 0, jso.toString());
    }
}
