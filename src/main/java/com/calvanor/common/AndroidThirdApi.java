/*
 * Bridges the Cocos2d-x game to third-party SDK wrappers. IniAndroidVac must run first: it stores
 * the activity, creates the message handler, calls the init methods of the Facebook, Line, Google
 * Pay and AppsFlyer wrappers and starts an asynchronous Firebase token request. After that the
 * game calls string-keyed commands and queries (sdkThirdApiCommand, sdkThirdGetCommInfo), login
 * helpers and purchase entry points, and lifecycle and activity-result calls are forwarded to the
 * wrappers. One static field, g_iNowVacType, tracks whether a Google purchase is pending.
 * googleVac and CallBackGooglePayResult set it, and CallBackVacResult and CallBackVacOver clear
 * it. Results are reported through AndroidApi.nativeCallBackVacResult and
 * nativeCallBackGoogleVacData.
 */
package com.calvanor.common;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calvanor.sdk.AppsFlyerApi;
import com.calvanor.sdk.FacebookSdkLogic;
import com.calvanor.sdk.GooglePay;
import com.calvanor.sdk.LineSkdLogic;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.ref.WeakReference;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AndroidThirdApi{
    public static final int TIIRD_SDK_PAY_MSG = 0x00b0;//176
    /**
     * Holds 0 when no purchase is pending and GOOGLE_PAY (170) while a Google purchase is in
     * flight. VacMsgHandle checks it to decide whether a CALL_VAC_FAIL message is reported as a
     * cancel.
     */
    private static int g_iNowVacType = 0;
    private static final String TAG = "AndroidThirdApi";
    /**
     * Stays null until IniAndroidVac runs. The device queries and the PIP branches of
     * sdkThirdGetCommInfo read it.
     */
    private static Cocos2dxActivity mainActivity;
    /**
     * Stays null until IniAndroidVac runs. sdkPay posts to it without a check, so calling sdkPay
     * first throws NullPointerException.
     */
    static public Handler handlerMsg=null;
    /**
     * Stays empty until the asynchronous token request succeeds, and is reset to empty if that
     * request fails.
     */
    public static String fireBaseToken = "";
    /**
     * Written only by the device_pip_flag_set query, and true only after the value "1".
     */
    public static boolean m_bCanShowPip = false;

    public static final int  GOOGLE_PAY = 170;
    public static int SDK_VAC_SUC = 1;
    public static int SDK_VAC_CANCLE = 2;
    public static int SDK_VAC_FAIL;
    public static final int CALL_VAC_FAIL = 177;

    /**
     * Call this once, on a thread that has a Looper (normally the UI thread). VacMsgHandle uses
     * Handler's no-argument constructor, so it binds to the calling thread's looper.
     */
    public static void IniAndroidVac(Cocos2dxActivity activity)
    {
        mainActivity = activity;
        handlerMsg = new VacMsgHandle(mainActivity);
        FacebookSdkLogic.initFacebookSdk(mainActivity);
        FacebookSdkLogic.setFacebookRegCallback();
        LineSkdLogic.initLineSdk(mainActivity);
        GooglePay.initSdk(mainActivity);
        AppsFlyerApi.Ini(mainActivity);

        // getToken completes later on a callback, so fireBaseToken is not yet set when this method
        // returns. Exceptions thrown while starting the request are logged, and the GAID call
        // below still runs.
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (!task.isSuccessful()) {
                        fireBaseToken = "";
                        System.out.println("Fetching FCM registration token failed");
                        return;
                    }
                    else
                    {
                        // Get new FCM registration token
                        fireBaseToken  = task.getResult();
                        System.out.println("fireBase CurToken="+fireBaseToken);
                    }
                }
            });
        }
        catch (Exception e)
        {
            Log.e("ERROR", e.toString());
        }
        // The returned id is discarded here. The "gaid" query calls the same method again on
        // demand.
        DeviceInfoUtils.getGAID(mainActivity);
    }

    /**
     * Returns whatever the token callback last stored, which is "" before the request completes or
     * after it fails.
     */
    public static String GetFireBaseToken()
    {
        System.out.println("GetFireBaseToken="+fireBaseToken);
        return fireBaseToken;
    }


    /**
     * Dispatches on strKey, case-insensitively. "af_event" forwards the other five strings to
     * AppsFlyer, "restart_app" asks AndroidApi to restart, and any other key does nothing. A null
     * strKey, or any exception thrown by a callee, is caught and printed, not rethrown.
     */
    public static void sdkThirdApiCommand(String strKey,String strVal,String strOrderID,String strPrice,String strCurrency,String strToken)
    {
        try {
            if(strKey.equalsIgnoreCase("af_event"))
            {
                AppsFlyerApi.trackEvent(strVal, strOrderID, strPrice, strCurrency, strToken);
            }
            else if(strKey.equalsIgnoreCase("restart_app"))
            {
                AndroidApi.RestartApplication();
            }
        }
        catch (Exception e)
        {
            System.out.println("sdkThirdApiCommand Error----- "+e.getMessage());
        }

    }

    /**
     * Answers string queries keyed by strKey and strVal, both matched case-insensitively. Unknown
     * keys or selectors return "", as does any caught exception, including one from a null strKey.
     * For example, ("DEVICE_INFO", "os_version") returns
     * DeviceInfoUtils.getDeviceAndroidVersion(), and numeric or flag results are turned into text
     * with String.valueOf.
     */
    public static String sdkThirdGetCommInfo(String strKey,String strVal)
    {
        String strRet = "";
        try {
            // Each device_info branch only assigns strRet, so at most one getter runs per call.
            if(strKey.equalsIgnoreCase("device_info"))
            {
                if (strVal.equalsIgnoreCase("device_type"))
                {
                    strRet = DeviceInfoUtils.getDeviceModel();
                }
                else if (strVal.equalsIgnoreCase("os_version"))
                {
                    strRet = DeviceInfoUtils.getDeviceAndroidVersion();
                }
                else if (strVal.equalsIgnoreCase("os_sdk_version"))
                {
                    strRet = String.valueOf(DeviceInfoUtils.getDeviceSDK());
                }
                else if (strVal.equalsIgnoreCase("android_id"))
                {
                    strRet = DeviceInfoUtils.getDeviceAndroidID(mainActivity);
                }
                else if (strVal.equalsIgnoreCase("root_flag"))
                {
                    strRet = String.valueOf(DeviceInfoUtils.getDeviceRootFlag());
                }
                else if (strVal.equalsIgnoreCase("device_brand"))
                {
                    strRet = DeviceInfoUtils.getDeviceBrand();
                }
                else if(strVal.equalsIgnoreCase("device_name"))
                {
                    strRet = DeviceInfoUtils.getDeviceDevice();
                }
                else if (strVal.equalsIgnoreCase("custom_device_name"))
                {
                    strRet = DeviceInfoUtils.getUserCustomDeviceName(mainActivity);
                }
                else if (strVal.equalsIgnoreCase("device_product"))
                {
                    strRet = DeviceInfoUtils.getDeviceProduct();
                }
                else if (strVal.equalsIgnoreCase("device_cpu_abi"))
                {
                    strRet = DeviceInfoUtils.getDeviceCPUABI();
                }
                else if (strVal.equalsIgnoreCase("device_fingerprint"))
                {
                    strRet = DeviceInfoUtils.getDeviceFubgerprint();
                }
                else if (strVal.equalsIgnoreCase("cache_dir"))
                {
                    strRet = DeviceInfoUtils.getCacheDir(mainActivity);
                }
                else if (strVal.equalsIgnoreCase("sensor_num"))
                {
                    strRet = String.valueOf(DeviceInfoUtils.getSensorNum(mainActivity));
                }
                else if (strVal.equalsIgnoreCase("sensor_step_flag"))
                {
                    strRet = String.valueOf(DeviceInfoUtils.getSensorStepFlag(mainActivity));
                }
                else if (strVal.equalsIgnoreCase("adb_flag"))
                {
                    strRet = String.valueOf(DeviceInfoUtils.getADBFlag(mainActivity));
                }
                else if (strVal.equalsIgnoreCase("battery_level"))
                {
                    strRet = String.valueOf(DeviceInfoUtils.getBatteryLevel(mainActivity));
                }
                else if (strVal.equalsIgnoreCase("battery_capacity"))
                {
                    strRet = String.valueOf(DeviceInfoUtils.getBatteryCapacity(mainActivity));
                }
                else if (strVal.equalsIgnoreCase("os_memory"))
                {
                    strRet = String.valueOf(DeviceInfoUtils.getTotalMemory());
                }
                else if (strVal.equalsIgnoreCase("os_internal_memory"))
                {
                    strRet = String.valueOf(DeviceInfoUtils.getTotalInternalMemory());
                }
                else if(strVal.equalsIgnoreCase("net_status"))
                {
                    strRet = AndroidApi.GetNetStatusName();
                }
                else if(strVal.equalsIgnoreCase("cpu_model"))
                {
                    strRet = DeviceInfoUtils.getCPUModel();
                }
                else if(strVal.equalsIgnoreCase("build_time"))
                {
                    strRet = String.valueOf(DeviceInfoUtils.getBuildTime());
                }
                else if(strVal.equalsIgnoreCase("ro_simulated_phone"))
                {
                    strRet = DeviceInfoUtils.getSystemProperty("ro.simulated.phone");
                }
                else if(strVal.equalsIgnoreCase("ro_build_characteristics"))
                {
                    strRet = DeviceInfoUtils.getSystemProperty("ro.build.characteristics");
                }
                else if(strVal.equalsIgnoreCase("af_uid"))
                {
                    strRet = AppsFlyerApi.getUID();
                }
                else if(strVal.equalsIgnoreCase("signature"))
                {
                    strRet = DeviceInfoUtils.getSignature(mainActivity);
                }
                else if(strVal.equalsIgnoreCase("af_sdk_version"))
                {
                    strRet = AppsFlyerApi.getSdkVersion();
                }
                else if (strVal.equalsIgnoreCase("gaid"))
                {
                    strRet = DeviceInfoUtils.getGAID(mainActivity);
                }
                else if (strVal.equalsIgnoreCase("my_api_version"))
                {
                    strRet = DeviceInfoUtils.getMyApiVersion();
                }
                else if (strVal.equalsIgnoreCase("install_referrer"))
                {
                    strRet = DeviceInfoUtils.GetInstallReferrer(mainActivity);
                }
                else if (strVal.equalsIgnoreCase("client_id"))
                {
                    strRet = DeviceInfoUtils.getClientID(mainActivity);
                }
                else if (strVal.equalsIgnoreCase("emulator_flag"))
                {
                    strRet = String.valueOf(EmulatorDetectHelper.getInstance().detectEmulator());
                }
                else if (strVal.equalsIgnoreCase("package_info"))
                {
                    strRet=DeviceInfoUtils.GetPackageInfo(mainActivity);
                }
            }
            else if(strKey.equalsIgnoreCase("device_pip_flag_set"))
            {
                // Cleared first so that any value other than "1" turns PIP off. This branch
                // returns "".
                m_bCanShowPip = false;
                if (strVal.equalsIgnoreCase("1"))
                {
                    m_bCanShowPip = true;
                }
                Log.d(TAG,"PIP--- device_pip_flag_set == "+ strVal);
            }
            else if(strKey.equalsIgnoreCase("device_pip_set"))
            {
                // Ret defaults to "0". The two check branches return it directly and bypass
                // strRet.
                String Ret = "0";
                if (strVal.equalsIgnoreCase("check_pip_open"))
                {
                    try {
                        // OPSTR_PICTURE_IN_PICTURE exists only from API 26 (O), so older devices
                        // keep "0".
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            final AppOpsManager appOpsManager = (AppOpsManager) mainActivity.getSystemService(Context.APP_OPS_SERVICE);
                            String opCode = AppOpsManager.OPSTR_PICTURE_IN_PICTURE;
                            // checkOpNoThrow reads the per-app PIP permission for this uid and
                            // package. Only MODE_ALLOWED counts as open, so MODE_IGNORED or
                            // MODE_DEFAULT give "0".
                            int mode = appOpsManager.checkOpNoThrow(opCode, android.os.Process.myUid(), mainActivity.getPackageName());
                            if (mode == AppOpsManager.MODE_ALLOWED) {
                                Ret = "1";
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // 查询失败时按不支持处理
                        System.out.println("GetCommInfo Error----- "+e.getMessage());
                        return "0";
                    }

                    System.out.println("PIP--- device_pip_set check_pip_open ==" + Ret);
                    return Ret;
                }
                else if (strVal.equalsIgnoreCase("device_can_pip"))
                {
                    try {
                        System.out.println("PIP--- device_can_pip");
                        PackageManager manager =  mainActivity.getPackageManager();
                        // Needs both API 26+ and the device feature FEATURE_PICTURE_IN_PICTURE.
                        // This tests whether the device supports PIP, separately from the per-app
                        // permission that check_pip_open reads.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE))
                        {
                            Ret = "1";
                            System.out.println("PIP--- test_pip surport pip");
                        }
                        else
                        {
                            System.out.println("PIP--- test_pip dissurport pip");
                        }
                    }
                    catch (Exception e)
                    {
                        // 查询失败时按不支持处理
                        System.out.println("GetCommInfo Error----- "+e.getMessage());
                        return "0";
                    }
                    System.out.println("PIP--- device_pip_set device_can_pip ==" + Ret);
                    return Ret;
                }
                else if (strVal.equalsIgnoreCase("open_pip_limit"))
                {
                    // Opens the system PIP settings page for this package and returns "" via
                    // strRet. An ActivityNotFoundException, on devices without that screen, is
                    // swallowed by the outer catch.
                    Intent i = new Intent("android.settings.PICTURE_IN_PICTURE_SETTINGS",
                            Uri.fromParts("package", mainActivity.getPackageName(), null));
                    mainActivity.startActivity(i);
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("GetCommInfo Error----- "+e.getMessage());
        }
        return strRet;
    }

    /**
     * Forwards all ten strings unchanged to AppsFlyerApi.gameShareOneLink. Errors are printed and
     * swallowed.
     */
    public  static  void gameShareOneLink(String strguid,String strnickName,String iLevel,String inoble,String strhead,String strid,
                                          String Reserved,String strChannelID,String strCpRoleID,String ServerAddr){
        try {

            AppsFlyerApi.gameShareOneLink(strguid,strnickName,iLevel,inoble,strhead,strid,Reserved,strChannelID,strCpRoleID,ServerAddr);
        }
        catch (Exception e)
        {
            System.out.println("gameShareOneLink Error----- "+e.getMessage());
        }
    }


    /**
     * Marks a Google purchase as pending before starting it, so a later CALL_VAC_FAIL or
     * CallBackVacOver knows which wrapper to act on.
     */
    public static void googleVac(String strCosID,String strNotifyUrl,String strOrderInfo)
    {
        g_iNowVacType = GOOGLE_PAY;
        GooglePay.startSdkPay(strCosID,strNotifyUrl,strOrderInfo);
    }


    /**
     * Packs the six arguments into a ThirdParamInfo and posts it as TIIRD_SDK_PAY_MSG. Delivery
     * happens later on handlerMsg's thread, not on the caller's.
     */
    public static void sdkPay(String strCosID,String strPayType,String strNotifyUrl,String strOrderInfo,String strInfo,String strReason)
    {
        Message msg = new Message();
        msg.what =  TIIRD_SDK_PAY_MSG;
        msg.obj = new ThirdParamInfo(strCosID,strPayType,strNotifyUrl,strOrderInfo,strInfo,strReason);
        handlerMsg.sendMessage(msg);
    }

    /**
     * Runs on the looper of the thread that created it in IniAndroidVac. Only CALL_VAC_FAIL is
     * acted on, and other message codes reach handleMessage without effect.
     */
    static class VacMsgHandle extends Handler {
        WeakReference<Cocos2dxActivity> mActivity;

        VacMsgHandle(Cocos2dxActivity activity) {
            mActivity = new WeakReference<Cocos2dxActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == CALL_VAC_FAIL)
            {
                System.out.println("AndroidThirdApi CALL_VAC_FAIL g_iNowVacType="+g_iNowVacType);
                // Reports a cancel only while a purchase is pending. CallBackVacResult then resets
                // the state to 0, so a repeated CALL_VAC_FAIL is ignored.
                if (g_iNowVacType != 0) {
                    CallBackVacResult(SDK_VAC_CANCLE, "null", "支付已取消", 0);
                }
            }
        }
    }

    /**
     * Final step of a purchase. For a Google purchase, a result of "0" deletes the stored pay
     * order, then the Google wrapper is torn down. The pending state is cleared in every case.
     * strResult must be non-null while a Google purchase is pending, because equals is called on
     * it with no catch.
     */
    public static void CallBackVacOver(String strResult)
    {
        System.out.println("CallBackVacOver:"+strResult);
        if (g_iNowVacType == GOOGLE_PAY)
        {
            if (strResult.equals("0"))
            {
                GooglePay.deletePayOrder();
            }
            GooglePay.onDestroy();
        }
        g_iNowVacType = 0;
    }

    //登录
    public static void facebookLogin(String strLoginID)
    {
        System.out.println("facebookLogin");
        FacebookSdkLogic.loginFacebook();
    }

    //登出
    public  static  void facebookLogingOut(String strLogingOut)
    {
        System.out.println("facebookLogingOut");
        FacebookSdkLogic.logOutFacebook();
    }

    public static void lineLogin(String strLoginID)
    {
        System.out.println("lineLogin");
        LineSkdLogic.DoLineLogin();
    }

    public static void lineLogingOut(String strLogingOut)
    {
        System.out.println("lineLogingOut");
        LineSkdLogic.DoLineLoginOut();
    }

    /**
     * Only logs the pending purchase type; resuming changes no purchase state.
     */
    public static void onResume()
    {
        System.out.println("AndroidThirdApi.onResume g_iNowVacType="+g_iNowVacType);
    }

    public static void onPause()
    {

    }

    public static void onDestroy()
    {
        // Only the Google Pay wrapper gets a destroy call; the Facebook and Line wrappers get none
        // here.
        GooglePay.onDestroy();
    }

    public static void onStart()
    {

    }

    public static void onStop()
    {

    }

    public static void onNewIntent(Intent intent)
    {
    }


    /**
     * Every result goes to all three wrappers in turn, Facebook, Line, then Google Pay, so each
     * one also receives request codes meant for the others.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        FacebookSdkLogic.onActivityResult(requestCode,resultCode,data);
        LineSkdLogic.onActivityResult(requestCode,resultCode,data);
        GooglePay.onActivityResult(requestCode,resultCode,data);
    }

    public static void CallBackVacResult(int iResult,String strUrl,String strMsg,int iCode)
    {
        // The state is cleared before native code is notified, so anything the native side
        // triggers sees no pending purchase.
        System.out.println("AndroidThirdApi.CallBackVacResult g_iNowVacType="+g_iNowVacType);
        g_iNowVacType = 0;
        AndroidApi.nativeCallBackVacResult(iResult,strUrl,strMsg,iCode);
    }


    public static void CallBackGooglePayResult(String strCOSID,String strOrderID,String strMsg)
    {
        // Sets the pending state before passing the order data to native code. The state stays set
        // until CallBackVacOver or CallBackVacResult clears it.
        g_iNowVacType = GOOGLE_PAY;
        AndroidApi.nativeCallBackGoogleVacData(strCOSID,strOrderID,strMsg);
    }

    public static void closeGoogleVac(String strResult)
    {
        // A thin alias for CallBackVacOver that logs the result first.
        System.out.println("closeGoogleVac strResult="+strResult);
        CallBackVacOver(strResult);
    }
}
