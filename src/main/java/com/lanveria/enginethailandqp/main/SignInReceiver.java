/*
 * Posts a reminder notification when a SIGN_TIMER or NEWUSER_TIMER broadcast arrives, unless a
 * flag in the app's private preferences says the reminder is no longer needed. onReceive registers
 * the notification channel first, then reads the flag for the incoming action and calls onNotify
 * only while that flag is 0. onNotify picks the text from the action and builds a notification
 * that opens Game when tapped. Both actions post under id 887, so a newer reminder replaces an
 * older one that is still shown.
 */
package com.lanveria.enginethailandqp.main;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class SignInReceiver extends BroadcastReceiver {

    /**
     * Reassigned on every onNotify call, so no state carries over between broadcasts.
     */
    private NotificationManager manager;

    public static final String CHANNEL_NEWCOMER_ID = "BY_NEWCOMER";

    /**
     * Runs on every broadcast; registering the same channel id again keeps one channel, so
     * repeated calls do not create duplicates.
     */
    private void createNotificationChannel(Context context) {
        //通知渠道仅在Android 8及以上需要创建
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        CharSequence name = context.getString(R.string.notification_channel_newcomer_name);
        String descriptionText = context.getString(R.string.notification_channel_newcomer_desc);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        NotificationChannel channel = new NotificationChannel(CHANNEL_NEWCOMER_ID, name, importance);
        channel.setDescription(descriptionText);

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        createNotificationChannel(context);

        // An unset "signstate" reads as 0, so the sign-in reminder keeps showing until some other
        // code stores a nonzero value there.
        if (intent.getAction().equals("SIGN_TIMER")) {
            SharedPreferences preferences = context.getSharedPreferences("SignInFlag", Context.MODE_PRIVATE);
            int flag = preferences.getInt("signstate", 0);
            if (flag == 0)
                onNotify(context, intent);
        }

        // Uses its own preference file and key, so the newcomer flag and the sign-in flag change
        // independently.
        if (intent.getAction().equals("NEWUSER_TIMER")) {
            SharedPreferences preferences = context.getSharedPreferences("NewUserFlag", Context.MODE_PRIVATE);
            int flag = preferences.getInt("NewUserFlag", 0);
            if (flag == 0)
                onNotify(context, intent);
        }
    }

    public void onNotify(Context context, Intent intent) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent gameIntent = new Intent(context, Game.class);
        int flag;
        // Android 12 and later reject a PendingIntent without an explicit mutability flag, so
        // FLAG_IMMUTABLE is added only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            flag = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        PendingIntent pi = PendingIntent.getActivity(context, 0, gameIntent, flag);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_NEWCOMER_ID);

        String action = intent.getAction();

        String content;
        // Every action other than NEWUSER_TIMER, including SIGN_TIMER, gets the login-reward text.
        if (action.equals("NEWUSER_TIMER")) {
            content = "ของขวัญต้อนรับรออยู่น้า~";
        } else {
            content = "รางวัลล็อกอินรออยู่น้า~";
        }

        builder.setContentTitle("Happy Poker")
                .setSmallIcon(R.drawable.icon)
                .setContentText(content)
                .setContentIntent(pi)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);
        manager.notify(887, builder.build());
    }
}
