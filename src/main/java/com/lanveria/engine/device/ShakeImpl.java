package com.lanveria.engine.device;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Accelerometer readings for the engine's shake event, handed to Device.nativeAccelerometerEvent
 * on the Lua thread. The listener is let go while the activity is paused.
 */
public class ShakeImpl {
	private static boolean started = false;
	private static int delay = SensorManager.SENSOR_DELAY_GAME;

	private static final SensorEventListener listener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) { }

		@Override
		public void onSensorChanged(SensorEvent event) {
			final float x = event.values[0];
			final float y = event.values[1];
			final float z = event.values[2];
			// seconds, from the event's nanoseconds
			final double timeStamp = event.timestamp / 1e9;
			Device.getInstance().run_in_main_thread(new Runnable() {
				@Override
				public void run() {
					Device.nativeAccelerometerEvent(x, y, z, timeStamp);
				}
			});
		}
	};

	public static void init() {
		// do nothing
	}

	/**
	 * sensitivity is the sampling rate, SensorManager.SENSOR_DELAY_FASTEST (0) to
	 * SENSOR_DELAY_NORMAL (3).
	 */
	public static void startAccelerometer(int sensitivity) {
		delay = Math.max(SensorManager.SENSOR_DELAY_FASTEST, Math.min(SensorManager.SENSOR_DELAY_NORMAL, sensitivity));
		if (started) {
			unregister();
		}
		started = true;
		register();
	}

	public static void stopAccelerometer() {
		if (started) {
			started = false;
			unregister();
		}
	}

	public static void onPause() {
		if (started) {
			unregister();
		}
	}

	public static void onResume() {
		if (started) {
			register();
		}
	}

	private static void register() {
		SensorManager sm = Device.getSensorManager();
		Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor != null) {
			sm.registerListener(listener, sensor, delay);
		}
	}

	private static void unregister() {
		Device.getSensorManager().unregisterListener(listener);
	}
}
