/*
 * Wraps the Facebook SDK for an Android host. It keeps one activity and one callback manager in
 * static fields, logs the user in, asks the Graph API for friend lists, and opens share and
 * game-request dialogs. Callers first call initFacebookSdk, then setFacebookRegCallback, and must
 * forward each onActivityResult here so the shared callback manager can route login and dialog
 * results to the registered callbacks. Login outcomes go back through
 * AndroidApi.nativeCallBackFBAuthReult with 1 for success or 0 otherwise, and link or photo share
 * outcomes go through nativeSendShareLogByPlatformType with 1, 0 or -1. The dialogs are built
 * lazily and reused until setFacebookRegCallback clears them.
 */
package com.calvanor.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.calvanor.common.AndroidApi;
import com.calvanor.common.AndroidShare;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookSdkLogic {
    private static final String TAG="FacebookSdkLogic ";
    /**
     * Activity the dialogs are built on. It is set by initFacebookSdk and is null until then, in
     * which case the dialog init methods build nothing.
     */
    private static Activity m_mainActivity = null;
    /**
     * Token from the last login that finished through the registered callback; loginFacebook and
     * the Graph queries read AccessToken.getCurrentAccessToken() instead.
     */
    private static AccessToken accessToken;
    /**
     * Shared by the login, share and game-request callbacks. It is null until
     * setFacebookRegCallback runs, and until then onActivityResult drops results.
     */
    private static CallbackManager callbackManager;
    private static ShareDialog shareDialog;
    private static GameRequestDialog gameRequestDialog;
    /**
     * Read permissions asked for when loginFacebook has to start a fresh login.
     */
    private static final String[] PERMISSION = new String[] {"public_profile", "user_friends"};

    /**
     * Stores the activity first so later dialog builders have it; the isInitialized guard means
     * the SDK is initialized at most once per process.
     */
    public static void initFacebookSdk(Activity activity){
        m_mainActivity = activity;
        if(!FacebookSdk.isInitialized())
            FacebookSdk.sdkInitialize(m_mainActivity.getApplicationContext());
    }

    public static void setFacebookRegCallback()
    {
        // A new callback manager is created on every call, and the dialogs are built again on it
        // and on the current activity.
        callbackManager = CallbackManager.Factory.create();
        // Clearing is required because the two init methods only build when the field is null;
        // otherwise the dialogs would stay bound to the old callback manager, whose results no
        // longer arrive through onActivityResult.
        shareDialog = null;
        gameRequestDialog = null;
        // LoginManager is shared, so each call registers this callback on the newly created
        // manager, and login results reach it only through onActivityResult.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        accessToken = loginResult.getAccessToken();
                        // Asks the SDK to load the profile for the new token; the native callback
                        // below does not wait for it.
                        Profile.fetchProfileForCurrentAccessToken();
                        String userId = accessToken.getUserId();
                        String token = accessToken.getToken();
                        Set<String> permissions = loginResult.getRecentlyGrantedPermissions();
                        for (String permission : permissions) {
                        }
                        downloadFacebookPicture(userId);
                        // Status 1 plus the user id and token string, the same shape loginFacebook
                        // sends for a cached valid token.
                        AndroidApi.nativeCallBackFBAuthReult(1, userId, token);
                    }

                    @Override
                    public void onCancel() {
                        System.out.println("login onCancel!");
                        // Status 0 tells the native side the login did not succeed; a fixed
                        // message string takes the place of both the id and the token.
                        AndroidApi.nativeCallBackFBAuthReult(0, "ยกเลิกการเข้าสู่ระบบ", "ยกเลิกการเข้าสู่ระบบ");
                        System.out.println("login end!");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        System.out.println("login onError! exception="+exception.toString());
                        // Logging out clears the current token, so the next loginFacebook starts a
                        // fresh login instead of taking the early return.
                        if (exception instanceof FacebookAuthorizationException) {
                            LoginManager.getInstance().logOut();
                        }
                        AndroidApi.nativeCallBackFBAuthReult(0, "ล็อกอินผิดพลาด ลองใหม่อีกครั้ง", "ล็อกอินผิดพลาด ลองใหม่อีกครั้ง");
                    }
                });

        initShareDialog(m_mainActivity);
        initGameRequestDialog(m_mainActivity);
    }

    public static void initShareDialog(Activity activity) {
        // Builds at most once per callback manager, needing a non-null activity, no existing
        // dialog and an initialized SDK. The argument is only checked for null; the dialog itself
        // is built on m_mainActivity.
        if(activity != null && shareDialog==null && com.facebook.FacebookSdk.isInitialized()) {
            shareDialog = new ShareDialog(m_mainActivity);
            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    System.out.println("share onSuccess!");
                    // The share type and pass-through parameter are read from AndroidShare's
                    // static fields when the result arrives, not when the dialog was opened.
                    AndroidApi.nativeSendShareLogByPlatformType(AndroidShare.iShareType,1, AndroidShare.strStaticTransParam);
                }

                @Override
                public void onCancel() {
                    System.out.println("share onCancel!");
                    // 0 marks a cancelled share; errors below report -1.
                    AndroidApi.nativeSendShareLogByPlatformType(AndroidShare.iShareType,0, AndroidShare.strStaticTransParam);
                }

                @Override
                public void onError(FacebookException error) {
                    System.out.println("share onError! error="+error.toString());
                    AndroidApi.nativeSendShareLogByPlatformType(AndroidShare.iShareType,-1, AndroidShare.strStaticTransParam);
                }
            });
        }
    }

    public static void initGameRequestDialog(Activity activity) {
        // Same guards as initShareDialog; gameRequest depends on the field staying null when the
        // SDK or activity is missing.
        if(activity != null && gameRequestDialog==null && com.facebook.FacebookSdk.isInitialized()) {

            gameRequestDialog= new GameRequestDialog(m_mainActivity);
            gameRequestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
                public void onSuccess(GameRequestDialog.Result result)
                {
                    String id = result.getRequestId();
                    Log.d(TAG, "FacebookSdk RequestId:" + id);

                    List<String> ids=result.getRequestRecipients();
                    String FriendIDAll = "";
                    // Appends a comma after each recipient id, so ids a and b give "a,b," and no
                    // recipients give an empty string, which is then sent as the share parameter.
                    for(int i=0;i<ids.size();i++) {
                        Log.d(TAG, "FacebookSdk Invite fb id:" + ids.get(i));
                        FriendIDAll += ids.get(i) + ",";
                    }

                    Log.d(TAG, "FacebookSdk FriendIDAll:" + FriendIDAll);

                    AndroidApi.nativeSendShareLogByPlatformType(AndroidShare.iShareType, 1, FriendIDAll);

                }

                public void onCancel()
                {

                }

                public void onError(FacebookException error)
                {

                }
            });

        }
    }

    /**
     * Must be called from the host activity's onActivityResult; the manager routes the result to
     * the login, share or game-request callback that matches it.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data){
        if(callbackManager != null)
            callbackManager.onActivityResult(requestCode, resultCode, data);
    }
    public static void loginFacebook() {
        System.out.println("loginFacebook");
        // if token is still valid just proceed as if user clicked the login button
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null && !accessToken.isExpired()) {
            String userId = accessToken.getUserId();
            String token = accessToken.getToken();
            downloadFacebookPicture(userId);
            AndroidApi.nativeCallBackFBAuthReult(1, userId, token);
            return;
        }

        // Only reached when there is no current token or it has expired.
        LoginManager loginManager = LoginManager.getInstance();

        loginManager.setDefaultAudience(loginManager.getDefaultAudience());
        loginManager.setLoginBehavior(loginManager.getLoginBehavior());
        // Opens login from AndroidApi.mainActivity rather than m_mainActivity; the result arrives
        // in the callback registered by setFacebookRegCallback.
        loginManager.logInWithReadPermissions(AndroidApi.mainActivity, Arrays.asList(PERMISSION));
        System.out.println("loginFacebook end");
    }
    public static void logOutFacebook(){
        System.out.println("logOutFacebook");
        LoginManager.getInstance().logOut();
    }

    /**
     * Checks the permissions recorded on the current token even if it has expired; with no token
     * it returns false.
     */
    public static boolean hasFacebookPermission(String permission) {
        boolean hasPermission = false;

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            Set<String> permissions = accessToken.getPermissions();
            return permissions.contains(permission);
        }

        return hasPermission;
    }
    /**
     * Unlike hasFacebookPermission, an expired token counts as logged out here.
     */
    public static boolean isFacebookLogin() {
        boolean isLoggedIn = false;

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null && !accessToken.isExpired()) {
            isLoggedIn = true;
        }
        return isLoggedIn;
    }
    public static void downloadFacebookPicture(final String userId)
    {
    }
    public static void getGameFriends(){
        // Sends the current token, whether it came from this login or a cached one. A missing body
        // or a missing data array skips the entry loop.
        GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(),"/me/friends", new GraphRequest.Callback(){
            @Override
            public void onCompleted(GraphResponse response) {
                System.out.println("getGameFriends() onCompleted!");
                JSONObject object = response.getJSONObject(); //获取返回的用户
                JSONArray arr = null;
                if (object != null) {
                    arr = object.optJSONArray("data");
                }
                // Each entry's id, name and picture url are read; the picture object comes from
                // the picture.width(128) field asked for below.
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject userObject = arr.optJSONObject(i);
                        String friendId = userObject.optString("id");
                        String friendName = userObject.optString("name");
                        JSONObject picture = userObject.optJSONObject("picture");
                        JSONObject data = picture.optJSONObject("data");
                        String url = data.optString("url");
                    }
                }
                // Paging is only logged; no further page is requested.
                JSONObject paging = null;
                if(object != null){
                    paging = object.optJSONObject("paging");
                }
                if(paging != null){
                    Log.d(TAG, "getGameFriends() paging=" + paging.toString());
                }
            }
        });
        // The fields are set after the callback is attached and before executeAsync, which sends
        // the request without blocking the caller and calls onCompleted later.
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,picture.width(128)");
        request.setParameters(parameters);
        request.executeAsync();

    }
    public static void getNoGameFriends(){

        // Same flow as getGameFriends, against the invitable_friends edge with the current token.
        GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(),"/me/invitable_friends", new GraphRequest.Callback(){
            @Override
            public void onCompleted(GraphResponse response) {
                Log.d(TAG, "getNoGameFriends() onCompleted!");
                JSONObject object = response.getJSONObject(); //获取返回的用户
                JSONArray arr = null;
                if (object != null) {
                    arr = object.optJSONArray("data");
                }
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject userObject = arr.optJSONObject(i);
                        String friendId = userObject.optString("id");
                        String friendName = userObject.optString("name");
                        JSONObject picture = userObject.optJSONObject("picture");
                        JSONObject data = picture.optJSONObject("data");
                        String url = data.optString("url");
                    }
                }
                JSONObject paging = null;
                if(object != null){
                    paging = object.optJSONObject("paging");
                }
                if(paging != null) {
                    Log.d(TAG, "getNoGameFriends() paging=" + paging.toString());
                }
            }
        });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,picture.width(128)");
        request.setParameters(parameters);
        request.executeAsync();
    }
    public static void gameRequest(String title,String message){
        // Builds the dialog if needed and returns quietly when it still cannot be built.
        initGameRequestDialog(m_mainActivity);
        Log.d(TAG, "gameRequest() title="+title+",message="+message);
        if(gameRequestDialog == null){
            Log.d(TAG, "gameRequestDialog == null");
            return;
        }

        // The request is limited to friends who are not yet users of the app.
        GameRequestContent content = new GameRequestContent.Builder()
                .setMessage(message)
                .setTitle(title)
                .setFilters(GameRequestContent.Filters.APP_NON_USERS)
                .build();
        gameRequestDialog.show(content);
    }
    public static void shareDialog(String title,String content,String contentUrl,String imageUrl){
        initShareDialog(m_mainActivity);
        Log.d(TAG, "shareDialog() " +
                "title = "+ title +
                "content="+content+
                "contentUrl="+contentUrl+
                "imageUrl="+imageUrl);
        // Both this check and the canShow check below only log and return, so the caller gets no
        // result for a share that never opened.
        if(shareDialog == null){
            Log.d(TAG, "shareDialog == null");
            return;
        }
        //这行非常重要，注意检查,没有就属于没装facebook
        if(!ShareDialog.canShow(ShareLinkContent.class)){
            Log.d(TAG,"shareDialog() canShow = false");
            return;
        }
        Log.d(TAG, "shareDialog() 2222222");

        ShareLinkContent shareLinkContent = null;

        if(imageUrl.length()>4) {

            // The shared content carries only contentUrl, parsed as a Uri.
            shareLinkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(contentUrl))
                    .build();
            shareDialog.show(shareLinkContent);
        }else{
            shareLinkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(contentUrl))
                    .build();
            shareDialog.show(shareLinkContent);
        }
    }
    public static void sharePhoto(String imgPath){
        initShareDialog(m_mainActivity);
        Log.d(TAG, "sharePhoto()");
        if(shareDialog == null){
            Log.d(TAG, "shareDialog == null");
            return;
        }

        // Checks photo content specifically, which can fail even when link sharing in shareDialog
        // would pass.
        if(!ShareDialog.canShow(SharePhotoContent.class)){
            Log.d(TAG, "sharePhoto() Unable to share, please install facebook.");
            return;
        }
        Log.d(TAG,"sharePhoto() imgPath="+imgPath);
        try{
            File file = new File(imgPath);
            Bitmap mBitmap;
            // Reads the file through a file Uri and closes the stream before the dialog opens. Any
            // exception, such as a missing file, drops to the catch and no dialog is shown.
            try (InputStream in = AndroidApi.mainActivity.getContentResolver().openInputStream(Uri.fromFile(file))) {
                mBitmap = BitmapFactory.decodeStream(in);
            }

            SharePhoto photo = new SharePhoto.Builder()
                    .setBitmap(mBitmap)
                    .build();
            SharePhotoContent photoContent = new SharePhotoContent.Builder()
                    .addPhoto(photo)
                    .build();
            shareDialog.show(photoContent);
        }catch(Exception ex){
            Log.d(TAG,"sharePhoto() Exception="+ex.toString());

            ex.printStackTrace();
        }
    }

}
