/*
 * Main Cocos2d-x activity: it loads the native game library, sets up helper APIs, and forwards
 * lifecycle events, activity results and permission results to AndroidApi and AndroidThirdApi.
 * Launch data reaches native code in two stages. handleSendText forwards login and user-data
 * extras in onCreate and on each new intent. processExtraData, run on every onResume, sends the
 * intent's data string, Firebase event fields and push messages. The static fields bNeedInit,
 * g_processExtraData and listPushCount live for the whole process, so the first-run message, the
 * one-time "1" send and duplicate push filtering survive the activity being recreated.
 */
package com.calvanor.lobby;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import com.calvanor.common.AndroidApi;
import com.calvanor.common.AndroidShare;
import com.calvanor.common.AndroidThirdApi;
import com.calvanor.common.RTools;
import com.calvanor.sdk.Admob;
import com.calvanor.sdk.VoiceRecorder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;

public class lobby extends Cocos2dxActivity {
	public static final int INSTALL_PACKAGES_REQUEST_CODE = 20190226;
	static {
		// The native library is loaded when the class is first loaded, before any AndroidApi
		// native call from this activity.
		System.loadLibrary("game");
	}
	private static final String TAG = "lobby";
	
	public Cocos2dxGLSurfaceView glSurfaceView = null;
	private static boolean bNeedInit = true;
	private static boolean g_processExtraData = false;
	public static MyHandler myHandler;
	/**
	 * Push counts that were already handled; duplicate deliveries are checked against this list.
	 */
	private static List<Integer> listPushCount = new ArrayList<Integer>();

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The helpers receive this activity before handleSendText and the later callbacks use
		// them.
		AndroidApi.IniAndroidApi(this);
		AndroidThirdApi.IniAndroidVac(this);
		AndroidShare.IniAndroidShare(this);
		RTools.Ini(this);
		VoiceRecorder.Ini(this);
		handleSendText(getIntent());
		System.out.println("MainActivity onCreate:"+toString());

		// myHandler is replaced on every creation, but message 0 goes out only once per process,
		// because bNeedInit is static.
		myHandler = new MyHandler();
		if(bNeedInit==true) {
			bNeedInit = false;
			Message msg = new Message();   
			msg.what = 0;   
			myHandler.sendMessage(msg); 
		}              
        askNotificationPermission();
        AndroidApi.GetSDResPath();

        getWindow().setFormat(PixelFormat.TRANSLUCENT);
		try {
			// 获取包名
			String packageName = getApplicationContext().getPackageName();
			// 获取签名
			@SuppressLint("PackageManagerGetSignatures") PackageInfo packageInfo = getPackageManager().getPackageInfo(
					packageName, PackageManager.GET_SIGNATURES);
			Signature[] signatures = packageInfo.signatures;
			for (Signature signature : signatures) {
				// 拿到签名
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				// 将sha1摘要进行base64编码
				new String(Base64.encode(md.digest(), Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException e1) {
			System.out.println("Name not found" + e1.toString());
		} catch (NoSuchAlgorithmException e2) {
			System.out.println("No such an algorithm" + e2.toString());
		} catch (Exception e3) {
			System.out.println("Exception" + e3.toString());
		}

        // 延迟2秒初始化广告SDK
        initAdSdkAsync();
	}

    private void initAdSdkAsync() {
        // Posting to the main looper and then starting a thread runs the ad setup about 2000 ms
        // after onCreate and off the UI thread. Any exception is logged and not rethrown.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Admob.IniAndroidRewardedAd(lobby.this);
                            Log.d(TAG, "Ad SDK initialized successfully");
                        } catch (Exception e) {
                            Log.e(TAG, "Ad SDK initialization failed", e);
                        }
                    }
                }).start();
            }
        }, 2000); // 延迟2秒
    }

    private void askNotificationPermission() {
        // POST_NOTIFICATIONS is requested only on API 33 and above. When a rationale should be
        // shown, no request is made at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 检查权限状态
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED) {
                // 权限已授予，可以执行需要该权限的操作
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                // 用户之前拒绝过权限，可以向用户解释权限的重要性
            } else {
                // 直接请求权限
                requestPermission(Manifest.permission.POST_NOTIFICATIONS);
            }
        } else {
            // Android 13 以下版本不需要请求推送通知权限
        }
    }

    /**
     * Returns 1 only when user data was forwarded. Credentials are sent only when both extras are
     * present. User data must be longer than 10 characters, and the extras are then cleared so the
     * same data is not sent again.
     */
    int handleSendText(Intent intent) {
		int nRet = 0;
		String userName = intent.getStringExtra("userName");
		String password = intent.getStringExtra("password");
        if(userName !=null && password!=null){
            AndroidApi.nativeSendSetUserNameAndPwdReq(userName,password);
        }

		String userData = intent.getStringExtra ("dateUser"); 
        if (userData != null && userData.length()>10) {
        	AndroidApi.nativeSendUserData(userData);
			getIntent().replaceExtras((Bundle)null);
			nRet = 1;
        }	
		return nRet;
	}

	private void processExtraData () {
		System.out.println(" processExtraData ******* 1 getDataString="+getIntent().getDataString());
		// When the intent has no data, getDataString returns null and the string sent ends in
		// "null".
		String strExtraData = "game_ProcessExtraData=" + getIntent().getDataString();
		AndroidApi.nativeSendUserData(strExtraData);
		System.out.println(" processExtraData ******* 2 getDataString="+strExtraData);
		//---------------------------- processExtraData for Firebase FCM
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String fcmBundle = extras.getString("firebase_key");
			if (fcmBundle != null) {
				JSONObject json = null;
				try {
					// A missing or non-integer field throws a JSONException. It is printed, the
					// native callback is skipped, and push handling still runs.
					json = new JSONObject(fcmBundle);
					int id=json.getInt("event_id");
					int type=json.getInt("event_type");
					int eventtime=json.getInt("event_time");
					
					System.out.println("processExtraData lobby event_id: "+id+" event_type: "+type+" event_time "+eventtime);
					AndroidApi.nativeCallBackFireBaseExtraMessage(id,type,eventtime) ;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		
		String strMsg = extras.getString("push_Msg");
		String strUrl = extras.getString("push_IniUrl");
		String strUserName = extras.getString("push_UserName");
		String strPassWord = extras.getString("push_PassWd");
		// push_Count is read as a string and defaults to "0", so a missing count, zero or a
		// negative count skips push handling.
		int iPushcount = Integer.parseInt(extras.getString("push_Count", "0"));
		if (iPushcount>0) {
			boolean bFind = false;
			// For example, if push count 5 arrives twice, the first time adds 5 to the list and
			// acts on it, and the second finds 5 and does nothing.
			for( int i=0;i<listPushCount.size();i++ ) {
				if(listPushCount.get(i).intValue()==iPushcount) {
					bFind = true;
					break;
				}
			}
			System.out.println("processExtraData:strMsg="+strMsg+",strUrl="+strUrl+",strUserName="+strUserName+",strPassWord="+(strPassWord == null ? "null" : "***")+",iPushcount="+iPushcount+",bFind="+bFind);
			if (!bFind) {
				listPushCount.add(new Integer(iPushcount));
				// The URL is opened only if it is http or https with exactly the push_page_host
				// host followed by a slash. Pattern.quote makes the dots in the host match
				// literally. Otherwise a message, if present, goes to native code, with "nll" in
				// place of missing credentials.
				if (strUrl != null && strUrl.matches("https?://" + Pattern.quote(getString(R.string.push_page_host)) + "/.*")) {
					AndroidApi.OpenWebView(strUrl, "", "0");
				}
				else if (strMsg != null) {
					if (strUserName == null ) strUserName="nll";
					if (strPassWord == null ) strPassWord="nll";
					AndroidApi.nativeCallBackIntentMsg(strUserName, strPassWord,strMsg);
				}
			}
		}
		}
		// 分享链接的数据处理后，清空原有数据
		if(strExtraData.contains("new_share"))
			getIntent().setData(null);
		// "1" is sent only after the first extra-data pass in the process.
		if(g_processExtraData)
		    return;
		g_processExtraData = true;
		AndroidApi.nativeSendUserData("1");		//	first call
		//----------------------------
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		System.out.println("onNewIntent");
		 super.onNewIntent(intent);
		 // Replacing the intent lets the processExtraData call in the following onResume read the
		 // new data.
		 setIntent(intent);
		 handleSendText(intent);
		 AndroidThirdApi.onNewIntent(intent);
	}
	
	public void openImageChooserActivity() {
		System.out.println("onActivityResult ");
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		String []type=new String[]{"image/*","video/*"};
		i.putExtra(Intent.EXTRA_MIME_TYPES, type);
		i.setType("*/*");
		startActivityForResult(Intent.createChooser(i, "Image Chooser"), AndroidApi.ON_ACT_WEB_IMG_FROM_ALBUM);
	}
    
    /*权限*/
    public void requestPermission(String addPermission) {   
    	try {
    	List<String> needCheckPermissions = new ArrayList<>();
            // If the package lookup fails, targetSdkVersion stays 0 and the PermissionChecker
            // branch is used.
            int targetSdkVersion = 0;
            try {
                final PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
                targetSdkVersion = info.applicationInfo.targetSdkVersion;
                System.out.println("selfPermissionGranted targetSdkVersion="+targetSdkVersion);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (targetSdkVersion >= Build.VERSION_CODES.M) {
                if ( ActivityCompat.checkSelfPermission(this, addPermission) !=PackageManager.PERMISSION_GRANTED) {
                	 needCheckPermissions.add(addPermission);	  
                 	 System.out.println( "requestPermission add request permission = "+addPermission);
                }
            } else {
            	// Below target 23, PermissionChecker is used, which also checks app-op state and
            	// not just the install-time grant.
            	if ( PermissionChecker.checkSelfPermission(this, addPermission) !=PermissionChecker.PERMISSION_GRANTED) {
                	needCheckPermissions.add(addPermission);	  
            		System.out.println( "requestPermission add request permission = "+addPermission);
                }
            }
		
		// A request is made only when the permission is not yet granted, so one that is already
		// held causes no dialog.
		if(needCheckPermissions.size()>0)  {
    		String[] permissions = new String[needCheckPermissions.size()];
    		needCheckPermissions.toArray(permissions);
			ActivityCompat.requestPermissions(this, permissions, 20181107);		
        }
    	}catch (Exception e) {
    		System.out.println("requestPermission Exception"+e.getMessage());
    	}
	}
    /*权限*/
    @Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
    	System.out.println("onRequestPermissionsResult:requestCode="+requestCode);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
     switch (requestCode) {
         case INSTALL_PACKAGES_REQUEST_CODE:       // 请求安装未知应用来源的权限请求码
        	 System.out.println("onRequestPermissionsResult:grantResults.length="+grantResults.length);
        	 if (grantResults.length > 0) {
	        	 System.out.println("onRequestPermissionsResult:grantResults[0]="+grantResults[0]);
        	 }
            // On grant, the APK path stored in AndroidApi is installed. On denial, the
            // unknown-sources settings screen opens with code 10012, and its result reaches
            // AndroidApi through onActivityResult.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {   // 用户允许安装来自未知来源应用的权限
            	AndroidApi. InstallApp(AndroidApi.m_strAppInstallPath);
            } else {   // 用户不允许安装来自未知来源应用的权限，打开设置页
            	System.out.println("onRequestPermissionsResult: Do startActivityForResult");
				startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES), 10012);
            }
            break;
         case VoiceRecorder.REQUEST_RECORD_AUDIO_PERMISSION:  
                 if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	 System.out.println("onRequestPermissionsResult REQUEST_RECORD_AUDIO_PERMISSION :grantResults.length="+grantResults.length);
                      //permission was granted
                	 AndroidApi.nativeVoiceEnd(1,"PERMISSION");
                 } else {
                      //permission denied
                     if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                          // user denied with "don't ask again": open app settings
                         Intent settingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                         settingsIntent.setData(Uri.fromParts("package", this.getPackageName(), null));
                         this.startActivity(settingsIntent);
                     } else {
                    	 // Status 3 tells native code that permission was denied but may still be
                    	 // asked for again, and status 1 reports a grant.
                    	 AndroidApi.nativeVoiceEnd(3,"PERMISSION");
                     }
                 }
                break;
         default:
           
     }
     }
     
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("onActivityResult:requestCode="+requestCode);
		// Album results go to AndroidApi before super and AndroidThirdApi, and all other codes
		// after them. Either way, each result reaches AndroidApi exactly once.
		if(requestCode==AndroidApi.ON_ACT_WEB_IMG_FROM_ALBUM)  {
	        AndroidApi.onActivityResult(requestCode, resultCode, data);
        }
		super.onActivityResult(requestCode, resultCode, data);
		AndroidThirdApi.onActivityResult(requestCode, resultCode, data);
		if(requestCode!=AndroidApi.ON_ACT_WEB_IMG_FROM_ALBUM)  {
			AndroidApi.onActivityResult(requestCode, resultCode, data);
        }	
	}
	
	/**
	 * Overwrites head.jpg in the SD resource path with a JPEG at quality 60. A createNewFile
	 * failure is ignored because FileOutputStream creates the file anyway. If the file cannot be
	 * opened, nothing is written.
	 */
	public void saveMyBitmap(Bitmap mBitmap) {
		String strSdIconPath = AndroidApi.GetSDResPath(); 
		File f = new File(strSdIconPath+"head.jpg");
		try {
			f.createNewFile();
		} catch (IOException e) {
		}
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		mBitmap.compress(Bitmap.CompressFormat.JPEG, 60, fOut);
		try {
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
    
	@Override
    public void onStart() {
        super.onStart();  
        AndroidThirdApi.onStart();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        Log.i("MainActivity", "onStop");
        AndroidThirdApi.onStop();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        processExtraData ();
        AndroidThirdApi.onResume();
        System.out.println("MainActivity  onResume");
    }
    
    @Override
    public void onPause() {
        super.onPause();
        AndroidThirdApi.onPause();
        System.out.println("MainActivity  onPause");
    }
    
    @Override
    protected void onDestroy () {
    	System.out.println("MainActivity onDestroy");
        super.onDestroy();
        AndroidThirdApi.onDestroy();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	System.out.println("MainActivity onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    //START  PIP  MODE
    @Override
    protected boolean canUserPiPMode()
    {
        // Picture-in-picture is refused while the web view is showing. Otherwise AndroidThirdApi
        // decides.
        if (AndroidApi.m_bShowWebView==true) {
            return false;
        }
        Log.d(TAG, "PIP--- canUserPiPMode " + TAG + " + " + AndroidThirdApi.m_bCanShowPip);
        return AndroidThirdApi.m_bCanShowPip;

    }

    @Override
    protected void callbackPipStateChange(final int iState) {
        // The state value is passed to native code unchanged.
        AndroidApi.nativeCallBackPipStateChange(iState);

    }

    @Override
    protected void pipQuitApp()
    {
        AndroidApi.GameExit("exit");

    }
    public class MyHandler extends android.os.Handler {
        public MyHandler() {
        }
        public MyHandler(Looper looper) {
            super(looper);
        
        }
		public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 0, sent once per process from onCreate, is accepted here and triggers no
            // action.
            switch (msg.what) {   
            case 0: // first-run init message
               break;
            }   
         }
    }

    /**
     * One formatter is shared by all callers. It is created on the first call with Locale.CHINA,
     * and later calls only reapply the pattern. formatUTC is synchronized because SimpleDateFormat
     * is not thread-safe.
     */
    private static SimpleDateFormat sdf = null;
    public static synchronized String formatUTC(long lTime, String strPattern) {
        // An empty or null pattern falls back to "yyyy-MM-dd HH:mm:ss". For example, formatUTC(0,
        // "") gives the epoch in the formatter's default time zone.
        if (TextUtils.isEmpty(strPattern)) {
            strPattern = "yyyy-MM-dd HH:mm:ss";
        }

        if (sdf == null) {
            try {
                sdf = new SimpleDateFormat(strPattern, Locale.CHINA);
            } catch (Throwable e) {
            }
        } else {
            sdf.applyPattern(strPattern);
        }
        // If the first construction threw, sdf stays null and "NULL" is returned. A bad pattern on
        // a later call reaches applyPattern, which throws.
        return sdf == null ? "NULL" : sdf.format(lTime);
    }
}
