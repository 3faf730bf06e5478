/*
 * Carries the title, message and confirm-button text of an alert dialog. ShowCoutionDlg wraps them
 * in a SHOW_COUTION_DLG_MSG message for AndroidApi's handler.
 */
package com.calvanor.common;

import android.os.Message;

class CoutionDlgMsg
{
    //告警对话框内容
    public String strTitle;//标题
    public String strMsg;//提示信息
    public String strBtnConfirm;//确认按钮名
    
    public CoutionDlgMsg(String strTitle, String strMsg, String strBtnConfirm)
    {
        this.strTitle = strTitle;
        this.strMsg = strMsg;
        this.strBtnConfirm = strBtnConfirm;
    }
 
    //通知主线程显示一个告警对话框
    static void ShowCoutionDlg(String strTitle, String strMsg, String strBtnConfirm)
    {
        Message msg = new Message();
        // AndroidApi.handlerMsg must already exist, or this throws.
        msg.what =  AndroidApi.SHOW_COUTION_DLG_MSG;
        msg.obj = new CoutionDlgMsg(strTitle,strMsg,strBtnConfirm);
        // sendMessage only queues the message, so this returns before the dialog appears.
        AndroidApi.handlerMsg.sendMessage(msg);
    }
}
