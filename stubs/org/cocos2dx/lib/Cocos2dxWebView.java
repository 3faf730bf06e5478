/* Stand-in for the Cocos2d-x engine, which is not rebuilt here. */
package org.cocos2dx.lib;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

/** Stand-in for the Cocos2d-x engine's web view, which takes the activity results of its pages. */
public class Cocos2dxWebView extends WebView {
    public Cocos2dxWebView(Context context) {
        super(context);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
