/*
 * Receives Firebase Cloud Messaging pushes and shows data messages carrying an img_only key as
 * custom-layout notifications; any other message goes to the base class. onCreate registers the
 * normal_channel channel that these notifications are built for, so it exists before
 * notifyCustomMessage posts. The data map sets the tap target's extras, the notification id,
 * whether the expanded layout is used and whether a remote image is loaded into a layout, which
 * reposts the notification.
 */
package com.calvanor.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.calvanor.common.AndroidApi;
import com.calvanor.common.RTools;
import com.calvanor.lobby.lobby;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.Picasso;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs each time the service is created; creating a channel whose id already exists only
        // updates its name and description.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        System.out.println(" MyFirebaseMessagingService onCreate");
        createNotificationChannel(notificationManager);

    }
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        System.out.println("onMessageReceived"+remoteMessage.getData());

        try
        {
            Log.d(TAG, "From: " + remoteMessage.getFrom());
            Log.d(TAG, "data: " + remoteMessage.getData());

            if (remoteMessage.getNotification() != null) {
                Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            }
        }
        catch(Exception e)
        {
            Log.e(TAG ,e.getMessage(), e);
        }

        System.out.println("onMessageReceived"+remoteMessage.getData());
        // Example: data {img_only, big_img, img_url, push_id=7} goes to notifyCustomMessage, uses
        // the expanded layout, loads the image into it and posts as id 7.
        if(remoteMessage.getData()!=null && remoteMessage.getData().containsKey("img_only")) {
            notifyCustomMessage(remoteMessage);
        }else{
            super.onMessageReceived(remoteMessage);
        }

    }

    @Override
    public void onDeletedMessages() {
        Log.d(TAG ,"onDeletedMessages！");
        super.onDeletedMessages();
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG ,"Refreshed token: " + token);

        System.out.println("fireBase onNewToken="+token);
    }

    private void sendRegistrationToServer(String token) {
        try {
            AndroidApi.nativeCallBackFireBaseMessaging(token, 0);

        }catch (Exception e){
            Log.e("ERROR", e.toString());
        }
    }



    private void notifyCustomMessage(RemoteMessage remoteMessage) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, lobby.class);
        Map<String, String> data = remoteMessage.getData();
        // Every data entry becomes a string extra for lobby. The PendingIntent after the loop uses
        // request code 0 with FLAG_UPDATE_CURRENT, so these notifications share one PendingIntent
        // whose extras become the newest message's; FLAG_IMMUTABLE is added on Android 12 and
        // later, which require a mutability flag.
        for (String key : data.keySet()) {
            intent.putExtra(key, data.get(key));
        }        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
        Context context = getApplicationContext();
        String pkg = context.getPackageName();
        System.out.println("onMessageReceived pkg"+pkg);
        // The layouts, and below the icon and view ids, are looked up by resource name through
        // RTools.
        final RemoteViews smallView = new RemoteViews(pkg, RTools.getLayout(context, "pushview"));
        final RemoteViews bigView = new RemoteViews(pkg, RTools.getLayout(context, "pushview_big"));

        int iBigFlag = 0;
        if(remoteMessage.getData().containsKey("big_img")) {
            iBigFlag = 1;
        }
        System.out.println("onMessageReceived iBigFlag"+iBigFlag);
        // The channel id must match the one created in createNotificationChannel for the
        // notification to appear on Android O and later. The later setDefaults(DEFAULT_ALL)
        // replaces the earlier setDefaults value.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "normal_channel")
                .setSmallIcon(RTools.getDrawable(context, "lobby32")) // 必须的图标

                .setDefaults(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true) // 点击后是否自动消失
                .setContentIntent(pendingIntent)
                .setPriority(4)
                .setDefaults( Notification.DEFAULT_ALL );

        final int iFlag = iBigFlag;
        // Built before any image loads; this one Notification object is posted now and later by
        // Picasso, so the views set on it below are what both postings show.
        final Notification notification = builder.build();
        // The custom views are put onto the built Notification directly, replacing the builder's
        // content view; the big layout is the expanded view.
        notification.contentView = smallView;
        if(iBigFlag > 0) {
            notification.bigContentView = bigView;
        }

        String pushIdStr = remoteMessage.getData().get("push_id");
        System.out.println("onMessageReceived pushIdStr"+pushIdStr);
        int notifyID = 1;
        if (pushIdStr != null && !pushIdStr.isEmpty()) {
            // A push_id that is not a decimal integer makes parseInt throw NumberFormatException
            // and nothing is posted. Messages with the same id replace one another, including all
            // those without push_id, which share id 1.
            notifyID = Integer.parseInt(pushIdStr);
        }

        if (remoteMessage.getData().containsKey("img_url")) {
            String imageUrl = remoteMessage.getData().get("img_url");
            try {
                Handler handler = new Handler(Looper.getMainLooper());
                int finalNotifyID = notifyID;
                // Picasso's into must be called on the main thread while onMessageReceived runs
                // off it, hence the post. Picasso loads the image into push_bg_big or push_bg of
                // the chosen layout and reposts notification under finalNotifyID when it arrives.
                handler.post(() -> {
                    if(iFlag > 0) {
                        Picasso.get()
                                .load(imageUrl)
                                .into(bigView, RTools.getID(context, "push_bg_big"), finalNotifyID, notification);
                    }else {
                        Picasso.get()
                                .load(imageUrl)
                                .into(smallView, RTools.getID(context, "push_bg"), finalNotifyID, notification);
                    }
                    // Posts at once without the image; Picasso's later repost updates this same
                    // notification id.
                    notificationManager.notify(finalNotifyID, notification);
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            notificationManager.notify(notifyID, notification);
        }

    }


    private void createNotificationChannel(NotificationManager notificationManager){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            String channelId = "normal_channel";
            String channelName = "Normal Channel";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription("This is a normal notification channel");
            channel.enableVibration(true);
            // Durations in milliseconds, alternating wait and vibrate, starting with a wait.
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationManager.createNotificationChannel(channel);
        }
    }


}
