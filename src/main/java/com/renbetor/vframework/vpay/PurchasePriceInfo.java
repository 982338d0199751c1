/*
 * Holds one product's price details and turns a single product or a list into the JSON the game
 * reads, with keys spelled exactly as the fields. Subscription-only fields stay at their defaults
 * for in-app products.
 */
package com.renbetor.vframework.vpay;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * One product's price as the game receives it. The subscription fields are set for subscriptions
 * only.
 */
public class PurchasePriceInfo {
    public String ProductId;
    public String DisplayPrice;
    public String CurrencyCode;
    /**
     * Amounts in micros, millionths of the currency unit: 1990000 means 1.99 in CurrencyCode.
     */
    public long OriginalPriceAmountMicros;
    public long PriceAmountMicros;
    public boolean IsSubscription;
    public String FreeTrialPeriod;
    public String IntroductoryPrice;
    public int IntroductoryPriceCycles;
    public String IntroductoryPricePeriod;
    public String SubscriptionPeriod;

    public JSONObject ToJson() throws JSONException {
        JSONObject jso = new JSONObject();
        jso.put("ProductId", ProductId);
        jso.put("DisplayPrice", DisplayPrice);
        jso.put("CurrencyCode", CurrencyCode);
        jso.put("OriginalPriceAmountMicros", OriginalPriceAmountMicros);
        jso.put("PriceAmountMicros", PriceAmountMicros);
        jso.put("IsSubscription", IsSubscription);
        // A null String field drops its key, since JSONObject.put with null removes the mapping,
        // while the numeric and boolean fields are always present.
        jso.put("FreeTrialPeriod", FreeTrialPeriod);
        jso.put("IntroductoryPrice", IntroductoryPrice);
        jso.put("IntroductoryPriceCycles", IntroductoryPriceCycles);
        jso.put("IntroductoryPricePeriod", IntroductoryPricePeriod);
        jso.put("SubscriptionPeriod", SubscriptionPeriod);
        return jso;
    }

    /**
     * An empty list gives "[]", and a JSONException from any item aborts the whole conversion.
     */
    public static String ToJson(List<PurchasePriceInfo> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (PurchasePriceInfo info : list) array.put(info.ToJson());
        return array.toString();
    }
}
