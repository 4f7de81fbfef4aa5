package com.lanveria.videodemo.utils;

/**
 * Maps the body name in a MessageHead (the body message's own name) to the tag the listeners
 * switch on; names a client does not receive give 0.
 */
public class ProbufTag {
	public static int GetMessageName(String name) {
		if (name == null) {
			return 0;
		}
		switch (name) {
		case "LoginVideoRoomResponse":
			return 1;
		case "VideoNotify":
			return 2;
		case "EnterRoomNotify":
			return 3;
		case "LeaveRoomNotify":
			return 4;
		case "UpMicResponse":
			return 5;
		case "DownMicResponse":
			return 6;
		case "AudioNotify":
			return 7;
		case "UpMicNotify":
			return 8;
		case "DownMicNotify":
			return 9;
		case "MediaControlResponse":
			return 16;
		case "NotifyAudioCtrol":
			return 17;
		case "AudioCtrolResponse":
			return 18;
		default:
			return 0;
		}
	}
}
