/*
 * Only seven Builder setters and build exist here, each handed straight to the framework
 * Notification.Builder; AndroidX's NotificationCompat.Builder has many more.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * Stand-in for androidx.core's NotificationCompat: the Builder setters the project calls, handed on to
 * android.app.Notification.Builder (the channel id applies from Android 8 on, as in the real one).
 */
public class NotificationCompat {
	public static final int PRIORITY_DEFAULT = Notification.PRIORITY_DEFAULT;

	public static class Builder {
		private final Notification.Builder mBuilder;

		public Builder(Context context, String channelId) {
			if (Build.VERSION.SDK_INT >= 26) {
				mBuilder = new Notification.Builder(context, channelId);
			} else {
				mBuilder = new Notification.Builder(context);
			}
		}

		public Builder setContentTitle(CharSequence title) {
			mBuilder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			mBuilder.setContentText(text);
			return this;
		}

		public Builder setSmallIcon(int icon) {
			mBuilder.setSmallIcon(icon);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			mBuilder.setContentIntent(intent);
			return this;
		}

		public Builder setPriority(int priority) {
			mBuilder.setPriority(priority);
			return this;
		}

		public Builder setWhen(long when) {
			mBuilder.setWhen(when);
			return this;
		}

		public Builder setAutoCancel(boolean autoCancel) {
			mBuilder.setAutoCancel(autoCancel);
			return this;
		}

		public Notification build() {
			return mBuilder.build();
		}
	}
}
