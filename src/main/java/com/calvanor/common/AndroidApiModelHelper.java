/*
 * Thin static wrappers around newer platform APIs for notification channels, picture-in-picture
 * and display cutout; each forwards its arguments directly to the platform with no version or null
 * checks, so callers must reach them only on platform levels that provide these APIs.
 */
package com.calvanor.common;

import android.app.NotificationChannel;
import android.app.PictureInPictureParams;
import android.view.WindowManager;

import org.cocos2dx.lib.Cocos2dxActivity;

public final class AndroidApiModelHelper {

    public static void noOp() {
    }

    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static PictureInPictureParams.Builder createPictureInPictureParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }

    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams attributes, int modeConstant) {
        // The mode is stored unchecked and applies only once these attributes are set on a window.
        attributes.layoutInDisplayCutoutMode = modeConstant;
    }

    public static boolean isInPictureInPictureMode(Cocos2dxActivity mainActivity) {
        return mainActivity.isInPictureInPictureMode();
    }

    public static boolean enterPictureInPictureMode(Cocos2dxActivity mainActivity, PictureInPictureParams args) {
        return mainActivity.enterPictureInPictureMode(args);
    }
}
