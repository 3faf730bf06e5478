/*
 * Robolectric tests of the in-game web page shown as a MyWebView dialog. setUp writes a small
 * local page and keeps its file URL. open() calls AndroidApi.OpenWebView, idles the main looper so
 * the dialog gets shown, and returns the latest dialog. The page's side is played by invoking the
 * "AndroidWebView" JavaScript interface through reflection. tearDown resets AndroidApi's static
 * web view fields, which outlive each test's activity.
 */
package com.calvanor.lobby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.calvanor.common.AndroidApi;
import com.calvanor.common.AndroidThirdApi;
import com.calvanor.common.MyWebView;
import com.calvanor.game.ShadowAndroidApi;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The in-game web page: opened by the game, talking back, and closed. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    private lobby activity;
    private String url;

    @Before
    public void setUp() throws Exception {
        activity = LobbyApp.start();
        File page = new File(activity.getFilesDir(), "page.html");
        Files.writeString(page.toPath(), "<html><body>news</body></html>");
        url = Uri.fromFile(page).toString();
    }

    @After
    public void tearDown() {
        // Without this reset, the next test would find the previous test's dialog and flag still
        // set.
        ReflectionHelpers.setStaticField(AndroidApi.class, "myWebView", null);
        AndroidApi.m_bShowWebView = false;
    }

    private MyWebView open() {
        AndroidApi.OpenWebView(url, "Title", "0");
        LobbyApp.idle(Duration.ZERO);
        return (MyWebView) ShadowDialog.getLatestDialog();
    }

    private static Object page(MyWebView dialog) {
        // Returns the object the dialog registered as "AndroidWebView", which the page's
        // JavaScript would call.
        return shadowOf(dialog.GetWebView()).getJavascriptInterface("AndroidWebView");
    }

    @Test
    public void theGameOpensAPageThatTalksBackAndCloses() {
        // With the PiP flag set, an open page must block picture-in-picture until it closes.
        AndroidThirdApi.sdkThirdGetCommInfo("device_pip_flag_set", "1");
        MyWebView dialog = open();
        assertTrue(dialog.isShowing());
        assertTrue(AndroidApi.m_bShowWebView);
        assertFalse(activity.canUserPiPMode());
        assertEquals(url, shadowOf(dialog.GetWebView()).getLastLoadedUrl());

        ShadowAndroidApi.calls.clear();
        ReflectionHelpers.callInstanceMethod(page(dialog), "returnParam", ReflectionHelpers.ClassParameter.from(String.class, "gift=1"));
        ReflectionHelpers.callInstanceMethod(page(dialog), "showTips", ReflectionHelpers.ClassParameter.from(String.class, "Saved"));
        LobbyApp.idle(Duration.ZERO);
        assertEquals(Collections.singletonList("nativeCallBackWebViewReturnParam(gift=1)"), ShadowAndroidApi.calls);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        // Loads javascript:f(1,0,10,5,'it\'s'), with the single quote escaped. The next call,
        // whose second argument is 0, loads nothing, so the last URL stays f's.
        AndroidApi.CallBackJSFunc("f", 1, 0, 10, 5, "it's");
        assertEquals("javascript:f(1,0,10,5,'it\\'s');", shadowOf(dialog.GetWebView()).getLastLoadedUrl());
        AndroidApi.CallBackJSFunc("g", 0, 0, 10, 5, "x");
        assertEquals("javascript:f(1,0,10,5,'it\\'s');", shadowOf(dialog.GetWebView()).getLastLoadedUrl());

        // Closing twice must report nativeWebViewClose only once. subList skips the returnParam
        // call still in the list.
        ReflectionHelpers.callInstanceMethod(page(dialog), "closeWebView");
        ReflectionHelpers.callInstanceMethod(page(dialog), "closeWebView");
        LobbyApp.idle(Duration.ZERO);
        assertFalse(dialog.isShowing());
        assertFalse(AndroidApi.m_bShowWebView);
        assertEquals(Collections.singletonList("nativeWebViewClose()"), ShadowAndroidApi.calls.subList(1, ShadowAndroidApi.calls.size()));
        assertTrue(activity.canUserPiPMode());
    }

    @Test
    public void backClosesAPageAndRestoresTheGamesOrientation() {
        // "1" on a portrait screen requests landscape. After the screen turns landscape, back must
        // close the page and request portrait again.
        RuntimeEnvironment.setQualifiers("port");
        AndroidApi.OpenWebView(url, "Title", "1");
        LobbyApp.idle(Duration.ZERO);
        MyWebView dialog = (MyWebView) ShadowDialog.getLatestDialog();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("land");
        ShadowAndroidApi.calls.clear();
        dialog.onBackPressed();
        LobbyApp.idle(Duration.ZERO);
        assertFalse(dialog.isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(Collections.singletonList("nativeWebViewClose()"), ShadowAndroidApi.calls);
    }

    @Test
    public void aSizedPageTakesThatSize() {
        // The width and height strings become the dialog window's layout size.
        AndroidApi.OpenWebViewWithSize(url, "Title", "300", "400");
        LobbyApp.idle(Duration.ZERO);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(300, dialog.getWindow().getAttributes().width);
        assertEquals(400, dialog.getWindow().getAttributes().height);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void thePagesFileChooserGetsThePictureOrNone() {
        WebView webView = open().GetWebView();
        // A one-slot array lets the lambda store the chosen URIs.
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> chosen[0] = uris;
        ShadowActivity shadow = shadowOf(activity);

        webView.getWebChromeClient().onShowFileChooser(webView, callback, null);
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        // The file chooser starts for result with code 6, wrapping a GET_CONTENT intent.
        assertEquals(6, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri picture = Uri.parse("content://media/external/images/1");
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picture));
        assertArrayEquals(new Uri[]{picture}, chosen[0]);

        webView.getWebChromeClient().onShowFileChooser(webView, callback, null);
        // A canceled pick must hand null to the callback, replacing the earlier picture.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);
    }
}
