/*
 * Drives lobby through launch intents, permission and activity results, user-leave events and
 * static helpers. It checks what reaches the game through ShadowAndroidApi.calls, which activities
 * are started and the AndroidApi fields the activity changes. LobbyApp.start gives each test a
 * fresh process state, while tearDown resets myWebView and the pip flag, which the start leaves
 * alone, and the shown-web-view flag.
 */
package com.calvanor.lobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;

import com.calvanor.common.AndroidApi;
import com.calvanor.common.AndroidApiModelHelper;
import com.calvanor.common.AndroidThirdApi;
import com.calvanor.game.ShadowAndroidApi;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** lobby's own jobs: launch extras, permission and activity results, picture-in-picture and its helpers. */
@RunWith(RobolectricTestRunner.class)
public class LobbyTest {
    /**
     * One-element arrays matching the parallel permission and result arrays of
     * onRequestPermissionsResult.
     */
    private static final String[] AUDIO = {Manifest.permission.RECORD_AUDIO};
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED};

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(AndroidApi.class, "myWebView", null);
        AndroidApi.m_bShowWebView = false;
        AndroidThirdApi.sdkThirdGetCommInfo("device_pip_flag_set", "0");
    }

    private static Intent launch() {
        return LobbyApp.launcherIntent();
    }

    @Test
    public void launchExtrasReachTheGameOnResume() {
        // firebase_key carries an event id, type and time; push_Msg and push_Count form a push.
        // The game must get, in this order: the process extra data, the Firebase event as 5,2,9,
        // the push message, and then user data 1.
        ActivityController<lobby> controller = LobbyApp.start(launch()
                .putExtra("firebase_key", "{\"event_id\":5,\"event_type\":2,\"event_time\":9}")
                .putExtra("push_Msg", "hello").putExtra("push_Count", "3"));
        assertEquals(Arrays.asList("nativeSendUserData(game_ProcessExtraData=null)", "nativeCallBackFireBaseExtraMessage(5,2,9)",
                "nativeCallBackIntentMsg(nll,nll,hello)", "nativeSendUserData(1)"), ShadowAndroidApi.calls);

        ShadowAndroidApi.calls.clear();
        // A second resume repeats the extra data and the Firebase event, but neither the push
        // message nor user data 1.
        controller.pause().resume();
        assertEquals(Arrays.asList("nativeSendUserData(game_ProcessExtraData=null)", "nativeCallBackFireBaseExtraMessage(5,2,9)"), ShadowAndroidApi.calls);
    }

    @Test
    public void badExtrasAreSkippedAndShareLinksClearedAfterUse() {
        // Unparseable Firebase JSON produces no Firebase call. The deep link is passed as the
        // extra data and then removed from the intent.
        lobby activity = LobbyApp.start(launch().putExtra("firebase_key", "{bad").setData(Uri.parse("lobby://new_share?room=9"))).get();
        assertEquals(Arrays.asList("nativeSendUserData(game_ProcessExtraData=lobby://new_share?room=9)", "nativeSendUserData(1)"), ShadowAndroidApi.calls);
        assertNull(activity.getIntent().getData());
    }

    @Test
    public void aPushWithAnAddressOpensThePage() {
        // Only an address whose host is exactly the expected one opens the web view; a host that
        // merely begins with that name is refused.
        LobbyApp.start(launch().putExtra("push_IniUrl", "https://example.com.other.test/event").putExtra("push_Count", "4"));
        assertFalse(AndroidApi.m_bShowWebView);
        LobbyApp.start(launch().putExtra("push_IniUrl", "https://example.com/event").putExtra("push_Count", "4"));
        assertTrue(AndroidApi.m_bShowWebView);
    }

    @Test
    public void recordingPermissionResultsReachTheGameOrTheSettings() {
        lobby activity = LobbyApp.start();
        ShadowAndroidApi.calls.clear();
        // 20190227 is the recording request code. A grant gives nativeVoiceEnd(1,...), and a
        // denial while the system would still show a rationale gives 3.
        activity.onRequestPermissionsResult(20190227, AUDIO, GRANTED);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        activity.onRequestPermissionsResult(20190227, AUDIO, DENIED);
        assertEquals(Arrays.asList("nativeVoiceEnd(1,PERMISSION)", "nativeVoiceEnd(3,PERMISSION)"), ShadowAndroidApi.calls);

        // Once no rationale would be shown, the system dialog will not appear again, so the app
        // details settings for this package are opened instead.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
        activity.onRequestPermissionsResult(20190227, AUDIO, DENIED);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.calvanor.lobby", settings.getDataString());
    }

    @Test
    public void installPermissionResultsInstallOrAskTheSettingsOnce() throws Exception {
        lobby activity = LobbyApp.start();
        ShadowActivity shadow = shadowOf(activity);
        File apk = new File(AndroidApi.GetSDResPath() + "update.apk");
        assertTrue(apk.createNewFile());
        // The pending APK path that the install permission results act on.
        AndroidApi.m_strAppInstallPath = apk.getPath();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // A grant with installs allowed starts the install at once.
        activity.onRequestPermissionsResult(lobby.INSTALL_PACKAGES_REQUEST_CODE, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, GRANTED);
        assertEquals(Intent.ACTION_VIEW, shadow.getNextStartedActivity().getAction());

        // A denial opens the unknown-sources settings with request code 10012. An OK result from
        // there installs the pending APK and clears its path to "".
        activity.onRequestPermissionsResult(lobby.INSTALL_PACKAGES_REQUEST_CODE, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, DENIED);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals(10012, settings.requestCode);
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(Intent.ACTION_VIEW, shadow.getNextStartedActivity().getAction());
        assertEquals("", AndroidApi.m_strAppInstallPath);
        shadow.clearNextStartedActivities();
        // With the path cleared, a repeated result starts nothing, so the install happens once.
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void pictureInPictureFollowsTheFlagAndTheWebPage() {
        ActivityController<lobby> controller = LobbyApp.start(launch());
        lobby activity = controller.get();
        // With the pip flag off, leaving does not enter picture-in-picture.
        controller.userLeaving();
        assertFalse(activity.isInPictureInPictureMode());

        AndroidThirdApi.sdkThirdGetCommInfo("device_pip_flag_set", "1");
        // With the flag on, a shown web page still blocks it; leaving enters the mode only once
        // the page is hidden.
        AndroidApi.m_bShowWebView = true;
        controller.userLeaving();
        assertFalse(activity.isInPictureInPictureMode());
        AndroidApi.m_bShowWebView = false;
        controller.userLeaving();
        assertTrue(AndroidApiModelHelper.isInPictureInPictureMode(activity));

        ShadowAndroidApi.calls.clear();
        // The mode change is forwarded to the game as 1.
        activity.onPictureInPictureModeChanged(true, new Configuration());
        assertEquals(Collections.singletonList("nativeCallBackPipStateChange(1)"), ShadowAndroidApi.calls);
        // Stopping while in picture-in-picture must finish the activity once the posted work has
        // run.
        controller.pause().stop();
        LobbyApp.idle(Duration.ZERO);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void formatUTCTakesThePatternOrTheDefault() {
        long time = 1_700_000_000_000L;
        // An empty pattern falls back to yyyy-MM-dd HH:mm:ss; the expected text comes from a
        // formatter in the default time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time), lobby.formatUTC(time, ""));
        // A given pattern is used as is: 1.7 × 10^12 ms formats to the year shown.
        assertEquals("2023", lobby.formatUTC(time, "yyyy"));
    }

    @Test
    public void saveMyBitmapWritesTheHeadPicture() {
        lobby activity = LobbyApp.start();
        // An 8 × 8 bitmap must produce a non-empty head.jpg in the SD resource path.
        activity.saveMyBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        assertTrue(new File(AndroidApi.GetSDResPath() + "head.jpg").length() > 0);

        // Points the SD path at a directory that does not exist. The save must then write nothing
        // and must not throw, since the test goes on after it.
        AndroidApi.m_strSdPath = AndroidApi.GetSDResPath() + "missing/";
        activity.saveMyBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        assertFalse(new File(AndroidApi.m_strSdPath + "head.jpg").exists());
    }
}
