/*
 * Dispatches share requests from the Cocos2d-x game to Android share intents, or to the Facebook
 * and Line SDK helpers, based on a numeric type code passed as a string. IniAndroidShare must run
 * first because it stores the activity that every intent and broadcast is started from. GameShare
 * records the parsed type in the static iShareType, and the deferred error handlers read it back
 * on the main thread to choose a toast. Within a branch, the string "0" in the title, text or file
 * path acts as a sentinel that picks a different mode.
 */
package com.calvanor.common;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.calvanor.sdk.FacebookSdkLogic;
import com.calvanor.sdk.LineSkdLogic;

import java.io.File;
import java.lang.ref.WeakReference;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AndroidShare {
	/**
	 * Set only by IniAndroidShare; until then the intent branches of GameShare have no activity to
	 * start from.
	 */
	private static Cocos2dxActivity mainActivity;

	// share type ids
	public static final int WEI_XIN_SHARE = 161;
	public static final int WEI_XIN_FRIEND_SHARE = 162;
	public static final int WEI_XIN_IMG_SHARE = 165;
	public static final int QQ_SHARE = 166;
	public static final int FB_SHARE = 167;
	/**
	 * Holds the Texttag of the most recent GameShare or GameImgShare call.
	 */
	public static String strStaticTransParam = "";

	public static String strAppID = "";
	
	/**
	 * Static so the Runnable posted from the ActivityNotFoundException handler can read the
	 * message after GameShare has returned.
	 */
	public static String msg = "";
	
	public static Handler handlerMsg;
	
	/**
	 * Stays -1 until the first request parses; afterwards it holds the type of the latest request.
	 */
	public static int iShareType = -1;

	/**
	 * Keeps the activity through a WeakReference so that the handler does not keep it reachable on
	 * its own.
	 */
	static class ShareMsgHandle extends Handler {
		WeakReference<Cocos2dxActivity> mActivity;

		ShareMsgHandle(Cocos2dxActivity activity) {
			mActivity = new WeakReference<Cocos2dxActivity>(activity);
		}

		public void handleMessage(Message msg) {
			int iMsgTypeId = msg.what;
		}
	};

	/**
	 * The no-argument Handler constructor binds to the calling thread's Looper, so this must run
	 * on a thread that has one, such as the UI thread.
	 */
	public static void IniAndroidShare(Cocos2dxActivity mainActivity) {
		AndroidShare.mainActivity = mainActivity;
		handlerMsg = new ShareMsgHandle(AndroidShare.mainActivity);
		System.out.println("AndroidShare.IniAndroidShare appid: " + strAppID);
	}

	/**
	 * strFilePath is not final because the WhatsApp and Messenger branches replace it with the
	 * path of a copied image.
	 */
	public static void GameShare( final String strType, String strFilePath,
			final String strShareTitle, final String showtxt, final String strDownloadUrl,
			final String strUserDefineField, final String showSubTitle, final String ShareDesc,
			final String showTag, final String Texttag) {
		System.out.println("GameShare " + strType + " " + strUserDefineField
				+ " " + showSubTitle + " " + ShareDesc +
				" " + strShareTitle + " " + showTag + " " + showTag +
				" transparam " + Texttag + "strDownloadUrl=" + strDownloadUrl);
		
		try {
			// A null or non-numeric strType throws NumberFormatException, which the generic catch
			// turns into the "Open exception." toast; "9", for example, selects the WhatsApp
			// branch.
			iShareType = Integer.valueOf(strType);
			strStaticTransParam = Texttag;
			// Types 0 and 1 do nothing here, and unlisted codes such as 2, 4, 5 or 16 match no
			// branch and also do nothing.
			if (iShareType == 0 || iShareType == 1) {

			} else if (iShareType == 3) {
				// Types 3 and 6 send the same plain-text intent with no target package, so the
				// system picks the receiving app; the text is showtxt, a newline, then the URL.
				Intent it = new Intent();
				it.setAction(Intent.ACTION_SEND);
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				it.setType("text/plain");
				it.putExtra(Intent.EXTRA_TEXT, showtxt + "\n" + strDownloadUrl);
				mainActivity.startActivity(it);
			} else if (iShareType == 6) {
	             Intent it = new Intent();
	             it.setAction(Intent.ACTION_SEND);
	             it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	             it.setType("text/plain");
	             it.putExtra(Intent.EXTRA_TEXT, showtxt + "\n" + strDownloadUrl);
	             mainActivity.startActivity(it);
			}else if(iShareType == 7) {    //share to FB
		        System.out.println("FB shareDialog");
		        FacebookSdkLogic.shareDialog(strShareTitle,showtxt,strDownloadUrl,"");

			}else if (iShareType == 8) {
		        System.out.println("FB sharePhoto");
		        FacebookSdkLogic.sharePhoto(strFilePath);
			} else if (iShareType == 9) {
	        	  System.out.println("open com.whatsapp");

	  	        // Title and text both "0" means open strDownloadUrl in WhatsApp as a view intent
	  	        // instead of sending text.
	  	        if(strShareTitle.equals("0") && showtxt.equals("0")){
	 	  	    	Intent intent = new Intent("android.intent.action.SEND"); 
	 	  	    	intent.setPackage("com.whatsapp");
	 	  	        Uri uri = Uri.parse(strDownloadUrl);
	 	  	    	// Replaces the SEND action given to the constructor, so the intent is a VIEW
	 	  	    	// of the URI.
	 	  	    	intent.setAction(Intent.ACTION_VIEW);
	 	  	      	intent.setData(uri);
	 	  	    	mainActivity.startActivity(intent);
	 	        }else if(strShareTitle.equals("html")){
	 	        		
		 		      Intent intent = new Intent("android.intent.action.SEND");
		 	  	      intent.setPackage("com.whatsapp");
		 	          intent.setType("text/plain");
		 	          intent.setAction(Intent.ACTION_SEND);
	 	  	          // The URL comes before the text here, the reverse of the other WhatsApp
	 	  	          // modes.
	 	  	          intent.putExtra(Intent.EXTRA_TEXT, strDownloadUrl+"\n"+showtxt);
	 	  	    	  mainActivity.startActivity(intent);
		        }else{
					Intent intent2 = new Intent("android.intent.action.SEND");
					intent2.setPackage("com.whatsapp");
	 	  	        try
		 	         {		 		                
		 	        	 // A file path of "0" means no image is attached, and the share is text
		 	        	 // only.
		 	        	 if(!strFilePath.equals("0"))
		 	        	 {

		 	        		 File imgFileOrigin = new File(strFilePath);
		 	        		 
		 	        		 // A path that is not an existing regular file falls back to a
		 	        		 // text-only share.
		 	        		 if(imgFileOrigin.isFile() && imgFileOrigin.exists()){
		 	        			// Images outside the photo directory are first copied there under
		 	        			// their own file name, so "/a/b/shot.png" is stored as "shot.png",
		 	        			// and the copy is what gets shared.
		 	        			if(!strFilePath.contains(AndroidApi.GetImagePhotoPath())){
		 	                  	  //复制转存图片
		 	                  	  String strNewPath = AndroidApi.SendImageToSysPhoto(strFilePath,strFilePath.substring(strFilePath.lastIndexOf("/") + 1));
		 	    		 		  System.out.println("SendImageToSysPhoto res = "+strNewPath);
		 	    		 		  // Asks the media scanner to index the copied file at its new
		 	    		 		  // path.
		 	    		 		  mainActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + strNewPath)));
		 	                    
		 	                    strFilePath = strNewPath;
		 	        			}
		 	                    
			 	        	    intent2.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + strFilePath));
			 					intent2.setType("image/*");
		 	        		 }else{
		 	    				intent2.setType("text/plain");
		 	        		 }
		 	        		}else {
		 	    				intent2.setType("text/plain");
		 	    	        }
		 	        }
		 	        catch(Exception e)
		 	        {
		 	        	intent2.setType("text/plain");
		 	        }
		 	        	    intent2.setAction(Intent.ACTION_SEND);
		 	           	      // The text and URL are attached even when an image is attached.
		 	           	      intent2.putExtra(Intent.EXTRA_TEXT, showtxt + "\n" + strDownloadUrl);
		 	        		intent2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		 	        	    mainActivity.startActivity(intent2);	
	        		}
			}else if (iShareType == 10) {
	 	      System.out.println("Messenger  com.facebook.orca");
	    	
 	        // Messenger mirrors the three WhatsApp modes with package com.facebook.orca.
 	        if(strShareTitle.equals("0") && showtxt.equals("0")){
   	        	Intent intent = new Intent("android.intent.action.SEND");
 	  	    	intent.setPackage("com.facebook.orca");
 	  	        Uri uri = Uri.parse(strDownloadUrl);
 	  	    	intent.setAction(Intent.ACTION_VIEW);
 		      	intent.setData(uri);
   	        	mainActivity.startActivity(intent);
 	        }else if(strShareTitle.equals("html")){
 	        		
	 		      Intent intent = new Intent("android.intent.action.SEND");
	 	  	      intent.setPackage("com.facebook.orca");
	 	          intent.setType("text/plain");
	 	          intent.setAction(Intent.ACTION_SEND);
 	  	          // Unlike the WhatsApp html mode, the text comes before the URL here.
 	  	          intent.putExtra(Intent.EXTRA_TEXT, showtxt + "\n" +strDownloadUrl );
 	  	    	  mainActivity.startActivity(intent);
	        }else{
		        Intent intent2 = new Intent("android.intent.action.SEND");
				intent2.setPackage("com.facebook.orca");
 	  	        try
	 	         {
	 	        	 if(!strFilePath.equals("0"))
	 	        	 {
	 	        		 File imgFileOrigin = new File(strFilePath);
		 	        		 
		 	        		 if(imgFileOrigin.isFile() && imgFileOrigin.exists()){
		 	        			if(!strFilePath.contains(AndroidApi.GetImagePhotoPath())){
		 	                  	  //复制转存图片
		 	                  	  String strNewPath = AndroidApi.SendImageToSysPhoto(strFilePath,strFilePath.substring(strFilePath.lastIndexOf("/") + 1));
		 	    		 		  System.out.println("SendImageToSysPhoto res = "+strNewPath);
		 	    		 		  mainActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + strNewPath)));
		 	                    
		 	                    strFilePath = strNewPath;
		 	        			}
		 	                    
		 	        			intent2.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + strFilePath));
		 	        			intent2.setType("image/*");
		 	        		 }else{
		 	                    intent2.setType("text/plain");
		 	        		 }
	 	                }else {
	 	                    intent2.setType("text/plain");
	 	                }
	 	        }
	 	        catch(Exception e)
	 	        {
	 	        	intent2.setType("text/plain");
	 	        }
		        // Same tail as WhatsApp: text plus URL, read-URI permission, then start.
		        intent2.setAction(Intent.ACTION_SEND);
		        intent2.putExtra(Intent.EXTRA_TEXT, showtxt + "\n" + strDownloadUrl);
		        intent2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		        mainActivity.startActivity(intent2);	
				
	        }}else if (iShareType == 11) {
				System.out.println("FB gameRequest");
				// Passes only the title and text to the Facebook game request.
				FacebookSdkLogic.gameRequest(strShareTitle,showtxt);
			}else if (iShareType == 12) {
				System.out.println("Line shareDialog");
		        LineSkdLogic.DoLineShare(strShareTitle,showtxt,strDownloadUrl,"");
			} else if (iShareType == 13) {
				System.out.println("Line sharePhoto");
				LineSkdLogic.DoLineSharePhoto(strFilePath);
			}else if (iShareType == 14) {
					 // Type 14 opens strDownloadUrl in the Facebook app package through a view
					 // intent.
					 Intent intent = new Intent("android.intent.action.SEND");
	 	  	      intent.setPackage("com.facebook.katana");
	 	          Uri uri = Uri.parse(strDownloadUrl);
	 	          intent.setAction(Intent.ACTION_VIEW);
	 	          intent.setData(uri);
	 	          mainActivity.startActivity(intent);	
			}else if (iShareType == 15) {
			        System.out.println("Line DoLineShareAddFriend");
			        LineSkdLogic.DoLineShareAddFriend(strShareTitle);
							
					
			}else if (iShareType == 17) {
			        System.out.println("Line DoLineSharePersonInfo");
			        LineSkdLogic.DoLineSharePersonInfo(strShareTitle);					
			}
		} catch (ActivityNotFoundException e) {
			System.out.println("GameShare ActivityNotFoundException:" + e.getMessage());
			msg = e.getMessage();
			// Toasts are posted to the main looper so they can be shown no matter which thread
			// called GameShare.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				public void run() {
					// Reads the static iShareType when the Runnable runs; types other than 9, 10
					// and 12 show nothing.
					if(iShareType == 9){
						Toast.makeText(AndroidApi.mainActivity, "Please Install WhatsApp.", Toast.LENGTH_LONG).show();
					}else if(iShareType == 10){
						Toast.makeText(AndroidApi.mainActivity, "กรุณาติดตั้งเฟสบุ๊ค เมสเซนเจอร์ ", Toast.LENGTH_LONG).show();
						// Messenger failures also report 0 back through the native open-result
						// callback.
						AndroidApi.nativeCallBackMessageOpenResult(0);
				    }else if(iShareType == 12){
				    	Toast.makeText(AndroidApi.mainActivity, msg, Toast.LENGTH_LONG).show();
				    }	
				}
			});

		} catch (Exception e) {
			System.out.println("GameShare Exception:" + e.getMessage());
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				public void run() {
					Toast.makeText(AndroidApi.mainActivity, "Open exception.", Toast.LENGTH_LONG).show();
				}
			});
		}

	}

	/**
	 * Unlike GameShare, this method has no try block, so a non-numeric type, width or height
	 * throws NumberFormatException to the caller.
	 */
	public static void GameImgShare(final String strType, final String strFilePath,
			final String strShareTitle, final String strUserDefineField,final String theight, final String Texttag) {
		
		strStaticTransParam = Texttag;
		System.out.println("GameShare " + strType + " " + strFilePath
				+ " " + strShareTitle + " " + Texttag);
		iShareType = Integer.valueOf(strType);
		int iWidth = Integer.valueOf(strUserDefineField);
		int iHeight = Integer.valueOf(theight);
		
			// A title of "1" only changes which log line is printed.
			if (strShareTitle.equals("1")) {

				System.out.println("GameImgShare 111 "+ strShareTitle + "___"+ strFilePath);
			} else {
				System.out.println("GameImgShare 000 "+ strShareTitle + "___"+ strFilePath);
				
			}
	}
}
