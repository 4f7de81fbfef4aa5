/*
 * Receives raw datagram payloads, parses each as a VideoMessage envelope and posts it to
 * ParseHandler, which handles it on the Looper of the thread that built the listener. The handler
 * forwards only messages whose body name ProbufTag maps to 7 to audioNotify. audioNotify decodes
 * the AudioNotify body and drops packets carrying the local user ID from CacheRef. It puts the
 * remaining audio bytes, timestamp and sender into VoiceManager.mRecvBuffer. failed and release do
 * nothing.
 */
package com.lanveria.videodemo.listener;

import android.os.Handler;
import android.os.Message;

import lanveria.speex.VoiceManager;

import com.lanveria.videodemo.bean.AudioBean;
import com.lanveria.videodemo.utils.CacheRef;
import com.lanveria.videodemo.utils.LogUtils;
import com.lanveria.videodemo.utils.ProbufTag;
import com.example.tutorial.VideoProto.AudioDescript;
import com.example.tutorial.VideoProto.AudioNotify;
import com.example.tutorial.VideoProto.MessageHead;
import com.example.tutorial.VideoProto.VideoMessage;

public class AudioUdpListener implements TaskListener
{

    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * constructs this listener; parsed messages are handled there, not on the thread that calls
     * success.
     */
    private ParseHandler mParseHandler = new ParseHandler();
    private final int PARSE_WHAT = 0;
    private String TAG = "AudioUdpListener";

    @Override
    public void success(final byte[] data)
    {
        try
        {
            // A payload that fails to parse is logged and dropped, and nothing is posted for it.
            VideoMessage videoMsg = VideoMessage.parseFrom(data);
            Message message = mParseHandler.obtainMessage(PARSE_WHAT);
            message.arg1 = 0;
            message.obj = videoMsg;
            message.sendToTarget();
        } catch (Exception e)
        {
            LogUtils.d(TAG, "parse video proto message err");
        }
    }

    @Override
    public void failed(final Exception e, final int code)
    {
    }

    @Override
    public void release(final int type)
    {
    }

    private class ParseHandler extends Handler
    {

        @Override
        public void handleMessage(final Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case PARSE_WHAT:
                    VideoMessage message = (VideoMessage) msg.obj;
                    if (message == null)
                    {
                        return;
                    }
                    MessageHead head = message.getMessageHead();
                    if (head == null)
                    {
                        return;
                    }
                    String messageName = head.getMessageBodyName();
                    // 7 identifies an audio notify message
                    if (ProbufTag.GetMessageName(messageName) == 7)
                    {
                        LogUtils.d("AudioUdpListener", messageName + " --");
                        audioNotify(message);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Any exception while decoding the body or queuing the bean is swallowed, so a malformed audio
     * packet is lost without a log line.
     */
    public void audioNotify(final VideoMessage videomessage)
    {
        try
        {
            AudioNotify audioNotify = AudioNotify.parseFrom(videomessage.getMessageBody());

            int send_user_id = audioNotify.getSendUserId();
            int seat_id = audioNotify.getSeatId();
            AudioDescript descript = audioNotify.getAudioDescript();
            byte[] m_buffer = audioNotify.getAudioData().toByteArray();
            // Packets whose sender is the local user are dropped before a bean is built, so the
            // local user's own voice never enters the receive buffer.
            if (send_user_id == CacheRef.getInstance().getUserID())
            {
                LogUtils.d("AudioUdpListener", "接收到自己的语音数据，无效处理");
                return;
            }
            LogUtils.d("AudioUdpListener", "audio send_user_id =" + send_user_id);
            AudioBean audio = new AudioBean();
            audio.m_buffer = m_buffer;
            audio.timestamp = descript.getTimeStamp();

            audio.speaking_uid = send_user_id;
            // Only the payload bytes, the descriptor timestamp and the sender ID are carried over;
            // seat_id is read but not stored in the bean.
            VoiceManager.mRecvBuffer.put(audio);

        } catch (Exception e)
        {

        }
    }
}
