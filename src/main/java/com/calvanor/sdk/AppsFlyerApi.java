/*
 * Wraps the AppsFlyer SDK for the game: startup, purchase events, the user id, the SDK version and
 * invite links. Every method uses the activity stored by Ini, so Ini must run first.
 * gameShareOneLink answers asynchronously through AndroidApi.nativeCallBackAfLink, with a status
 * code and either the link or the error text.
 */
package com.calvanor.sdk;

import android.app.Activity;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.share.LinkGenerator;
import com.appsflyer.share.ShareInviteHelper;
import com.calvanor.common.AndroidApi;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerApi {
    // Placeholder: the real dev key is the publisher's own
    private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";
    /**
     * The first argument to nativeCallBackAfLink: 1 with the link, 0 with the error text.
     */
    public static final int AF_LINK_SUCCESS = 1;
    public static final int AF_LINK_FAIL = 0;
    private static Activity mainActivity;

    public static void Ini(Activity activity) {
        mainActivity = activity;
        // init must come before start. Both calls use the stored activity, so mainActivity is set
        // first.
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, null, mainActivity.getApplicationContext());
        AppsFlyerLib.getInstance().start(mainActivity);
    }

    public static void trackEvent(String strEventName, String strOrderID, String strPrice, String strCurrency, String strToken) {
        Map<String, Object> eventValues = new HashMap<>();
        eventValues.put(AFInAppEventParameterName.ORDER_ID, strOrderID);
        // The price goes in as the string it was given, with no parsing.
        eventValues.put(AFInAppEventParameterName.REVENUE, strPrice);
        eventValues.put(AFInAppEventParameterName.CURRENCY, strCurrency);
        eventValues.put(AFInAppEventParameterName.RECEIPT_ID, strToken);
        AppsFlyerLib.getInstance().logEvent(mainActivity, strEventName, eventValues);
    }

    public static String getUID() {
        return AppsFlyerLib.getInstance().getAppsFlyerUID(mainActivity);
    }

    public static String getSdkVersion() {
        return AppsFlyerLib.getInstance().getSdkVersion();
    }

    // Builds an invite link carrying the player's values and answers the game with it, or with the error
    public static void gameShareOneLink(String strGuid, String strNickName, String strLevel, String strNoble, String strHead, String strID,
                                        String strReserved, String strChannelID, String strCpRoleID, String strServerAddr) {
        // The player's id, name and picture fill the SDK's referrer fields. The remaining values
        // travel as named link parameters.
        LinkGenerator linkGenerator = ShareInviteHelper.generateInviteUrl(mainActivity);
        linkGenerator.setChannel(strChannelID);
        linkGenerator.setReferrerUID(strGuid);
        linkGenerator.setReferrerName(strNickName);
        linkGenerator.setReferrerImageURL(strHead);
        linkGenerator.addParameter("level", strLevel);
        linkGenerator.addParameter("noble", strNoble);
        linkGenerator.addParameter("id", strID);
        linkGenerator.addParameter("reserved", strReserved);
        linkGenerator.addParameter("cp_role_id", strCpRoleID);
        linkGenerator.addParameter("server_addr", strServerAddr);
        // The result arrives later through one of the listener methods, so this method returns
        // before the link exists.
        linkGenerator.generateLink(mainActivity, new LinkGenerator.ResponseListener() {
            @Override
            public void onResponse(String strLink) {
                AndroidApi.nativeCallBackAfLink(AF_LINK_SUCCESS, strLink);
            }

            @Override
            public void onResponseError(String strError) {
                AndroidApi.nativeCallBackAfLink(AF_LINK_FAIL, strError);
            }
        });
    }
}
