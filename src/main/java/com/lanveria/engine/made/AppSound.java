/*
 * Holds all sound state in statics guarded by the class lock. Music is one MediaPlayer with the
 * path it was loaded from, and loading a different path releases the old player first. Effects use
 * a SoundPool created on first use. preloadEffect maps a path to a sound id, and the pool's load
 * listener records finished loads in sLoaded and wakes waiters. playEffect waits briefly for that
 * record, then plays and tracks the stream id so volume changes and stop-all can reach it. end
 * releases both players and clears every table.
 */
package com.lanveria.engine.made;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The engine's sound: one background music track (MediaPlayer) and short effects (SoundPool).
 * A path that starts with "/" is a file; any other path is an asset.
 */
public class AppSound {
	private static final String TAG = "AppSound";
	/**
	 * sMusic and sMusicPath are set together. A failed load leaves both null.
	 */
	private static MediaPlayer sMusic = null;
	private static String sMusicPath = null;
	/**
	 * Applied to each new player in createPlayer as well as to the current one.
	 */
	private static float sMusicVolume = 1.0f;

	private static SoundPool sPool = null;
	private static float sEffectVolume = 1.0f;
	/** path to sound id */
	private static final HashMap<String, Integer> sEffects = new HashMap<String, Integer>();
	/** sound ids loaded so far */
	private static final ArrayList<Integer> sLoaded = new ArrayList<Integer>();
	/** stream ids that play now */
	private static final ArrayList<Integer> sStreams = new ArrayList<Integer>();

	private static Context context() {
		return AppActivity.getInstance();
	}

	private static MediaPlayer createPlayer(String path) {
		MediaPlayer player = new MediaPlayer();
		try {
			if (path.startsWith("/")) {
				player.setDataSource(path);
			} else {
				AssetFileDescriptor fd = context().getAssets().openFd(path);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// The descriptor can be closed once the player has its data source. prepare is
				// synchronous, so the caller blocks until the track is ready.
				fd.close();
			}
			player.prepare();
			player.setVolume(sMusicVolume, sMusicVolume);
			return player;
		} catch (Exception e) {
			android.util.Log.e(TAG, "music " + path + ": " + e);
			// A failed player is released here. Callers see null and clear the stored path.
			player.release();
			return null;
		}
	}

	public static synchronized void preloadMusic(String path) {
		// When the same path is already loaded the player is kept, so playMusic only rewinds it. A
		// null path changes nothing.
		if (path == null || path.equals(sMusicPath) && sMusic != null) {
			return;
		}
		// Any other path frees the current track before loading the new one.
		stopMusic(true);
		sMusic = createPlayer(path);
		sMusicPath = sMusic == null ? null : path;
	}

	public static synchronized void playMusic(String path, boolean isLoop) {
		preloadMusic(path);
		if (sMusic != null) {
			sMusic.setLooping(isLoop);
			// Playback always starts from the beginning, even for a track that was paused midway.
			sMusic.seekTo(0);
			sMusic.start();
		}
	}

	/**
	 * release also frees the track, so the next play loads it again.
	 */
	public static synchronized void stopMusic(boolean release) {
		if (sMusic == null) {
			return;
		}
		if (release) {
			sMusic.release();
			sMusic = null;
			sMusicPath = null;
		} else {
			// Stopping without release pauses and rewinds, keeping the track loaded for the next
			// play.
			sMusic.pause();
			sMusic.seekTo(0);
		}
	}

	public static synchronized void pauseMusic() {
		if (sMusic != null && sMusic.isPlaying()) {
			sMusic.pause();
		}
	}

	public static synchronized void resumeMusic() {
		if (sMusic != null && !sMusic.isPlaying()) {
			sMusic.start();
		}
	}

	public static synchronized void rewindMusic() {
		if (sMusic != null) {
			sMusic.seekTo(0);
			sMusic.start();
		}
	}

	public static synchronized boolean isMusicPlaying() {
		return sMusic != null && sMusic.isPlaying();
	}

	public static synchronized float getMusicVolume() {
		return sMusicVolume;
	}

	public static synchronized void setMusicVolume(float volume) {
		// The volume is clamped to 0..1, so 1.5 becomes 1 and -0.2 becomes 0.
		sMusicVolume = Math.max(0f, Math.min(1f, volume));
		if (sMusic != null) {
			sMusic.setVolume(sMusicVolume, sMusicVolume);
		}
	}

	private static SoundPool pool() {
		if (sPool == null) {
			// The pool plays at most 8 streams at once.
			sPool = new SoundPool.Builder().setMaxStreams(8).setAudioAttributes(new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
			sPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
					// The listener runs on another thread, so it takes the same class lock as the
					// synchronized methods. notifyAll wakes playEffect on a failed load too, but
					// the id is not in sLoaded, so the loop waits on until its deadline.
					synchronized (AppSound.class) {
						if (status == 0) {
							sLoaded.add(sampleId);
						}
						AppSound.class.notifyAll();
					}
				}
			});
		}
		return sPool;
	}

	public static synchronized void preloadEffect(String path) {
		if (path == null || sEffects.containsKey(path)) {
			return;
		}
		// A soundId left at 0 means the load failed. It is not recorded, so a later call tries
		// again.
		int soundId = 0;
		try {
			if (path.startsWith("/")) {
				soundId = pool().load(path, 1);
			} else {
				AssetFileDescriptor fd = context().getAssets().openFd(path);
				soundId = pool().load(fd, 1);
				fd.close();
			}
		} catch (Exception e) {
			android.util.Log.e(TAG, "effect " + path + ": " + e);
		}
		if (soundId != 0) {
			sEffects.put(path, soundId);
		}
	}

	/**
	 * Returns the stream id, or 0 when the effect cannot play. A new effect is loaded first,
	 * waiting up to half a second for it.
	 */
	public static synchronized int playEffect(String path, boolean isLoop) {
		preloadEffect(path);
		Integer soundId = sEffects.get(path);
		if (soundId == null) {
			return 0;
		}
		long end = System.currentTimeMillis() + 500;
		// wait releases the class lock so the load listener can run. The loop rechecks every 50 ms
		// and gives up after 500 ms, then plays anyway.
		while (!sLoaded.contains(soundId) && System.currentTimeMillis() < end) {
			try {
				AppSound.class.wait(50);
			} catch (InterruptedException e) {
				break;
			}
		}
		// Loop -1 repeats without end and 0 plays once. Priority is 1 and rate is 1.0.
		int streamId = pool().play(soundId, sEffectVolume, sEffectVolume, 1, isLoop ? -1 : 0, 1.0f);
		// A stream id of 0 means play failed, so it is not tracked.
		if (streamId != 0) {
			sStreams.add(streamId);
		}
		return streamId;
	}

	public static synchronized void stopEffect(int streamId) {
		if (sPool != null) {
			sPool.stop(streamId);
			// Removal is by value, because the Integer overload is used rather than the index
			// form.
			sStreams.remove(Integer.valueOf(streamId));
		}
	}

	public static synchronized void pauseEffect(int streamId) {
		if (sPool != null) {
			// A paused stream stays in sStreams, so volume changes still reach it.
			sPool.pause(streamId);
		}
	}

	public static synchronized void resumeEffect(int streamId) {
		if (sPool != null) {
			sPool.resume(streamId);
		}
	}

	public static synchronized float getEffectVolume() {
		return sEffectVolume;
	}

	public static synchronized void setEffectVolume(float volume) {
		sEffectVolume = Math.max(0f, Math.min(1f, volume));
		// Every tracked stream gets the new volume. Streams leave the list only through
		// stopEffect, stopAllEffect and end.
		for (int streamId : sStreams) {
			sPool.setVolume(streamId, sEffectVolume, sEffectVolume);
		}
	}

	public static synchronized void unloadEffect(String path) {
		Integer soundId = sEffects.remove(path);
		if (soundId != null) {
			// The Integer argument removes the id by value.
			sLoaded.remove(soundId);
			sPool.unload(soundId);
		}
	}

	public static synchronized void stopAllEffect() {
		for (int streamId : sStreams) {
			sPool.stop(streamId);
		}
		sStreams.clear();
	}

	public static synchronized void pauseAllEffects() {
		if (sPool != null) {
			// autoPause pauses every active stream of the pool, and autoResume restarts those it
			// paused.
			sPool.autoPause();
		}
	}

	public static synchronized void resumeAllEffects() {
		if (sPool != null) {
			sPool.autoResume();
		}
	}

	/**
	 * Frees the music and every effect.
	 */
	public static synchronized void end() {
		// Releasing the pool ends its streams and sounds, so the maps are cleared to match.
		stopMusic(true);
		if (sPool != null) {
			sPool.release();
			sPool = null;
		}
		sEffects.clear();
		sLoaded.clear();
		sStreams.clear();
	}
}
