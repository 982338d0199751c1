/*
 * Wraps a Google Play Billing client for one activity. A lazily built singleton connects to the
 * billing service, caches product details, launches purchase flows and consumes finished
 * purchases, and forwards outcomes to static callbacks on GooglePay. Create must run first,
 * because the other entry points read mBillingClient, and most return early when it is null or not
 * ready. Product details arrive asynchronously in onSkuDetailsResponse and are stored in a static
 * map keyed by trimmed SKU, and launchBillingFlow proceeds only for IDs already in that map.
 * Purchases from the purchase flow and from queryLostOrders both pass through processPurchases,
 * and failures pass through handlePurchaseFailed.
 */
package com.renbetor.vframework.vpay.googleBilling;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.renbetor.vframework.vpay.PurchasePriceInfo;
import com.renbetor.vframework.vpay.VPayLog;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * The class implements four billing listener interfaces so that one instance, passed as this,
 * receives purchase updates, purchase query results, connection events and SKU detail results.
 */
public class BillingClientLifecycle implements PurchasesUpdatedListener, PurchasesResponseListener,
        BillingClientStateListener, SkuDetailsResponseListener {
    // client connection
    private BillingClient mBillingClient;
    /**
     * Only ever set to true, on the first OK setup result; after that, a later non-OK setup result
     * is logged but no longer reported as an initialization failure.
     */
    private boolean mIsInitSuccess = false;
    /**
     * Counts restarts made from onBillingServiceDisconnected; together with the check there, it
     * allows four restarts before a failure is reported.
     */
    private int mTryConnectCount = 0;

    //product info
    private final static Hashtable<String, SkuDetails> sIapProductIdSkuMap = new Hashtable<>(64);

    //context
    private Activity mActivity;

    // singleton
    private static volatile BillingClientLifecycle INSTANCE;

    /**
     * The stored activity is used to build the client, to post work to the UI thread and as the
     * host of the purchase flow.
     */
    private BillingClientLifecycle(Activity context) {
        mActivity = context;
    }

    /**
     * Uses double-checked locking over the volatile INSTANCE. The context is used only by the call
     * that creates the instance, so a later call with a different activity still gets the instance
     * bound to the first one.
     */
    public static BillingClientLifecycle getInstance(Activity context) {
        if (INSTANCE == null) {
            synchronized (BillingClientLifecycle.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BillingClientLifecycle(context);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Builds a client that reports purchases to this object, then starts an asynchronous
     * connection whose outcome arrives later in onBillingSetupFinished or
     * onBillingServiceDisconnected; any exception is reported as an initialization failure with
     * BILLING_UNAVAILABLE.
     */
    void Create() {
        try {
            VPayLog.d("ON_CREATE");
            // With pending purchases enabled, purchases can come back in the PENDING state, and
            // processPurchases deliberately does not report those.
            mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).enablePendingPurchases().build();
            if (!mBillingClient.isReady()) {
                VPayLog.d("BillingClient: Start connection...");
                //connect google pay server
                //onBillingSetupFinished:connect callback.
                //onBillingServiceDisconnected: disconnect callback.
                mBillingClient.startConnection(this);
            }
        } catch (Throwable t) {
            VPayLog.e("BillingClient.CreateException", t);
            GooglePay.OnInitializeFailed(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, "InitBillingException:" + t.toString());
        }
    }

    /**
     * release google pay instance
     */
    public void Destroy() {
        // The field still holds the closed client afterwards, so later calls are kept from using
        // it only by their own isReady checks, and Create must run again before billing works.
        try {
            VPayLog.d("ON_DESTROY");
            if (mBillingClient == null) {
                return;
            }

            if (mBillingClient.isReady()) {
                VPayLog.d("BillingClient can only be used once -- closing connection");
                // BillingClient can only be used once.
                // After calling endConnection(), we must create a new BillingClient.
                mBillingClient.endConnection();
            }
        } catch (Throwable t) {
            VPayLog.e("BillingClient.DestroyException", t);
        }
    }

    /**
     * This callback also receives the result of each reconnect started from
     * onBillingServiceDisconnected, so GooglePay.OnInitialized can be called more than once on one
     * instance.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        try {
            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();
            VPayLog.d("BillingClient.onBillingSetupFinished: " + responseCode + " " + debugMessage);
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                mIsInitSuccess = true;
                VPayLog.d("onBillingSetupFinished: check lost Order");
                GooglePay.OnInitialized();
            } else {
                // Failure is reported only if no setup has ever succeeded. A failed reconnect
                // after an earlier success is only logged here.
                if (!mIsInitSuccess) {
                    GooglePay.OnInitializeFailed(responseCode, debugMessage);
                }
            }
        } catch (Throwable t) {
            VPayLog.e("BillingClient.onBillingSetupFinished", t);
            GooglePay.OnInitializeFailed(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, "OnBillingSetupException:" + t.toString());
        }
    }

    /**
     * OnBillingServiceDisconnected
     */
    @Override
    public void onBillingServiceDisconnected() {
        // Restarts the connection with this as the listener, so the restart's outcome comes back
        // through onBillingSetupFinished. For example, with the counter starting at 0, disconnects
        // one to four each retry and raise it to 4, and the fifth disconnect fails because 4 > 3.
        try {
            VPayLog.d("BillingClient.onBillingServiceDisconnected");
            if (mBillingClient == null) {
                return;
            }
            if (!mBillingClient.isReady()) {
                if (mTryConnectCount > 3) {
                    String reason = "onBillingServiceDisconnected :Retry connection max";
                    VPayLog.d(reason);
                    GooglePay.OnInitializeFailed(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, reason);
                    return;
                }
                VPayLog.d("onBillingServiceDisconnected :Retry To Start connection...");
                mBillingClient.startConnection(this);
                // The counter is raised only after startConnection returns; if that call throws,
                // the catch below reports a failure and the attempt is not counted.
                mTryConnectCount++;
            }
        } catch (Throwable t) {
            VPayLog.e("BillingClient.onBillingServiceDisconnected", t);
            GooglePay.OnInitializeFailed(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, t.toString());
        }
    }


    /**
     * purchase update callback
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // Starts as the UnknowError value so that the catch block still has a code if the
        // exception happens before the billing result is read.
        int responseCode = EnumGoogleIapErrCode.UnknowError.Value();
        try {
            // A null result ends the call with only a log entry, and no callback is invoked.
            if (billingResult == null) {
                VPayLog.d("BillingClient.onPurchasesUpdated: null BillingResult");
                return;
            }

            responseCode = billingResult.getResponseCode();
            VPayLog.d("BillingClient.onPurchasesUpdated.responseCode:" + responseCode);
            String reason = "";

            // The return makes sure a successful update never reaches the failure report below; a
            // null list with OK is only logged.
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                if (list == null) {
                    VPayLog.d("BillingClient.onPurchasesUpdated: null purchase list");
                } else {
                    //支付成功
                    processPurchases(list);
                }
                return;
            }

            // The reason strings built in these branches are only logged. The failure callback
            // receives the billing result's debug message instead.
            if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                reason = "onPurchasesUpdated: User canceled the purchase";
            } else if (responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                //开发者错误。 配置时应检查清单
                reason = "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys.";
            } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                reason = "onPurchasesUpdated: The user already owns this item";

                // If Play does not supply the owned purchases, a query for in-app purchases
                // delivers them later through onQueryPurchasesResponse. Either way, the code
                // continues and also reports ITEM_ALREADY_OWNED as a failure, so one event can
                // produce both a success and a failure callback.
                if (list == null || list.isEmpty()) {
                    queryLostOrders();
                } else {
                    processPurchases(list);
                }
            }

            // Every non-OK code, including USER_CANCELED, reaches the failure callback here with a
            // null product ID.
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                String debugMessage = billingResult.getDebugMessage();
                VPayLog.d("BillingClient.responseCode: " + responseCode + "  failedMsg: " + reason + "  debugMessage: " + debugMessage);
                handlePurchaseFailed(responseCode, "GoogleBillingError:" + debugMessage, null);
            }
        } catch (Throwable t) {
            VPayLog.e("BillingClient.onPurchasesUpdated", t);
            handlePurchaseFailed(responseCode, "Exception-onPurchasesUpdated:" + t.toString(), null);
        }
    }

    /**
     * The failure callback always runs first. For DEVELOPER_ERROR only, the cached SKUs are then
     * queried again so that their details are refreshed; an exception from that re-query is logged
     * and not reported.
     */
    private void handlePurchaseFailed(int errorCode, String reason, String productId) {
        GooglePay.OnPurchaseFailed(errorCode, reason, productId);

        if (errorCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
            try {
                VPayLog.d("onPurchaseFailed.tryQuerySkuDetailsAsyncAgain");
                tryQuerySkuDetailsAsyncAgain();
            } catch (Exception e) {
                VPayLog.e("Exception-tryQuerySkuDetailsAsyncAgain", e);
            }
        }
    }


    /**
     * 获取sku回调
     *
     * @param billingResult result
     * @param list          sku list
     */
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
        // An OK result passes the list to HandleSkuDetailList; any other code is reported as a
        // product retrieval failure with Play's own code and message. A null result is only
        // logged.
        try {
            VPayLog.d("BillingClient.onSkuDetailsResponse");
            if (billingResult == null) {
                VPayLog.d("onSkuDetailsResponse: null BillingResult");
                return;
            }

            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();
            VPayLog.d("onSkuDetailsResponse: " + responseCode + " " + debugMessage);
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                HandleSkuDetailList(list);
            } else {
                VPayLog.i("onSkuDetailsResponse = debugMessage: " + debugMessage + " responseCode:" + responseCode);
                GooglePay.OnProductsRetrievedFailed(responseCode, debugMessage);
            }
        } catch (Throwable t) {
            VPayLog.e("BillingClient.onSkuDetailsResponse", t);
            // Exceptions are reported with the IapDataError code, because the billing result's
            // code may not have been read yet.
            GooglePay.OnProductsRetrievedFailed(EnumGoogleIapErrCode.IapDataError.Value(), "Exception-" + "onSkuDetailsResponse");
        }
    }

    /**
     * query sku details from google pay
     *
     * @param skuList  all products list
     * @param isSubscription whether the product is subscription
     */
    void querySkuDetailsAsync(List<String> skuList, boolean isSubscription) {
        // One call covers one product type, chosen by the flag, so in-app products and
        // subscriptions need separate calls. The result arrives in onSkuDetailsResponse. If Create
        // has not run, the call on the null client throws inside the try and is only logged.
        SkuDetailsParams params;
        if (isSubscription) {
            params = SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.SUBS)
                            .setSkusList(skuList).build();
        } else {
            params = SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP)
                            .setSkusList(skuList).build();
        }

        VPayLog.d("BillingClient.querySkuDetailsAsync , isSubs = " + isSubscription);
        try {
            mBillingClient.querySkuDetailsAsync(params, this);
        } catch (Throwable t) {
            VPayLog.e("BillingClient.querySkuDetailsAsync", t);
            Runtime.getRuntime().gc();
        }
    }

    /**
     * Splits the cached SKUs by type and issues at most two queries. For example, five cached
     * in-app SKUs and one subscription give one INAPP query with five IDs and one SUBS query with
     * one ID. An empty cache issues no query, and the list capacities are only initial sizes.
     */
    void tryQuerySkuDetailsAsyncAgain() {
        int iapProductIdSkuCount = sIapProductIdSkuMap.size();
        if (iapProductIdSkuCount > 0) {
            List<String> inAppSkus = new ArrayList<>(iapProductIdSkuCount);
            List<String> subsSkus = new ArrayList<>(3);
            for (SkuDetails details : sIapProductIdSkuMap.values()) {
                if (BillingClient.SkuType.SUBS.equals(details.getType())) {
                    subsSkus.add(details.getSku());
                } else {
                    inAppSkus.add(details.getSku());
                }
            }

            if (inAppSkus.size() > 0) {
                querySkuDetailsAsync(inAppSkus, false);
            }

            if (subsSkus.size() > 0) {
                querySkuDetailsAsync(subsSkus, true);
            }
        }
    }

    /**
     * Builds a PurchasePriceInfo only for SKUs not yet in the map, but stores or overwrites the
     * details for every SKU. For example, a first response with A and B reports two products,
     * while a later refresh with A and B updates the map and invokes no callback, because the new
     * list is empty.
     */
    private void HandleSkuDetailList(List<SkuDetails> skuDetailList) {
        try {
            List<PurchasePriceInfo> productsList = new ArrayList<>();

            if (skuDetailList == null) {
                VPayLog.e("onSkuDetailsResponse: null SkuDetails list");
                // A null list under an OK code is reported as a failure with code 0.
                GooglePay.OnProductsRetrievedFailed(0, "SkuDetails list is Empty");
            } else {
                for (SkuDetails skuDetails : skuDetailList) { // 循环解析
                    VPayLog.d("sku:" + skuDetails.getOriginalJson());
                    // Keys are trimmed SKUs, so the productId passed to launchBillingFlow must
                    // match the trimmed form exactly.
                    String sku = skuDetails.getSku().trim();

                    if (!sIapProductIdSkuMap.containsKey(sku)) {
                        PurchasePriceInfo priceInfo = new PurchasePriceInfo();
                        priceInfo.ProductId = sku;
                        priceInfo.DisplayPrice = skuDetails.getPrice();
                        priceInfo.CurrencyCode = skuDetails.getPriceCurrencyCode();
                        // Amounts are in micro-units of the currency, so 1990000 stands for 1.99.
                        priceInfo.OriginalPriceAmountMicros = skuDetails.getOriginalPriceAmountMicros();
                        priceInfo.PriceAmountMicros = skuDetails.getPriceAmountMicros();

                        // Subscription-only fields are filled only for SUBS details; for in-app
                        // products they keep PurchasePriceInfo's defaults and IsSubscription is
                        // not set here.
                        if (BillingClient.SkuType.SUBS.equals(skuDetails.getType())) {
                            priceInfo.IsSubscription = true;
                            priceInfo.FreeTrialPeriod = skuDetails.getFreeTrialPeriod();
                            priceInfo.IntroductoryPrice = skuDetails.getIntroductoryPrice();
                            priceInfo.IntroductoryPriceCycles = skuDetails.getIntroductoryPriceCycles();
                            priceInfo.IntroductoryPricePeriod = skuDetails.getIntroductoryPricePeriod();
                            priceInfo.SubscriptionPeriod = skuDetails.getSubscriptionPeriod();
                        }
                        productsList.add(priceInfo);
                    }
                    sIapProductIdSkuMap.put(sku, skuDetails);
                }
                VPayLog.d("onSkuDetailsResponse: IapDetailsList count " + productsList.size());
                if (productsList.size() > 0) {
                    GooglePay.OnProductsRetrieved(productsList);
                }
            }
        } catch (Throwable t) {
            VPayLog.e("BillingClient.HandleSkuDetailList", t);
            GooglePay.OnProductsRetrievedFailed(0, "Exception-" + "HandleSkuDetailList:" + t.toString());
        }
    }

    /**
     * query lost purchases
     */
    public void queryLostOrders() {
        // Queries only in-app purchases, not subscriptions, and the result arrives in
        // onQueryPurchasesResponse. If the client is missing or not ready, the method returns
        // without any callback.
        try {
            VPayLog.d("BillingClient.queryLostOrders");
            if (mBillingClient == null) {
                return;
            }

            if (!mBillingClient.isReady()) {
                VPayLog.d("queryPurchases: BillingClient is not ready");
                return;
            }

            QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.INAPP).build();
            mBillingClient.queryPurchasesAsync(params, this);
        } catch (Throwable t) {
            VPayLog.e("BillingClient.queryLostOrders", t);
            Runtime.getRuntime().gc();
        }
    }

    /**
     * query purchase callback listener
     * @param billingResult result
     * @param list          purchases
     */
    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
        // A non-null list is processed whatever the response code is, and an empty list only logs
        // a count of zero. A failure is reported, with IapDataError and an empty product ID, only
        // when the list is null and the code is not OK; a null list with OK does nothing.
        if (list != null) {
            processPurchases(list);
        } else if (billingResult == null) {
            VPayLog.d("queryPurchases:  purchase result is null");
        } else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            VPayLog.d("queryPurchases: failed " + billingResult.getResponseCode());
            handlePurchaseFailed(EnumGoogleIapErrCode.IapDataError.Value(),
                    "google responseCode:" + (billingResult.getResponseCode()), "");
        }
    }

    /**
     * deal purchases list
     * @param purchases list
     */
    private void processPurchases(List<Purchase> purchases) {
        // Reports each PURCHASED entry as JSON built by DataConvertHelper and neither consumes nor
        // acknowledges it; consumption happens only when finishTransaction is later called with
        // the purchase token. An exception stops the loop, so purchases after the failing one in
        // the list are not reported.
        try {
            if (purchases != null) {
                VPayLog.d("processPurchases: " + purchases.size() + " purchase(s)");
                for (final Purchase purchase : purchases) {
                    VPayLog.d("Purchases: " + purchase.toString());
                    VPayLog.d("processPurchases: getPurchaseState = " + purchase.getPurchaseState());
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        GooglePay.OnPurchaseSucceeded(DataConvertHelper.PurchaseToJson(purchase));
                    } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        // pending purchases are not reported
                    } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                        // unspecified purchases are not reported
                    }
                }
            } else {
                VPayLog.d("processPurchases: with no purchases");
            }
        } catch (Throwable t) {
            VPayLog.e("BillingClient.processPurchases", t);
            handlePurchaseFailed(EnumGoogleIapErrCode.IapDataError.Value(), "Exception-" + "processPurchases:" + t.toString(), "");
        }
    }


    /**
     * 消耗消耗型商品确认服务端
     *
     * @param purchaseToken purchaseToken
     */
    void finishTransaction(String purchaseToken) {
        // Consumes a purchase by its token so the same in-app item can be bought again. The
        // consume result is only logged and no GooglePay callback is invoked, so the caller gets
        // no feedback. A missing client returns silently.
        VPayLog.d("BillingClient.finishTransaction:" + purchaseToken);
        if (mBillingClient == null) {
            return;
        }

        try {
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build();
            VPayLog.d("handleConsumePurchase: " + purchaseToken);
            // The listener's purchaseToken parameter hides the method's argument, and both refer
            // to the consumed purchase.
            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    int responseCode = billingResult.getResponseCode();
                    String debugMessage = billingResult.getDebugMessage();
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        VPayLog.d("handlePurchase success: " + responseCode + " " + debugMessage);
                    } else {
                        VPayLog.d("handlePurchase failed: " + responseCode + " " + debugMessage);
                    }
                }
            };
            mBillingClient.consumeAsync(consumeParams, listener);
        } catch (Throwable t) {
            VPayLog.e("finishTransaction", t);
        }
    }

    /**
     * launch google pay
     *
     * @param productId   productId
     * @param obfuscatedProfileId ObfuscatedProfileId
     * @param obfuscatedAccountId ObfuscatedAccountId
     */
    void launchBillingFlow(final String productId, final String obfuscatedProfileId, final String obfuscatedAccountId) {
        // All checks and the launch run later on the UI thread, so this method returns before
        // anything is known, and failures are reported from the UI thread. The checks run in this
        // order: client present, client ready, cache non-empty, product cached.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    VPayLog.d("launchBillingFlow : productId:" + productId + ", obfuscatedProfileId:" + obfuscatedProfileId + ", obfuscatedAccountId:" + obfuscatedAccountId);
                    if (mBillingClient == null) {
                        return;
                    }

                    if (!mBillingClient.isReady()) {
                        VPayLog.d("launchBillingFlow: BillingClient is not ready");
                        handlePurchaseFailed(EnumGoogleIapErrCode.SERVICE_NotReady.Value(), "BillingClient is not ready", productId);
                        return;
                    }

                    // An empty map means no product details have been received yet, for example
                    // because onSkuDetailsResponse has not run or failed.
                    if (sIapProductIdSkuMap == null || sIapProductIdSkuMap.size() <= 0) {
                        VPayLog.d("launchBillingFlow: IapProductIdSkuMap is empty");
                        handlePurchaseFailed(EnumGoogleIapErrCode.IapDataError.Value(), "ConfigSkuList is empty", productId);
                    } else {
                        VPayLog.d("launchBillingFlow: IapProductIdSkuMap count " + sIapProductIdSkuMap.size());
                        int mapTotalCount = sIapProductIdSkuMap.size();
                        if(sIapProductIdSkuMap.containsKey(productId)){
                            executePurchase(productId, obfuscatedProfileId, obfuscatedAccountId);
                        } else {
                            VPayLog.d("launchBillingFlow: pay skuDetail is null");
                            // The message carries the cache size and every cached ID to help
                            // diagnosis, for example "productId:x is not found in 2-Total-2:a,b".
                            handlePurchaseFailed(EnumGoogleIapErrCode.IapDataError.Value(), "productId:" +
                                    productId + " is not found in " + mapTotalCount + "-" + dumpAllGotProductIds(), productId);
                        }
                    }
                } catch (Throwable t) {
                    VPayLog.e("launchBillingFlow", t);
                    handlePurchaseFailed(EnumGoogleIapErrCode.IapDataError.Value(), "Exception-" + "launchBillingFlow:" + t.toString(), productId);
                }
            }
        });
    }

    /**
     * Builds "Total-N:" followed by the cached IDs, each with a comma, and then drops the final
     * comma. For example, keys a and b give "Total-2:a,b", and an empty map gives "". The order of
     * IDs follows Hashtable iteration and is unspecified.
     */
    private String dumpAllGotProductIds() {
        int iapProductIdSkuCount = sIapProductIdSkuMap.size();
        if(iapProductIdSkuCount > 0){
            StringBuilder sb = new StringBuilder("Total-");
            sb.append(iapProductIdSkuCount).append(':');
            Set<String> productIdSet = sIapProductIdSkuMap.keySet();
            for(String pid : productIdSet){
                sb.append(pid).append(',');
            }
            return sb.substring(0, sb.length() - 1);
        }
        return "";
    }

    // request google pay
    private void executePurchase(String productId, String obfuscatedProfileId, String obfuscatedAccountId) {
        // The caller has already checked that the key is present, so the lookup is expected to
        // find details for the product.
        SkuDetails skuDetails = sIapProductIdSkuMap.get(productId);
        VPayLog.d("ExecutePurchase: =================== sku=" + skuDetails.getSku() + ", type=" + skuDetails.getType());
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails)
                .setObfuscatedProfileId(obfuscatedProfileId).setObfuscatedAccountId(obfuscatedAccountId).build();
        VPayLog.d("ExecutePurchase: =================== ObfuscatedProfileId=" + obfuscatedProfileId + ", ObfuscatedAccountId=" + obfuscatedAccountId);
        // Must run on the UI thread with the activity, which launchBillingFlow ensures. The
        // returned result only says whether the flow launched; the purchase outcome arrives later
        // in onPurchasesUpdated.
        BillingResult br = mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
        int responseCode = br.getResponseCode();
        VPayLog.d("launchBillingFlow.BillingResult:" + responseCode + " " + br.getDebugMessage());
        // A failed launch is reported with Play's code and the product ID, so a DEVELOPER_ERROR
        // here also starts a SKU re-query.
        if(responseCode != BillingClient.BillingResponseCode.OK){
            handlePurchaseFailed(responseCode, "launchBillingFlow failed : launch google pay failed ! productId: " +
                    productId + " obfuscatedProfileId :" + obfuscatedProfileId + " uuid :" + obfuscatedAccountId, productId);
        }
    }
}
