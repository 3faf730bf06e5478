/* Stand-in for the Cocos2d-x engine, which is not rebuilt here. */
package org.cocos2dx.lib;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.calvanor.common.AndroidApi;
import com.calvanor.common.CocosWebViewKeyboardFix;

/**
 * Stand-in for the Cocos2d-x engine's web view, which takes the activity results of its pages. As the
 * engine does, it hands itself to AndroidApi and keeps itself above the soft keyboard.
 */
public class Cocos2dxWebView extends WebView {
    public Cocos2dxWebView(Context context) {
        super(context);
        AndroidApi.cocos2dxWebView = this;
        CocosWebViewKeyboardFix.assistWebView(this);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
