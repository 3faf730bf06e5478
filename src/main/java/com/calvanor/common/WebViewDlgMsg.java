/*
 * Stores the settings of a web page dialog in public static fields and posts SHOW_WEB_VIEW_MSG to
 * AndroidApi.handlerMsg. The message carries no data, so its receiver must read these fields. A
 * second call before the message is handled overwrites the first call's values.
 */
package com.calvanor.common;

import android.app.Activity;
import android.os.Message;

class WebViewDlgMsg
{
    //网页对话框内容
    public static String m_strUrl = "";
    public static String m_strTitle = "";
    public static String m_strNeedLandscape = "0";
    public static String m_strWidth = "";
    public static String m_strHeight = "";
    public static String m_strOldScreen = "";//打开网页前的屏幕方向

    //通知主线程显示网页对话框
    static void ShowWebViewDlg(Activity activity, String strTitle, String strUrl, String strNeedLandscape, String strWidth, String strHeight)
    {
        m_strTitle = strTitle;
        m_strUrl = strUrl;
        m_strNeedLandscape = strNeedLandscape;
        m_strWidth = strWidth;
        m_strHeight = strHeight;
        // Captured before the message is posted, so it holds the orientation from before any
        // landscape switch.
        m_strOldScreen = AndroidApi.GetScreenOrientation();
        Message msg = new Message();
        msg.what = AndroidApi.SHOW_WEB_VIEW_MSG;
        AndroidApi.handlerMsg.sendMessage(msg);
    }
}
