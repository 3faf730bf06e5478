/* Stand-in for the native game (libgame), which is not rebuilt here. */
package com.calvanor.game;

import com.calvanor.common.AndroidApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native game, libgame, as a Robolectric shadow of AndroidApi's native methods
 * (registered in robolectric.properties). Each call is recorded in order, as its name and
 * arguments, for the start and the tests to read, and printed. Nothing clears the record but
 * its readers.
 */
@Implements(AndroidApi.class)
public class ShadowAndroidApi {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    private static void record(String name, Object... args) {
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            call.append(i > 0 ? "," : "").append(args[i]);
        }
        calls.add(call.append(')').toString());
        System.out.println("native game received " + call);
    }

    @Implementation
    protected static void nativeWebViewClose() {
        record("nativeWebViewClose");
    }

    @Implementation
    protected static void nativeSendUserData(String userData) {
        record("nativeSendUserData", userData);
    }

    @Implementation
    protected static void nativeSendSetUserNameAndPwdReq(String strUserName, String strPassword) {
        record("nativeSendSetUserNameAndPwdReq", strUserName, strPassword);
    }

    @Implementation
    protected static void nativeCallBackHttpsRes(int iFlag, int requestCode, String szPostData) {
        record("nativeCallBackHttpsRes", iFlag, requestCode, szPostData);
    }

    @Implementation
    protected static void nativeCallBackGoogleVacData(String strState, String strPayLoad, String strInAppData) {
        record("nativeCallBackGoogleVacData", strState, strPayLoad, strInAppData);
    }

    @Implementation
    protected static void nativeCallBackWXAuthReult(int iFlag, String strData) {
        record("nativeCallBackWXAuthReult", iFlag, strData);
    }

    @Implementation
    protected static void nativeCallBackFBAuthReult(int iFlag, String strData, String strInfo) {
        record("nativeCallBackFBAuthReult", iFlag, strData, strInfo);
    }

    @Implementation
    protected static void nativeCallBackLineAuthReult(int iFlag, String strData, String strInfo) {
        record("nativeCallBackLineAuthReult", iFlag, strData, strInfo);
    }

    @Implementation
    protected static void nativeCallBackGPS(int iFlag, String Location) {
        record("nativeCallBackGPS", iFlag, Location);
    }

    @Implementation
    protected static void nativeCallBackGooglePayResult(String productId, String inappData) {
        record("nativeCallBackGooglePayResult", productId, inappData);
    }

    @Implementation
    protected static void nativeCallBackWebViewReturnParam(String data) {
        record("nativeCallBackWebViewReturnParam", data);
    }

    @Implementation
    protected static void nativeCallBackFireBaseMessaging(String szTopic, int iEnable) {
        record("nativeCallBackFireBaseMessaging", szTopic, iEnable);
    }

    @Implementation
    protected static void nativeCallBackFireBaseExtraMessage(int code, int small_push, int priority) {
        record("nativeCallBackFireBaseExtraMessage", code, small_push, priority);
    }

    @Implementation
    protected static boolean nativeCallBackKeyDown(int keyCode, int pStatus) {
        record("nativeCallBackKeyDown", keyCode, pStatus);
        // Always answers false, whatever keyCode and pStatus are, because the native game is not
        // run here to decide about the key.
        return false;
    }

    @Implementation
    protected static void nativeCallBackIntentMsg(String extra1, String extra2, String extra3) {
        record("nativeCallBackIntentMsg", extra1, extra2, extra3);
    }

    @Implementation
    protected static void nativeCallBackAfLink(int code, String data) {
        record("nativeCallBackAfLink", code, data);
    }

    @Implementation
    protected static void nativeCallBackImeActionDone(int code) {
        record("nativeCallBackImeActionDone", code);
    }

    @Implementation
    protected static void nativeRecordPayPayload(String data) {
        record("nativeRecordPayPayload", data);
    }

    @Implementation
    protected static void nativeAdsLogType(int logType, int code) {
        record("nativeAdsLogType", logType, code);
    }

    @Implementation
    protected static void nativeCallbackMambaAD(int code, String data, String detail) {
        record("nativeCallbackMambaAD", code, data, detail);
    }

    @Implementation
    protected static void nativeCallBackVacResult(int code, String data, String detail, int payType) {
        record("nativeCallBackVacResult", code, data, detail, payType);
    }

    @Implementation
    protected static void nativeCallBackImageTake(int code) {
        record("nativeCallBackImageTake", code);
    }

    @Implementation
    protected static void nativeCallBackMMBCheck(int code) {
        record("nativeCallBackMMBCheck", code);
    }

    @Implementation
    protected static void nativeCallBackMessageOpenResult(int code) {
        record("nativeCallBackMessageOpenResult", code);
    }

    @Implementation
    protected static void nativeCallBackKeyboardChanged(int code, int height) {
        record("nativeCallBackKeyboardChanged", code, height);
    }

    @Implementation
    protected static void nativeCallBackPipStateChange(int enable) {
        record("nativeCallBackPipStateChange", enable);
    }

    @Implementation
    protected static void nativeCallBackQQAuthReult(int code, String data, String detail, String extra) {
        record("nativeCallBackQQAuthReult", code, data, detail, extra);
    }

    @Implementation
    protected static void nativeSendShareLogByPlatformType(int platipe, int type, String data) {
        record("nativeSendShareLogByPlatformType", platipe, type, data);
    }

    @Implementation
    protected static void nativeVoiceEnd(int success, String text) {
        record("nativeVoiceEnd", success, text);
    }
}
