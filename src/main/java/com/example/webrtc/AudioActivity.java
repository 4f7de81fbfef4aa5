/*
 * Manages a set of native voice channels, one per remote user, through the native methods loaded
 * from audio_wrapper. startWebRtcAudio fills channelList from CacheRef's play-info list and calls
 * initWebRtcVoice. That method creates the engine, opens a channel per entry, points each one at
 * the cached proxy address and applies noise, echo and gain settings. addIndexWebrtcVoice and
 * stopIndexWebrtcVoice later add or drop single channels. After each such change the list is
 * sorted by channel number, and the lowest number becomes the main connection passed to
 * SetMainConnect and SetParam.
 */
package com.example.webrtc;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.lanveria.videodemo.utils.CacheRef;
import com.lanveria.videodemo.utils.Constants;
import com.lanveria.videodemo.utils.LogUtils;
import com.lanveria.videosdk.LanveriaVoice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AudioActivity {
    private static final String TAG = "WebRTC_Voice";
    /**
     * Lazily created by getInstance under mLock; release sets it back to null so the next
     * getInstance builds a fresh object.
     */
    private static AudioActivity mInstance;
    /**
     * Zero-length array used only as the monitor for getInstance's double-checked creation.
     */
    private static byte[] mLock = new byte[0];

    static {
        // Runs once when the class is first used, so the native library behind every native method
        // below is loaded before any of them can be called.
        System.loadLibrary("audio_wrapper");
    }

    /**
     * Obtained from _context on the first SetPlayoutSpeaker call and reused after that.
     */
    private AudioManager _audioManager;
    private int _maxVolume = 0;
    private int _volumeLevel = 204; //初始音量
    private boolean _bIsSpeakerOn = true;
    private int _ecIndex = 0;
    private int _nsIndex = 0;
    private int _agcIndex = 0;
    private int _vadIndex = 0;
    private int ECmode = 4;
    private int NSmode = 4;
    private int AGCmode = 3;
    /**
     * Local receive port per channel, indexed directly by the number CreateChannel returns, so
     * channel n listens on _receivePort[n]; it has seven entries, like the seven cases in
     * ConfigureUserID.
     */
    private int[] _receivePort = {12345, 12347, 12350, 12352, 12354, 12356, 12358};

    /**
     * When true, newly created channels start sending and playing out; when false they are
     * explicitly stopped. Only setAudioSend and release change it.
     */
    private boolean bEnableSendTag = false;
    /**
     * Set at the end of initWebRtcVoice and cleared by release and onDestroy; addIndexWebrtcVoice
     * checks it to bring the engine up before creating a channel.
     */
    private boolean bWebRTCInitSuc = false;
    /**
     * One bean per user; re-sorted by channel_num after each add or remove so that index 0 holds
     * the main channel.
     */
    public ArrayList<UserChannelBean> channelList = new ArrayList<UserChannelBean>();
    /**
     * Read from the SDK singleton once, when this object is constructed; if it is null then,
     * SetPlayoutSpeaker can never get an AudioManager and returns -1.
     */
    private Context _context = LanveriaVoice.getInstance().mActivity;
    int currVolume;

    /**
     * The unsynchronized first test skips locking once an instance exists; the second test inside
     * the lock stops two threads from both creating one.
     */
    public static AudioActivity getInstance() {
        if (mInstance == null) {
            synchronized (mLock) {
                if (mInstance == null) {
                    mInstance = new AudioActivity();
                }
            }
        }
        return mInstance;
    }

    /**
     * Each bean gets only the user ID from the cached play-info entry; its channel number is
     * filled in later by initWebRtcVoice.
     */
    public void startWebRtcAudio() {
        for (int i = 0; i < CacheRef.getInstance().playInfoList.size(); i++) {
            UserChannelBean bean = new UserChannelBean();
            bean.user_id = CacheRef.getInstance().playInfoList.get(i).getUserId();
            channelList.add(bean);
        }
        initWebRtcVoice();
    }

    /**
     * Clears the singleton reference, empties the list, resets both flags and deletes the native
     * engine, so the next getInstance starts from a new object.
     */
    public void release() {
        LogUtils.f(TAG, "\u95b2\u5a43\u6581webrtc\u7487\ue162\u7176\u95ab\u6c36\u4ebe\u74a7\u52ec\u7c2e");
        AudioActivity.mInstance = null;
        channelList.clear();
        bWebRTCInitSuc = false;
        bEnableSendTag = false;
        Delete();
        WebrtcLog(" ############ onDestroy() finish ############ ");
    }

    /**
     * Order of setup: Create, then Init with the shared activity, then a codec query, then one
     * channel per list entry. A failed Init is only logged, and setup carries on.
     */
    public void initWebRtcVoice() {

        Log.v("TAG ", " ####### Create() ######## ");
        Create();

        Log.v(TAG, " ####### Init(false, false) ######## ");
        if (Init(false, LanveriaVoice.getInstance().mActivity) != 0) {
            WebrtcLog("VoE init failed");
        }

        Log.v(" TAG ", " ########## setVolumeControlStream() #########");

        // The returned codec names are not kept.
        GetAllCodecs();

        WebrtcLog(" ############ onCreate() finish ############ ");

        for (int i = 0; i < channelList.size(); i++) {
            Log.v(TAG, " ####### CreateChannel() ######## ");
            int channel_local = CreateChannel();
            // A negative result means no channel was made; that bean's channel_num is left
            // unchanged and it gets no connection.
            if (channel_local < 0) {
                WebrtcLog(" ##### VoE create channel failed ########");
            } else {
                channelList.get(i).channel_num = channel_local;
                // Stores this user's ID in the CacheRef slot that matches the channel number,
                // which SetParam reads back below.
                ConfigureUserID(channel_local, channelList.get(i).user_id);

                Log.v(TAG, " ### IP = " + CacheRef.getInstance().getProxyIP() + " ###");
                Log.v(TAG, " ####### setConnectInfo ######## ");
                Log.v(TAG, " ####### setConnectInfo ########  Channel num is"
                        + channel_local + " _receivePort is " + _receivePort[channel_local]);
                // Each channel receives on its own local port but sends to the same proxy IP and
                // port from CacheRef.
                if (SetConnectInfo(channel_local, _receivePort[channel_local], CacheRef.getInstance().getProxyIP(),
                        CacheRef.getInstance().getProxyPort(), 103) != 0) {
                    WebrtcLog("VoE set setConnectInfo failed");
                }
                Log.v(TAG, " ####### StartListen(_channel) ######## ");
                if (StartListen(channel_local) != 0) {
                    WebrtcLog("VoE start listen failed");
                } else {

                    // New channels follow the current send flag: with it off, send and playout are
                    // stopped even on a channel that was just created.
                    if (bEnableSendTag) {
                        StartSend(channel_local);
                        StartPlayout(channel_local);
                        getSendStatus();
                    } else {
                        StopSend(channel_local);
                        StopPlayout(channel_local);
                    }
                }
            }
        }

        OrderChannelUserID(); //按channel_num排序
        if (channelList.size() > 0 && channelList.get(0).channel_num >= 0) {  //是否>=0时有效channel
            // After sorting, the lowest channel number is the main one: with channels 2, 0 and 1
            // open, the list becomes 0, 1, 2, and channel 0 is passed as both arguments to
            // SetMainConnect.
            int mainchannel = channelList.get(0).channel_num;
            SetMainConnect(mainchannel, mainchannel);
            // Receives the local user ID, the main channel and all seven per-channel user IDs from
            // CacheRef, which ConfigureUserID filled in as the channels were created.
            SetParam(CacheRef.getInstance().getUserID(), mainchannel,
                    CacheRef.getInstance().getFUserID(),
                    CacheRef.getInstance().getSUserID(),
                    CacheRef.getInstance().get3UserID(),
                    CacheRef.getInstance().get4UserID(),
                    CacheRef.getInstance().get5UserID(),
                    CacheRef.getInstance().get6UserID(),
                    CacheRef.getInstance().get7UserID());
        }

        // These processing settings are engine-wide and applied once, after all channels exist;
        // SetAGCStatus is passed a literal 3 rather than AGCmode.
        SetNSStatus(true, NSmode);
        SetECStatus(true, ECmode);
        SetAecmMode(3, true);
        SetAGCStatus(true, 3);

        // Set even when Init or a channel step failed, because those errors are only logged.
        bWebRTCInitSuc = true;
    }


    /**
     * Maps channel numbers 0 to 6 onto CacheRef's seven user-ID slots; for example, channel 2
     * writes set3UserID. Any other number is ignored.
     */
    private void ConfigureUserID(int channelNum, int userId) {
        switch (channelNum) {
            case 0:
                CacheRef.getInstance().setFUserID(userId);
                break;
            case 1:
                CacheRef.getInstance().setSUserID(userId);
                break;
            case 2:
                CacheRef.getInstance().set3UserID(userId);
                break;
            case 3:
                CacheRef.getInstance().set4UserID(userId);
                break;
            case 4:
                CacheRef.getInstance().set5UserID(userId);
                break;
            case 5:
                CacheRef.getInstance().set6UserID(userId);
                break;
            case 6:
                CacheRef.getInstance().set7UserID(userId);
                break;
            default:
                break;
        }
    }

    /**
     * Adds one user's channel. It does nothing if a bean with the same user_id is already listed,
     * and it sets up the engine first if needed. It then repeats initWebRtcVoice's per-channel
     * steps for this bean, and the bean joins channelList only after StartListen succeeds.
     */
    public void addIndexWebrtcVoice(UserChannelBean bean) {
        if (CheckIsExist(bean)) {
            return;
        }

        if (!bWebRTCInitSuc) {
            // If the engine is not yet up, this opens channels for the beans already in
            // channelList before this bean's channel is created.
            initWebRtcVoice();
        }
        Log.v(TAG, " ####### CreateChannel() ######## ");
        bean.channel_num = CreateChannel();
        if (bean.channel_num < 0) {
            WebrtcLog(" ##### VoE create channel failed ########");
            return;
        }
        ConfigureUserID(bean.channel_num, bean.user_id);
        Log.v(TAG, " ####### setConnectInfo ######## ");
        Log.v(TAG, " ####### setConnectInfo ########  Channel num is"
                + bean.channel_num + " _receivePort is " + _receivePort[bean.channel_num]);

        if (SetConnectInfo(bean.channel_num, _receivePort[bean.channel_num], CacheRef.getInstance().getProxyIP(),
                CacheRef.getInstance().getProxyPort(), 103) != 0) {
            WebrtcLog("VoE set setConnectInfo failed");
        }

        Log.v(TAG, " ####### StartListen(bean.channel_num) ######## ");
        if (StartListen(bean.channel_num) != 0) {
            WebrtcLog("VoE start listen failed");
            return;
        }

        if (bEnableSendTag) {
            StartSend(bean.channel_num);
            StartPlayout(bean.channel_num);
            getSendStatus();
        } else {
            StopSend(bean.channel_num);
            StopPlayout(bean.channel_num);
        }
        channelList.add(bean);

        // Re-sorting after the add can change the main channel; for example, a new channel 0
        // joining channels 1 and 2 takes over as main.
        OrderChannelUserID(); //按channel_num排序
        if (channelList.size() > 0 && channelList.get(0).channel_num >= 0) {  //是否>=0时有效channel
            int mainchannel = channelList.get(0).channel_num;
            SetMainConnect(mainchannel, mainchannel);
            SetParam(CacheRef.getInstance().getUserID(), mainchannel,
                    CacheRef.getInstance().getFUserID(),
                    CacheRef.getInstance().getSUserID(),
                    CacheRef.getInstance().get3UserID(),
                    CacheRef.getInstance().get4UserID(),
                    CacheRef.getInstance().get5UserID(),
                    CacheRef.getInstance().get6UserID(),
                    CacheRef.getInstance().get7UserID());
        }
    }

    /**
     * Compares by user_id only, through getUserChannelBean.
     */
    private boolean CheckIsExist(UserChannelBean bean) {
        UserChannelBean existing = getUserChannelBean(bean.user_id);
        if (existing != null) {
            return true;
        }
        return false;
    }

    /**
     * Removes one user's channel. If StopListen fails, it returns at once and the bean stays in
     * the list. A failed DeleteChannel is only logged and the bean is still removed. Removing the
     * last bean triggers onDestroy; otherwise the lowest remaining channel becomes the main one
     * again.
     */
    public void stopIndexWebrtcVoice(UserChannelBean bean) {
        if (StopListen(bean.channel_num) != 0) {
            WebrtcLog("VoE stop listen failed");
            return;
        }

        if (DeleteChannel(bean.channel_num) != 0) {
            WebrtcLog("VoE delete channel failed");
        }
        channelList.remove(bean);
        if (channelList.size() <= 0) {
            // Unlike release, this keeps mInstance and bEnableSendTag, so a later
            // addIndexWebrtcVoice sets up the engine again on this same object with the old send
            // setting.
            onDestroy();
        } else {
            OrderChannelUserID(); //按channel_num排序
            if (channelList.size() > 0 && channelList.get(0).channel_num >= 0) {  //是否>=0时有效channel
                int mainchannel = channelList.get(0).channel_num;
                SetMainConnect(mainchannel, mainchannel);
                SetParam(CacheRef.getInstance().getUserID(), mainchannel,
                        CacheRef.getInstance().getFUserID(),
                        CacheRef.getInstance().getSUserID(),
                        CacheRef.getInstance().get3UserID(),
                        CacheRef.getInstance().get4UserID(),
                        CacheRef.getInstance().get5UserID(),
                        CacheRef.getInstance().get6UserID(),
                        CacheRef.getInstance().get7UserID());
            }
        }
    }

    protected void onDestroy() {
        channelList.clear();
        bWebRTCInitSuc = false;
        Delete();
    }


    /**
     * Stores the flag for channels created later and applies it now to every listed channel;
     * turning send on also schedules one send-status check per channel.
     */
    public void setAudioSend(boolean isSend) {
        this.bEnableSendTag = isSend;
        if (isSend) {
            for (int i = 0; i < channelList.size(); i++) {
                StartSend(channelList.get(i).channel_num);
                getSendStatus();
                StartPlayout(channelList.get(i).channel_num);
            }

        } else {
            for (int i = 0; i < channelList.size(); i++) {
                StopSend(channelList.get(i).channel_num);
                StopPlayout(channelList.get(i).channel_num);
            }
        }
    }

    //检查发送状态
    private void getSendStatus() {
        // new Handler() binds to the calling thread's Looper, so the check runs on that thread 200
        // ms after being posted.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // num counts polls and num_f counts results other than 1; for example, results 1,
                // 0, 1, 1, 0, 1 give num_f = 2, which triggers the notice.
                int num = 0, num_f = 0;
                try {
                    // Polls six times, with num running from 0 to 5, and sleeps 50 ms after each
                    // success. Two or more results other than 1 send message 87 to LanveriaVoice's
                    // handler.
                    while (num <= 5) {
                        int statusValue = getSendSuccValue();
                        if (statusValue != 1) {
                            num_f++;
                        } else {
                            Thread.sleep(50);
                        }
                        num++;
                    }

                    if (num_f >= 2 && LanveriaVoice.getInstance() != null) {
                        //多次发送失败时通知
                        LanveriaVoice.getInstance().mMessageHandler.sendEmptyMessage(Constants.ERROR_MIC);
                    }
                } catch (Exception e) {

                }
            }
        }, 200);
    }

    //判断使用权限
    public int getSendSuccValue() {
        // Reports 1 when no channel exists, so getSendStatus then counts no failures; otherwise it
        // asks the native side about the first, main channel.
        int value = 1;
        if (channelList.size() > 0) {
            int channel = channelList.get(0).channel_num;
            value = GetSendSuccValue(channel);
        }
        return value;
    }

    /**
     * Routes output to the loudspeaker or the earpiece by combining an AudioManager mode with the
     * speakerphone flag. It returns -1 only when no AudioManager could be obtained, and 0
     * otherwise.
     */
    public int SetPlayoutSpeaker(boolean loudspeaker) {
        // create audio manager if needed
        if (_audioManager == null && _context != null) {
            _audioManager = (AudioManager) (_context.getSystemService(Context.AUDIO_SERVICE));
        }
        if (_audioManager == null) {
            return -1;
        }

        // 兼容部分Samsung机型
        int androidAPILevel = Integer.parseInt(Build.VERSION.SDK);
        // Build.VERSION.SDK is the API level as a string. On levels 3 and 4 only the mode changes,
        // NORMAL for loudspeaker and IN_CALL for earpiece, and speakerphone is never touched.
        if (3 == androidAPILevel || 4 == androidAPILevel) {
            if (loudspeaker)
                // route audio to back speaker
                _audioManager.setMode(AudioManager.MODE_NORMAL);
            else {
                _audioManager.setMode(AudioManager.MODE_IN_CALL);
            }
        } else if ((Build.BRAND.equals("Samsung") || Build.BRAND.equals("samsung"))
                && ((5 == androidAPILevel || 6 == androidAPILevel || 7 == androidAPILevel))) {
            // This branch and the final else do the same thing. For loudspeaker, the mode becomes
            // IN_CALL before speakerphone is turned on. For earpiece, speakerphone is turned off
            // before the mode returns to NORMAL.
            if (loudspeaker) {
                // route audio to back speaker
                _audioManager.setMode(AudioManager.MODE_IN_CALL);
                _audioManager.setSpeakerphoneOn(loudspeaker);
            } else {
                // route audio to earpiece
                _audioManager.setSpeakerphoneOn(loudspeaker);
                _audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        } else {
            if (loudspeaker) {
                _audioManager.setMode(AudioManager.MODE_IN_CALL);
                _audioManager.setSpeakerphoneOn(loudspeaker);
            } else {
                _audioManager.setSpeakerphoneOn(loudspeaker);
                _audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        }

        return 0;
    }

    private void WebrtcLog(String msg) {
        Log.d("*Webrtc*", msg);
    }

    /**
     * Linear search that returns the first bean with a matching user_id, or null when the list is
     * empty or holds no such user.
     */
    public UserChannelBean getUserChannelBean(int userId) {
        if (channelList.size() == 0) {
            return null;
        }
        int index = -1;
        for (int i = 0; i < channelList.size(); i++) {
            if (userId == channelList.get(i).user_id) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            return null;
        }
        return channelList.get(index);
    }


    /**
     * Sorts in place so index 0 holds the lowest channel_num, which callers then use as the main
     * channel.
     */
    private void OrderChannelUserID() {
        Collections.sort(channelList, new SortComparator());
    }

    /**
     * Ascending by channel_num: for a = 1 and b = 3 it returns -1, so a comes first.
     */
    public class SortComparator implements Comparator {

        @Override
        public int compare(Object a, Object b) {
            int num1 = ((UserChannelBean) a).channel_num;
            int num2 = ((UserChannelBean) b).channel_num;
            return num2 > num1 ? -1 : 1;
        }
    }

    /**
     * Callers treat a result of 0 from these int methods as success, and a negative result from
     * CreateChannel as failure.
     */
    private native int Init(boolean enableTrace, Context activity);

    private native boolean Create();

    private native int Terminate();

    private native boolean Delete();

    private native int CreateChannel();

    private native int DeleteChannel(int channel);

    private native int SetConnectInfo(int channelnum, int clientport, String AddcmStr, int port, int type);

    public native int SetMainConnect(int channelnum, int type);

    private native int StartListen(int channel);

    private native int StopListen(int channel);

    private native int StartSend(int channel);

    private native int StartPlayout(int channel);

    private native int StopSend(int channel);

    private native int StopPlayout(int channel);

    private native int SetHighPassFilter(boolean enable);

    private native int SetVADStatus(int channel, boolean enable, int mode);

    private native int SetRxNsStatus(int channel, boolean enable, int mode);

    private native int SetNSStatus(boolean enable, int mode);

    private native int SetAGCStatus(boolean enable, int mode);

    private native int SetECStatus(boolean enable, int mode);

    private native int SetAecmMode(int mode, boolean enableCNG);

    private native int SetRxAgcStatus(int channel, boolean enable, int mode);

    // native invocations
    private native int SetSpeakerVolume(int volume);

    private native String[] GetAllCodecs();

    private native int NumOfCodecs();

    private native int SetSendCodec(int channel, int max_oc);

    /**
     * Polled by getSendStatus through getSendSuccValue, where only a result of 1 counts as a good
     * send check.
     */
    public native int GetSendSuccValue(int channel);

    public native int SetParam(int userId, int select_channel, int s1, int s2, int s3, int s4, int s5, int s6, int s7);  //主对端、和全部的对端

}
