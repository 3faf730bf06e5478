/*
 * Keeps the first child of a dialog's frame layout sized to the window's visible area, so an
 * on-screen keyboard does not cover it. A global-layout listener on that child calls
 * possiblyResizeChildOfContent on every layout pass. That method only acts when
 * computeUsableHeight differs from the height stored at the last change. A drop of more than a
 * quarter of the root view's height counts as a keyboard, and the child gets the visible height.
 * Otherwise it gets the root height minus topHeight. On API 29 and above in portrait, the
 * navigation bar height from getVirtualBarHeight is also subtracted.
 */
package com.calvanor.lobby;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.calvanor.common.RTools;

import java.lang.reflect.Method;

public class AndroidBug5497Workaround {

    /**
     * Nothing keeps the instance except the listener it registers, which holds it for as long as
     * the view tree observer does. nTopHeight is subtracted from the heights, and
     * bScreenOrientation true enables the navigation bar deduction.
     */
    public static void assistActivity (Dialog d, int nTopHeight,final boolean bScreenOrientation) {
        new AndroidBug5497Workaround(d,nTopHeight,bScreenOrientation);
    }
    private View mChildOfContent;
    private int usableHeightPrevious;
    private int topHeight;
    private boolean portrait;
    private FrameLayout.LayoutParams frameLayoutParams;

    private  AndroidBug5497Workaround(Dialog d,int nTopHeight,final boolean bScreenOrientation) {
        topHeight=nTopHeight;
        portrait = bScreenOrientation;
        // The dialog must contain a FrameLayout with this resource id that has at least one child,
        // or the next line throws a NullPointerException.
        FrameLayout content = d.findViewById(RTools.getID("webViewFrameLayout"));
        mChildOfContent = content.getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
           public void onGlobalLayout() {
               possiblyResizeChildOfContent();
           }
        });
        // The same LayoutParams object is changed in place later, and requestLayout makes the
        // change take effect.
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        // usableHeightPrevious starts at 0, so the first layout pass always resizes the child.
        // Storing the value stops the requestLayout below from causing endless resizing.
        if (usableHeightNow != usableHeightPrevious) {
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight(); 
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            int nVirtualBarHeight = 0;
            if (Build.VERSION.SDK_INT >= 29 && portrait) {
                nVirtualBarHeight = getVirtualBarHeight(mChildOfContent.getContext());
            }

            // With a root height of 2000 and a usable height of 1100, the difference is 900, which
            // is more than 500, so it counts as a keyboard and the height becomes 1100 minus the
            // bar. With a usable height of 1900, the difference of 100 is not enough, so the
            // height becomes 2000 minus topHeight minus the bar.
            if (heightDifference>(usableHeightSansKeyboard/4)) {
                frameLayoutParams.height = usableHeightSansKeyboard - heightDifference - nVirtualBarHeight;
            } else {
                frameLayoutParams.height = usableHeightSansKeyboard - topHeight - nVirtualBarHeight;
            }
           mChildOfContent.requestLayout();
           usableHeightPrevious = usableHeightNow;
        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        // The height of the visible window frame, with topHeight already removed.
        return (r.bottom - r.top)-topHeight;
    }
    private int getVirtualBarHeight(Context context) {
        int vh = 0;
        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            @SuppressWarnings("rawtypes")
            Class c = Class.forName("android.view.Display");
            @SuppressWarnings("unchecked")
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, dm);
            // getRealMetrics, called through reflection, gives the full display height including
            // system bars, while getHeight leaves them out, so the difference is the bar height.
            // Any exception leaves the value at 0.
            vh = dm.heightPixels - display.getHeight();
        } catch (Exception e) {
        }
        return vh;
    }
}
