/*
 * Covers the keyboard handling attached to Cocos2dxWebView, driven here by shrinking the display
 * and dispatching a global layout, and the AndroidApiModelHelper wrappers that build a
 * notification channel and set the display cutout mode. The web view test walks one keyboard
 * through small, large and closed heights and checks the view's lift and bottom padding after each
 * step.
 */
package com.calvanor.lobby;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.calvanor.common.AndroidApiModelHelper;

import org.cocos2dx.lib.Cocos2dxWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

/** The engine's web view keyboard fix and the API model helper. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    // The host's visible frame is its display: a keyboard takes its height off that.
    private static void showKeyboard(int screenHeight, int keyboardHeight, View root) {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(screenHeight - keyboardHeight);
        // The listener recomputes only on a layout event, so one is dispatched after each change.
        root.getViewTreeObserver().dispatchOnGlobalLayout();
    }

    @Test
    public void theWebViewMovesUpOverTheKeyboardAndBack() {
        lobby activity = LobbyApp.start();
        WebView webView = new Cocos2dxWebView(activity);
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(webView);
        View root = activity.findViewById(android.R.id.content);
        int screenHeight = root.getRootView().getHeight();

        // A first layout at full height sets the baseline before any keyboard appears.
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        // A keyboard a tenth of the screen high stays below the threshold and leaves the view in
        // place.
        showKeyboard(screenHeight, screenHeight / 10, root);
        assertEquals(0f, webView.getTranslationY(), 0f);
        // At half the screen the view is lifted and padded by the keyboard height: for a
        // 1000-pixel root, translationY is −500 and bottom padding is 500.
        showKeyboard(screenHeight, screenHeight / 2, root);
        assertEquals(-(screenHeight / 2), webView.getTranslationY(), 0f);
        assertEquals(screenHeight / 2, webView.getPaddingBottom());
        // Closing the keyboard resets both the lift and the padding.
        showKeyboard(screenHeight, 0, root);
        assertEquals(0f, webView.getTranslationY(), 0f);
        assertEquals(0, webView.getPaddingBottom());
    }

    @Test
    public void modelHelperBuildsWhatItNames() {
        // Must run without throwing; the other helpers must build exactly the values passed in.
        AndroidApiModelHelper.noOp();
        NotificationChannel channel = AndroidApiModelHelper.createNotificationChannel("normal_channel", "Normal", NotificationManager.IMPORTANCE_HIGH);
        assertEquals("normal_channel", channel.getId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        WindowManager.LayoutParams attributes = new WindowManager.LayoutParams();
        AndroidApiModelHelper.setLayoutInDisplayCutoutMode(attributes, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, attributes.layoutInDisplayCutoutMode);
    }
}
