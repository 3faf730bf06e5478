/*
 * Runs a Google Play purchase through BillingHelper and keeps a finished but unreported purchase
 * in a local file so it can be resent. startSdkPay first resends any cached purchase, and when one
 * was resent it does not start; otherwise it stores the order and product ids in static fields,
 * and purchase builds a new helper that reports to mBillingListener. On success the listener saves
 * the purchase to purchase.cf and hands it to AndroidThirdApi.CallBackGooglePayResult; failures go
 * to CallBackVacResult and, when a web view exists, to a JavaScript error hook. The static orderId
 * marks a payment in progress and is cleared after each outcome.
 */
package com.calvanor.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.vending.billing.BillingHelper;
import com.calvanor.common.AndroidApi;
import com.calvanor.common.AndroidThirdApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONObject;

public class GooglePay{
    private final static String TAG = "GooglePay ";

    /**
     * Set by initSdk; purchase builds the helper on mainActivity, so initSdk must run first.
     */
    static Activity mainActivity;
    static Context context;
    /**
     * Holds the listener instance; purchase reads self.mBillingListener, so it too depends on
     * initSdk.
     */
    public static GooglePay self;

    /**
     * Replaced on every purchase; the listener reads its payload and onDestroy tears it down.
     */
    static BillingHelper billingHelper;
    /**
     * Non-empty while a payment runs. startSdkPay and getUnFinishedOrderStatus both test it, and
     * onResetOrder clears both ids.
     */
    public static String orderId = "";
    public static String productId = "";

    BillingHelper.OnBillingListener mBillingListener = new BillingHelper.OnBillingListener() {
        // 支付结果回调
        public void onBillingResponse(BillingResult billingResult, Purchase purchase){
            Log.d(TAG, "Billing Response.");
            String orderId = GooglePay.orderId; // 获取最新OrderId !!!

            // The account id from the helper's payload names the order in every report below; null
            // is turned into an empty string so no report carries null.
            String ObfuscatedAccountId = "";
            if(GooglePay.billingHelper != null){
                ObfuscatedAccountId = GooglePay.billingHelper.getPayload();
            }
            if(ObfuscatedAccountId == null) ObfuscatedAccountId = "";
            if(billingResult == null){
                AndroidThirdApi.CallBackVacResult(AndroidThirdApi.SDK_VAC_FAIL, ObfuscatedAccountId , "Payment failed GooglePay 1:" , 0 );

                if( AndroidApi.cocos2dxWebView != null ) {
                    // The JavaScript call runs on the web view's own thread through post.
                    String cmd = String.format("javascript:platform.onDummyPayErr('%s', '%s')", ObfuscatedAccountId, "newVersion Payment failed GooglePay billingResult is null" );
                    AndroidApi.cocos2dxWebView.post( ()->{
                        AndroidApi.cocos2dxWebView.loadUrl(cmd);
                    });
                }

                onDestroy();
            }else{
                int billingResultCode = billingResult.getResponseCode();
                String debugMessage = billingResult.getDebugMessage();
                Log.d(TAG, "onBillingResponse: " + billingResultCode + " " + debugMessage);

                // Every non-OK code reaches the web view error hook here, before the switch
                // reports it natively.
                if (billingResultCode != BillingClient.BillingResponseCode.OK)
                {
                    if (AndroidApi.cocos2dxWebView != null)
                    {
                        Log.d(TAG, "javascript:platform.onDummyPayErr orderId:" + ObfuscatedAccountId);
                        String cmd2 = String.format("javascript:platform.onDummyPayErr('%s', '%s')", ObfuscatedAccountId, "newVersion" + "result:" + billingResultCode + " msg:" + debugMessage );
                        AndroidApi.cocos2dxWebView.post( ()->{
                            AndroidApi.cocos2dxWebView.loadUrl(cmd2);
                        });
                    }
                }
                switch (billingResultCode) {
                    case BillingClient.BillingResponseCode.OK:
                        // OK with no purchase still counts as a failure and clears the ids, but
                        // the helper is not destroyed because the code was OK.
                        if( purchase == null ){
                            AndroidThirdApi.CallBackVacResult(AndroidThirdApi.SDK_VAC_FAIL, ObfuscatedAccountId , "Payment failed GooglePay 2:" , 0 );
                            GooglePay.onResetOrder();
                            break;
                        }
                        // A mismatch is only logged; the purchase's own account id is what gets
                        // saved and reported.
                        if (!purchase.getAccountIdentifiers().getObfuscatedAccountId().equals(ObfuscatedAccountId))
                        {
                            Log.d(TAG, "orderId:" + ObfuscatedAccountId + ",developerPayload:" + purchase.getAccountIdentifiers().getObfuscatedAccountId());
                        }
                        // Saving before reporting keeps the purchase in purchase.cf if the report
                        // is lost, and the next startSdkPay resends it through
                        // getUnFinishedOrderStatus.
                        SavePaySuccOrder(purchase.getAccountIdentifiers().getObfuscatedAccountId(), purchase.getOriginalJson(), purchase.getSignature());

                        AndroidThirdApi.CallBackGooglePayResult(purchase.getAccountIdentifiers().getObfuscatedAccountId(), purchase.getOriginalJson(), purchase.getSignature());
                        GooglePay.onResetOrder();
                        break;
                    case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                        AndroidThirdApi.CallBackVacResult(AndroidThirdApi.SDK_VAC_FAIL, ObfuscatedAccountId , debugMessage , billingResultCode );
                        GooglePay.onResetOrder();
                        break;
                    // Codes 9997 and 9998 are passed through as the code and skip the reset here;
                    // the onDestroy call after the switch still clears the ids.
                    case 9997:
                        AndroidThirdApi.CallBackVacResult(AndroidThirdApi.SDK_VAC_FAIL, ObfuscatedAccountId , debugMessage , 9997 );
                        break;
                    case 9998:
                        AndroidThirdApi.CallBackVacResult(AndroidThirdApi.SDK_VAC_FAIL, ObfuscatedAccountId , debugMessage , 9998 );
                        break;
                    default:
                        AndroidThirdApi.CallBackVacResult(AndroidThirdApi.SDK_VAC_FAIL, ObfuscatedAccountId , debugMessage , 0 );
                        GooglePay.onResetOrder();
                        break;
                }

                // Tear-down happens only for failures, so a helper that returned OK stays until
                // the next purchase replaces it.
                if (billingResultCode != BillingClient.BillingResponseCode.OK)
                {
                    GooglePay.onDestroy();
                }
            }
        }

        // Ends the payment with no report to either side; onDestroy still clears the ids.
        public void CallBackDestroy() {
            Log.d(TAG, "Special order detected, destroying without callback");
            GooglePay.onDestroy();
        }
    };

    /**
     * Keeps one instance across calls but replaces the activity and context each time.
     */
    public static void initSdk(Activity act){
        if(self == null){
            self  = new GooglePay();
        }
        context = act.getApplicationContext();
        mainActivity = act;

        Log.d(TAG, "GooglePay initSdk.");
    }

    /**
     * Clears the ids even without a helper, so a later startSdkPay with the same order id is not
     * taken as a duplicate.
     */
    public static void onDestroy(){
        if(billingHelper != null)
            billingHelper.destroy();
        onResetOrder();
    }

    private static void onResetOrder() {
        orderId = "";
        productId = "";
    }

    /**
     * Example: with no cache file and GooglePay.orderId empty, order A is stored and purchase
     * starts; a second call with A before any outcome returns at the duplicate check. If
     * purchase.cf holds a complete record, that record is resent and no new order starts.
     */
    public static void startSdkPay(String orderId, String productId, String encodedPayload)
    {
        if (getUnFinishedOrderStatus() > 0)
            return;
        if( orderId.equals(GooglePay.orderId) )
            return; // 正在处理同样的订单
        GooglePay.orderId = orderId;
        GooglePay.productId = productId;
        GooglePay.purchase(encodedPayload);
    }

    /**
     * The argument becomes the last setup value. The product and order ids come from the static
     * fields set just before the call.
     */
    public static void purchase(String encodedPayload) {
        Log.d(TAG, "开始支付");
        // Each purchase gets a fresh helper; the listener later reads the payload from this
        // instance.
        billingHelper = new BillingHelper(mainActivity);

        billingHelper.enableDebugLogging(false);

        Log.d(TAG, "Starting setup.");
        billingHelper.startSetup(productId, orderId, self.mBillingListener, encodedPayload);
    }

    // 删除本地缓存单
    public static void deletePayOrder() {
        try{
            // Until this file is removed, each startSdkPay made with no payment running resends
            // the cached purchase and starts no new order.
            File f = new File(AndroidApi.GetSDResPath()+"purchase.cf");
            if(f.exists()) {
                f.delete() ;
                Log.d(TAG, "deletePayOrder" );
            }
        }catch( Exception e )
        {
            Log.d(TAG, "deletePayOrder Error "+e.getMessage() );
        }
    }

    // 查找本地缓存单，缓存单存在，就返回成功并补交给服务器
    public static int getUnFinishedOrderStatus() {
        // Returns 1 only when the file holds all three fields non-empty and the record went to
        // CallBackGooglePayResult. A missing file, a running payment, bad JSON or a read error
        // each give 0.
        int isok = 0;
        try{
            File f = new File(AndroidApi.GetSDResPath() + "purchase.cf");
            if( f.exists() ) {
                if(!orderId.isEmpty()) {
                    Log.d(TAG, "Payment in progress, skipping local order processing");
                    return 0;
                }

                FileInputStream fin = new FileInputStream(f);
                byte[] buffer = new byte[fin.available()];
                fin.read( buffer );
                fin.close();
                String str = new String( buffer, "UTF-8" );
                Log.d(TAG, "getUnFinishedOrderStatus Success " + str );
                JSONObject js = new JSONObject(str);
                if( js.has("orderId") && js.has("originalJson") && js.has("signature") ) {
                    String jsOI = js.optString("orderId");
                    String jsOJ = js.optString("originalJson");
                    String jsS = js.optString("signature");
                    if( jsOI.length() > 0 && jsOJ.length() > 0 && jsS.length() > 0) {
                        AndroidThirdApi.CallBackGooglePayResult(jsOI, jsOJ, jsS);
                        isok = 1;
                    }
                }
            }
        }catch( Exception e )
        {
            Log.d(TAG, "getUnFinishedOrderStatus Error "+e.getMessage() );
        }
        return isok;
    }

    // 保存订单到本地缓存
    void SavePaySuccOrder(String orderId, String originalJson, String signature){
        try{
            File f = new File(AndroidApi.GetSDResPath() + "purchase.cf");
            if( f.exists() ) {
                Log.d(TAG,"SavePaySuccOrder Error purchase.cf is not null");
            }else{
                f.createNewFile();
                JSONObject js = new JSONObject();
                js.put("orderId", orderId);
                js.put("originalJson", originalJson);
                js.put("signature", signature);
                FileOutputStream fout = new FileOutputStream(f, false);
                fout.write(js.toString().getBytes("UTF-8"));
                fout.close();

                Log.d(TAG,"GetSDResPath="+AndroidApi.GetSDResPath() );
                Log.d(TAG,"SavePaySuccOrder Success "+ orderId + "|" + originalJson+ "|" + signature );
            }
        }catch( Exception e )
        {
            Log.d(TAG,"SavePaySuccOrder Error "+e.getMessage() );
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
