/*
 * Robolectric tests that drive AppsFlyer, LINE and Facebook login, sharing, push messages and
 * login handoffs. Each test checks what reached the native game through ShadowAndroidApi.calls,
 * and checks started activities through the activity's ShadowActivity. setUp starts lobby through
 * LobbyApp and clears the recorded calls, so each test reads only its own calls. Background work,
 * such as AppsFlyer tracking and the push image download, is awaited by bounded loops. These loops
 * sleep 50 ms and idle the main looper 50 ms per round, for at most 400 rounds.
 */
package com.calvanor.lobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.appsflyer.AppsFlyerLib;
import com.calvanor.common.AndroidApi;
import com.calvanor.common.AndroidShare;
import com.calvanor.common.AndroidThirdApi;
import com.calvanor.game.ShadowAndroidApi;
import com.calvanor.sdk.MyFirebaseMessagingService;
import com.facebook.AccessToken;
import com.google.firebase.messaging.RemoteMessage;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** AppsFlyer, LINE, Facebook login, push notifications and the login handoff from another app. */
@RunWith(RobolectricTestRunner.class)
public class SdkTest {
    private lobby activity;
    private ShadowActivity shadow;

    @Before
    public void setUp() {
        activity = LobbyApp.start();
        shadow = LobbyApp.withoutStartedActivities(activity);
        ShadowAndroidApi.calls.clear();
    }

    /**
     * Stops waiting once at least count calls are recorded, or after 400 rounds. A timeout returns
     * quietly, so the assertion that follows reports the failure.
     */
    private static void waitForCalls(int count) throws InterruptedException {
        for (int i = 0; i < 400 && ShadowAndroidApi.calls.size() < count; i++) {
            Thread.sleep(50);
            LobbyApp.idle(Duration.ofMillis(50));
        }
    }

    @Test
    public void appsFlyerLogsEventsAndMakesInviteLinks() throws Exception {
        // The debug log makes AppsFlyer write its "sendTrackingWithEvent" lines, which are
        // captured by ShadowLog; the loop below polls for them.
        AppsFlyerLib.getInstance().setDebugLog(true);
        AndroidThirdApi.sdkThirdApiCommand("af_event", "af_purchase", "order1", "9.99", "USD", "tok");
        for (int i = 0; i < 400 && ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("sendTrackingWithEvent")); i++) {
            Thread.sleep(50);
        }
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("sendTrackingWithEvent: af_purchase")));

        AndroidThirdApi.gameShareOneLink("guid7", "nick", "3", "1", "head.png", "42", "r", "ch", "cp", "srv");
        waitForCalls(1);
        // setUp cleared the list, so the link callback is the first entry. Its flag 1 and https
        // link show success.
        String link = ShadowAndroidApi.calls.get(0);
        assertTrue(link, link.startsWith("nativeCallBackAfLink(1,https://"));
        assertTrue(link, link.contains("af_referrer_uid=guid7") && link.contains("af_channel=ch") && link.contains("level=3"));
    }

    private Intent lineLoginIntent() {
        // Asserts fail here if lineLogin started nothing. A LINE login must use request code 16
        // and LineLoginApi.ACTION_LOGIN.
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(16, started.requestCode);
        assertEquals(LineLoginApi.ACTION_LOGIN, started.intent.getAction());
        return started.intent;
    }

    @Test
    public void lineLoginKeepsItsTokenUntilLogout() {
        // Logging out first means the first lineLogin has no kept token and must open the login
        // screen.
        AndroidThirdApi.lineLogingOut("");
        AndroidThirdApi.lineLogin("");
        shadow.receiveResult(lineLoginIntent(), Activity.RESULT_OK, new Intent()
                .putExtra(LineLoginApi.EXTRA_RESPONSE_CODE, "SUCCESS")
                .putExtra(LineLoginApi.EXTRA_USER_ID, "U1")
                .putExtra(LineLoginApi.EXTRA_ACCESS_TOKEN, "T1"));
        // With the token from the SUCCESS result kept, a second login starts no activity. It
        // reports the same user and token again.
        AndroidThirdApi.lineLogin("");
        assertNull(shadow.getNextStartedActivityForResult());
        assertEquals(Arrays.asList("nativeCallBackLineAuthReult(1,U1,T1)", "nativeCallBackLineAuthReult(1,U1,T1)"), ShadowAndroidApi.calls);

        ShadowAndroidApi.calls.clear();
        // After logout, a canceled result and an INTERNAL_ERROR response are both reported with
        // flag 0. Each repeats its Thai message in both text fields.
        AndroidThirdApi.lineLogingOut("");
        AndroidThirdApi.lineLogin("");
        shadow.receiveResult(lineLoginIntent(), Activity.RESULT_CANCELED, null);
        AndroidThirdApi.lineLogin("");
        shadow.receiveResult(lineLoginIntent(), Activity.RESULT_OK, new Intent()
                .putExtra(LineLoginApi.EXTRA_RESPONSE_CODE, "INTERNAL_ERROR"));
        assertEquals(Arrays.asList("nativeCallBackLineAuthReult(0,ยกเลิกการเข้าสู่ระบบ,ยกเลิกการเข้าสู่ระบบ)",
                "nativeCallBackLineAuthReult(0,ล็อกอินผิดพลาด ลองใหม่อีกครั้ง,ล็อกอินผิดพลาด ลองใหม่อีกครั้ง)"), ShadowAndroidApi.calls);
    }

    /**
     * Shares with fixed text "Come play", a fixed link and "param" as the log data. Returns the
     * next started activity, or null if none.
     */
    private Intent share(String type, String path, String title) {
        AndroidShare.GameShare(type, path, title, "Come play", "https://example.com/get", "", "", "", "", "param");
        return shadow.getNextStartedActivity();
    }

    @Test
    public void lineSharesStartLinesIntents() throws Exception {
        assertEquals("line://msg/text/" + Uri.encode("กดที่ลิงค์เพื่อดาวน์โหลดเกม มาเล่นกันเถอะ\nCome play\nhttps://example.com/get").replace("%20", "+"),
                share("12", "", "Title").getData().toString());
        // Type 15 opens a public profile named by the title, and type 17 opens a friend page by
        // id.
        assertEquals("https://line.me/R/home/public/profile?id=@lobby", share("15", "", "@lobby").getData().toString());
        assertEquals("https://line.me/ti/p/friend1", share("17", "", "friend1").getData().toString());

        // The file sits in the app's files directory, while the share is given an unrelated
        // /sdcard path. The expected stream URI takes only the name shot.png, under the provider's
        // files path.
        File shot = new File(activity.getFilesDir(), "shot.png");
        assertTrue(shot.createNewFile());
        Intent photo = share("13", "/sdcard/any/shot.png", "");
        assertEquals(Intent.ACTION_SEND, photo.getAction());
        assertEquals(Uri.parse("content://com.calvanor.lobby.provider/files/shot.png"), photo.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void facebookLoginUsesTheCurrentTokenOrTheLoginScreen() {
        // The token stays valid for one more hour. facebookLogin reports it at once with flag 1,
        // user id then token, and opens no screen.
        AccessToken.setCurrentAccessToken(new AccessToken("fbtoken", "000000000000000", "fbuser", null, null, null, null,
                new Date(System.currentTimeMillis() + 3600_000), null, null));
        AndroidThirdApi.facebookLogin("");
        assertEquals(Collections.singletonList("nativeCallBackFBAuthReult(1,fbuser,fbtoken)"), ShadowAndroidApi.calls);

        ShadowAndroidApi.calls.clear();
        AccessToken.setCurrentAccessToken(null);
        // Without a current token, login opens FacebookActivity for result. A canceled result
        // reports flag 0 with the Thai cancel message.
        AndroidThirdApi.facebookLogin("");
        ShadowActivity.IntentForResult login = shadow.getNextStartedActivityForResult();
        assertEquals(64206, login.requestCode);
        assertEquals("com.facebook.FacebookActivity", login.intent.getComponent().getClassName());
        shadow.receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Collections.singletonList("nativeCallBackFBAuthReult(0,ยกเลิกการเข้าสู่ระบบ,ยกเลิกการเข้าสู่ระบบ)"), ShadowAndroidApi.calls);
    }

    @Test
    public void aPictureOnlyPushIsDrawnWithThePushLayouts() throws Exception {
        AtomicInteger fetched = new AtomicInteger();
        // Port 0 lets the system pick a free loopback port, read back later through getAddress().
        // Each request is served the app's lobby32.png.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/push.png", exchange -> {
            byte[] png = Files.readAllBytes(new File("src/main/res/drawable/lobby32.png").toPath());
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
            // The counter rises only after the body is written and the exchange closed, so a
            // nonzero value means the image was delivered.
            fetched.incrementAndGet();
        });
        server.start();
        try {
            MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
            NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            // A message carrying only push_id must post no notification.
            service.onMessageReceived(new RemoteMessage.Builder("lobby").addData("push_id", "3").build());
            assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

            service.onMessageReceived(new RemoteMessage.Builder("lobby").addData("img_only", "1").addData("push_id", "7").addData("big_img", "1")
                    .addData("push_Count", "5").addData("push_IniUrl", "https://example.com/promo")
                    .addData("img_url", "http://localhost:" + server.getAddress().getPort() + "/push.png").build());
            // First waits until the image is fetched. The extra 200 ms sleep and idle then let the
            // notification be built and posted.
            for (int i = 0; i < 400 && fetched.get() == 0; i++) {
                Thread.sleep(50);
                LobbyApp.idle(Duration.ofMillis(50));
            }
            Thread.sleep(200);
            LobbyApp.idle(Duration.ofMillis(200));
            // The notification is looked up by 7, the push_id that was sent. It must use the push
            // layouts for both the normal and the expanded view.
            Notification notification = shadowOf(manager).getNotification(7);
            assertEquals("normal_channel", notification.getChannelId());
            assertEquals(activity.getResources().getIdentifier("pushview", "layout", "com.calvanor.lobby"), notification.contentView.getLayoutId());
            assertEquals(activity.getResources().getIdentifier("pushview_big", "layout", "com.calvanor.lobby"), notification.bigContentView.getLayoutId());
            // Exactly one download and one notification, so the image-only push was handled once.
            assertEquals(1, fetched.get());
            assertEquals(1, shadowOf(manager).getAllNotifications().size());

            // the tap
            LobbyApp.start(shadowOf(notification.contentIntent).getSavedIntent());
            assertTrue(AndroidApi.m_bShowWebView);
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop(0);
        }
    }

    /**
     * Targets lobby with ACTION_SEND and carries userName, password and dateUser extras.
     */
    private Intent handoff(String user) {
        return new Intent(Intent.ACTION_SEND).setClassName(activity, lobby.class.getName())
                .putExtra("userName", user).putExtra("password", "pw1").putExtra("dateUser", "0100000000000000");
    }

    @Test
    public void anotherAppsLoginHandoffReachesTheGame() {
        LobbyApp.start(handoff("user1"));
        // At a cold start, the handoff's name and password reach the game, followed by the user
        // data, as the first two calls. subList ignores any later calls from start-up.
        assertEquals(Arrays.asList("nativeSendSetUserNameAndPwdReq(user1,pw1)", "nativeSendUserData(0100000000000000)"), ShadowAndroidApi.calls.subList(0, 2));
        // The second half delivers the handoff to an already running lobby through newIntent. It
        // must produce the same two calls in the same order.
        ActivityController<lobby> controller = LobbyApp.start(LobbyApp.launcherIntent());
        ShadowAndroidApi.calls.clear();
        controller.newIntent(handoff("user2"));
        assertEquals(Arrays.asList("nativeSendSetUserNameAndPwdReq(user2,pw1)", "nativeSendUserData(0100000000000000)"), ShadowAndroidApi.calls);
    }
}
