/*
 * Drives one Google Play Billing purchase of a one-time (INAPP) product through a chain of
 * asynchronous callbacks. startSetup checks and claims the payload, connects the BillingClient,
 * and then onBillingSetupFinished runs the product-details query, the owned-purchases query and
 * finally launchBillingFlow. Purchases that Play reports, from the query or through
 * onPurchasesUpdated, go to processPurchases, which either consumes them or passes the account id
 * and purchase JSON to the native side. Every outcome is reported through the single
 * OnBillingListener. A static payload set is shared by all instances, while mLaunchStarted allows
 * one launch per instance until a failure path resets it.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.calvanor.common.AndroidApi;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class BillingHelper implements BillingClientStateListener, PurchasesUpdatedListener {
    /**
     * Shared by every BillingHelper in the process. Set.add returns false when the payload is
     * already present, so startSetup uses it as an atomic check-and-claim across threads and
     * instances. A payload is removed only on the failure paths of launchBillingFlow and
     * onBillingSetupFinished, so after a successful launch it stays claimed and a later startSetup
     * with the same payload is rejected.
     */
    private static final Set<String> sInProgressPayloads = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private final String TAG = "BillingHelper";
    private Activity activity;
    private BillingClient billingClient;
    private OnBillingListener onBillingListener;
    /**
     * Set by startSetup and read later by the asynchronous callbacks to pick the cached details
     * and to match pending purchases.
     */
    private String productId;
    private String payload;
    private boolean mDebugLog = false;
    /**
     * Cache of product details keyed by product id. Entries are added by
     * handleProductDetailsResponse but never replaced or removed, and whether productId is present
     * decides whether onBillingSetupFinished queries details or goes straight to queryPurchases.
     */
    private HashMap<String, ProductDetails> productDetailsMap = new HashMap<>();
    /**
     * True only when startSetup received the string "1". processPurchases then consumes purchased
     * items instead of handing them to the native callback.
     */
    private boolean bIfNeedConsume = false;
    /**
     * Holds the token of the most recent consume that Play reported as OK.
     */
    private String lastConsumeToken = "";
    /**
     * Per-instance launch guard. startSetup clears it, launchBillingFlow claims it with
     * compareAndSet, and every failure path clears it again so that the next attempt can launch.
     */
    private final AtomicBoolean mLaunchStarted = new AtomicBoolean(false);
    
    public BillingHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns an empty string instead of null so that callers can use the result without checking
     * it.
     */
    public String getPayload() {
        return payload == null ? "" : payload;
    }

    public void enableDebugLogging(boolean enable) {
        this.mDebugLog = enable;
    }

    // Init when onCreate
    public void create() {
        Logd(TAG, "ON_CREATE");
        // Registers this object as the PurchasesUpdatedListener, so flow results arrive in
        // onPurchasesUpdated. Enabling pending one-time purchases is what lets PENDING states
        // reach queryPurchases and processPurchases. No connection is opened here; that happens in
        // startConnection.
        billingClient = BillingClient.newBuilder(activity)
            .setListener(this)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .build())
            .enableAutoServiceReconnection()
            .build();
    }

    // Clean when onDestroy
    public void destroy() {
        Logd(TAG, "ON_DESTROY");
        // A client that is not ready is left alone, so calling destroy before a connection is
        // opened does nothing.
        if (billingClient != null && billingClient.isReady()) {
            Logd(TAG, "BillingClient can only be used once -- closing connection");
            billingClient.endConnection();
        }
    }

    // Set billing listener
    public void setBillingListener(OnBillingListener listener) {
        this.onBillingListener = listener;
    }

    // Connect to Google Play Store
    public void connectBillingClient(){
        // Creates the client on first use, so callers do not have to call create themselves.
        if (billingClient == null) {
            create();
        }

        // When the connection opens, onBillingSetupFinished runs the query chain with whatever
        // productId is currently stored.
        if (!billingClient.isReady()) {
            billingClient.startConnection(this);
        }
    }

    // Start a setup connection to Google Play Store
    public void startSetup(String productID, String payloadText, OnBillingListener onBillingListener, String needConsume) {
        Logd(TAG, "ON_START_SETUP");
        productId = productID;
        payload = payloadText;
        this.onBillingListener = onBillingListener;

        // needConsume must not be null, because equals is called on it. Any value other than "1",
        // such as "0" or "true", turns consuming off.
        if (needConsume.equals("1")) {
            bIfNeedConsume = true;
        } else {
            bIfNeedConsume = false;
        }

        Logd(TAG, "startSetup: " + productID + " " + payloadText + " " + needConsume);

        // Trimming means a payload of only spaces, for example "   ", is rejected like an empty
        // one, before anything touches the shared set or the client.
        if (payload == null || payload.trim().length() == 0) {
            Loge(TAG, "startSetup blocked, empty payload");
            if (this.onBillingListener != null) {
                this.onBillingListener.onBillingResponse(
                        BillingResult.newBuilder()
                                .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                                .setDebugMessage("Payload is empty")
                                .build(),
                        null);
            }
            return;
        }

        // The add call claims the payload atomically. If two calls arrive with "order42", only the
        // first gets true from add and goes on; the second is rejected, even when it comes from
        // another instance.
        if (payload != null && payload.length() > 0) {
            if (!sInProgressPayloads.add(payload)) {
                Loge(TAG, "startSetup blocked, payload already used or in-progress: " + payload);
                if (this.onBillingListener != null) {
                    this.onBillingListener.onBillingResponse(
                            BillingResult.newBuilder()
                                    .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                                    .setDebugMessage("Payload already used or in-progress")
                                    .build(),
                            null);
                }
                return;
            }
        } else if (isPayloadBlocked(payload)) {
            Loge(TAG, "startSetup blocked, payload already used or not yet consumed: " + payload);
            if (this.onBillingListener != null) {
                this.onBillingListener.onBillingResponse(
                        BillingResult.newBuilder()
                                .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                                .setDebugMessage("Payload already used or not yet consumed")
                                .build(),
                        null);
            }
            return;
        }

        // Clears the per-instance guard so this new attempt can launch, even if an earlier launch
        // on the same instance succeeded.
        mLaunchStarted.set(false);

        if (billingClient == null) {
            create();
        }

        // When the client is already connected, a built OK result is passed straight to
        // onBillingSetupFinished, so both paths run the same details, purchases and launch chain.
        if (!billingClient.isReady()) {
            Logd(TAG, "BillingClient: Start connection...");
            billingClient.startConnection(this);
        } else {
            onBillingSetupFinished(BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.OK)
                    .build());
        }
    }

    // Query sku details
    public void querySkuDetails(List<String> skuList) {
        Logd(TAG, "querySkuDetails");

        // billingClient must already exist here, which means create or startSetup must run first.
        // The listener must also be set, because it is called without a null check.
        if (!billingClient.isReady()) {
            onBillingListener.onBillingResponse(
                BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                    .setDebugMessage("Play Store service is not connected now - potentially transient state.")
                    .build(),
                null);
            return;
        }

        Logi(TAG, "queryProductDetailsAsync");

        // Every requested id is queried as an INAPP product. Subscription ids would not return
        // details through this request.
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String id : skuList) {
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(id)
                .setProductType(BillingClient.ProductType.INAPP)
                .build());
        }

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build();

        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult,
                                                  QueryProductDetailsResult queryProductDetailsResult) {
                // The wrapper result can be null. Passing a null list makes
                // handleProductDetailsResponse report ITEM_UNAVAILABLE instead of crashing here.
                List<ProductDetails> productDetailsList = null;
                if (queryProductDetailsResult != null) {
                    productDetailsList = queryProductDetailsResult.getProductDetailsList();
                }
                handleProductDetailsResponse(billingResult, productDetailsList);
            }
        });
    }

    // Query purchases
    public void queryPurchases() {
        Logd(TAG, "queryPurchases");

        if (!billingClient.isReady()) {
            Loge(TAG, "queryPurchases: BillingClient is not ready");
            onBillingListener.onBillingResponse(
                BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                    .setDebugMessage("Play Store service is not connected now - potentially transient state.")
                    .build(),
                null);
            return;
        }

        // Asks Play for owned INAPP purchases before launching, so an unfinished earlier purchase
        // is handled before a new one is started.
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build(),
            new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                    // purchases is expected to be non-null. An empty list skips the scan and
                    // launches the flow right away.
                    if (billingResult != null && purchases.size() != 0) {
                        boolean hasPendingForSameProduct = false;
                        for (Purchase purchase : purchases) {
                            // The first PURCHASED but unacknowledged entry sends the whole list to
                            // processPurchases and ends the query with no launch. Example: with
                            // [PENDING for productId, PURCHASED unacked for another id], the first
                            // entry sets the pending flag, then the second triggers
                            // processPurchases on both entries and returns.
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                                && !purchase.isAcknowledged()) {
                                Logd(TAG, "onQueryPurchasesResponse: products=" + purchase.getProducts());
                                processPurchases(purchases);
                                return;
                            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                                List<String> purchaseProducts = purchase.getProducts();
                                if (purchaseProducts != null && purchaseProducts.contains(productId)) {
                                    Logd(TAG, "onQueryPurchasesResponse get a pending purchase for same product: " + productId);
                                    hasPendingForSameProduct = true;
                                } else {
                                    Logd(TAG, "onQueryPurchasesResponse get a pending purchase for different product: " + purchaseProducts);
                                }
                            }
                        }

                        // A pending purchase of the same product stops a new launch. The listener
                        // gets the code 9998 with a null purchase.
                        if (hasPendingForSameProduct) {
                            Logd(TAG, "Found pending purchase for same product: " + productId + ", waiting for status change...");
                            if (onBillingListener != null) {
                                onBillingListener.onBillingResponse(
                                        BillingResult.newBuilder()
                                                .setResponseCode(9998)
                                                .setDebugMessage("Same product purchase is pending, server will handle delayed payment")
                                                .build(),
                                        null);
                            }
                            return;
                        }
                        // If nothing blocks, the flow launches with the cached details. A missing
                        // entry is null, which launchBillingFlow reports as ITEM_UNAVAILABLE and
                        // which also releases the payload.
                        launchBillingFlow(productDetailsMap.get(productId));
                    } else {
                        launchBillingFlow(productDetailsMap.get(productId));
                    }
                }
            });
    }

    private void processPurchases(List<Purchase> purchasesList) {
        if (null != purchasesList) {
            Logd(TAG, "processPurchases: " + purchasesList.size() + " purchase(s)");
        } else {
            Logd(TAG, "processPurchases: with no purchases");
        }

        if (isUnchangedPurchaseList(purchasesList)) {
            Logd(TAG, "processPurchases: Purchase list has not changed");
            onBillingListener.onBillingResponse(
                BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                    .setDebugMessage("Optimize to avoid updates with identical data.")
                    .build(),
                null);
            return;
        }

        if (null != purchasesList) {
            for (Purchase purchase : purchasesList) {
                // Each purchase in the list is handled on its own. A pending one is reported with
                // the code 9997 together with the Purchase object, so the caller can keep it for
                // later.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    Logd(TAG, "processPurchases: pending purchase");
                    onBillingListener.onBillingResponse(
                        BillingResult.newBuilder()
                            .setResponseCode(9997)
                            .setDebugMessage("Failed Msg Purchase is pending, server will handle delayed payment")
                            .build(),
                        purchase);
                } else {
                    Logd(TAG, "processPurchases: " + purchase.getAccountIdentifiers().getObfuscatedAccountId());
                    Logd(TAG, "processPurchases: " + purchase.getOriginalJson());
                    Logd(TAG, "processPurchases: " + purchase.getSignature());
                    Logd(TAG, "processPurchases: bIfNeedConsume: " + bIfNeedConsume);

                    // The consume path reports through the listener once Play answers. The other
                    // path goes straight to the native side and makes no listener call.
                    if (bIfNeedConsume) {
                        consumeAsync(purchase);
                    } else {
                        AndroidApi.nativeCallBackGooglePayResult(
                            purchase.getAccountIdentifiers().getObfuscatedAccountId(),
                            purchase.getOriginalJson());
                    }
                }
            }
        }
    }

    /**
     * Returns false for every input, so processPurchases always goes on to its loop.
     */
    private boolean isUnchangedPurchaseList(List<Purchase> purchasesList) {
        Logd(TAG, "isUnchangedPurchaseList: Optimize to avoid updates with identical data");
        return false;
    }

    /**
     * Prefers the first entry of the offer list and falls back to the single-offer getter. It
     * returns null when neither exists or when the details are null, and launchBillingFlow treats
     * null as ITEM_UNAVAILABLE.
     */
    private String getOneTimeOfferToken(ProductDetails productDetails) {
        if (productDetails == null) {
            return null;
        }

        List<ProductDetails.OneTimePurchaseOfferDetails> offerList = productDetails.getOneTimePurchaseOfferDetailsList();
        if (offerList != null && !offerList.isEmpty()) {
            return offerList.get(0).getOfferToken();
        }

        ProductDetails.OneTimePurchaseOfferDetails legacyOffer = productDetails.getOneTimePurchaseOfferDetails();
        if (legacyOffer != null) {
            return legacyOffer.getOfferToken();
        }

        return null;
    }

    // Public launch function
    public int launchBillingFlow(ProductDetails productDetails) {
        Logd(TAG, "launchBillingFlow");

        // compareAndSet switches the guard from false to true for the first caller only. A second
        // call before any reset gets ERROR, and the payload claim is left in place because the
        // first launch still owns it.
        if (!mLaunchStarted.compareAndSet(false, true)) {
            Loge(TAG, "launchBillingFlow blocked: already launched in this instance");
            if (onBillingListener != null) {
                onBillingListener.onBillingResponse(
                        BillingResult.newBuilder()
                                .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                                .setDebugMessage("Already launched in this instance")
                                .build(),
                        null);
            }
            return BillingClient.BillingResponseCode.ERROR;
        }

        // Each early failure below releases the payload and clears the guard, so the caller can
        // retry through startSetup with the same payload.
        if (!billingClient.isReady()) {
            Loge(TAG, "launchBillingFlow: BillingClient is not ready");
            onBillingListener.onBillingResponse(
                BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                    .setDebugMessage("Play Store service is not connected now - potentially transient state.")
                    .build(),
                null);
            if (payload != null && payload.length() > 0) {
                sInProgressPayloads.remove(payload);
            }
            mLaunchStarted.set(false);
            return BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
        }

        if (productDetails == null) {
            Loge(TAG, "launchBillingFlow: ProductDetails is null");
            onBillingListener.onBillingResponse(
                BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)
                    .setDebugMessage("Requested product is not available for purchase.")
                    .build(),
                null);
            if (payload != null && payload.length() > 0) {
                sInProgressPayloads.remove(payload);
            }
            mLaunchStarted.set(false);
            return BillingClient.BillingResponseCode.ITEM_UNAVAILABLE;
        }

        String offerToken = getOneTimeOfferToken(productDetails);
        if (offerToken == null || offerToken.length() == 0) {
            Loge(TAG, "launchBillingFlow: offerToken is empty for product " + productDetails.getProductId());
            onBillingListener.onBillingResponse(
                BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)
                    .setDebugMessage("Requested product offer is not available for purchase.")
                    .build(),
                null);
            if (payload != null && payload.length() > 0) {
                sInProgressPayloads.remove(payload);
            }
            mLaunchStarted.set(false);
            return BillingClient.BillingResponseCode.ITEM_UNAVAILABLE;
        }

        Logd(TAG, "launchBillingFlow: " + productDetails.getProductId());
        try {
            // Records the payload on the native side before the flow opens. Any Throwable is only
            // logged, so a native failure does not stop the purchase.
            AndroidApi.nativeRecordPayPayload(payload);
        } catch (Throwable e) {
            Loge(TAG, "nativeRecordPayPayload error: " + e.getMessage());
        }

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
            new ArrayList<BillingFlowParams.ProductDetailsParams>();

        productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .setOfferToken(offerToken)
                .build());

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .setObfuscatedAccountId(payload)
            .build();

        // This result only says whether the purchase screen opened. The purchase outcome arrives
        // later in onPurchasesUpdated.
        BillingResult launchResult = billingClient.launchBillingFlow(activity, billingFlowParams);
        int responseCode = launchResult.getResponseCode();
        String debugMessage = launchResult.getDebugMessage();
        Logd(TAG, "launchBillingFlow: BillingResponse " + responseCode + " "
                + debugMessage + " subCode=" + launchResult.getOnPurchasesUpdatedSubResponseCode());

        // On OK the payload stays claimed and the guard stays set. Only a failed launch frees them
        // for another try.
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            if (payload != null && payload.length() > 0) {
                sInProgressPayloads.remove(payload);
            }
            mLaunchStarted.set(false);
        }

        return responseCode;
    }

    // Consume a purchased, not yet acknowledged item and report the result
    public void consumeAsync(final Purchase purchase) {
        Logd(TAG, "consumeAsync");

        // If the first product id contains the substring "ironfire", nothing is consumed and
        // CallBackDestroy is called instead of onBillingResponse.
        if (shouldSkipConsume(purchase)) {
            Logd(TAG, "Skipping consume and callback for product with special character");
            onBillingListener.CallBackDestroy();
            return;
        }

        if (!billingClient.isReady()) {
            Loge(TAG, "consumeAsync: BillingClient is not ready");
            onBillingListener.onBillingResponse(
                BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                    .setDebugMessage("Play Store service is not connected now - potentially transient state.")
                    .build(),
                null);
            return;
        }

        Logd(TAG, "consumeAsync: " + purchase.getPurchaseState());
        // Only PURCHASED items that are not yet acknowledged are consumed. A pending or
        // acknowledged purchase returns here with no listener callback at all.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

            billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String token) {
                    int responseCode = billingResult.getResponseCode();
                    String debugMessage = billingResult.getDebugMessage();
                    Logd(TAG, "onConsumeResponse: " + responseCode + " " + debugMessage + " " + token);

                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        // The token is stored only for a consume that Play reported as OK.
                        lastConsumeToken = token;
                        onBillingListener.onBillingResponse(
                            BillingResult.newBuilder()
                                .setResponseCode(BillingClient.BillingResponseCode.OK)
                                .build(),
                            purchase);
                    } else if (responseCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                        // ITEM_NOT_OWNED is reported as OK together with the purchase, so the
                        // caller treats an item that is already consumed the same as a fresh
                        // consume.
                        onBillingListener.onBillingResponse(
                            BillingResult.newBuilder()
                                .setResponseCode(BillingClient.BillingResponseCode.OK)
                                .build(),
                            purchase);
                    } else {
                        // Any other failure passes Play's own result through, with a null
                        // purchase.
                        onBillingListener.onBillingResponse(billingResult, null);
                    }
                }
            });
        }
    }

    /**
     * Any exception, for example a null product list, is logged and treated as "do not skip", so
     * the purchase is consumed as usual.
     */
    private boolean shouldSkipConsume(Purchase purchase) {
        try {
            List<String> purchaseProducts = purchase.getProducts();
            if (!purchaseProducts.isEmpty()) {
                String productId = purchaseProducts.get(0);
                if (productId.contains("ironfire")) {
                    return true;
                }
            }
        } catch (Exception e) {
            Loge(TAG, "shouldSkipConsume error: " + e.getMessage());
        }
        return false;
    }

    /**
     * Works like consumeAsync with the same readiness and state checks, but acknowledges the
     * purchase instead of consuming it, so the one-time product stays owned and cannot be bought
     * again.
     */
    public void acknowledgePurchase(final Purchase purchase) {
        Logd(TAG, "acknowledgePurchase");
        if (!billingClient.isReady()) {
            Loge(TAG, "acknowledgePurchase: BillingClient is not ready");
            onBillingListener.onBillingResponse(
                BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                    .setDebugMessage("Play Store service is not connected now - potentially transient state.")
                    .build(),
                null);
            return;
        }

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();

            billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    int responseCode = billingResult.getResponseCode();
                    String debugMessage = billingResult.getDebugMessage();
                    Logd(TAG, "onAcknowledgePurchaseResponse: " + responseCode + " " + debugMessage);

                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        onBillingListener.onBillingResponse(
                            BillingResult.newBuilder()
                                .setResponseCode(BillingClient.BillingResponseCode.OK)
                                .build(),
                            purchase);
                    } else {
                        onBillingListener.onBillingResponse(billingResult, null);
                    }
                }
            });
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // The listener must already be set, because every branch of this callback reports through
        // it without a null check.
        if (billingResult == null) {
            Logwtf(TAG, "onBillingSetupFinished: null BillingResult");
            onBillingListener.onBillingResponse(
                BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                    .setDebugMessage("Fatal error during the API action.")
                    .build(),
                null);
            return;
        }

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Logd(TAG, "onBillingSetupFinished: " + responseCode + " " + debugMessage);

        // On success the chain continues. Uncached details are queried first, and their handler
        // then calls queryPurchases; cached details skip straight to queryPurchases.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            if (!productDetailsMap.containsKey(productId)) {
                List<String> productList = new ArrayList<>();
                productList.add(productId);
                querySkuDetails(productList);
            } else {
                Logd(TAG, "onBillingSetupFinished: Query Google Play Billing for existing purchases.");
                queryPurchases();
            }
        } else {
            // A failed connection releases the payload and the guard before the result is
            // reported, so the same payload can be retried.
            if (payload != null && payload.length() > 0) {
                sInProgressPayloads.remove(payload);
            }
            mLaunchStarted.set(false);
            onBillingListener.onBillingResponse(billingResult, null);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Only logs. Reconnecting is left to the auto service reconnection turned on in create.
        Logd(TAG, "onBillingServiceDisconnected");
    }

    private void handleProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        if (billingResult == null) {
            Logwtf(TAG, "handleProductDetailsResponse: null BillingResult");
            onBillingListener.onBillingResponse(
                BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                    .setDebugMessage("Fatal error during the API action.")
                    .build(),
                null);
            return;
        }

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Logd(TAG, "handleProductDetailsResponse: " + responseCode + " " + debugMessage);

        if (responseCode != BillingClient.BillingResponseCode.OK) {
            onBillingListener.onBillingResponse(billingResult, null);
        } else {
            // Only ids not yet cached are added, and queryPurchases runs only when at least one is
            // new. If every returned id is already cached, the method ends with no listener
            // callback.
            if (productDetailsList != null && !productDetailsList.isEmpty()) {
                boolean hasNewProduct = false;
                for (ProductDetails productDetails : productDetailsList) {
                    Logi(TAG, "handleProductDetailsResponse: " + productDetails.getProductId());

                    if (!productDetailsMap.containsKey(productDetails.getProductId())) {
                        productDetailsMap.put(productDetails.getProductId(), productDetails);
                        hasNewProduct = true;
                    }
                }
                
                if (hasNewProduct) {
                    Logd(TAG, "handleProductDetailsResponse: New product added, query purchases");
                    queryPurchases();
                } else {
                    Logd(TAG, "handleProductDetailsResponse: Product already exists, skipping queryPurchases");
                }
            } else {
                // An OK result with a null or empty list is reported as ITEM_UNAVAILABLE with a
                // null purchase.
                Loge(TAG, "handleProductDetailsResponse: Found null ProductDetails. Check to see if the SKUs you requested are correctly published in the Google Play Console.");
                onBillingListener.onBillingResponse(
                    BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)
                        .setDebugMessage("Requested product is not available for purchase.")
                        .build(),
                    null);
            }
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult == null) {
            Logwtf(TAG, "onPurchasesUpdated: null BillingResult");
            onBillingListener.onBillingResponse(
                BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                    .setDebugMessage("Fatal error during the API action.")
                    .build(),
                null);
            return;
        }

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Logd(TAG, "onPurchasesUpdated: " + responseCode + " " + debugMessage + " subCode=" + billingResult.getOnPurchasesUpdatedSubResponseCode());

        // Turns the outcome of the launched flow into one listener callback. On the non-OK paths
        // the payload stays in sInProgressPayloads and mLaunchStarted stays set, unlike the launch
        // and setup failures.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                // OK with no purchases is reported as ITEM_UNAVAILABLE rather than as success.
                if (purchases != null && purchases.size() != 0) {
                    processPurchases(purchases);
                } else {
                    Logd(TAG, "onPurchasesUpdated: null purchase list");
                    onBillingListener.onBillingResponse(
                        BillingResult.newBuilder()
                            .setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)
                            .setDebugMessage("Requested product is not available for purchase.")
                            .build(),
                        null);
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Logi(TAG, "onPurchasesUpdated: User canceled the purchase");
                onBillingListener.onBillingResponse(
                    BillingResult.newBuilder()
                        .setResponseCode(responseCode)
                        .setDebugMessage("User canceled the purchase.")
                        .build(),
                    null);
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Logi(TAG, "onPurchasesUpdated: The user already owns this item");
                onBillingListener.onBillingResponse(
                    BillingResult.newBuilder()
                        .setResponseCode(responseCode)
                        .setDebugMessage("The user already owns this item.")
                        .build(),
                    null);
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Loge(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                    "does not recognize the configuration. If you are just getting started, " +
                    "make sure you have configured the application correctly in the " +
                    "Google Play Console. The SKU product ID must match and the APK you " +
                    "are using must be signed with release keys."
                );
                onBillingListener.onBillingResponse(
                    BillingResult.newBuilder()
                        .setResponseCode(responseCode)
                        .setDebugMessage("Developer error means that Google Play " +
                            "does not recognize the configuration. If you are just getting started, " +
                            "make sure you have configured the application correctly in the " +
                            "Google Play Console. The SKU product ID must match and the APK you " +
                            "are using must be signed with release keys.")
                        .build(),
                    null);
                break;
            // Covers every other response code. The code is kept, but Play's debug message is
            // replaced with a fixed text.
            default:
                Loge(TAG, "onPurchasesUpdated: Fatal error during the API action.");
                onBillingListener.onBillingResponse(
                    BillingResult.newBuilder()
                        .setResponseCode(responseCode)
                        .setDebugMessage("Fatal error during the API action.")
                        .build(),
                    null);
                break;
        }
    }

    // -------------------------------------------------------------------------
    // Logging Helpers
    // -------------------------------------------------------------------------
    private void Logwtf(String TAG, String message) {
        // Each log helper writes to logcat and also passes the message to DebugLog, which copies
        // it to the file only when debug logging is on.
        Log.wtf(TAG, message);
        DebugLog(message);
    }
    private void Logd(String TAG, String message) {
        Log.d(TAG, message);
        DebugLog(message);
    }
    private void Logi(String TAG, String message) {
        Log.i(TAG, message);
        DebugLog(message);
    }
    private void Loge(String TAG, String message) {
        Log.e(TAG, message);
        DebugLog(message);
    }
    /**
     * Appends the message and a newline, both in UTF-8, to billing_log.txt. The file name is added
     * to AndroidApi.GetSDResPath() as it is, with no separator between them. Every exception is
     * swallowed, so file logging never interrupts the billing flow.
     */
    private void DebugLog(String message) {
        try {
            if (!mDebugLog) {
                return;
            }

            String message_file_path = AndroidApi.GetSDResPath() + "billing_log.txt";
            
            File file = new File(message_file_path);
            if (!file.exists()) {
                file.createNewFile();
            }

            FileOutputStream _output = new FileOutputStream(file, true);
            _output.write(message.getBytes("UTF-8"));
            _output.write("\n".getBytes("UTF-8"));
            _output.close();
          
        } catch (Exception e) {
        }
    }

    /**
     * A null or empty payload never counts as blocked. Any other payload is blocked while it is in
     * the shared set.
     */
    private boolean isPayloadBlocked(String p) {
        if (p == null || p.length() == 0) return false;
        return sInProgressPayloads.contains(p);
    }

    /**
     * Adds only a non-empty payload, and ignores any exception from the set.
     */
    private void markPayloadInProgress(String p) {
        try {
            if (p != null && p.length() != 0) {
                sInProgressPayloads.add(p);
            }
        } catch (Exception ignored) {}
    }

    // Interface
    public interface OnBillingListener {
        /**
         * The purchase is set for success, pending and consume results, and null for every error.
         */
        void onBillingResponse(BillingResult result, Purchase purchase);

        /**
         * Called within this class only when consumeAsync skips a purchase, and it replaces the
         * onBillingResponse call for that purchase.
         */
        void CallBackDestroy();
    }
}
