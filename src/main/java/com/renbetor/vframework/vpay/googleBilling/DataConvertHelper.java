/*
 * Serialises a Play Billing Purchase into the JSON string the game receives, keeping the raw
 * original JSON and signature beside the parsed fields.
 */
package com.renbetor.vframework.vpay.googleBilling;

import com.android.billingclient.api.Purchase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataConvertHelper {
    public static String PurchaseToJson(Purchase purchase) throws JSONException {
        JSONObject jso = new JSONObject();
        // getProducts is a list, so it becomes a JSON array, and purchaseState is the library's
        // numeric state.
        jso.put("products", new JSONArray(purchase.getProducts()));
        jso.put("orderId", purchase.getOrderId());
        jso.put("purchaseToken", purchase.getPurchaseToken());
        jso.put("purchaseTime", purchase.getPurchaseTime());
        jso.put("purchaseState", purchase.getPurchaseState());
        jso.put("originalJson", purchase.getOriginalJson());
        jso.put("signature", purchase.getSignature());
        return jso.toString();
    }
}
