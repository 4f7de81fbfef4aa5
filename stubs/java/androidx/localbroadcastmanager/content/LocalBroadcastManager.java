package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for androidx.localbroadcastmanager's LocalBroadcastManager: broadcasts inside this process.
 * sendBroadcast matches the intent against the registered filters at once and delivers it to each
 * matching receiver later, on the main thread, as the real one does.
 */
public class LocalBroadcastManager {
	private static LocalBroadcastManager sInstance;

	private final Context mAppContext;
	private final Handler mHandler;
	private final List<Registration> mRegistrations = new ArrayList<>();

	private static class Registration {
		final BroadcastReceiver receiver;
		final IntentFilter filter;

		Registration(BroadcastReceiver receiver, IntentFilter filter) {
			this.receiver = receiver;
			this.filter = filter;
		}
	}

	public static LocalBroadcastManager getInstance(Context context) {
		synchronized (LocalBroadcastManager.class) {
			if (sInstance == null) {
				sInstance = new LocalBroadcastManager(context.getApplicationContext());
			}
			return sInstance;
		}
	}

	private LocalBroadcastManager(Context context) {
		mAppContext = context;
		mHandler = new Handler(Looper.getMainLooper());
	}

	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		synchronized (mRegistrations) {
			mRegistrations.add(new Registration(receiver, filter));
		}
	}

	public void unregisterReceiver(BroadcastReceiver receiver) {
		synchronized (mRegistrations) {
			for (int i = mRegistrations.size() - 1; i >= 0; i--) {
				if (mRegistrations.get(i).receiver == receiver) {
					mRegistrations.remove(i);
				}
			}
		}
	}

	/** Returns whether any registered receiver matched the intent. */
	public boolean sendBroadcast(final Intent intent) {
		final List<BroadcastReceiver> targets = new ArrayList<>();
		synchronized (mRegistrations) {
			String type = intent.resolveTypeIfNeeded(mAppContext.getContentResolver());
			for (Registration r : mRegistrations) {
				// A receiver registered under several matching filters gets the intent once here,
				// while AndroidX keeps each registration apart and delivers once per matching
				// filter.
				if (r.filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
						intent.getCategories(), "LocalBroadcastManager") >= 0 && !targets.contains(r.receiver)) {
					targets.add(r.receiver);
				}
			}
		}
		if (targets.isEmpty()) {
			return false;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Receivers unregistered after sendBroadcast still get the intent here, while
				// AndroidX skips them.
				for (BroadcastReceiver receiver : targets) {
					receiver.onReceive(mAppContext, intent);
				}
			}
		});
		return true;
	}
}
