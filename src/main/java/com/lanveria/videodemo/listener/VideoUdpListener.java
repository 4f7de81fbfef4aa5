/*
 * Turns received datagram payloads into queued video frames for up to seven remote senders.
 * success parses each payload as a VideoMessage and posts it to ParseHandler; on that handler's
 * thread, messages whose body name maps to 2 go to getVedioNotify. That method decodes the
 * VideoNotify, skips configuration frames and runs a per-sender I/P sequence check through the
 * shared iLastIndex field and the mLastIndex map. It then matches the sender against the user IDs
 * held in CacheRef. A frame whose format matches the slot's cached format goes to that slot's
 * decoder ring queue; otherwise the cache is updated and a change message is sent to
 * LanveriaVoice's handler instead.
 */
package com.lanveria.videodemo.listener;

import android.os.Handler;
import android.os.Message;
import android.util.SparseIntArray;

import com.lanveria.videodemo.bean.VedioBean;
import com.lanveria.videodemo.utils.CacheRef;
import com.lanveria.videodemo.utils.Constants;
import com.lanveria.videodemo.utils.LogUtils;
import com.lanveria.videodemo.utils.ProbufTag;
import com.lanveria.videosdk.LanveriaVoice;
import com.example.tutorial.VideoProto;
import com.example.tutorial.VideoProto.MessageHead;
import com.example.tutorial.VideoProto.VideoDescript;
import com.example.tutorial.VideoProto.VideoMessage;
import com.example.tutorial.VideoProto.VideoNotify;

import h264.com.AVDecoder1Service;
import h264.com.AVDecoder2Service;
import h264.com.AVDecoder3Service;
import h264.com.AVDecoder4Service;
import h264.com.AVDecoder5Service;
import h264.com.AVDecoder6Service;
import h264.com.AVDecoder7Service;

public class VideoUdpListener implements TaskListener
{

    /**
     * Built with the no-argument Handler constructor, so frame handling runs on the Looper of the
     * thread that constructs this listener rather than on the caller of success.
     */
    private ParseHandler mParseHandler = new ParseHandler();
    private final int PARSE_WHAT = 0;
    private String TAG = "VideoUdpListener";
    /**
     * Chain state for the P-frame sequence check, written by both check methods; getVedioNotify
     * loads the sender's own from mLastIndex before the check and keeps it there after.
     */
    private int iLastIndex = 0;
    private final SparseIntArray mLastIndex = new SparseIntArray();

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
                    // Messages posted by success are handled one at a time on the handler's
                    // thread, so for those frames the shared chain state is never updated by two
                    // frames at once.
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
                    // 2 identifies a video notify message
                    if (ProbufTag.GetMessageName(messageName) == 2)
                    {
                        LogUtils.d("Vedio Recv", messageName + " --");
                        getVedioNotify(message);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    // Checks that P frames arrive in sequence after an I frame; a negative result marks a broken chain
    private int CheckFrameDataExt(final VideoProto.FrameType frametype, final int sequence)
    {
        LogUtils.f("CheckFrame", "Sequen ..." + frametype + "...." + sequence);
        if (frametype == VideoProto.FrameType.FRAME_I)
        {
            iLastIndex = 0;
            return 1;
        }
        else if (frametype == VideoProto.FrameType.FRAME_P)
        {
            // A P frame is in order only when its sequence is exactly one past the last accepted
            // one; a repeated sequence and a gap both fail and mark the chain broken.
            if (iLastIndex == sequence - 1)
            {
                iLastIndex = sequence;
                return 1;
            }
            else
            {
                iLastIndex = -101;
                return iLastIndex;
            }
        }
        else
        {
            iLastIndex = -100;
            return iLastIndex;
        }
    }

    /**
     * Any exception from parsing the body or routing the frame is swallowed, so a malformed frame
     * is dropped without a log line.
     */
    public void getVedioNotify(final VideoMessage videomessage)
    {
        try
        {
            VideoNotify videoNotify = VideoNotify.parseFrom(videomessage.getMessageBody());
            int send_user_id = videoNotify.getSendUserId();
            int seat_id = videoNotify.getSeatId();
            VideoDescript descript = videoNotify.getVideoDescript();
            byte[] m_buffer = videoNotify.getVideoData().toByteArray();

            LogUtils.d("Vedio Recv", "收到视频消息");
            LogUtils.d("Vedio Recv", "用户ID: " + send_user_id);
            LogUtils.d("Vedio Recv", "视频帧类： " + descript.getFrameVideoValue());
            LogUtils.d("Vedio Recv", "时间戳:" + descript.getTimeStamp());
            LogUtils.d("Vedio Recv", "当前帧接收时间： " + Constants.getNowTime());
            LogUtils.d("Vedio Recv", "帧类型: " + descript.getFrameType().getNumber());
            int iFrameType = descript.getFrameType().getNumber();
            // Configuration frames leave here, before the sequence check, so they never change the
            // sender's chain state and are never queued.
            if (iFrameType == VideoProto.FrameType.FRAME_CONF.getNumber())
            {
                return;
            }
            else if (iFrameType == VideoProto.FrameType.FRAME_CONF_RECT.getNumber())
            {
                return;
            }
            LogUtils.d("Vedio Recv", "帧分辨率类型: " + descript.getFrameVideoType());
            int iFrameVideoType = descript.getFrameVideoType().getNumber();
            LogUtils.d("Vedio Recv", "帧率: " + descript.getFrameVideoValue());
            int iFrameValue = descript.getFrameVideoValue();
            LogUtils.d("Vedio Recv", "当前帧方向: " + descript.getFrameVideoCount());
            int iFrameOri = descript.getFrameVideoCount();
            LogUtils.d("Vedio Recv", "帧类型: " + descript.getFrameType().getNumber() + " 帧分包序： " + descript.getFrameVideoIndex());
            LogUtils.d("IndexTag", "index value" + descript.getFrameVideoIndex());
            // The load, check and store must stay together. iLastIndex is shared by all senders,
            // so skipping the get would check this frame against another sender's chain. Skipping
            // the put would lose this sender's advance or its break marker.
            iLastIndex = mLastIndex.get(send_user_id);
            int errorCode = CheckFrameDataExt(descript.getFrameType(), descript.getFrameVideoIndex());
            mLastIndex.put(send_user_id, iLastIndex);
            LogUtils.e("RECV VEDIO", "size:" + AVDecoder1Service.mRingQueue.getSize() + "     errorCode  " + errorCode);
            if (errorCode < 0)
            {
                return;
            }
            VedioBean v = new VedioBean();
            v.timestamp = descript.getTimeStamp();
            v.message = m_buffer;
            v.vedioType = iFrameType;

            v.recording_uid = send_user_id;

            // A frame value of 0 drops the frame before routing, so the slot's cached format is
            // left as it was; the frame still counted in the sequence check above.
            if (iFrameValue == 0)
            {
                return;
            }

            // The sender is matched against the seven slot user IDs in order. A sender matching
            // none is still recorded in mLastIndex but never queued. Slots 1 and 2 compare type,
            // value and orientation; slots 3 to 7 compare only type and value.
            if (send_user_id == CacheRef.getInstance().getFUserID())
            {
                if (CacheRef.getInstance().mFrameType1 == iFrameVideoType && CacheRef.getInstance().mFrameValue1 == iFrameValue && CacheRef.getInstance().mFrameOri1 == iFrameOri)
                {
                    AVDecoder1Service.mRingQueue.push_back(v);

                }
                else
                {
                    // On a format change, the frame that revealed it is not queued. Only the cache
                    // is updated and the matching change message sent, so the next frame in the
                    // new format is the first one pushed to this slot's queue.
                    CacheRef.getInstance().mFrameType1 = iFrameVideoType;
                    CacheRef.getInstance().mFrameValue1 = iFrameValue;
                    CacheRef.getInstance().mFrameOri1 = iFrameOri;

                    // The change is only posted to LanveriaVoice's handler, so any decoder switch
                    // it triggers runs when that handler processes it, after this method has
                    // returned.
                    LanveriaVoice.getInstance().mHandler.sendEmptyMessage(Constants.CHANGE_VIDEOSERVICE1);

                }
            }
            else if (send_user_id == CacheRef.getInstance().getSUserID())
            {
                if (CacheRef.getInstance().mFrameType2 == iFrameVideoType && CacheRef.getInstance().mFrameValue2 == iFrameValue && CacheRef.getInstance().mFrameOri2 == iFrameOri)
                {
                    AVDecoder2Service.mRingQueue.push_back(v);
                }
                else
                {
                    CacheRef.getInstance().mFrameType2 = iFrameVideoType;
                    CacheRef.getInstance().mFrameValue2 = iFrameValue;
                    CacheRef.getInstance().mFrameOri2 = iFrameOri;

                    LanveriaVoice.getInstance().mHandler.sendEmptyMessage(Constants.CHANGE_VIDEOSERVICE2);

                }
            }
            else if (send_user_id == CacheRef.getInstance().get3UserID())
            {
                if (CacheRef.getInstance().mFrameType3 == iFrameVideoType && CacheRef.getInstance().mFrameValue3 == iFrameValue)
                {
                    AVDecoder3Service.mRingQueue.push_back(v);
                }
                else
                {
                    // Orientation is neither compared nor stored for this slot, so a change in
                    // orientation alone keeps frames flowing into queue 3 without a change
                    // message.
                    CacheRef.getInstance().mFrameType3 = iFrameVideoType;
                    CacheRef.getInstance().mFrameValue3 = iFrameValue;

                    LanveriaVoice.getInstance().mHandler.sendEmptyMessage(Constants.CHANGE_VIDEOSERVICE3);
                }
            }
            else if (send_user_id == CacheRef.getInstance().get4UserID())
            {
                if (CacheRef.getInstance().mFrameType4 == iFrameVideoType && CacheRef.getInstance().mFrameValue4 == iFrameValue)
                {
                    AVDecoder4Service.mRingQueue.push_back(v);
                }
                else
                {
                    CacheRef.getInstance().mFrameType4 = iFrameVideoType;
                    CacheRef.getInstance().mFrameValue4 = iFrameValue;

                    LanveriaVoice.getInstance().mHandler.sendEmptyMessage(Constants.CHANGE_VIDEOSERVICE4);
                }
            }
            else if (send_user_id == CacheRef.getInstance().get5UserID())
            {
                if (CacheRef.getInstance().mFrameType5 == iFrameVideoType && CacheRef.getInstance().mFrameValue5 == iFrameValue)
                {
                    AVDecoder5Service.mRingQueue.push_back(v);
                }
                else
                {
                    CacheRef.getInstance().mFrameType5 = iFrameVideoType;
                    CacheRef.getInstance().mFrameValue5 = iFrameValue;

                    LanveriaVoice.getInstance().mHandler.sendEmptyMessage(Constants.CHANGE_VIDEOSERVICE5);
                }
            }
            else if (send_user_id == CacheRef.getInstance().get6UserID())
            {
                if (CacheRef.getInstance().mFrameType6 == iFrameVideoType && CacheRef.getInstance().mFrameValue6 == iFrameValue)
                {
                    AVDecoder6Service.mRingQueue.push_back(v);
                }
                else
                {
                    CacheRef.getInstance().mFrameType6 = iFrameVideoType;
                    CacheRef.getInstance().mFrameValue6 = iFrameValue;

                    LanveriaVoice.getInstance().mHandler.sendEmptyMessage(Constants.CHANGE_VIDEOSERVICE6);
                }
            }
            else if (send_user_id == CacheRef.getInstance().get7UserID())
            {
                if (CacheRef.getInstance().mFrameType7 == iFrameVideoType && CacheRef.getInstance().mFrameValue7 == iFrameValue)
                {
                    AVDecoder7Service.mRingQueue.push_back(v);
                }
                else
                {
                    // As with slots 3 to 6, only type and value are cached here; a mismatch sends
                    // CHANGE_VIDEOSERVICE7 and drops this frame.
                    CacheRef.getInstance().mFrameType7 = iFrameVideoType;
                    CacheRef.getInstance().mFrameValue7 = iFrameValue;

                    LanveriaVoice.getInstance().mHandler.sendEmptyMessage(Constants.CHANGE_VIDEOSERVICE7);
                }
            }
        } catch (Exception e)
        {
        }
    }

    private int CheckFrameData(final VideoProto.FrameType frametype, final int sequence)
    {
        if (frametype == VideoProto.FrameType.FRAME_I)
        {
            if (sequence == 7)
            {
                iLastIndex = 8;
                return 1;
            }
            else
            {
                iLastIndex = -1;
                return -9999000;
            }
        }
        else if (frametype == VideoProto.FrameType.FRAME_P)
        {
            switch (sequence)
            {
                case 3:
                    if (iLastIndex == 2)
                    {
                        iLastIndex = 3;
                        return 4444444;
                    }
                    else
                    {
                        iLastIndex = 0;
                    }
                    break;
                case 4:
                    if (iLastIndex == 3)
                    {
                        iLastIndex = 4;
                        return 5555;
                    }
                    else
                    {
                        iLastIndex = 0;
                    }
                    break;
                case 5:
                    if (iLastIndex == 4)
                    {
                        iLastIndex = 5;
                        return 66;
                    }
                    else
                    {
                        iLastIndex = 0;
                    }
                    break;
                case 6:
                    if (iLastIndex == 5)
                    {
                        iLastIndex = 6;
                        return 777777;
                    }
                    else
                    {
                        iLastIndex = 0;
                    }
                    break;
                case 7:
                    if (iLastIndex == 6)
                    {
                        iLastIndex = 7;
                        return 888888;
                    }
                    else
                    {
                        iLastIndex = 0;
                    }
                    break;
                case 8:
                    if (iLastIndex == 8)
                    {
                        iLastIndex = 9;
                        return 22;
                    }
                    else
                    {
                        iLastIndex = 8;
                    }
                    break;
                case 9:
                    if (iLastIndex == 9)
                    {
                        iLastIndex = 0;
                        return 333;
                    }
                    else
                    {
                        iLastIndex = 8;
                    }
                    break;
                default:
                    break;
            }
            return -3;
        }
        else
        {
            iLastIndex = -1;
            return -99999999;
        }
    }
}
