/*
 * Receives Firebase Cloud Messaging pushes and new registration tokens, and turns each incoming
 * message into a system notification that reopens MainView. onMessageReceived logs the payload,
 * wraps it in a NotificationData and hands it to showNotification. That method copies the data
 * into the launch Intent's extras, so MainView can rebuild it from those extras.
 * initNotificationChannels must run before the first notification on Android 8.0 and later,
 * because every notification is posted on the channel id "default". The static counter
 * notificationId is shared by every message this process receives.
 */
package com.galviNix.utilityPackage.notificationClasses;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.galviNix.homeClasses.AppData;
import com.galviNix.homeClasses.MainView;
import com.galviNix.utilityPackage.baseApplication.ActivityBase;
import com.galvinix.campingtallinucci.R;

public class FCMListener extends FirebaseMessagingService {

    public static final String NOTIFICATION_CHANNEL_NAME = "default";
    /**
     * Set only by initNotificationChannels on Android 8.0 and later; until that call it stays
     * null.
     */
    protected static NotificationChannel channel;

    /**
     * Serves as both the notification id and the PendingIntent request code. Each message
     * therefore gets its own notification and its own PendingIntent, and one tap cannot open
     * another message's extras.
     */
    private static int notificationId = 0;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage.getNotification() != null) {
            ActivityBase.log("NOTIF. Title: " + remoteMessage.getNotification().getTitle());
            ActivityBase.log("NOTIF. Body: " + remoteMessage.getNotification().getBody());
        }
        if (remoteMessage.getData().size() > 0) {
            ActivityBase.log("NOTIF. Data: " + remoteMessage.getData());
        }
        // The notification is shown whatever the payload holds. Missing keys fall back to
        // NotificationData defaults, and its validity is not checked here.
        NotificationData notificationData = new NotificationData(remoteMessage);
        showNotification(notificationData);
    }

    @Override
    public void onNewToken(String token) {
        // Firebase hands each new registration token here; MainView sends it on at its next start.
        ActivityBase.log("NOTIF. Token: " + token);
        AppData.storePushId(token, this);
    }

    private void showNotification(NotificationData notificationData) {

        Intent intent = new Intent(this, MainView.class);
        // With CLEAR_TOP and SINGLE_TOP, a MainView already at the top of the task is reused and
        // gets the new Intent, rather than a second copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationData.putExtra(intent);
        // FLAG_ONE_SHOT lets the PendingIntent fire once. The per-message request code keeps it
        // separate from the PendingIntents of earlier notifications.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notifBuilder =
                new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_NAME)
                        .setSmallIcon(R.drawable.ic_launcher_white)
                        .setContentTitle(notificationData.getTitle())
                        .setContentText(notificationData.getMessage())
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                ;

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(notificationId, notifBuilder.build());
        } else {
            ActivityBase.log("NOTIF. ERROR: cannot create notificiation since manager in null");
        }
        // The counter advances even when no manager was found. For example, after id 5 the next
        // message uses 6, and the counter returns to 0 once it reaches Integer.MAX_VALUE.
        notificationId++;
        if (notificationId >= Integer.MAX_VALUE) {
            notificationId = 0;
        }
    }

    /**
     * Below API 26 channels do not exist and the builder's channel id is ignored, so the method
     * returns at once.
     */
    public static void initNotificationChannels(Context context) {

        // do nothing for pre Android 8.0 devices (version lower than 26 or O)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        channel = new NotificationChannel(NOTIFICATION_CHANNEL_NAME, "Channel name", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Channel description");
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        } else {
            ActivityBase.log("NOTIF. ERROR: cannot create channel since manager in null");
        }
    }
}
