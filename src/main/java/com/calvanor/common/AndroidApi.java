/*
 * Static bridge between the native game engine and Android: the engine calls these static methods
 * to read device, locale, screen and package data, open web views, launch other apps, install
 * packages and manage files, and mostly gets plain strings back, often "1" or "0". The native
 * methods declared here carry results the other way. IniAndroidApi must run first, because it
 * stores the activity and creates handlerMsg, and nearly every method dereferences one of them. UI
 * requests are posted as messages to handlerMsg and run by GCMsgHandler on the looper of the
 * thread that called IniAndroidApi. Web view state (myWebView, m_bShowWebView) and install-retry
 * state (m_strAppInstallPath, m_bInstallRequestPermission) are shared between the message handler,
 * InstallApp and onActivityResult.
 */
package com.calvanor.common;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.calvanor.lobby.lobby;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxWebView;

public class AndroidApi {
	
	/**
	 * Cached result of GetSysClipBoardText; null until a clip has been read, and kept so an empty
	 * clipboard returns the previous text.
	 */
	static String m_strGetClipText;
	/**
	 * Text handed to the clipboard thread; a second call before that thread runs replaces it, so
	 * the later text wins.
	 */
	static String m_strClipCopyText = "";
	/**
	 * Set by IniAndroidApi; calls made before that throw NullPointerException wherever this is
	 * dereferenced.
	 */
	public static Cocos2dxActivity mainActivity;

	/**
	 * Battery percentage written asynchronously by the receiver in GetDevicePower; -1 until the
	 * first battery broadcast is handled.
	 */
	static public int  iLevel=-1;

	/**
	 * Remembered from the last successful OpenApp launch and compared on the next call to decide
	 * whether the target's processes must be killed first.
	 */
	private static String m_strLastUserName = "";
	private static int g_iLastOpenGameID = 0;
	private static int g_iLastUserID = 0;

	/**
	 * Web view dialog currently shown; created lazily by SHOW_WEB_VIEW_MSG, reused while non-null,
	 * and set back to null by WEB_VIEW_QUIT_MSG.
	 */
	private static MyWebView myWebView = null;

	

	/**
	 * Native callbacks implemented by the engine's native library; Java calls them to deliver
	 * results, for example nativeWebViewClose after the web view dialog is torn down.
	 */
	public static native void nativeWebViewClose();
	public static native void nativeSendUserData(String userData);
	public static native void nativeSendSetUserNameAndPwdReq(String strUserName, String strPassword);
	public static native void nativeCallBackHttpsRes(int iFlag,int requestCode,String szPostData);
	public static native void nativeCallBackGoogleVacData(String strState,String strPayLoad,String strInAppData);
	public static native void nativeCallBackWXAuthReult(int iFlag,String strData);
	public static native void nativeCallBackFBAuthReult(int iFlag,String strData,String strInfo);
	public static native void nativeCallBackLineAuthReult(int iFlag,String strData,String strInfo);
	public static native void nativeCallBackGPS(int iFlag,String Location);
	public static native void nativeCallBackGooglePayResult(String productId,String inappData);
	public static native void nativeCallBackWebViewReturnParam(String data);
	public static native void nativeCallBackFireBaseMessaging(String szTopic,int iEnable);
	public static native void nativeCallBackFireBaseExtraMessage(int code,int small_push,int priority);

	public static native boolean nativeCallBackKeyDown(int keyCode,int pStatus);
	public static native void nativeCallBackIntentMsg(String extra1,String extra2,String extra3);
	public static native void nativeCallBackAfLink(int code,String data);
	public static native void nativeCallBackImeActionDone(int code);
	public static native void nativeRecordPayPayload(String data);
	public static native void nativeAdsLogType(int logType,int code);
	public static native void nativeCallbackMambaAD(final int code,final String data,final String detail);
	public static native void nativeCallBackVacResult(final int code,final String data,final String detail,final int payType);
	public static native void nativeCallBackImageTake(final int code);
	public static native void nativeCallBackMMBCheck(final int code);
	public static native void nativeCallBackMessageOpenResult(final int code);
	public static native void nativeCallBackKeyboardChanged(final int code, final int height);
	public static native void nativeCallBackPipStateChange(final int enable);
	public static native void nativeCallBackQQAuthReult(int code,String data,String detail,String extra);
	public static native void nativeSendShareLogByPlatformType(int platipe,int type,String data);
	public static native void nativeVoiceEnd(int success,String text);

	/**
	 * Created by IniAndroidApi; messages sent here run GCMsgHandler.handleMessage on the looper of
	 * the creating thread, which keeps dialog and view work off the caller's thread.
	 */
	public static Handler handlerMsg;
	
	/**
	 * Dispatches on msg.what; each case takes its payload either from msg.obj or from the static
	 * fields of WebViewDlgMsg, and codes with no case fall to default and are dropped.
	 */
	static class GCMsgHandler extends Handler
	{
		/**
		 * Held weakly; handleMessage itself uses the static mainActivity.
		 */
		WeakReference<Cocos2dxActivity> mActivity;
		GCMsgHandler(Cocos2dxActivity activity) {  
            mActivity = new WeakReference<Cocos2dxActivity>(activity); 
        }
		
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what) 
			{
				// msg.obj must be a CoutionDlgMsg; the single button has no listener, so pressing
				// it only dismisses, and touches outside the dialog do not close it.
				case SHOW_COUTION_DLG_MSG:
					{
						CoutionDlgMsg msgBox=(CoutionDlgMsg)msg.obj;
						android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder( mainActivity); 
						android.app.AlertDialog dlg = builder.setTitle(msgBox.strTitle) 
															 .setMessage(msgBox.strMsg) 
															 .setPositiveButton(msgBox.strBtnConfirm, null)
															 .create(); 
						dlg.setCanceledOnTouchOutside(false);
						dlg.show();
					}
					break;
				case SHOW_WEB_VIEW_MSG:
					{
						System.out.println("SHOW_WEB_VIEW_MSG:strNeedRotate="+WebViewDlgMsg.m_strNeedLandscape
								+",strWidth=("+WebViewDlgMsg.m_strWidth.length()+")"+WebViewDlgMsg.m_strWidth
								+",strHeight=("+WebViewDlgMsg.m_strHeight.length()+")"+WebViewDlgMsg.m_strHeight);
						// The size-less InitInfo is chosen when landscape is requested or either
						// size is empty. Example: flag "0", width "800", height "600" takes the
						// sized branch; flag "0" with width "" takes the size-less one.
						if(WebViewDlgMsg.m_strNeedLandscape.equalsIgnoreCase("1")||WebViewDlgMsg.m_strWidth.length()==0||WebViewDlgMsg.m_strHeight.length()==0)
							MyWebView.InitInfo(WebViewDlgMsg.m_strUrl,WebViewDlgMsg.m_strTitle,WebViewDlgMsg.m_strNeedLandscape);
						else
							MyWebView.InitInfo(WebViewDlgMsg.m_strUrl,WebViewDlgMsg.m_strTitle,WebViewDlgMsg.m_strWidth,WebViewDlgMsg.m_strHeight);

						// An existing dialog is reused, so the settings just passed to the static
						// InitInfo take effect before show.
						if(myWebView==null)
							{
							myWebView=new MyWebView(mainActivity);
							}
						myWebView.show();
                        android.util.Log.d("MyWebView", "PIP--- open MyWebView");
						m_bShowWebView = true;
					}
					break;
				
				// Finishes the activity and then kills this app's own process.
				case GAME_EXIT_MSG:
					{
						System.out.println("here exit");
						mainActivity.finish();
						android.os.Process.killProcess(android.os.Process.myPid());
						ActivityManager manager = (ActivityManager) mainActivity.getSystemService(Context.ACTIVITY_SERVICE);   
					}
					break;
				// Tears down the dialog; the orientation is switched back only when the saved
				// m_strOldScreen ("1" portrait, "0" landscape, as from GetScreenOrientation)
				// differs from the current one.
				case WEB_VIEW_QUIT_MSG:
					{
						if(myWebView!=null)
						{
							if(WebViewDlgMsg.m_strOldScreen.equalsIgnoreCase("1") && GetScreenOrientation().equalsIgnoreCase("0")) {
								mainActivity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							} else if(WebViewDlgMsg.m_strOldScreen.equalsIgnoreCase("0") && GetScreenOrientation().equalsIgnoreCase("1")) {
								mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							}
							if(myWebView.GetWebView()!=null)
							{
								// The WebView is detached from its parent before it is stopped,
								// cleared and destroyed.
								ViewParent parent = myWebView.GetWebView().getParent();
								if(parent!=null)
									((ViewGroup)parent).removeView(myWebView.GetWebView());
								
								myWebView.GetWebView().stopLoading();
								myWebView.GetWebView().getSettings().setJavaScriptEnabled(false);
								myWebView.GetWebView().clearHistory();
								myWebView.GetWebView().clearView();
								myWebView.GetWebView().removeAllViews();
								try
								{
									myWebView.GetWebView().destroy();
								}
								catch(Exception ex)
								{
									// If destroy throws, the flag is reset and teardown continues,
									// so the dialog is still dismissed and the reference dropped.
									myWebView.bQuitReqIsSend=false;
								}
							}
							System.out.println("dismiss webView");
							myWebView.dismiss();
							
							myWebView = null;
							// The engine is told only when a dialog existed; m_bShowWebView is
							// cleared in either case.
							nativeWebViewClose();
						}
						
						m_bShowWebView = false;
                        android.util.Log.d("MyWebView", "PIP--- close MyWebView");
					}
					break;
				
				// msg.obj must be the String to show in a short toast.
				case SHOW_TIPS_MSG:
					{
						String strMsg=(String)msg.obj;
						Toast toast=Toast.makeText(mainActivity, strMsg, Toast.LENGTH_SHORT);
						toast.show();
					}
					break;
				
				// Forwards the String in msg.obj to the engine, so the native callback runs on the
				// handler's thread instead of the sender's.
				case WEB_VIEW_PARAM:
					{
						AndroidApi.nativeCallBackWebViewReturnParam((String)msg.obj);

					}
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * msg.what codes for GCMsgHandler; a code without a case there is ignored when handled.
	 */
	public static final int SHOW_COUTION_DLG_MSG=161;
	public static final int SHOW_DOWNLOAD_DLG_MSG=162;
	public static final int SHOW_WEB_VIEW_MSG=163;
	public static final int GAME_EXIT_MSG=164;
	public static final int WEB_VIEW_QUIT_MSG=165;
	public static final int SHOW_TIPS_MSG=166;
	public static final int SHOW_UPDATE_DLG_MSG=167;
	public  static final int ON_ACT_RT_DIANXIN_VAC=4;
	public  static final int ON_ACT_RT_BLUE_SHARE=5;
	public  static final int ON_ACT_WEB_IMG_FROM_ALBUM=6;
	public  static final int GET_APP_VERSION=195;
	
	public static final int WEB_VIEW_PARAM=178;
	
	/**
	 * strMsg is not used; the exit runs later on the handler thread, so this call returns first.
	 */
	public static void GameExit(String strMsg)
	{
		Message msg = new Message();
		msg.what = GAME_EXIT_MSG;
		handlerMsg.sendMessage(msg);
	}
	
	/**
	 * Stores the text and sets the primary clip on a new thread that prepares a looper; the call
	 * returns before the clip is set.
	 */
	public static void CopyTextToSysClipBoard(String strCopy)
	{
		m_strClipCopyText=strCopy;
		final Thread clipThread = new Thread(new Runnable()
		{
			@Override 
			public void run() 
			{ 
				Looper.prepare();
				ClipboardManager clipboard = (ClipboardManager)mainActivity.getSystemService(Context.CLIPBOARD_SERVICE); 
				ClipData clip = ClipData.newPlainText("text", m_strClipCopyText);
				clipboard.setPrimaryClip(clip);
				
			} 
		}); 
		clipThread.start();
	}
	
	/**
	 * Obtains the clipboard service on a fresh thread with a prepared looper; IniAndroidApi calls
	 * it once at startup.
	 */
	@SuppressWarnings("deprecation")
	public static void StartSysClipBoard()
	{
		final Thread clipThread = new Thread(new Runnable()
		{
			@Override 
			public void run() 
			{ 
				Looper.prepare();
				ClipboardManager clipboard = (ClipboardManager)mainActivity.getSystemService(Context.CLIPBOARD_SERVICE); 
			} 
		}); 
		clipThread.start();
	}
	
	/**
	 * Reads the first clip item coerced to text; returns "" when nothing has ever been read.
	 */
	public static String GetSysClipBoardText()
	{
		ClipboardManager clipboard = (ClipboardManager)mainActivity.getSystemService(Context.CLIPBOARD_SERVICE); 
		ClipData clipData=clipboard.getPrimaryClip();
		// Without a clip the last read text is returned again
		if((clipData!=null)&&(clipData.getItemCount()>0))
		{
			m_strGetClipText = clipData.getItemAt(0).coerceToText(mainActivity).toString();
		}
		if(m_strGetClipText==null)
		{
			m_strGetClipText="";
			System.out.println("GetSysClipBoardText 11 m_strGetClipText=null");
		}
		else
		{
			System.out.println("GetSysClipBoardText 12 m_strGetClipText="+m_strGetClipText);
		}
		return m_strGetClipText;
	}
	
	/**
	 * Receives activity results forwarded from onActivityResult while non-null.
	 */
	public static Cocos2dxWebView cocos2dxWebView = null;

	
	/**
	 * Order matters: the activity must be stored before the handler is built and before
	 * GetSDResPath, which reads it; the screen is also kept on for as long as the window is shown.
	 */
	public static void IniAndroidApi(Cocos2dxActivity activity)
	{	
		mainActivity = activity;	
		handlerMsg = new GCMsgHandler(mainActivity);
		GetSDResPath();
		
		mainActivity.getWindow().setFlags(
	      	WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
	      	WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);



		
		StartSysClipBoard();
		
	}
	
	/**
	 * Runs a JavaScript function in the open web view by loading a javascript: URL with five
	 * arguments; nothing happens when no web view exists, strFunc is null or iFlag is 0 or below.
	 */
	public static void CallBackJSFunc(String strFunc,int iFlag,
			int iErrorCode,int iTotalLen,int iSavedLen,
			String strData)
	{
		System.out.println("CallBackJSFunc: "+strFunc);
		if((myWebView==null)||(myWebView.GetWebView()==null)||(strFunc==null)||(iFlag<=0))
			return;
		
		// Escape the data so it stays inside the single-quoted JS string
		String strSafeData = strData==null ? null : strData.replace("\\", "\\\\").replace("'", "\\'");
		// Backslashes are doubled before quotes are escaped, so the added escapes are not doubled
		// again. Example: strFunc "cb", 1, 0, 100, 50, data "it's" gives
		// javascript:cb(1,0,100,50,'it\'s');. Null data becomes the literal 'null'.
		String strCall = 
			"javascript:"+strFunc
			+"("+iFlag+","+iErrorCode+","+iTotalLen+","+iSavedLen+",'"+strSafeData+"');";
		System.out.println("CallBackJSFunc: "+strCall);
		myWebView.GetWebView().loadUrl(strCall);
	}
	  
	/**
	 * Cache for GetImagePhotoPath; once non-empty it is returned without touching storage.
	 */
	public static String m_strPhotoPath="";
	/**
	 * Builds a folder path under the public camera directory and creates the folder if needed;
	 * falls back to the app's private data path when that directory path is empty. If an exception
	 * occurs before the path is built, "" is returned and nothing is cached, so the next call
	 * tries again.
	 */
	public static String GetImagePhotoPath()
	{
		if(m_strPhotoPath.length()>0)
		{
			return m_strPhotoPath;
		}
		
		String strPath="";
		try
		{		
			strPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
			
			if(strPath.length()>0)
			{
				// The trailing slash lets callers append a file name directly.
				strPath+="/tha_dummy_neptune/";
				
				m_strPhotoPath = strPath;
				
				File dir = new File(strPath);
				if(!dir.exists())
				{
					// mkdir creates only the last level and its result is not checked.
					dir.mkdir();
				}
				System.out.println("GetImagePhotoPath:strPath="+strPath+","+mainActivity.getApplicationInfo().packageName);
			}
			else
			{
				strPath = "/data/data/"+mainActivity.getApplicationInfo().packageName+"/";
				m_strPhotoPath =strPath;
				System.out.println("GetImagePhotoPath find sd card resPath,strPath="+strPath);
			}
			
		}
		catch(Exception ex)
		{
			System.out.println("GetImagePhotoPath:Exception="+ex.getMessage());
		}
	   
		return strPath;
	}
	
    /**
     * Maps a media content URI to a file path by reading the DATA column of the first row of the
     * query.
     */
    public static String getFilePathFromContentUri(Uri selectedVideoUri,ContentResolver contentResolver) 
    { 
    String[] filePathColumn = {MediaStore.MediaColumns.DATA};
	    Cursor cursor = contentResolver.query(selectedVideoUri, filePathColumn, null,null, null);
	    try {
	        cursor.moveToFirst();
	        return cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
	    } finally {
	        cursor.close();
	    }
	}
	
	/**
	 * Inserts the image into the media store, maps the returned content URI back to a file path
	 * and returns it; returns "" if the insert or lookup throws. The media scan broadcast for the
	 * source file is sent in both cases.
	 */
	public static String SendImageToSysPhoto(String strImgPath, String strName)
	{
		System.out.println("SendImageToSysPhoto:strImgPath="+strImgPath+"strName="+strName);
		String saveFilePath="";
		
		try
		{
			String url = MediaStore.Images.Media.insertImage(mainActivity.getContentResolver(), strImgPath, strName, null);
			Uri replace = Uri.parse(url);

			saveFilePath = getFilePathFromContentUri(replace, mainActivity.getContentResolver());
		}
		catch (FileNotFoundException | RuntimeException e)
		{
			e.printStackTrace();
		}
		mainActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + strImgPath)));
		return saveFilePath;
	}
	
	
	
	/**
	 * Decodes bResult with the charset named by strOldType and re-encodes it with strCodeType, for
	 * example "GBK" to "UTF-8"; an unknown charset name returns null.
	 */
	public static byte[] convertToPointedCode(String strOldType,String strCodeType, byte[] bResult)
	{
		System.out.println("convertToPointedCode:strOldType="+strOldType+",strCodeType="+strCodeType);
		try
		{
			String strResult = new String(bResult,strOldType); 
			return strResult.getBytes(strCodeType);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	}
	
	public static String GetSelfPackageName()
	{
		return mainActivity.getPackageName();
	}
	
	/**
	 * versionName of this app's own package, or "" when it cannot be read.
	 */
	public static String GetSelfVersion()
	{
		return GetAppVersionRt(GetSelfPackageName());
	}
	
	public static String m_strSdPath="";
	
	/**
	 * The engine's writable path plus "/", computed once and cached until ResetSDResPath clears
	 * it.
	 */
	public static String GetSDResPath()
	{
		if(m_strSdPath.length()>0)
		{
			return m_strSdPath;
		}
		
			String strPath = Cocos2dxHelper.getCocos2dxWritablePath()+"/";
			m_strSdPath = strPath;
			System.out.println("GetSDResPath:strPath="+strPath+","+mainActivity.getApplicationInfo().packageName);
		return m_strSdPath;	
	}
	/**
	 * Clears the cache and recomputes at once, so the next GetSDResPath sees the engine's current
	 * writable path.
	 */
	public static void ResetSDResPath()
	{
		m_strSdPath ="";
		GetSDResPath();
	}
	
	
	/**
	 * Locale.toString gives forms such as "en_US"; locales with a script look like "zh_CN_#Hans",
	 * and removing "#" yields "zh_CN_Hans".
	 */
	public static String GetSysLanguageName()
	{
		
		String strLanName = Locale.getDefault().toString().replace("#", "");
		System.out.println("GetSysLanguageName():"+strLanName);
		return strLanName;
	}
	
	/**
	 * Two-letter country code such as "US", or "" when the default locale has no country.
	 */
	public static String GetCountryName()
	{
		
		String strCountryName = Locale.getDefault().getCountry().replace("#", "");
		System.out.println("GetCountryName():"+strCountryName);
		return strCountryName;
	}
	
	/**
	 * Looks only at the top level of strPath and deletes every file ending in ".apk" or ".patch";
	 * a missing directory or failed listing does nothing, and delete results are not checked.
	 */
	public static void DeleteTempApkFile(String strPath)
	{
		File dir = new File(strPath);  
		List<File> files = new ArrayList<File>();
		if (dir.exists())
		{  
			File[] allFiles = dir.listFiles();
			if (allFiles != null)
			{  
				for (File file : allFiles)
				{
					if(file.getName().endsWith(".apk")||file.getName().endsWith(".patch"))
					{
						files.add(file);
					}
				}  
			}
		}
		if (!files.isEmpty())
		{
			for (int i = 0; i < files.size(); i++)
			{
				File apkFile = files.get(i);
				apkFile.delete();
			}
		}
	}

	/**
	 * Returns GetWifiMac's result, or "" if it throws.
	 */
	public static String GetMacAddr()
	{
		String szMacAddress = "";
		System.out.println("GetMacAddr");
		try {
			szMacAddress = GetWifiMac();
			System.out.println("GetMacAddr2 = "+szMacAddress);
			

		} catch (Exception ex) {
			System.out.println("GetMacAddr  Exception: "+ex.getMessage());
		}
		return szMacAddress;		
	}
	/**
	 * Tries three sources in order and returns the first non-empty one: the hardware address of
	 * the interface named "p2p0", then the md5 of DeviceInfoUtils.getGAID, then ANDROID_ID cut to
	 * at most 30 characters.
	 */
	public static String GetWifiMac()
	{
		System.out.println("GetWifiMac");
		String strMac="";
		try
		{
            List<NetworkInterface> networkInterfaceList = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : networkInterfaceList)
            {
                if (networkInterface.getName().equalsIgnoreCase("p2p0"))
                {
                	byte[] byteHardwareAddress = networkInterface.getHardwareAddress();
                	
                    if (byteHardwareAddress != null)
                    {
                        StringBuilder res1 = new StringBuilder();
                        for (int i = 0; i < byteHardwareAddress.length; i++)
                        {
                        	// Example: bytes 0x02, 0xAB give "02:AB:", and the trailing colon is
                        	// removed next, leaving "02:AB".
                        	res1.append(String.format("%02X:", byteHardwareAddress[i]));
                        }

                        if (res1.length() > 0)
                        {
                            res1.deleteCharAt(res1.length() - 1);
                        }

                        // Returns as soon as "p2p0" has a non-null address, even an empty one,
                        // which yields "".
                        return res1.toString();
                    }
                }
            }
			
		} catch (Exception ex) {
			System.out.println("GetWifiMac  Exception: "+ex.getMessage());
		}
		try {
			String strGAID ="";
			strGAID = DeviceInfoUtils.getGAID(mainActivity);
			System.out.println("GetWifiMac2  strGAID: "+strGAID);
			if(strGAID.length()>0)
			{
				strMac = GlobalMethod.md5(strGAID);
				if(strMac.length()>0)
				{
					return strMac;
				}
			}

		} catch (Exception ex) {
			System.out.println("GetWifiMac2  Exception: "+ex.getMessage());
		}
		// Reached only when both earlier stages gave nothing.
		if(strMac.length()==0)
		{
			strMac = Settings.Secure.getString(mainActivity.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID); 
			if(strMac.length()>30)
			{
				strMac=strMac.substring(0,30);
			}
			System.out.println("GetWifiMac 3 = "+strMac);
		}
		return strMac;
	
	}

	/**
	 * Every connected type other than Wi-Fi, mobile or not, is reported as "3G/GPRS"; no active
	 * connected network gives "NO NETWORK".
	 */
	public static String GetNetStatusName()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager)mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if(networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected())
		{
		    if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
		    {
		    	return "WIFI";
		    }
		    else
		    {
		    	return "3G/GPRS";
		    }
		}
		
		return "NO NETWORK";
	}
	
	/**
	 * Release string capped at 31 characters.
	 */
	public static String GetOsVersion()
	{
		String osrelease = android.os.Build.VERSION.RELEASE;
		if(osrelease.length()>31)
		{
			osrelease = osrelease.substring(0,31);
		}
		return osrelease;
	}
	
	/**
	 * Device model capped at 15 characters.
	 */
	public static String GetDeviceUserName()
	{
		String model = android.os.Build.MODEL;
		if(model.length()>15)
		{
			model = model.substring(0,15);
		}
		return model;
	}
	
	/**
	 * Brand capped at 15 characters.
	 */
	public static String GetDeviceManufacturer()
	{
		 String mianfacturer=android.os.Build.BRAND;
		 if(mianfacturer.length()>15)
		 {
			 mianfacturer = mianfacturer.substring(0,15);
		 }
		 return mianfacturer;
		
	}
	
	/**
	 * Path of the last package passed to InstallApp, kept so onActivityResult can retry the
	 * install after the permission screen.
	 */
	public static String m_strAppInstallPath="";
	/**
	 * When true, InstallApp requests install permission if it is missing; onActivityResult clears
	 * it for its retry so a refusal is not asked again in the same round.
	 */
	public static boolean m_bInstallRequestPermission=true;

	/**
	 * True from SHOW_WEB_VIEW_MSG until WEB_VIEW_QUIT_MSG.
	 */
	public static boolean m_bShowWebView = false;

	
	public static void StartListenInstallPackage(String strPackageName,String strPath,String strPlatform)
	{
	}
	
	public static String RestartApplication()
	{
		return "1";
	}

	

	/**
	 * Width and height are passed empty, so the size-less InitInfo branch applies when the web
	 * view is shown.
	 */
	public static void OpenWebView(String strURL,String strTitle,String strNeedLand)
	{
		System.out.println("OpenWebView   "+strURL+"  "+strTitle+" "+strNeedLand);
		WebViewDlgMsg.ShowWebViewDlg(mainActivity,strTitle,strURL,strNeedLand,"","");
	}
	
	/**
	 * Landscape flag "0" with the sizes as strings; the sized branch applies only when both are
	 * non-empty.
	 */
	public static void OpenWebViewWithSize(String strURL,String strTitle,String iWidth,String iHeight)
	{
		System.out.println("OpenWebViewWithSize   "+strURL+"  "+strTitle+" "+iWidth+" "+iHeight);
		WebViewDlgMsg.ShowWebViewDlg(mainActivity,strTitle,strURL,"0",iWidth,iHeight);
	}
	
	
	public static void SetInputString(String strUTF)
	{

	}


	

	
	/**
	 * Only type 2 is handled: it returns the stored "LOCATION" preference, or the literal "null"
	 * when absent; other types give "0", and a non-numeric strType throws NumberFormatException.
	 */
	public static String SetJWDBase(String strType)
	{
		String strResult = "0";
		System.out.println("SetJWDBase strType = "+strType);
		switch(Integer.valueOf(strType))
		{
		case 2:
			{
				
				SharedPreferences shared = mainActivity.getSharedPreferences("OCEANWAR", 0);
				String strLocation = shared.getString("LOCATION", null);
				System.out.println("SharedPreferences get LOCATION = "+strLocation);
				if(strLocation != null)
				{
					strResult = strLocation;
				}
				else
				{
					strResult = "null";
				}					
			}
			break;
		default:
			break;
		}
		
		return strResult;
	}
	
	/**
	 * Maps GlobalMethod.CheckNickNameCorrect to "1" or "0".
	 */
	public static String CheckNickNameCorrect(String strNickName)
	{
		String strResult = "0";
		
		if(GlobalMethod.CheckNickNameCorrect(strNickName))
		{
			strResult = "1";
		}
		return strResult;
	}
	
	/**
	 * "0" requests user landscape, which may follow the sensor between the two landscape
	 * directions, and "1" requests portrait; the request is skipped when already set. Other
	 * numbers are ignored and non-numeric input throws.
	 */
	public static void SetScreenOrientation(String strType)
	{
		switch(Integer.valueOf(strType))
		{
		case 0:
			{
				if(mainActivity.getRequestedOrientation()!=ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE){
					mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);					
				}
			}
			break;
		case 1:
			{
				if(mainActivity.getRequestedOrientation()!=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
					mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);					
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Pixel size of the default display, as a decimal string.
	 */
	public static String GetScreenHeight()
	{
		int iHeight = 0;
		DisplayMetrics dm = new DisplayMetrics();  
		mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm); 
		iHeight = dm.heightPixels;
		return String.valueOf(iHeight);
	}
	
	public static String GetScreenWidth()
	{
		int iWidth = 0;
		DisplayMetrics dm = new DisplayMetrics();  
		mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm); 
		iWidth = dm.widthPixels;
		return String.valueOf(iWidth);
	}
	
	/**
	 * Display height minus the height of the visible window frame, so it counts everything not
	 * visible, such as the keyboard and system bars. Example: 2400 px display with frame top 80
	 * and bottom 1400 gives 2400 − 1320 = 1080.
	 */
	public static String GetKeybordHeight()
	{
		int iHeight = 0;
		
		DisplayMetrics dm = new DisplayMetrics();  
		mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm); 
		
		Rect frame = new Rect();
		mainActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		iHeight = dm.heightPixels - (frame.bottom-frame.top);
		return String.valueOf(iHeight);
	}
	
	/**
	 * "1" when taller than wide, else "0", so a square display counts as "0"; WEB_VIEW_QUIT_MSG
	 * compares this with the saved orientation.
	 */
	public static String GetScreenOrientation()
	{	
		DisplayMetrics dm = new DisplayMetrics();  
		mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm); 
		if(dm.heightPixels>dm.widthPixels){
			return "1";
		}
		return "0";
	}
	
	/**
	 * Each Report method here only prints its arguments.
	 */
	public static void ReportEventRegister(String userAccountID,String serverID,String inviterAccountID){
		try{
			System.out.println("ReportEventRegister:userId="+userAccountID+"_serverId="+serverID+"_inviterId"+inviterAccountID);
		}
		
		catch(Exception ex)
		{
			System.out.println("ReportEventRegister:Exception="+ex.getMessage());
		}
	}
	
	public static String ReportDeviceActivate(){
		String strResult = "0";
		try
		{
			System.out.println("ReportDeviceActivate");
		}
		catch(Exception ex)
		{
			System.out.println("ReportDeviceActivate:Exception="+ex.getMessage());
		}
		strResult = "1";
		
		return strResult;
	}
	
	public static void ReportEventLogin(String userAccountID,String serverID)
	{
		try{
			System.out.println("ReportEventLogin:userId="+userAccountID+"_serverId="+serverID);
		}
		
		catch(Exception ex)
		{
			System.out.println("ReportEventLogin:Exception="+ex.getMessage());
		}
	}
	
	public static void ReportEventLogout(String userAccountID,String serverID)
	{
		try{
			System.out.println("ReportEventLogout:userId="+userAccountID+"_serverId="+serverID);
		}
		
		catch(Exception ex)
		{
			System.out.println("ReportEventLogout:Exception="+ex.getMessage());
		}
	}
	
	/**
	 * infullAmount is parsed before the try, so a non-numeric amount throws NumberFormatException
	 * to the caller.
	 */
	public static void ReportEventOrder(String userAccountID,String serverID,String infullAmount,String productID,String orderNO)
	{
		int inAmount = Integer.parseInt(infullAmount);
		try{
			System.out.println("ReportEventOrder:userId="+userAccountID+"_serverId="+serverID+"_infullAmount"+inAmount+"_productId"+productID+"_orderNo"+orderNO);
		}
		
		catch(Exception ex)
		{
			System.out.println("ReportEventOrder:Exception="+ex.getMessage());
		}
	}
	
	public static void ReportIntoGame(String userAccountID,String serverID,String packageID)
	{
		try{
			System.out.println("ReportIntoGame:userId="+userAccountID+"_serverId="+serverID+"_gameId"+packageID);
		}
		
		catch(Exception ex)
		{
			System.out.println("ReportIntoGame:Exception="+ex.getMessage());
		}
	}

	/**
	 * Parsing before the try makes a non-numeric duration throw to the caller.
	 */
	public static void ReportEndGame(String userAccountID,String serverID,String packageID,String nDuration)
	{
		Long.parseLong(nDuration);
		try{
			System.out.println("ReportEndGame:userId="+userAccountID+"_serverId="+serverID+"_gameId"+packageID+"_duration"+nDuration);
		}
		
		catch(Exception ex)
		{
			System.out.println("ReportEndGame:Exception="+ex.getMessage());
		}
	}
	
	public static void ReportIntoActivity(String userAccountID,String serverID,String packageID)
	{
		try{
			System.out.println("ReportIntoActivity:userId="+userAccountID+"_serverId="+serverID+"_activityId"+packageID);
		}
		
		catch(Exception ex)
		{
			System.out.println("ReportIntoActivity:Exception="+ex.getMessage());
		}
	}
	
	public static void ReportShare(String userAccountID,String serverID,String packageID)
	{
		try{
			System.out.println("ReportShare:userId="+userAccountID+"_serverId="+serverID+"_extraInfo"+packageID);
		}
		
		catch(Exception ex)
		{
			System.out.println("ReportShare:Exception="+ex.getMessage());
		}
	}
	public static void ReportCustomEvent(String userAccountID,String serverID,String strKey,String strValue)
	{

		try{
			System.out.println("ReportCustomEvent:userId="+userAccountID+"_serverId="+serverID+"_eventKey"+strKey+"_eventValue"+strValue);
		}
		
		catch(Exception ex)
		{
			System.out.println("ReportCustomEvent:Exception="+ex.getMessage());
		}
	}

	/**
	 * "1" when the package is installed, "0" otherwise; it does not check that any activity can be
	 * launched.
	 */
	public static String CanOpenApp(String strPackageName)
	{
		PackageInfo packageInfo;
		try
		{
			packageInfo = mainActivity.getPackageManager().getPackageInfo(strPackageName, 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			packageInfo = null;
		}
		if(packageInfo != null)
		{
			return "1";
		}
		return "0";
	}

	/**
	 * Launches another app's activity with login extras, first killing the target's running
	 * processes unless the same game and user as the last successful launch are being reopened.
	 * Force-kill applies when this app's versionCode is below 10000 and the target is one of the
	 * two named lobby packages, or when the user name changed. Returns "1" on launch, "0" when
	 * nothing resolves.
	 */
	public static String OpenApp(String strPackageName,String strActivityName,String strUserName,String strPassword,String strUserLoginData)
	{
		int iSelfVersionCode = Integer.parseInt(GetAppVersionCode(GetSelfPackageName()));
		boolean bNeedKill = true;
		boolean bForceKill;
		if(iSelfVersionCode < 10000 && (strPackageName.equals("com.calvanor.lobby") || strPackageName.equals("com.calvanor.lobby.baidu")))
		{
			bForceKill = true;
		}
		else
		{
			bForceKill = false;
		}
		if(!strUserName.equals(m_strLastUserName))
		{
			bForceKill = true;
		}
		
		int iGameID;
		int iUserID;
		if(strUserLoginData.length() >= 8)
		{
			// Game ID is stored as little-endian hex in the first 4 bytes
			StringBuffer strGameIDConvert = new StringBuffer();
			// Reads byte pairs from index 6 down to 0. Example: data starting "0A000000" gives
			// "0000000A", which is 10; values above 0x7FFFFFFF fail parseInt and become 0.
			for(int i = 6; i >= 0; i -= 2)
			{
				strGameIDConvert.append(strUserLoginData.substring(i, i + 2));
			}
			try
			{
				iGameID = Integer.parseInt(strGameIDConvert.toString(), 16);
			}
			catch(Exception ex)
			{
				System.out.println("szUserLoginData = "+strUserLoginData);
				iGameID = 0;
			}
			
			if(strUserLoginData.length() >= 24)
			{
				// User ID is stored as little-endian hex in bytes 8..11
				StringBuffer strUserIDConvert = new StringBuffer();
				// Same reversal on characters 16 to 23; characters 8 to 15 are skipped.
				for(int i = 22; i >= 16; i -= 2)
				{
					strUserIDConvert.append(strUserLoginData.substring(i, i + 2));
				}
				try
				{
					iUserID = Integer.parseInt(strUserIDConvert.toString(), 16);
				}
				catch(Exception ex)
				{
					System.out.println("strUserIDConvert = "+strUserIDConvert);
					iUserID = 0;
				}
			}
			else
			{
				iUserID = 0;
			}
			
			// Same game and user as the last launch: kill only when forced; any other pair keeps
			// bNeedKill true.
			if(g_iLastOpenGameID == iGameID && g_iLastUserID == iUserID)
			{
				bNeedKill = bForceKill;
			}
		}
		else
		{
			// Short or empty login data cannot be compared, so only the force conditions decide.
			bNeedKill = bForceKill;
			iGameID = 0;
			iUserID = 0;
		}
		
		System.out.println("g_iLastOpenGameID:"+g_iLastOpenGameID+",iGameID="+iGameID+",g_iLastUserID="
				+g_iLastUserID+",iUserID="+iUserID+",m_strLastUserName="+m_strLastUserName
				+",strUserName="+strUserName+",bNeedKill="+bNeedKill);
		
		if(bNeedKill)
		{
			ActivityManager am = (ActivityManager) mainActivity.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> processList = am.getRunningAppProcesses();
			if(processList != null)
			{
				for(ActivityManager.RunningAppProcessInfo info : processList)
				{
					System.out.println("processName: "+info.processName);
					if(info.processName.equals(strPackageName))
					{
						android.os.Process.killProcess(info.pid);
					}
				}
			}
		}
		
		Intent intent = new Intent();
		if(bNeedKill)
		{
			// CLEAR_TASK together with NEW_TASK starts the target in a fresh task after its
			// processes were killed.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
		else
		{
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		intent.setComponent(new ComponentName(strPackageName, strActivityName));
		intent.setAction(Intent.ACTION_SEND);
		if(strUserName.length() > 0)
		{
			intent.putExtra("userName", strUserName);
			intent.putExtra("password", strPassword);
		}
		if(strUserLoginData.length() > 0)
		{
			// For this one package the login data is sent as the intent's data URI instead of the
			// "dateUser" extra.
			if(strPackageName.equalsIgnoreCase("air.com.dummy.crazyhammer"))
			{
				System.out.println("-------------intent.setData---------------");
				intent.setData(Uri.parse(strUserLoginData));
			}
			else
			{
				intent.putExtra("dateUser", strUserLoginData);
				intent.setType("text/plain");
			}
		}
		
		// Starts only when the intent resolves; the remembered game, user and name change only
		// after a successful start.
		if(mainActivity.getPackageManager().queryIntentActivities(intent, 0).size() > 0)
		{
			mainActivity.startActivity(intent);
			g_iLastOpenGameID = iGameID;
			g_iLastUserID = iUserID;
			m_strLastUserName = strUserName;
			return "1";
		}
		
		if(strActivityName.equalsIgnoreCase("com.calvanor.lobby.lobby"))
		{
			return "0";
		}
		// Retry with the lobby's default activity
		return OpenApp(strPackageName, "com.calvanor.lobby.lobby", strUserName, strPassword, strUserLoginData);
	}
	
	/**
	 * Registers a receiver for the battery broadcast that unregisters itself on first delivery;
	 * onReceive runs later, so this call returns the previous iLevel, -1 the first time. Example:
	 * level 180 with scale 200 gives 90.
	 */
	public static String GetDevicePower()
	{
		try{
    	BroadcastReceiver br = new BroadcastReceiver() 
    	{  	
    	@Override  
	    public void onReceive(Context context, Intent intent) 
	    {
    		
	    	context.unregisterReceiver(this);     	          
	    	int rawlevel = intent.getIntExtra("level", -1); 	    	
	    	int scale = intent.getIntExtra("scale", -1);  
	    	if ((rawlevel >= 0) && (scale > 0)) 
	    	{    
	    		int iTempLevel = (rawlevel * 100) / scale ;
	    		System.out.println("level: " +iTempLevel);
	    		iLevel=iTempLevel;	    		
	    	}  
	    	
	     }  
	    	
	   };   
	   IntentFilter iF = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);  
	   mainActivity.registerReceiver(br,iF);  }
		catch(Exception ex)
		{
			System.out.println("GetDevicePower:Exception="+ex.getMessage());
		}
		return String.valueOf(iLevel);
	}
	
	/**
	 * Only type 3 is handled: "1" when no light sensor exists, "0" when one does; other types or
	 * an exception give "-1", and non-numeric input throws.
	 */
	public static String GetXuNiJiState(String strType)
	{
		int iResult = -1;
		switch(Integer.valueOf(strType))
		{
		case 3:
			{
				try{ 
					SensorManager sensorMgr = (SensorManager)mainActivity.getSystemService(Context.SENSOR_SERVICE);  
					Sensor sensor = sensorMgr.getDefaultSensor(Sensor.TYPE_LIGHT); 	 	
				
					if(sensor==null)
					{
						iResult = 1;
					}
					else
					{
						iResult = 0;
					}
				}
				catch(Exception ex)
				{
					System.out.println("GetXuNiJiState:Exception="+ex.getMessage());
				}
			}
			break;
		default:
			{
				iResult = -1;
			}
			break;
		}
		
		return String.valueOf(iResult);
	}
	
	/**
	 * Opens the system installer for the package at strPath; a missing file shows an error dialog.
	 * On API 26 and up the app must be allowed to request installs, otherwise permission is
	 * requested, and onActivityResult retries for request code 10012 with m_strAppInstallPath
	 * still set.
	 */
	public static void InstallApp(String strPath)
	{
		m_strAppInstallPath = strPath;
		System.out.println("InstallApp::apkPath="+m_strAppInstallPath);
		if(m_strAppInstallPath.isEmpty())
    		return;
        File f = new File(strPath);
        if(!f.exists()){
        	CoutionDlgMsg.ShowCoutionDlg("error","no file","ok");
        	m_bInstallRequestPermission = true;
        	return; 
        }
        
		if(Build.VERSION.SDK_INT>=26)
		{
			System.out.println("Build.VERSION.SDK_INT >= 26");
			if(mainActivity.getPackageManager().canRequestPackageInstalls()){
				System.out.println("InstallApp canRequestPackageInstalls");
				// Makes the package file world-readable before it is handed to the installer.
				GlobalMethod.exec(new String[]{"chmod","777",strPath});
				Intent i = new Intent();
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		        i.setAction(Intent.ACTION_VIEW);
		        // Authority is the package name plus ".provider"; FileProvider throws if no
		        // provider with that authority is declared.
		        Uri uri = FileProvider.getUriForFile(mainActivity,mainActivity.getApplicationContext().getPackageName()+".provider", f);
		        i.setDataAndType(uri, "application/vnd.android.package-archive");	
		       
				System.out.println("InstallGame uri="+uri);
		        mainActivity.startActivity(i);
			}
	        else
	        {
	        	
	        	// Cleared only for onActivityResult's retry, so a still-refused permission is not
	        	// requested again in a loop.
	        	if(m_bInstallRequestPermission)
	        	{
	        		System.out.println("InstallApp requestPermissions");
	        		ActivityCompat.requestPermissions(mainActivity, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES},lobby.INSTALL_PACKAGES_REQUEST_CODE);
	        	}
	        	else
	        	{
	        		System.out.println("InstallApp skip requestPermissions");
	        	}
	        }
		}
	    
		
		else
		{
			GlobalMethod.exec(new String[]{"chmod","777",strPath});
			Intent i = new Intent();
	        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	        i.setAction(Intent.ACTION_VIEW);
	        Uri uri;
	        if(Build.VERSION.SDK_INT>=24)
	        {
	        	System.out.println("Build.VERSION.SDK_INT >= 24");
	            uri = FileProvider.getUriForFile(mainActivity,mainActivity.getApplicationContext().getPackageName()+".provider", f);
	        }
	        else
	        {
	        	System.out.println("Build.VERSION.SDK_INT < 24");
	        	uri = Uri.fromFile(f);
	        }
	        
	        i.setDataAndType(uri, "application/vnd.android.package-archive");
	       
			System.out.println("InstallGame uri="+uri);
	        mainActivity.startActivity(i);
		}
		// Reset so the next independent install may request permission again.
		m_bInstallRequestPermission = true;
	}

	/**
	 * A URL equal to this app's own store page opens in the Play Store app, other URLs in the
	 * stock browser activity; if either start throws, a generic ACTION_VIEW is tried and its
	 * failure is ignored.
	 */
	public static void OpenBrowser(String strUrl)
	{
		try
		{
			String strName = "https://play.google.com/store/apps/details?id="+GetSelfPackageName();
			 if(strUrl.equals(strName))
			 {
				 Intent intent = new Intent(Intent.ACTION_VIEW);
				 intent.setData(Uri.parse(strUrl));
				 intent.setPackage("com.android.vending");
				 mainActivity.startActivity(intent);
			 }
			 else
			 {
				 Intent intent = new Intent();        
				 intent.setAction("android.intent.action.VIEW");    
				 Uri content_url = Uri.parse(strUrl);   
				 intent.setData(content_url);  
				 intent.setClassName("com.android.browser","com.android.browser.BrowserActivity");
				 mainActivity.startActivity(intent);
			 }
		}
		catch(Exception ex)
		{
			try
			{
				Uri uri = Uri.parse(strUrl);
				Intent it = new Intent(Intent.ACTION_VIEW,uri);
				mainActivity.startActivity(it);
			}
			catch(Exception ex1)
			{
			}
		}
	}

	/**
	 * versionName of the package, or "" when it is not installed.
	 */
	public static String GetAppVersionRt(String packageName)
	{
	    try 
	    {
	    	PackageInfo packageInfo = mainActivity.getPackageManager().getPackageInfo(packageName, 0);
	        if (packageInfo != null) 
	        {
	            return packageInfo.versionName;
	        }
	    } 
	    catch (Exception e) 
	    {
	    	return "";
	    }
	    
	    return "";
	}
	     
	/**
	 * versionCode as a string, or "1" when lookup fails, so OpenApp's parseInt has a number to
	 * parse.
	 */
	public static String GetAppVersionCode(String packageName)
	{
	    try
	    {
	    	PackageInfo packageInfo = mainActivity.getPackageManager().getPackageInfo(packageName, 0);
	        if (packageInfo != null)
	        {
	            return packageInfo.versionCode+"";
	        }
	    }
	    catch (Exception e)
	    {
	    	return "1";
	    }
	    return "1";
	}
	
	/**
	 * Normalises a phone number: removes spaces and dashes, drops 3 leading characters from a
	 * 14-character result or 5 from a 16-character one, then requires exactly 11 digits starting
	 * with "1". Example: "+86 138-0013-8000" becomes "+8613800138000" (14), then "13800138000".
	 * Null, input under 11 characters or any other shape returns null.
	 */
	private static String CheckPhoneNum(String strPhoneNUm){
		if (strPhoneNUm == null){return null;}
		if (strPhoneNUm.length() < 11){return null;}
	
	    String strResult = strPhoneNUm.replaceAll(" ", "").replaceAll("-", "");

	
	    if (strResult.length() == 14) {
	        strResult = strResult.substring(3);
	    } else if (strResult.length() == 16) {
	        strResult = strResult.substring(5);
	    }
	
	    if (strResult.length() != 11) {
	        return null;
	    }
	
	
	    if (!strResult.substring(0, 1).equals("1")){
	    	return null;
	    }
	    for(int i = 0; i < strResult.length(); i++){
	
			if(!Character.isDigit(strResult.charAt(i))){
				return null;
				
			}
	
		}
	    
	    
	    return strResult;
	}

	/**
	 * Deletes only regular files; directories and missing paths return false.
	 */
	public static boolean deleteFile(String filePath)
	{
	    File file = new File(filePath);
	    if (file.isFile() && file.exists()) 
	    {
	        return file.delete();
	    }
	    return false;
	}
	
	/**
	 * Deletes depth-first and stops at the first failure, leaving the rest in place; returns true
	 * only if the directory itself was removed.
	 */
	public static boolean deleteDirectory(String filePath)
	{
	    if (!filePath.endsWith(File.separator)) {
	        filePath = filePath + File.separator;
	    }
	    File dirFile = new File(filePath);
	    if (!dirFile.exists() || !dirFile.isDirectory()) {
	        return false;
	    }
	    boolean flag = true;
	    File[] files = dirFile.listFiles();
	    for (int i = 0; i < files.length; i++) {
	        if (files[i].isFile()) {
	            flag = deleteFile(files[i].getAbsolutePath());
	            if (!flag) break;
	        } else {
	            flag = deleteDirectory(files[i].getAbsolutePath());
	            if (!flag) break;
	        }
	    }
	    if (!flag) return false;
	    if (dirFile.delete()) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Recursive delete of strPath and its contents, reporting "1" only when strPath itself is
	 * gone; a missing path, a non-directory or any failed entry gives "0".
	 */
	public static String DeleteLowVerRes(String strPath)
	{
		System.out.println("DeleteLowVerRes:  "+strPath);
		if (!strPath.endsWith(File.separator)) {
			strPath = strPath + File.separator;
	        System.out.println("DeleteLowVerRes:  "+strPath);
	    }
	   
		File dirFile = new File(strPath);
		if (!dirFile.exists() || !dirFile.isDirectory()) 
		{
			System.out.println("DeleteLowVerRes:  ");
			return "0";
		}
	    boolean flag = true;
	    File[] files = dirFile.listFiles();
	    for (int i = 0; i < files.length; i++) 
	    {
	        if (files[i].isFile()) 
	        {
	            flag = deleteFile(files[i].getAbsolutePath());
	            if (!flag) break;
	        } 
	        else 
	        {
	            flag = deleteDirectory(files[i].getAbsolutePath());
	            if (!flag) break;
	        }
	    }
	    if (!flag) 
	    {
	        return "0";
	    }
	   
	    if(dirFile.delete())
	    {
	    	 return "1";
	    }
	    else
	    {
	    	return "0";
	    }
	}
	
	@SuppressWarnings("unused")
	private static String getAvailMemory() {
		  
	    ActivityManager am = (ActivityManager) mainActivity.getSystemService(Context.ACTIVITY_SERVICE);
	    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();  
	    am.getMemoryInfo(mi);  
	  
	    return Formatter.formatFileSize(mainActivity, mi.availMem);
	}  
		

	/**
	 * Forwards every activity result to whichever web views exist, then handles the install
	 * permission return.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		System.out.println("AndroidApi onActivityResult requestCode="+requestCode+" resultCode="+resultCode+"apkPath="+m_strAppInstallPath);
		if(myWebView != null){
			myWebView.onActivityResult(requestCode, resultCode, data);
		}


		if (cocos2dxWebView != null) {
			cocos2dxWebView.onActivityResult(requestCode, resultCode, data);
		}

		// Retries the saved install once with permission requests turned off, then clears the path
		// so a later result does not repeat it.
		if (requestCode == 10012 && m_strAppInstallPath.length()>0)
        {
			m_bInstallRequestPermission = false;
        	InstallApp(m_strAppInstallPath);
        	m_strAppInstallPath="";
        }
		
	}
}
