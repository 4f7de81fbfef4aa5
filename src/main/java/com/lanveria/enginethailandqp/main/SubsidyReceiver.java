/*
 * Posts an emergency-coin notification when a SUBSIDY_TIMER broadcast arrives; it has no
 * preference check, so each such broadcast shows it. The channel is registered before the action
 * is checked, and tapping the notification opens Game. Id 888 differs from the sign-in reminder's
 * 887, so both can be shown together while repeated subsidy notices replace one another.
 */
package com.lanveria.enginethailandqp.main;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class SubsidyReceiver extends BroadcastReceiver {

    private NotificationManager manager;

    /**
     * Separate channel id from the newcomer channel, so users can mute subsidy notices on their
     * own.
     */
    public static final String CHANNEL_BANKRUPT_ID = "BY_BANKRUPT";

    private void createNotificationChannel(Context context) {
        //通知渠道仅在Android 8及以上需要创建
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        CharSequence name = context.getString(R.string.notification_channel_bankrupt_name);
        String descriptionText = context.getString(R.string.notification_channel_bankrupt_desc);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        NotificationChannel channel = new NotificationChannel(CHANNEL_BANKRUPT_ID, name, importance);
        channel.setDescription(descriptionText);

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        createNotificationChannel(context);

        // Any other action leaves the receiver after only registering the channel.
        if (intent.getAction().equals("SUBSIDY_TIMER")) {
            manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent gameIntent = new Intent(context, Game.class);
            int flag;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            } else {
                flag = PendingIntent.FLAG_UPDATE_CURRENT;
            }

            // Same request code 0 and target as in SignInReceiver; with FLAG_UPDATE_CURRENT both
            // resolve to one shared PendingIntent that simply opens Game.
            PendingIntent pi = PendingIntent.getActivity(context, 0, gameIntent, flag);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_BANKRUPT_ID);
            builder.setContentTitle("Happy Poker")
                    .setSmallIcon(R.drawable.icon)
                    .setContentText("ปู๊น ปู๊น! เหรียญฉุกเฉินมาแล้ว! เข้ามารับได้เลย~")
                    .setContentIntent(pi)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true);

            // Reusing 888 makes a new subsidy notice replace one still on screen rather than
            // stack.
            manager.notify(888, builder.build());
        }
    }
}
