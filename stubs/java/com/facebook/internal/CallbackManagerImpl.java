package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK's CallbackManagerImpl: the callbacks registered on one
 * CallbackManager, by request code. In the real SDK a login or share outcome comes back as an
 * activity result, which reaches the callbacks of every CallbackManager the app hands it to. The
 * stand-ins start no Facebook activity: they answer the callbacks registered under their request code
 * on every CallbackManager still alive (see callbacksFor), and onActivityResult has nothing to do.
 */
public final class CallbackManagerImpl implements CallbackManager {
	/** Weak, so that a finished activity's CallbackManager (and through it the activity) can go. */
	private static final List<WeakReference<CallbackManagerImpl>> sManagers = new ArrayList<>();

	private final Map<Integer, Object> mCallbacks = new HashMap<>();

	public CallbackManagerImpl() {
		synchronized (sManagers) {
			sManagers.add(new WeakReference<>(this));
		}
	}

	public synchronized void registerCallback(int requestCode, Object callback) {
		mCallbacks.put(requestCode, callback);
	}

	/** The callbacks registered under requestCode on every live CallbackManager. */
	public static List<Object> callbacksFor(int requestCode) {
		List<Object> callbacks = new ArrayList<>();
		synchronized (sManagers) {
			for (Iterator<WeakReference<CallbackManagerImpl>> it = sManagers.iterator(); it.hasNext(); ) {
				CallbackManagerImpl manager = it.next().get();
				if (manager == null) {
					it.remove();
					continue;
				}
				synchronized (manager) {
					Object callback = manager.mCallbacks.get(requestCode);
					if (callback != null) {
						callbacks.add(callback);
					}
				}
			}
		}
		return callbacks;
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
