/*
 * Exposes Android audio-manager operations as static calls and forwards audio-focus changes to a
 * Lua callback id. requestAudioFocus stores and retains a callback id, releasing any id it already
 * held, then registers the single shared listener. The listener posts each focus change to the
 * main thread and calls the held Lua id with the change code as a string. abandonAudioFocus
 * releases and clears the id before unregistering the same listener. Every other method fetches
 * the AudioManager from the device context on each call and passes its arguments straight through.
 */
package com.lanveria.engine.device;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;

import com.lanveria.engine.made.GhostLib;

public class AudioManagerWrapper {

	/**
	 * One shared listener instance, so abandonAudioFocus unregisters exactly the object that
	 * requestAudioFocus registered.
	 */
	private static final OnAudioFocusChangeListener listener = new OnAudioFocusChangeListener() {

		@Override
		public void onAudioFocusChange(final int focusChange) {
			Device.getInstance().run_in_main_thread(new Runnable() {

				@Override
				public void run() {
					// callbackId is read when the runnable runs on the main thread, not when focus
					// changed, so an event queued before abandonAudioFocus zeroed the id is
					// dropped.
					if (callbackId != 0) {
						GhostLib.callLuaIdWithArgs(callbackId, "" + focusChange);
					}
				}
			});
		}
	};

	/**
	 * Lua callback id for focus events; 0 means no id is held or retained.
	 */
	public static int callbackId = 0;

	public static AudioManager getAudioManager() {
		return (AudioManager) Device.getContext().getSystemService(Context.AUDIO_SERVICE);
	}

	public static int abandonAudioFocus() {
		AudioManager audioManager = getAudioManager();
		// Cleared before abandoning focus so any focus event still queued for the main thread
		// finds 0 and is ignored.
		if (callbackId != 0) {
			GhostLib.releaseLuaId(callbackId);
			callbackId = 0;
		}
		return audioManager.abandonAudioFocus(listener);
	}

	public static void adjustStreamVolume(int streamType, int direction,
			int flags) {
		getAudioManager().adjustStreamVolume(streamType, direction, flags);
	}

	public static void adjustSuggestedStreamVolume(int direction,
			int suggestedStreamType, int flags) {
		getAudioManager().adjustSuggestedStreamVolume(direction,
				suggestedStreamType, flags);
	}

	public static void adjustVolume(int direction, int flags) {
		getAudioManager().adjustVolume(direction, flags);
	}

	public static int getStreamMaxVolume(int streamType) {
		return getAudioManager().getStreamMaxVolume(streamType);
	}

	public static int getStreamVolume(int streamType) {
		return getAudioManager().getStreamVolume(streamType);
	}

	public static boolean isMicrophoneMute() {
		return getAudioManager().isMicrophoneMute();
	}

	public static boolean isMusicActive() {
		return getAudioManager().isMusicActive();
	}

	public static boolean isSpeakerphoneOn() {
		return getAudioManager().isSpeakerphoneOn();
	}

	/**
	 * The parameter shadows the static field, hence the qualified AudioManagerWrapper.callbackId
	 * below.
	 */
	public static int requestAudioFocus(int callbackId, int streamType, int durationHint) {
		AudioManager audioManager = getAudioManager();
		// Release the old id before overwriting it so each retained id is released once; calling
		// this twice in a row keeps only the second id.
		if (AudioManagerWrapper.callbackId != 0) {
			GhostLib.releaseLuaId(AudioManagerWrapper.callbackId);
		}
		AudioManagerWrapper.callbackId = callbackId;
		GhostLib.retainLuaId(callbackId);
		return audioManager.requestAudioFocus(listener, streamType, durationHint);
	}

	public static void setMicrophoneMute(boolean on) {
		getAudioManager().setMicrophoneMute(on);
	}

	public static void setSpeakerphoneOn(boolean on) {
		getAudioManager().setSpeakerphoneOn(on);
	}

	public static void setStreamMute(int streamType, boolean state) {
		getAudioManager().setStreamMute(streamType, state);
	}

	public static void setStreamVolume(int streamType, int index, int flags) {
		getAudioManager().setStreamVolume(streamType, index, flags);
	}
}
