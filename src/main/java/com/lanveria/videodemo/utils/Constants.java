/*
 * Gathers app-wide integer codes, default endpoints and sizes, and a few mutable static flags that
 * any class can read and overwrite, plus two helpers. getNowTime turns the current local time into
 * a plain text timestamp. isH264iFrame reads the first two bytes of an H.264 payload to tell
 * whether it starts a key frame. CacheRef takes its default address, port and orientation from
 * here.
 */
package com.lanveria.videodemo.utils;

import android.text.format.Time;

public class Constants {
	/*cgi server*/
	public static final String strCGIURL="http://audio.cgi-host.example/Dfqp/audio_dir.php"; //正式环境
	/**
	 * One endpoint per environment, matching the three version_* codes below.
	 */
	public static final String strPREURL="http://audio.cgi-host.example/Dfqp/audio_dir_pre.php";
	public static final String strTestURL="http://audio.cgi-host.example/Dfqp/audio_dir_test.php";
	
	public static final int version_release = 0; //正式环境
	public static final int version_pre_release = 1; //预发布环境
	public static final int version_test = 2; //测试环境
	
	/*分辨率*/
    public static final int Frame_352_288 = 0;
    public static final int Frame_640_480 = 1; //640
    public static final int Frame_mobile_net = 4; //移动设置用的分辨率
    public static final int Frame_wifi	 =	8;	//wifi用的分辨率
	
	public static final int version = 10;
	public static final int amr_video_192_144 = 7;
	public static final int aac_video_192_144 = 8;
	public static final int amr_video_320_240 = 9;
	public static final int aac_video_320_240 = 10;
	
	public static final int video_192_144 = 4;
	public static final int video_320_240 = 5;
	public static final int video_disable = 6;
	
	public static final int voice_amr = 0;
	public static final int voice_aac = 1;
	public static final int voice_all = 2;
	public static final int voice_disable = 3;

	public static final int close_audio = 2;
	public static final int open_audio = 1;
	public static final int close_video = 4;
	public static final int open_video = 3;
	
	/**
	 * Non-final statics: one shared copy, written and read from anywhere with no synchronization.
	 */
	public static boolean bOpenVideo = true;
	public static boolean bOpenAudio = true;
    public static boolean  loginRoom = false;
    public static boolean isOnRecontentAccess = false;
	/**
	 * Default address and port that CacheRef.mIP and mPort start from.
	 */
	public static final String AUDIO_IP = "203.0.113.43";
	public static final int PORT = 19911;
	public static final int LOGIN_ROOM_ERROR = 64;
	public static final int RELOGIN_ROOM_ERROR = 67;
	public static final int CHANGE_VIDEOSERVICE = 65;
	public static final int BLUETOOTH_INIT_SUCC = 66;
	/**
	 * Integer codes grouped by feature; the numbering is not sequential, so check for clashes
	 * within a group before adding or changing one.
	 */
	public static final int ADD_VIDEOVIEW1 = 5;
	public static final int ADD_VIDEOSERVICE1 = 7;
	public static final int CHANGE_VIDEOVIEW1 = 6;
	public static final int CHANGE_VIDEOSERVICE1 = 8;
	public static final int ADD_VIDEOVIEW2 = 9;

	public static final int CHANGE_VIDEOVIEW2 = 16;
	public static final int ADD_VIDEOSERVICE2 = 17;
	public static final int CHANGE_VIDEOSERVICE2 = 18;
	public static final int ADD_VIDEOVIEW3 = 19;
	public static final int CHANGE_VIDEOVIEW3 = 20;
	public static final int ADD_VIDEOSERVICE3 = 21;
	public static final int CHANGE_VIDEOSERVICE3 = 22;
	public static final int ADD_VIDEOVIEW4 = 23;

	public static final int CHANGE_VIDEOVIEW4 = 24;
	public static final int ADD_VIDEOSERVICE4 = 25;
	public static final int CHANGE_VIDEOSERVICE4 = 32;
	public static final int ADD_VIDEOVIEW5 = 33;
	public static final int CHANGE_VIDEOVIEW5 = 34;
	public static final int ADD_VIDEOSERVICE5 = 35;
	public static final int CHANGE_VIDEOSERVICE5 = 36;
	public static final int ADD_VIDEOVIEW6 = 37;

	public static final int CHANGE_VIDEOVIEW6 = 38;
	public static final int ADD_VIDEOSERVICE6 = 39;
	public static final int CHANGE_VIDEOSERVICE6 = 40;
	public static final int ADD_VIDEOVIEW7 = 41;
	public static final int CHANGE_VIDEOVIEW7 = 48;
	public static final int ADD_VIDEOSERVICE7 = 49;
	public static final int CHANGE_VIDEOSERVICE7 = 50;
	public static final int APPLY_MIC_SUCCESS = 1;	
	public static final int APPLY_MIC_FAILED = 2;
	public static final int APPLY_MIC_FAILED_EXT = 56;
	public static final int DOWN_MIC_SUCCESS = 3;
	public static final int DOWN_MIC_FAILED = 4;
	public static final int UP_MIC_NOTIFY = 69;
	public static final int DOWN_MIC_NOTIFY = 68;
	public static final int OPEN_AUDIO_SUCCESS = 70;
	public static final int OPEN_AUDIO_ERROR = 80;
	public static final int SHUTDOWN_AUDIO_SUCCESS = 71;
	public static final int SHUTDOWN_AUDIO_ERROR = 81;
	public static final int OPEN_VIDEO_SUCCESS = 72;
	public static final int OPEN_VIDEO_ERROR = 82;
	public static final int SHUTDOWN_VIDEO_SUCCESS = 73;
	public static final int SHUTDOWN_VIDEO_ERROR = 83;
	public static final int INIT_FAILED = 84;
	public static final int INIT_SUCC = 85;
	public static final int ON_THE_MIC = 86;
	public static final int ERROR_MIC = 87;	
	public static final int NET_WORK_CHANGE = 88;
	public static final int RECONN_COMMAND = 89;
	public static final int AUDIO_CONTROL_SILENCE_SUCC = 102;
	public static final int AUDIO_CONTROL_SPEAK_SUCC = 103;
	public static final int AUDIO_CONTROL_FAILED = 104;
	public static final int AUDIO_CONTROL_NOTIFY = 105;
	

	public static final int LEAVE_ROOM_NOTIFY = 51;
	public static final int CON_SUCC = 57;	
	
	public static final int LOGIN_S_AUDIO_N_VIDEO_ROOM = 52;
	public static final int LOGIN_S_AUDIO_M_VIDEO_ROOM = 53;
	public static final int LOGIN_M_AUDIO_N_VIDEO_ROOM = 54;
	public static final int LOGIN_M_AUDIO_M_VIDEO_ROOM = 55;
	public static final int ENTER_ROOM_NOTIFY = 96;
	public static final int WEBRTC_AUDIO_IN_INFO = 97;
	public static final int WEBRTC_AUDIO_LEAVE = 98;
	public static final int WEBRTC_VIDEO_IN_INFO = 99;
	public static final int WEBRTC_VIDEO_LEAVE = 100;
	public static final int WEBRTC_VIDEO_INIT = 101;
	
	
	
  /*蓝牙通信的兼容类型 */
  public static final int HEAD_SET_CONNECT = 114; //已经连接了  
  public static final int HEAD_SET_NOT_CONNECT = 113; //未连接  
  public static final int PLAYER_AUDIO_INFO = 112;
  

	/**
	 * Default video size of 320 by 240.
	 */
	public static final int iDefaultW = 320;
	public static final int iDefaultH = 240;	
	public static int iSpeakingUID = 0; //最够说话用户ID
	public static int iVedioRatio = 0;	//0,176*144,1,320*240
	
	public static long audio_play_time_stamp = 0;
	public static boolean isCanPlayAudio = true;
	public static final int audio_code_mode_spx = 0;
	public static final int audio_code_mode_ilbc = 1;
	
	/**
	 * Starts in iLBC mode; either of the two constants above may be stored here.
	 */
	public static int audio_code_mode = audio_code_mode_ilbc;
	/**
	 * Default 8, the value every CacheRef slot's frame value starts with.
	 */
	public static int frame_value = 8;
	
	public static boolean bSupport2G = false;
	
	/**
	 * Orientation codes; every CacheRef slot starts in ORI_H, and slot 1 is put back to it when
	 * freed.
	 */
	public static final int ORI_H = 2;
	public static final int ORI_V = 1;
	
	
	/*获取现在的时间*/
	public static String getNowTime(){
		// Builds year-month-day hour:min:sec from android.text.format.Time with no zero padding,
		// so 09:05:03 on the first day of the first month reads as ...-1-1 9:5:3.
		Time time=new Time();            
		time.setToNow();
		int hour = time.hour;
		int min = time.minute;
		int sec = time.second;
		int year = time.year;
		// Time.month counts from 0, so one is added to give the usual 1 to 12.
		int month = time.month + 1;
		int day = time.monthDay;
		String nowtime = year+"-"+month+"-"+day+" "+hour+":"+min+":"+sec;  
		return nowtime;
	}
  /**判断是否是关键帧*/
	public static boolean isH264iFrame(byte[] data) {
		// Needs at least two bytes, since data[1] is read before any check; a shorter array
		// throws. The low five bits of the first byte are the NAL unit type. 28 and 29 mark
		// fragmentation units, whose second byte is a header carrying the fragment's own type and
		// a start bit.
		int FU_A = data[0] & 0x1f;
		byte FU_A_2 = data[1];
		if (FU_A == 28 || FU_A == 29) {
			int type = FU_A_2 & 0x1f;
			// Only the first fragment of a type 5 (IDR) slice counts: for data[1]=0x85 the type is
			// 5 and 0x80 is set, so true; 0x45 has type 5 but no start bit, so false.
			if (type == 5 && (FU_A_2 & 0x80) == 0x80) {
				return true;
			}
		} else if (FU_A == 5) {
			return true;
		}
		return false;
	}
}
