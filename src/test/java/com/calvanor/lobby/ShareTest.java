/*
 * Robolectric tests of AndroidShare.GameShare's share types, GameImgShare's number parsing, and
 * FacebookSdkLogic's account calls. Each share idles the main looper, then reads the next started
 * activity from ShadowActivity and checks its action, package, type, data and extras. Facebook
 * dialogs are answered with NativeProtocol result intents, and their outcomes are read from
 * ShadowAndroidApi.calls. setUp starts lobby and clears the recorded calls before each test.
 */
package com.calvanor.lobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.calvanor.common.AndroidApi;
import com.calvanor.common.AndroidShare;
import com.calvanor.common.AndroidThirdApi;
import com.calvanor.game.ShadowAndroidApi;
import com.calvanor.sdk.FacebookSdkLogic;
import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.internal.NativeProtocol;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** AndroidShare's share types and the Facebook share, game request and account calls. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private lobby activity;
    private ShadowActivity shadow;

    @Before
    public void setUp() {
        activity = LobbyApp.start();
        shadow = LobbyApp.withoutStartedActivities(activity);
        ShadowAndroidApi.calls.clear();
    }

    /**
     * Idling with Duration.ZERO runs work already posted to the main looper before the started
     * activity is read. Returns null when the share started nothing.
     */
    private Intent share(String type, String path, String title, String text) {
        AndroidShare.GameShare(type, path, title, text, "https://example.com/get", "", "", "", "", "param");
        LobbyApp.idle(Duration.ZERO);
        return shadow.getNextStartedActivity();
    }

    @Test
    public void textSharesSendTheTextAndTheLink() {
        // Types 3 and 6 both send plain text: the text, a newline, then the link.
        for (String type : new String[]{"3", "6"}) {
            Intent text = share(type, "", "Title", "Come play");
            assertEquals(Intent.ACTION_SEND, text.getAction());
            assertEquals("text/plain", text.getType());
            assertEquals("Come play\nhttps://example.com/get", text.getStringExtra(Intent.EXTRA_TEXT));
        }
        // Type 14 hands the link to the Facebook app's package as the intent data.
        Intent facebookApp = share("14", "", "", "");
        assertEquals("com.facebook.katana", facebookApp.getPackage());
        assertEquals("https://example.com/get", facebookApp.getDataString());
    }

    @Test
    public void whatsAppAndMessengerTakeAnAddressTextOrPicture() throws Exception {
        // The picture must exist in AndroidApi.GetImagePhotoPath for the image share below to
        // attach it.
        File picture = new File(AndroidApi.GetImagePhotoPath(), "win.png");
        assertTrue(picture.createNewFile());
        // Each row holds a type, the app's package, and the expected text order. WhatsApp puts the
        // link first and Messenger puts the text first.
        String[][] apps = {{"9", "com.whatsapp", "https://example.com/get\nCome play"}, {"10", "com.facebook.orca", "Come play\nhttps://example.com/get"}};
        for (String[] app : apps) {
            // With "0" as both title and text, the app just views the link.
            Intent view = share(app[0], "", "0", "0");
            assertEquals(app[1], view.getPackage());
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("https://example.com/get", view.getDataString());

            // Title "html" switches to ACTION_SEND with text only.
            Intent html = share(app[0], "", "html", "Come play");
            assertEquals(Intent.ACTION_SEND, html.getAction());
            assertEquals(app[2], html.getStringExtra(Intent.EXTRA_TEXT));

            Intent image = share(app[0], picture.getPath(), "Title", "Come play");
            assertEquals(app[1], image.getPackage());
            assertEquals("image/*", image.getType());
            assertEquals(Uri.parse("file://" + picture.getPath()), image.getParcelableExtra(Intent.EXTRA_STREAM));
            assertEquals("Come play\nhttps://example.com/get", image.getStringExtra(Intent.EXTRA_TEXT));

            // Path "0" gives a text/plain share.
            assertEquals("text/plain", share(app[0], "0", "Title", "Come play").getType());
        }
    }

    @Test
    public void missingAppsAndBadTypesShowTheirToast() {
        // checkActivities(true) makes startActivity throw when no activity can handle the intent,
        // as on a device without these apps.
        shadowOf(activity.getApplication()).checkActivities(true);
        share("9", "", "0", "0");
        assertEquals("Please Install WhatsApp.", ShadowToast.getTextOfLatestToast());
        share("10", "", "0", "0");
        assertEquals("กรุณาติดตั้งเฟสบุ๊ค เมสเซนเจอร์ ", ShadowToast.getTextOfLatestToast());
        // Only the missing Messenger is reported to the game, with code 0. The missing WhatsApp
        // shows its toast but records nothing.
        assertEquals(Collections.singletonList("nativeCallBackMessageOpenResult(0)"), ShadowAndroidApi.calls);
        // An unknown type such as "x" ends in the "Open exception." toast.
        share("x", "", "", "");
        assertEquals("Open exception.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gameImgShareParsesItsNumbers() {
        // The first argument is parsed into AndroidShare.iShareType. A non-numeric width is not
        // caught and throws NumberFormatException to the caller.
        AndroidShare.GameImgShare("8", "/tmp/a.png", "1", "640", "480", "t");
        assertEquals(8, AndroidShare.iShareType);
        assertThrows(NumberFormatException.class, () -> AndroidShare.GameImgShare("8", "/tmp/a.png", "1", "wide", "480", "t"));
    }

    /**
     * Returns the activity started for result by the share, or null if none was started.
     */
    private ShadowActivity.IntentForResult facebookDialog(String type) {
        AndroidShare.GameShare(type, "", "Title", "Come play", "https://example.com/get", "", "", "", "", "param");
        ShadowActivity.IntentForResult dialog = shadow.getNextStartedActivityForResult();
        return dialog;
    }

    @Test
    public void facebookShareResultsReachTheGame() {
        // lobby created again in the same process
        activity = LobbyApp.start();
        shadow = LobbyApp.withoutStartedActivities(activity);
        ShadowAndroidApi.calls.clear();
        // Type 7's outcomes map to 1 for a result bundle, 0 for a cancel exception, and -1 for any
        // other FacebookException. Each is logged with the share's "param".
        ShadowActivity.IntentForResult dialog = facebookDialog("7");
        shadow.receiveResult(dialog.intent, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(dialog.intent, new Bundle(), null));
        dialog = facebookDialog("7");
        shadow.receiveResult(dialog.intent, Activity.RESULT_CANCELED, NativeProtocol.createProtocolResultIntent(dialog.intent, null, new FacebookOperationCanceledException()));
        dialog = facebookDialog("7");
        shadow.receiveResult(dialog.intent, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(dialog.intent, null, new FacebookException("denied")));
        assertEquals(Arrays.asList("nativeSendShareLogByPlatformType(7,1,param)", "nativeSendShareLogByPlatformType(7,0,param)",
                "nativeSendShareLogByPlatformType(7,-1,param)"), ShadowAndroidApi.calls);

        ShadowAndroidApi.calls.clear();
        dialog = facebookDialog("11");
        // A game request result carries a request id and to[i] recipients. The log puts the
        // recipients, as "a,b,", where "param" went.
        Bundle recipients = new Bundle();
        recipients.putString("request", "r1");
        recipients.putString("to[0]", "a");
        recipients.putString("to[1]", "b");
        shadow.receiveResult(dialog.intent, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(dialog.intent, recipients, null));
        assertEquals(Collections.singletonList("nativeSendShareLogByPlatformType(11,1,a,b,)"), ShadowAndroidApi.calls);

        // without the Facebook app, a photo can't be shared
        AndroidShare.GameShare("8", "/tmp/a.png", "", "", "", "", "", "", "", "");
        assertNull(shadow.getNextStartedActivityForResult());
    }

    @Test
    public void facebookAccountCalls() throws Exception {
        // The token grants only public_profile, so user_friends must read as missing.
        AccessToken.setCurrentAccessToken(new AccessToken("fbtoken", "000000000000000", "fbuser", Arrays.asList("public_profile"), null, null, null,
                new Date(System.currentTimeMillis() + 3600_000), null, null));
        assertTrue(FacebookSdkLogic.hasFacebookPermission("public_profile"));
        assertFalse(FacebookSdkLogic.hasFacebookPermission("user_friends"));
        assertTrue(FacebookSdkLogic.isFacebookLogin());
        // Debug mode with REQUESTS logging makes the SDK log each Graph request and response under
        // the FacebookSDK tags. The loop waits for two responses.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.REQUESTS);
        FacebookSdkLogic.getGameFriends();
        FacebookSdkLogic.getNoGameFriends();
        for (int i = 0; i < 400 && ShadowLog.getLogsForTag("FacebookSDK.Response").size() < 2; i++) {
            Thread.sleep(50);
        }
        // Both friend calls must have requested their me/ edges.
        String requests = ShadowLog.getLogsForTag("FacebookSDK.Request").toString();
        assertTrue(requests, requests.contains("me/friends") && requests.contains("me/invitable_friends"));
        // Logging out clears the SDK's current token, so isFacebookLogin turns false.
        AndroidThirdApi.facebookLogingOut("");
        assertNull(AccessToken.getCurrentAccessToken());
        assertFalse(FacebookSdkLogic.isFacebookLogin());
    }
}
