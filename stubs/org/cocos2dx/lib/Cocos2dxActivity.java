/* Stand-in for the Cocos2d-x engine, which is not rebuilt here. */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.calvanor.common.AndroidApiModelHelper;

/**
 * Stand-in for the Cocos2d-x engine's activity: a plain content view where the engine shows its
 * GL scene, and the engine's picture-in-picture calls into the game's activity.
 */
public class Cocos2dxActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.init(this);
        setContentView(new FrameLayout(this));
    }

    protected boolean canUserPiPMode() {
        return false;
    }

    protected void callbackPipStateChange(final int iState) {
    }

    protected void pipQuitApp() {
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (canUserPiPMode()) {
            AndroidApiModelHelper.enterPictureInPictureMode(this,
                    AndroidApiModelHelper.createPictureInPictureParamsBuilder().build());
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        callbackPipStateChange(isInPictureInPictureMode ? 1 : 0);
    }

    /** Stopped while in picture-in-picture: the user closed the window. */
    @Override
    protected void onStop() {
        super.onStop();
        if (AndroidApiModelHelper.isInPictureInPictureMode(this)) {
            pipQuitApp();
        }
    }
}
