/*
 * Bridges the game's native side to the LINE SDK and to LINE-related Android intents, all through
 * static state set by initLineSdk: the hosting Activity and an API client built for one channel
 * id. Login tries a stored token first and otherwise launches LINE's login screen. The Activity
 * must forward that screen's result to onActivityResult, and both paths end in
 * AndroidApi.nativeCallBackLineAuthReult. The share and profile methods build LINE URLs or a file
 * share intent and start them on the stored Activity, printing or logging any failure instead of
 * reporting it.
 */
package com.calvanor.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Log;

import com.calvanor.common.AndroidApi;
import com.calvanor.common.ConfigUtils;
import com.calvanor.common.FileProviderUtils;
import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.Scope;
import com.linecorp.linesdk.api.LineApiClient;
import com.linecorp.linesdk.api.LineApiClientBuilder;
import com.linecorp.linesdk.auth.LineAuthenticationParams;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;

public class LineSkdLogic
{
    /**
     * Set by initLineSdk and used to build the client, start every intent and resolve files, so
     * every other method needs initLineSdk to have run first.
     */
    private static Activity m_mainActivity = null;
    private static com.linecorp.linesdk.api.LineApiClient lineApiClient = null;
    /**
     * The same id goes to the API client and to the login intent, so the token checked by
     * verifyToken and the one obtained by login belong to one channel.
     */
    private static final String ChannelID = "YOUR_LINE_CHANNEL_ID";


    public static void initLineSdk( Activity activity) {
        m_mainActivity = activity;
        try {
            // The client is given the application context, not the Activity.
            LineApiClientBuilder apiClientBuilder = new LineApiClientBuilder(m_mainActivity.getApplicationContext(), ChannelID);
            lineApiClient = apiClientBuilder.build();
        }
        catch(ActivityNotFoundException e){
            e.getMessage();
        }
    }
    /**
     * A stored token that still verifies is reused and reported as success (code 1) with no UI.
     * Otherwise the interactive login starts, and its result arrives in onActivityResult under
     * request code ConfigUtils.REQUEST_EVENT_LINE_CODE.
     */
    public static void DoLineLogin(){

        // Called outside the try, so it needs lineApiClient from initLineSdk; a failed
        // verification skips the reuse branch and falls through to the login screen.
        LineApiResponse<LineCredential> apiResponse = lineApiClient.verifyToken();
        try {
            if (apiResponse.isSuccess()) {
				// If reading the token or profile throws after a successful verification, the
				// catch below logs it and the interactive login runs instead.
				LineApiResponse<LineAccessToken> tokenResponse = lineApiClient.getCurrentAccessToken();
				LineAccessToken response = tokenResponse.getResponseData();
				String strToken = response.getTokenString();
				LineApiResponse<LineProfile> profileResponse = lineApiClient.getProfile();
				LineProfile response2 = profileResponse.getResponseData();
				String strMid = response2.getUserId();
				System.out.println("Line login Local onSuccess! userId="+strMid+",token length="+strToken.length());
	            // Same callback and code 1 as a successful interactive login, so the native side
	            // gets the same shape of result from both paths.
	            AndroidApi.nativeCallBackLineAuthReult(1,strMid,strToken);
	            return;
			}
		}
		catch (Exception e) {
			Log.e("ERROR LINE", e.toString());
		}

		try {
            // The request code must match the check in onActivityResult. Only the profile scope is
            // requested.
            Intent loginIntent = LineLoginApi.getLoginIntent(m_mainActivity, ChannelID,
                    new LineAuthenticationParams.Builder()
                            .scopes(Arrays.asList(Scope.PROFILE))
                            .build());
            m_mainActivity.startActivityForResult(loginIntent, ConfigUtils.REQUEST_EVENT_LINE_CODE);
        } catch (Exception e) {
            Log.e("ERROR", e.toString());
        }
    }

	public static void DoLineLoginOut(){
		// Clears the stored login through the SDK; no result is sent to the native side.
		lineApiClient.logout();
	}
    /**
     * Only request code ConfigUtils.REQUEST_EVENT_LINE_CODE is handled. Every result goes to nativeCallBackLineAuthReult: 1 with
     * the user id and token, or 0 with the same fixed message in both string slots.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		if( requestCode!=ConfigUtils.REQUEST_EVENT_LINE_CODE ){
			Log.e("ERROR", "Unsupported Request");
			return;
		}
		// data is the Intent returned by LINE's login Activity; the SDK turns it into a result
		// whose response code picks the branch below.
		LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);
        switch (result.getResponseCode()) {
            case SUCCESS:
                String strToken = result.getLineCredential().getAccessToken().getTokenString();
                String strMid = result.getLineProfile().getUserId();
                System.out.println("Line login onSuccess! userId="+strMid+",token length="+strToken.length());
                AndroidApi.nativeCallBackLineAuthReult(1,strMid,strToken);
                break;
            case CANCEL:
                System.out.println("line login onCancel!");
                AndroidApi.nativeCallBackLineAuthReult(0,"ยกเลิกการเข้าสู่ระบบ","ยกเลิกการเข้าสู่ระบบ");
                System.out.println("line login end!");
                break;
            // Any other response code, such as a network or server error, lands here; the error
            // data is only printed.
            default:
                System.out.println("line login error!"+ result.getErrorData().toString());
                AndroidApi.nativeCallBackLineAuthReult(0,"ล็อกอินผิดพลาด ลองใหม่อีกครั้ง","ล็อกอินผิดพลาด ลองใหม่อีกครั้ง");
        }

    }

	/**
	 * Only content and contentUrl reach the message, each on its own line after a fixed prefix;
	 * title and imageUrl are ignored. The whole text is URL-encoded as UTF-8, so "a b\nc" becomes
	 * "a+b%0Ac".
	 */
	public static void DoLineShare(String title,String content,String contentUrl,String imageUrl){
        System.out.println("DoLineShare");
        try
        {
            System.out.println("DoLineShare222");
            String uriStr = "line://msg/text/" + URLEncoder.encode( ("กดที่ลิงค์เพื่อดาวน์โหลดเกม มาเล่นกันเถอะ\n"+content+"\n"+contentUrl), "UTF-8");
            Uri uri = Uri.parse(uriStr);
            m_mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void DoLineShareAddFriend(String lineId){
        System.out.println("DoLineShareAddFriend");
        try
        {
            // lineId is appended to the URL as given, without encoding.
            String uriStr = "https://line.me/R/home/public/profile?id=" + lineId;
            Uri uri = Uri.parse(uriStr);
            m_mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void DoLineSharePersonInfo(String lineId){
        System.out.println("DoLineSharePersonInfo");
        try
        {
            // Opens LINE's profile page for lineId rather than the public-account home used by
            // DoLineShareAddFriend.
            String uriStr = "https://line.me/ti/p/" + lineId;
            Uri uri = Uri.parse(uriStr);
            m_mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Only the file name of imgPath is kept, and it is looked up in the app's internal files
     * directory: "/x/y/shot.png" resolves to "<filesDir>/shot.png". The same File is returned
     * whether or not it exists; the check only changes the logging.
     */
    private static File GetShareImageFile(String imgPath) throws IOException {
        File file = new File(imgPath);
        String imgName = file.getName();
        // getCanonicalPath can throw IOException, which propagates to the caller.
        String imgDirPath = m_mainActivity.getFilesDir().getCanonicalPath() + "/" + imgName;
        File imgFile = new File(imgDirPath);
        if(imgFile.exists()){
            Log.d("GetShareImageFile","file["+imgName+"] exist!");
            return imgFile;
        }
        Log.d("GetShareImageFile", imgPath);
        Log.d("GetShareImageFile", imgDirPath);
        return imgFile;
    }

	public static void DoLineSharePhoto(String imgPath){
		System.out.println("DoLineSharePhoto");
		try
		{
            System.out.println("DoLineSharePhoto 22222");
            File file = null;
            try {
                // If the lookup throws, file stays null and the next line throws a
                // NullPointerException, which the outer catch prints, so no share starts.
                file = GetShareImageFile(imgPath);
            } catch (IOException e) {
                e.printStackTrace();
            }

			Log.d("GameShare", file.getAbsolutePath());
            // FileProviderUtils turns the private internal file into a content Uri, because other
            // apps cannot read the files directory by path; FLAG_GRANT_READ_URI_PERMISSION below
            // gives the receiving app read access to that Uri.
            Uri contentUri = FileProviderUtils.getUriForFile(m_mainActivity, file);

			Intent shareIntent = new Intent();

			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
			shareIntent.setType("image/*");
			shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
			shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			// No package is set on the intent, so the system offers any app that accepts image
			// sends, not only LINE.
			m_mainActivity.startActivity(shareIntent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed; that is
	 * caught and yields false, as do null or empty names.
	 */
	private static boolean checkAppInstalled(String packagename) {
		if ((packagename == null) || packagename.isEmpty()) {
			return false;
		}
		try {
			PackageInfo info = m_mainActivity.getPackageManager().getPackageInfo(packagename, 0);
			if (info != null) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
