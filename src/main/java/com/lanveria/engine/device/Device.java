/*
 * Bridges native engine code to Android device services, mostly through static methods. Most of
 * them use the Activity stored by init, so init must run first. Queries such as storage, memory,
 * screen size, locale, versions and user agent return their values directly. UI-affecting actions
 * are posted to the UI thread, and sensor readings go back to native code through
 * run_in_main_thread, which hands them to AppActivity's runOnLuaThread. One shared listener
 * handles both step-counter and proximity events; the enable methods register it per sensor, and
 * the pause and resume hooks detach and reattach the proximity part.
 */
package com.lanveria.engine.device;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebView;

import com.lanveria.engine.made.AppActivity;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.util.TimeZone;
import java.util.UUID;

public class Device {
    /**
     * Selector values accepted by getStorageMax and getStorageAvailable; any other value makes
     * them return 0.
     */
    private static final int STORAGE_INTERNAL = 1;
    private static final int STORAGE_EXTERNAL = 2;

    /**
     * Single shared instance returned by getInstance, while the class keeps its state in static
     * fields.
     */
    private static Device device = new Device();
    /**
     * Set by init; the methods that read it need init to have run first.
     */
    private static Activity _activity = null;
    private static Vibrator _vibrator = null;
    private static CameraImpl camera = null;
    private static GalleryImpl gallery = null;
    private static Sensor stepCounterSensor = null;
    /**
     * Baseline subtracted from the raw step-counter total; 0 means no reading has been taken since
     * the counter was enabled.
     */
    private static int stepNum = 0;
    /**
     * Non-null while proximity events are enabled; onPause and onResume use it to decide whether
     * to detach and reattach the listener.
     */
    private static Sensor proximitySensor = null;
    /**
     * Cached result of getUserAgent, filled by the first call.
     */
    private static String userAgent = null;

    /**
     * One listener serves both sensors and tells them apart by the event's sensor type. Native
     * callbacks are posted through run_in_main_thread rather than called here.
     */
    private static final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int i) { }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
                // The first reading sets the baseline one below the device's running total, so the
                // first count sent is 1. Example: a first value of 5000 gives stepNum 4999 and num
                // 1, and a later 5003 gives num 4.
                if (stepNum == 0) {
                    stepNum = (int)event.values[0] - 1;
                }
                final int num = (int)(event.values[0] - stepNum);
                getInstance().run_in_main_thread(new Runnable() {
                    @Override
                    public void run() {
                        nativeStepCounterEvent(num);
                    }
                });
            }
            if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                // Any reading below the sensor's maximum range counts as near. Example: with a
                // maximum of 5.0, a reading of 0.0 sends true and 5.0 sends false.
                if (event.values[0] < proximitySensor.getMaximumRange()) {
                    getInstance().run_in_main_thread(new Runnable() {
                        @Override
                        public void run() {
                            nativeProximityEvent(true);
                        }
                    });
                } else {
                    getInstance().run_in_main_thread(new Runnable(){
                        @Override
                        public void run() {
                            nativeProximityEvent(false);
                        }
                    });
                }
            }
        }
    };

    public static Device getInstance() {
        return device;
    }

    public static Context getContext() {
        return _activity;
    }

    public static Activity getActivity() {
        return _activity;
    }

    /**
     * Stores the Activity and hands out four consecutive request codes starting at
     * requestCodeBase, so codes base through base+3 must stay free for these. Example: base 100
     * gives camera 100, camera crop 101, gallery 102 and gallery crop 103. The permission helper
     * gets its own separate code.
     */
    public void init(Activity activity, int requestCodeBase, int permissionRequestCode) {
        _activity = activity;

        CameraImpl.REQ_ID_CAMERA = requestCodeBase++;
        CameraImpl.REQ_ID_CROP = requestCodeBase++;
        GalleryImpl.REQ_ID_GALLERY = requestCodeBase++;
        GalleryImpl.REQ_ID_CROP = requestCodeBase++;

        ContactsImpl.init();
        PowerInfoImpl.init();
        NetworkInfoImpl.init();
        DialogImpl.init();
        SensorImpl.init();
        ShakeImpl.init();
        ClipboardImpl.init();
        GeoLocationImpl.init();
        MemoryInfoImpl.init();
        WebViewImpl.Init();
        PopupLogger.Init();
        RawAudioRecorder.Init();
        PermissionsImpl.init(permissionRequestCode);
    }

    /**
     * Called when the Activity is going to be paused.
     */
    public void onPause() {
        DialogImpl.onPause();
        SensorImpl.onPause();
        ShakeImpl.onPause();
        PowerInfoImpl.onPause();
        // Only proximity is detached here; the step-counter listener stays registered across a
        // pause. The field itself is kept so onResume can reattach the sensor.
        if (proximitySensor != null) {
            getSensorManager().unregisterListener(sensorListener, proximitySensor);
        }
    }

    /**
     * Called when the Activity is going to be resume.
     */
    public void onResume() {
        DialogImpl.onResume();
        SensorImpl.onResume();
        ShakeImpl.onResume();
        PowerInfoImpl.onResume();
        if(proximitySensor != null) {
            getSensorManager().registerListener(sensorListener, proximitySensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    /**
     * Despite the name, this hands the task to AppActivity's runOnLuaThread, which is where the
     * native callbacks in this class run.
     */
    public void run_in_main_thread(Runnable r) {
        AppActivity.getInstance().runOnLuaThread(r);
    }

    /**
     * Called when an activity was finished.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // The camera is asked first, then the gallery, and each claims the result only by
        // returning true. A false return lets the caller handle the result itself.
        if (camera != null && camera.onActivityResult(requestCode, resultCode, data)) {
            return true;
        } else if (gallery != null && gallery.onActivityResult(requestCode, resultCode, data)) {
            return true;
        }
        return false;
    }

    /**
     * Called when permissions have been granted or denied.
     */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        return PermissionsImpl.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static SensorManager getSensorManager() {
        return (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);
    }

    public static TelephonyManager getTelephonyManager() {
        return (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Returns an empty string instead of null when the number is unavailable or the lookup throws.
     */
    public static String getPhoneNumber() {
        TelephonyManager tm = getTelephonyManager();
        String phoneNumber = null;
        try {
            phoneNumber = tm.getLine1Number();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (phoneNumber != null) ? phoneNumber : "";
    }

    /**
     * Reads the Bluetooth adapter's name; returns an empty string on devices without an adapter or
     * when the call throws.
     */
    public static String getDeviceName() {
        String deviceName = "";
        try {
            BluetoothAdapter bluetoothAdapter;
            if ((bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()) != null) {
                deviceName = bluetoothAdapter.getName();
            }
        } catch (Exception e) { e.printStackTrace(); }
        return  deviceName;
    }

    /**
     * Synchronized so that concurrent callers wait for a single WebView lookup, and later calls
     * return the cached value. It blocks until the UI thread runs the posted task, so it must be
     * called from a thread other than the UI thread.
     */
    public static synchronized String getUserAgent() {
        if(userAgent != null) {
            return userAgent;
        }

        final Object sync = new Object();
        // The lock is taken before posting, so the UI task cannot reach notify until wait has
        // released the lock. Without this order, notify could come first and the wait would never
        // end.
        synchronized (sync) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (sync) {
                        userAgent = (new WebView(Device.getContext())).getSettings().getUserAgentString();
                        sync.notify();
                    }
                }
            });
            try {
                sync.wait();
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the method then returns whatever userAgent holds,
                // which may still be null.
                Thread.currentThread().interrupt();
            }
        }
        return userAgent;
    }

    public static String getCurrentLanguage() {
        // Gives a BCP 47 tag such as en-US. getCurrentCountry gives only the region part, such as
        // US, or an empty string when the locale has none.
        return getActivity().getResources().getConfiguration().locale.toLanguageTag();
    }

    public static String getCurrentCountry() {
        return getActivity().getResources().getConfiguration().locale.getCountry();
    }

    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public static String getPackageName() {
        return getContext().getPackageName();
    }

    /**
     * Returns the integer versionCode as a string, or an empty string if the package lookup fails.
     */
    public static String getVersionCode() {
        String versionCode = "";
        PackageManager pkm = getContext().getPackageManager();
        try {
            PackageInfo pi = pkm.getPackageInfo(AppActivity.getInstance().getPackageName(), 0);
            versionCode = Integer.toString(pi.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static String getVersionName() {
        String versionName = "";
        PackageManager pkm = getContext().getPackageManager();
        try {
            PackageInfo pi = pkm.getPackageInfo(getContext().getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Total size in bytes, computed as block size times block count. Example: 4096-byte blocks
     * times 1,000,000 blocks gives 4,096,000,000; a selector other than 1 or 2 returns 0.
     */
    public static long getStorageMax(int param) {
        long storage_max = 0;
        if (param == STORAGE_EXTERNAL) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getAbsolutePath());
            storage_max = stat.getBlockSizeLong() * stat.getBlockCountLong();
        }

        if (param == STORAGE_INTERNAL) {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getAbsolutePath());
            storage_max = stat.getBlockSizeLong() * stat.getBlockCountLong();
        }

        return storage_max;
    }

    /**
     * Same as getStorageMax, but it counts only the blocks available to the app.
     */
    public static long getStorageAvailable(int param) {
        long storage_available = 0;
        if (param == STORAGE_EXTERNAL) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getAbsolutePath());
            storage_available = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        }
        if (param == STORAGE_INTERNAL) {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getAbsolutePath());
            storage_available = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        }

        return storage_available;
    }

    /**
     * Both memory methods fill a fresh MemoryInfo. totalMem is all RAM visible to the system and
     * availMem is what is currently free, both in bytes.
     */
    public static long getMemoryMax() {
        ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem;
    }

    public static long getMemoryAvailable() {
        ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);
        return memoryInfo.availMem;
    }

    /**
     * Computes the diagonal in inches from pixel counts divided by physical dpi, and calls
     * anything over 6.9 a tablet. Example: 1080x1920 at 480 dpi on both axes gives 2.25 by 4.0
     * inches, a diagonal of about 4.59, so false.
     */
    public static boolean isTablet() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // An int divided by a float gives a float, so no precision is lost to integer division.
        float x = dm.widthPixels / dm.xdpi;
        float y = dm.heightPixels / dm.ydpi;

        return Math.sqrt(x * x + y * y) > 6.9;
    }

    public static double getInches() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        float x = dm.widthPixels / dm.xdpi;
        float y = dm.heightPixels / dm.ydpi;

        return Math.sqrt(x * x + y * y);
    }

    /**
     * Negative durations are ignored, zero stops any ongoing vibration, and positive values
     * vibrate for that many milliseconds. The service is looked up once and cached, and devices
     * without vibration hardware do nothing.
     */
    public static void Vibrate(final int duration) {
        if (duration < 0) {
            return;
        }

        if (_vibrator == null) {
            _vibrator = (Vibrator) _activity.getSystemService(Context.VIBRATOR_SERVICE);
        }
        if (_vibrator.hasVibrator()) {
            if (duration == 0) {
                _vibrator.cancel();
            } else {
                _vibrator.vibrate(duration);
            }
        }
    }

    public static void Beep() {
        // Plays the user's default notification sound once.
        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(getActivity(), alert);
        r.play();
    }

    public static void showToast(final String message, final int duration, final int gravity) {
        ToastImpl.showToast(message, duration, gravity);
    }

    /**
     * Window attributes must be changed on the UI thread, so the change is posted there.
     * screenBrightness runs from 0 to 1, and a negative value hands control back to the system
     * setting.
     */
    public static void setBrightness(final float brightness) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                lp.screenBrightness = brightness;
                getActivity().getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * Adds or clears FLAG_KEEP_SCREEN_ON on the UI thread; the flag holds only while this window
     * is shown.
     */
    public static void keepScreenOn(final boolean enable) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (enable) {
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    public static void openUrl(String url) {
        String lower_url = url.toLowerCase();
        if (!(lower_url.startsWith("http://") || lower_url.startsWith("https://"))) {
            url = "http://" + url;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        safedkStartActivity(getActivity(), intent);
    }

    /**
     * Opens the dialer with the number filled in but does not place the call.
     */
    public static void openDialer(String number) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        String uri = "tel:" + number;
        intent.setData(Uri.parse(uri));
        safedkStartActivity(getActivity(), intent);
    }

    /**
     * Opens an SMS composer addressed to the number, with the text prefilled through the sms_body
     * extra.
     */
    public static void openSms(String number, String text) {
        String uri = "smsto:" + number;
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
        intent.putExtra("sms_body", text);
        intent.putExtra("compose_mode", true);
        safedkStartActivity(getActivity(), intent);
    }

    /**
     * sensitivity is passed to ShakeImpl unchanged, and disabling ignores it.
     */
    public static void enableShakeEvent(boolean enable, int sensitivity) {
        if (enable) {
            ShakeImpl.startAccelerometer(sensitivity);
        } else {
            ShakeImpl.stopAccelerometer();
        }
    }

    public static boolean hasStepCounter() {
        PackageManager pm = getContext().getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER);
    }

    /**
     * Registers only when the device reports a step counter and no registration is active, so
     * repeated enables do nothing. Each new registration resets the baseline, so counts restart at
     * 1 after a disable and re-enable.
     */
    public static void enableStepCounterEvent(boolean enable) {
        SensorManager sm = getSensorManager();
        PackageManager pm = getContext().getPackageManager();
        boolean hasStepCounter = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER);

        if (enable) {
            if (hasStepCounter && stepCounterSensor == null) {
                stepNum = 0;
                stepCounterSensor = sm.getDefaultSensor(android.hardware.Sensor.TYPE_STEP_COUNTER);
                sm.registerListener(sensorListener, stepCounterSensor, SensorManager.SENSOR_DELAY_GAME);
            }
        } else {
            if (stepCounterSensor != null) {
                sm.unregisterListener(sensorListener, stepCounterSensor);
                stepCounterSensor = null;
            }
        }
    }

    public static boolean hasProximity() {
        PackageManager pm = getContext().getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY);
    }

    /**
     * Unlike the step counter, no feature check is made here. A second enable while active does
     * nothing, and disable clears the field so that pause and resume stop touching the sensor.
     */
    public static void enableProximityEvent(boolean enable) {
        SensorManager sm = getSensorManager();

        if (enable) {
            if (proximitySensor == null) {
                proximitySensor = sm.getDefaultSensor(android.hardware.Sensor.TYPE_PROXIMITY);
                sm.registerListener(sensorListener, proximitySensor, SensorManager.SENSOR_DELAY_FASTEST);
            }
        } else {
            if (proximitySensor != null) {
                sm.unregisterListener(sensorListener, proximitySensor);
                proximitySensor = null;
            }
        }
    }

    /**
     * Each call replaces the previous camera helper, so onActivityResult routes only to the most
     * recent request.
     */
    public static void openCamera(int id, int width, int height, int format, int quality, String path, boolean edit) {
        camera = new CameraImpl();
        camera.id = id;
        camera.path = path;
        camera.edit = edit;
        camera.format = format;
        camera.quality = quality;
        camera.width = width;
        camera.height = height;

        camera.open();
    }

    /**
     * Each call replaces the previous gallery helper, in the same way as openCamera.
     */
    public static void openGallery(int width, int height, int format, int quality, String path, boolean edit, String title) {
        gallery = new GalleryImpl();
        gallery.path = path;
        gallery.title = title;
        gallery.edit = edit;
        gallery.width = width;
        gallery.height = height;
        gallery.format = format;
        gallery.quality = quality;

        gallery.open();
    }

    /**
     * Implemented in native code; the sensor listener calls the proximity and step methods through
     * run_in_main_thread.
     */
    public static native void nativeAccelerometerEvent(float x, float y, float z, double timeStamp);
    public static native void nativeProximityEvent(boolean isNear);
    public static native void nativeStepCounterEvent(int stepNum);

    /**
     * Logs a fixed marker message, then starts the activity only when the intent is non-null.
     */
    public static void safedkStartActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if(intent != null)
            activity.startActivity(intent);
    }
}
