/*
 * Shows a web page in a translucent dialog over the game's activity and turns the page's actions
 * into messages for AndroidApi.handlerMsg. The page, title, orientation and size live in static
 * fields, so one of the InitInfo overloads must run before the constructor, which reads them. The
 * page's JavaScript bridge, the back key and the quit flag all route through sendMsg, and the quit
 * message is sent at most once per dialog. A page file chooser parks its callback until the
 * activity forwards the picker result to onActivityResult.
 */
package com.calvanor.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calvanor.lobby.AndroidBug5497Workaround;
import com.calvanor.lobby.lobby;

/**
 * The in-game web page, a dialog over the game. The page reaches the game through the JavaScript
 * object "AndroidWebView": closeWebView(), returnParam(data) and showTips(text).
 */
public class MyWebView extends Dialog {
	/**
	 * Static and shared by every dialog. Each InitInfo call overwrites all five fields.
	 */
	private static String m_strUrl = "";
	private static String m_strTitle = "";
	private static String m_strNeedLandscape = "0";
	private static String m_strWidth = "";
	private static String m_strHeight = "";

	// Set once the quit message is sent, so that it goes only once
	public boolean bQuitReqIsSend = false;
	private final Activity mActivity;
	private final WebView mWebView;
	private ValueCallback<Uri[]> mFilePathCallback = null;

	/**
	 * The landscape variant clears the size, so the dialog fills the screen.
	 */
	public static void InitInfo(String strUrl, String strTitle, String strNeedLandscape) {
		m_strUrl = strUrl;
		m_strTitle = strTitle;
		m_strNeedLandscape = strNeedLandscape;
		m_strWidth = "";
		m_strHeight = "";
	}

	/**
	 * The sized variant never asks for landscape.
	 */
	public static void InitInfo(String strUrl, String strTitle, String strWidth, String strHeight) {
		m_strUrl = strUrl;
		m_strTitle = strTitle;
		m_strNeedLandscape = "0";
		m_strWidth = strWidth;
		m_strHeight = strHeight;
	}

	public MyWebView(Activity activity) {
		super(activity, android.R.style.Theme_Translucent_NoTitleBar);
		mActivity = activity;
		// The layout and the WebView are looked up by resource name through RTools.
		setContentView(RTools.getLayout(activity, "webview_dialog"));
		setTitle(m_strTitle);
		mWebView = (WebView) findViewById(RTools.getID(activity, "webView"));
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
				// Returning true means the app must call onReceiveValue later. The pending
				// callback is resolved in onActivityResult.
				mFilePathCallback = filePathCallback;
				((lobby) mActivity).openImageChooserActivity();
				return true;
			}
		});
		// WebView calls these methods on its own background thread, not the main thread, so they
		// only post messages.
		mWebView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void closeWebView() {
				sendQuit();
			}

			@JavascriptInterface
			public void returnParam(String strData) {
				sendMsg(AndroidApi.WEB_VIEW_PARAM, strData);
			}

			@JavascriptInterface
			public void showTips(String strText) {
				sendMsg(AndroidApi.SHOW_TIPS_MSG, strText);
			}
		}, "AndroidWebView");

		// Matches "1" in either case.
		if (m_strNeedLandscape.equalsIgnoreCase("1")) {
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		// Both sizes must be non-empty to be used and are parsed as pixels; for example, "800" and
		// "600" give an 800×600 window. Non-numeric text throws NumberFormatException.
		if (m_strWidth.length() > 0 && m_strHeight.length() > 0) {
			getWindow().setLayout(Integer.parseInt(m_strWidth), Integer.parseInt(m_strHeight));
		} else {
			getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		// Passes true when AndroidApi reports portrait, "1".
		AndroidBug5497Workaround.assistActivity(this, 0, AndroidApi.GetScreenOrientation().equals("1"));
		mWebView.loadUrl(m_strUrl);
	}

	public WebView GetWebView() {
		return mWebView;
	}

	/**
	 * Sends the same quit message as the page's closeWebView, and never calls super, so the back
	 * key does not dismiss the dialog here.
	 */
	@Override
	public void onBackPressed() {
		sendQuit();
	}

	private void sendQuit() {
		// Nothing in this class resets the flag, so the same dialog sends at most one quit
		// message.
		if (!bQuitReqIsSend) {
			bQuitReqIsSend = true;
			sendMsg(AndroidApi.WEB_VIEW_QUIT_MSG, null);
		}
	}

	private void sendMsg(int what, String strObj) {
		Message msg = new Message();
		msg.what = what;
		// The quit message carries a null obj, while page messages carry the page's string.
		msg.obj = strObj;
		AndroidApi.handlerMsg.sendMessage(msg);
	}

	// Hands the picture chosen for the page's file chooser back to it, or none on a cancel
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes, or with no pending chooser, are ignored.
		if (requestCode != AndroidApi.ON_ACT_WEB_IMG_FROM_ALBUM || mFilePathCallback == null) {
			return;
		}
		Uri[] results = null;
		// A cancel, missing data or a missing Uri leaves results null, which tells the page that
		// no file was chosen.
		if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
			results = new Uri[]{data.getData()};
		}
		mFilePathCallback.onReceiveValue(results);
		// Cleared so that the next chooser starts fresh and a repeated result is ignored.
		mFilePathCallback = null;
	}
}
