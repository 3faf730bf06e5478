/*
 * Moves a WebView up while the soft keyboard is open and restores it when the keyboard closes, by
 * watching the activity's content view for layout changes. assistWebView creates an instance that
 * is owned only by the registered layout listener. The first layout records a baseline, and later
 * layouts compare the hidden height against it.
 */
package com.calvanor.common;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

public class CocosWebViewKeyboardFix {
    private WebView mWebView;
    private boolean keyboardVisible = false;
    private int originalPaddingBottom = 0;
    /**
     * Hidden height at the first layout, such as a navigation bar, so that only the extra height
     * counts as keyboard.
     */
    private int initialKeypadHeight = -1; // 初始键盘高度，用于比对

    public static void assistWebView(WebView webView) {
        new CocosWebViewKeyboardFix(webView);
    }

    private CocosWebViewKeyboardFix(WebView webView) {
        mWebView = webView;
        originalPaddingBottom = webView.getPaddingBottom();

        // The WebView's context must be an Activity, or this cast throws ClassCastException.
        View rootView = ((Activity) webView.getContext()).findViewById(android.R.id.content);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootView.getRootView().getHeight();
                int keypadHeight = screenHeight - r.bottom;

                // 第一次布局时记录初始键盘高度
                if (initialKeypadHeight == -1) {
                    initialKeypadHeight = keypadHeight;
                    return; // 不初始状态做键盘判断
                }

                // 差值判断
                int delta = keypadHeight - initialKeypadHeight;

                // Example: a root height of 2000 gives a threshold of 300. With baseline 100 and
                // current 900, delta is 800, so the WebView moves up 800 and gets 800 more bottom
                // padding. Because of the keyboardVisible guard, size changes while the keyboard
                // stays open are not reapplied.
                if (delta > screenHeight * 0.15) {
                    // 键盘弹出
                    if (!keyboardVisible) {
                        keyboardVisible = true;
                        mWebView.setTranslationY(-delta);
                        mWebView.setPadding(
                            mWebView.getPaddingLeft(),
                            mWebView.getPaddingTop(),
                            mWebView.getPaddingRight(),
                            originalPaddingBottom + delta
                        );
                        mWebView.requestLayout();
                    }
                } else {
                    // 键盘收起
                    if (keyboardVisible) {
                        keyboardVisible = false;
                        mWebView.setTranslationY(0);
                        mWebView.setPadding(
                            mWebView.getPaddingLeft(),
                            mWebView.getPaddingTop(),
                            mWebView.getPaddingRight(),
                            originalPaddingBottom
                        );
                        mWebView.requestLayout();
                        mWebView.invalidate();
                    }
                }
            }
        });
    }
}
