package com.lanveria.videodemo.utils;

import com.example.tutorial.VideoProto.AudioCtrol;
import com.example.tutorial.VideoProto.AudioCtrolRequest;
import com.example.tutorial.VideoProto.AudioDescript;
import com.example.tutorial.VideoProto.AudioNotify;
import com.example.tutorial.VideoProto.FrameType;
import com.example.tutorial.VideoProto.FrameVideoType;
import com.example.tutorial.VideoProto.HeartBeat;
import com.example.tutorial.VideoProto.LeaveRoomRequest;
import com.example.tutorial.VideoProto.LoginVideoRoomRequest;
import com.example.tutorial.VideoProto.MessageHead;
import com.example.tutorial.VideoProto.RoomType;
import com.example.tutorial.VideoProto.VideoDescript;
import com.example.tutorial.VideoProto.VideoMessage;
import com.example.tutorial.VideoProto.VideoNotify;
import com.google.protobuf.Message;
import com.lanveria.videodemo.data.AudioUDP;
import com.lanveria.videodemo.data.ClientVedio;
import com.lanveria.videodemo.data.VideoUDP;
import com.lanveria.videosdk.LanveriaVoice;

import java.io.IOException;

/**
 * Builds the packets the client sends: a 4-byte length counting itself, then a VideoMessage whose
 * head names the body. Requests go to the room server over ClientVedio; audio and video go to the
 * UDP send queues.
 */
public class ApiUtils {
	private static final String TAG = "ApiUtils";
	/** The receivers read datagrams into 10 KB buffers. */
	private static final int MAX_DATAGRAM = 10 * 1024;
	private static final long RECONNECT_DELAY = 3000;

	public static byte[] pack(Message body) {
		byte[] message = VideoMessage.newBuilder()
				.setMessageHead(MessageHead.newBuilder().setMessageBodyName(body.getDescriptorForType().getName()))
				.setMessageBody(body.toByteString()).build().toByteArray();
		return ByteUtils.append(ProtoBufParser.intToBytes(message.length + 4), message);
	}

	private static void request(Message body) {
		try {
			ClientVedio.getInstance().writeData2Stream(pack(body));
		} catch (IOException e) {
			LogUtils.e(TAG, "send " + body.getDescriptorForType().getName() + " failed: " + e.getMessage());
		}
	}

	public static void LoginRoom(int appId, int userId, int roomId, int roomType) {
		LoginVideoRoomRequest.Builder login = LoginVideoRoomRequest.newBuilder().setAppId(appId).setUserId(userId)
				.setRoomId(roomId);
		RoomType type = RoomType.forNumber(roomType);
		if (type != null) {
			login.setRoomType(type);
		}
		request(login.build());
	}

	public static void HeartBeat(int userId) {
		request(HeartBeat.newBuilder().setUserId(userId).build());
	}

	/** Asks the server to let this user speak (true) or to silence them. */
	public static void AudioControl(boolean speak) {
		request(AudioCtrolRequest.newBuilder()
				.setAudioControl(speak ? AudioCtrol.AUDIO_SPEAK : AudioCtrol.AUDIO_SILENCE).build());
	}

	public static void LeaveRoom(int userId) {
		request(LeaveRoomRequest.newBuilder().setUserId(userId).build());
	}

	/** Queues one encoded voice packet for the audio UDP port; a full queue drops it. */
	public static void SendAudioData(byte[] data, long timestamp) {
		AudioNotify notify = AudioNotify.newBuilder().setSendUserId(CacheRef.getInstance().getUserID())
				.setSeatId(CacheRef.getInstance().getSeatID())
				.setAudioDescript(AudioDescript.newBuilder().setTimeStamp(timestamp))
				.setAudioData(com.google.protobuf.ByteString.copyFrom(data)).build();
		AudioUDP.mSendBuf.offer(pack(notify));
	}

	/**
	 * Queues one encoded frame for the video UDP port. The frame count field carries the
	 * orientation and the index the frame's place after the last I frame, as the receiver reads
	 * them. A frame too large for one datagram is dropped.
	 */
	public static void SendVideoData(byte[] h264, int orientation, int index, long timestamp, int isI,
			int frameVideoType, int fps) {
		VideoDescript.Builder descript = VideoDescript.newBuilder()
				.setFrameType(isI == 1 ? FrameType.FRAME_I : FrameType.FRAME_P).setFrameVideoValue(fps)
				.setFrameVideoCount(orientation).setFrameVideoIndex(index).setTimeStamp(timestamp);
		FrameVideoType type = FrameVideoType.forNumber(frameVideoType);
		if (type != null) {
			descript.setFrameVideoType(type);
		}
		byte[] packet = pack(VideoNotify.newBuilder().setSendUserId(CacheRef.getInstance().getUserID())
				.setSeatId(CacheRef.getInstance().getSeatID()).setVideoDescript(descript)
				.setVideoData(com.google.protobuf.ByteString.copyFrom(h264)).build());
		if (packet.length > MAX_DATAGRAM) {
			LogUtils.e(TAG, "video frame too large: " + packet.length);
			return;
		}
		VideoUDP.mSendBuf.offer(packet);
	}

	/**
	 * Asks the session to connect the room socket again after a short wait; one reconnect waits at
	 * a time.
	 */
	public static void reconnectControlConnection() {
		LanveriaVoice voice = LanveriaVoice.getInstance();
		if (voice == null || Constants.isOnRecontentAccess) {
			return;
		}
		Constants.isOnRecontentAccess = true;
		voice.mHandler.removeMessages(Constants.RECONN_COMMAND);
		voice.mHandler.sendEmptyMessageDelayed(Constants.RECONN_COMMAND, RECONNECT_DELAY);
	}
}
