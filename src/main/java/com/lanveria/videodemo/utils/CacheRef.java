/*
 * Keeps one shared record of the current room session: local user, room and seat ids, audio, video
 * and proxy endpoints, and seven numbered player slots, each with a remote user id, frame type,
 * frame value and orientation. setPlayInfoList and addPlayInfoList put players into playInfoList
 * and give each the first slot whose user id is -1. removePlayInfoList and CleanPlayList free
 * slots by setting the id back to -1, restoring frame type 100 and clearing the ring queue of the
 * decoder service with the same number. getInstance creates the instance on first use, and release
 * drops it so the next getInstance starts again from the field defaults.
 */
package com.lanveria.videodemo.utils;

import com.example.tutorial.VideoProto;

import h264.com.AVDecoder1Service;
import h264.com.AVDecoder2Service;
import h264.com.AVDecoder3Service;
import h264.com.AVDecoder4Service;
import h264.com.AVDecoder5Service;
import h264.com.AVDecoder6Service;
import h264.com.AVDecoder7Service;

import java.util.ArrayList;
import java.util.List;

public class CacheRef {
	/**
	 * Created lazily by getInstance and set back to null by release.
	 */
	private static CacheRef mInstance = null;
	public String mIP = Constants.AUDIO_IP;
	public int mPort = Constants.PORT;
	private int audioVideoType = 0;
	/**
	 * -1 means no user; the seven slot ids below use the same sentinel to mark a slot as free for
	 * the next player.
	 */
	private int mUid = -1;	
	private int mFUid = -1;
	private int mSUid = -1;
	private int m3Uid = -1;
	private int m4Uid = -1;
	private int m5Uid = -1;
	private int m6Uid = -1;
	private int m7Uid = -1;
	/**
	 * Each slot's frame type starts at 100 and is set back to 100 whenever its slot is freed.
	 */
	public int mFrameType1 = 100;
	public int mFrameType2 = 100;
	public int mFrameType3 = 100;
	public int mFrameType4 = 100;
	public int mFrameType5 = 100;
	public int mFrameType6 = 100;
	public int mFrameType7 = 100;

	/**
	 * Start at 8, the same as Constants.frame_value; none of the slot-clearing methods here reset
	 * them.
	 */
	public int mFrameValue1 = 8;
	public int mFrameValue2 = 8;
	public int mFrameValue3 = 8;
	public int mFrameValue4 = 8;
	public int mFrameValue5 = 8;
	public int mFrameValue6 = 8;
	public int mFrameValue7 = 8;
	
	public int mFrameOri1 = Constants.ORI_H;
	public int mFrameOri2 = Constants.ORI_H;
	public int mFrameOri3 = Constants.ORI_H;
	public int mFrameOri4 = Constants.ORI_H;
	public int mFrameOri5 = Constants.ORI_H;
	public int mFrameOri6 = Constants.ORI_H;
	public int mFrameOri7 = Constants.ORI_H;
	
	private VideoProto.RoomType room_type;//房间状态
	private int audio_port = 0;
	private int video_port = 0;
	private int mSeatID = 0;
	private int mRoomID = 0;
	/**
	 * Public and changed in place by the set, add and remove methods, so holders of this reference
	 * see the current players.
	 */
	public ArrayList<VideoProto.PlayerInfo> playInfoList = new ArrayList<VideoProto.PlayerInfo>();

	private String mProxyServerIp = "";
	private int mProxyServerPort = 0;
	
	private CacheRef() {

	}

	/**
	 * Creates the instance on the first call; after release the next call builds a new one, so
	 * every field goes back to its declared default.
	 */
	public static CacheRef getInstance() {
		if (mInstance == null) {
			mInstance = new CacheRef();
		}
		return mInstance;
	}

	public static void release() {
		mInstance = null;
	}
	public int getAudioVideoType(){
		return audioVideoType;
	}
	public void setAudioVideoType(int type){
		audioVideoType = type;
	}
	public int getUserID() {
		return mUid;
	}

	public void setUserID(int uid) {
		this.mUid = uid;
	}

    public int getFUserID() {
        return mFUid;
    }

    public void setFUserID(int uid) {
        this.mFUid = uid;
    }
    public int getSUserID() {
        return mSUid;
    }

    public void setSUserID(int uid) {
        this.mSUid = uid;
    }
    public int get3UserID() {
        return m3Uid;
    }

    public void set3UserID(int uid) {
        this.m3Uid = uid;
    }
    public int get4UserID() {
        return m4Uid;
    }

    public void set4UserID(int uid) {
        this.m4Uid = uid;
    }
    public int get5UserID() {
        return m5Uid;
    }

    public void set5UserID(int uid) {
        this.m5Uid = uid;
    }
    public int get6UserID() {
        return m6Uid;
    }

    public void set6UserID(int uid) {
        this.m6Uid = uid;
    }
    public int get7UserID() {
        return m7Uid;
    }

    public void set7UserID(int uid) {
        this.m7Uid = uid;
    }

	public int getRoomID() {
		return mRoomID;
	}

	public void setRoomID(int id) {
		this.mRoomID = id;
	}

	public int getSeatID() {
		return mSeatID;
	}

	public void setSeatID(int id) {
		this.mSeatID = id;
	}

    /**
     * Empties the list and frees all seven slots first, then copies the new players and hands out
     * slots in list order. For players A, B, C: mFUid=A, mSUid=B, m3Uid=C, and slots 4 to 7 stay
     * -1. An eighth or later player stays in playInfoList with no slot.
     */
    public void setPlayInfoList(List<VideoProto.PlayerInfo> infoList) {
    	playInfoList.clear();
    	CleanPlayList();
    	playInfoList.addAll(infoList);
    	for(int i=0;i<infoList.size();i++){
	        // Because CleanPlayList has just set every slot to -1, this chain fills the slots
	        // strictly one after another.
	        if(mFUid == -1){
	        	mFUid = infoList.get(i).getUserId();
	        }else if(mSUid == -1){
	        	mSUid = infoList.get(i).getUserId();
	        }else if(m3Uid == -1){
	        	m3Uid = infoList.get(i).getUserId();
	        }else if(m4Uid == -1){
	        	m4Uid = infoList.get(i).getUserId();
	        }else if(m5Uid == -1){
	        	m5Uid = infoList.get(i).getUserId();
	        }else if(m6Uid == -1){
	        	m6Uid = infoList.get(i).getUserId();
	        }else if(m7Uid == -1){
	        	m7Uid = infoList.get(i).getUserId();
	        }
    	}
    }
    /**
     * Frees all seven slots and empties every decoder ring queue but leaves playInfoList
     * untouched, so the list must be cleared separately, as setPlayInfoList does.
     */
    public void CleanPlayList(){
        mFUid = -1;
        mFrameType1 = 100;
        mFrameOri1 = Constants.ORI_H;
        AVDecoder1Service.mRingQueue.clear();
        mSUid = -1;
        mFrameType2 = 100;
        AVDecoder2Service.mRingQueue.clear();
        m3Uid = -1;
        mFrameType3 = 100;
        AVDecoder3Service.mRingQueue.clear();
        m4Uid = -1;
        mFrameType4 = 100;
        AVDecoder4Service.mRingQueue.clear();
        m5Uid = -1;
        mFrameType5 = 100;
        AVDecoder5Service.mRingQueue.clear();
        m6Uid = -1;
        mFrameType6 = 100;
        AVDecoder6Service.mRingQueue.clear();
        m7Uid = -1;
        mFrameType7 = 100;
        AVDecoder7Service.mRingQueue.clear();
    }
    /**
     * Matches by object identity, not by user id or message content, so only the very instance
     * that was stored returns true.
     */
    public boolean checkPlayExist(VideoProto.PlayerInfo info){
        for(VideoProto.PlayerInfo linfo:playInfoList){
            if(linfo == info){
                return true;
            }
        }
        return false;
    }
    /**
     * Appends without a duplicate check, then gives the player the first free slot and returns; if
     * all seven slots are taken the player is only listed.
     */
    public void addPlayInfoList(VideoProto.PlayerInfo info) {
    	playInfoList.add(info);
        if(mFUid == -1){
        	mFUid = info.getUserId();return;
        }
        if(mSUid == -1){
        	mSUid = info.getUserId();return ;
        }
        if(m3Uid == -1){
        	m3Uid = info.getUserId();return ;
        }
        if(m4Uid == -1){
        	m4Uid = info.getUserId();return ;
        }
        if(m5Uid == -1){
        	m5Uid = info.getUserId();return ;
        }
        if(m6Uid == -1){
        	m6Uid = info.getUserId();return ;
        }
        if(m7Uid == -1){
        	m7Uid = info.getUserId();return ;
        }
    }
    public void removePlayInfoList(VideoProto.PlayerInfo info) {
        // Each slot is tested on its own with no early return, so a user id present in several
        // slots frees all of them.
        if(mFUid == info.getUserId()){
        	mFUid = -1;
            mFrameType1 = 100;
            mFrameOri1 = Constants.ORI_H;
            AVDecoder1Service.mRingQueue.clear();
        } 
        if(mSUid == info.getUserId()){
        	mSUid = -1;
            mFrameType2 = 100;
            AVDecoder2Service.mRingQueue.clear();
        }
        if(m3Uid == info.getUserId()){
        	m3Uid = -1;
            mFrameType3 = 100;
            AVDecoder3Service.mRingQueue.clear();
        }
        if(m4Uid == info.getUserId()){
        	m4Uid = -1;
            mFrameType4 = 100;
            AVDecoder4Service.mRingQueue.clear();
        }
        if(m5Uid == info.getUserId()){
        	m5Uid = -1;
            mFrameType5 = 100;
            AVDecoder5Service.mRingQueue.clear();
        }
        if(m6Uid == info.getUserId()){
        	m6Uid = -1;
            mFrameType6 = 100;
            AVDecoder6Service.mRingQueue.clear();
        }
        if(m7Uid == info.getUserId()){
        	m7Uid = -1;
            mFrameType7 = 100;
            AVDecoder7Service.mRingQueue.clear();
        }
        // Removal from the list matches by user id, unlike checkPlayExist, and drops only the
        // first match; a player not in the list leaves it unchanged.
        int idx = -1;
    	for(int i=0;i<playInfoList.size();i++){
    		if(playInfoList.get(i).getUserId() == info.getUserId()){
    			idx = i;
    			break;
    		}
    	}
    	if(idx!=-1 && idx <= playInfoList.size()){
    		playInfoList.remove(idx);
    	}
    }
	public int getAudioPort() {
		return audio_port;
	}

	public void setAudioPort(int port) {
		this.audio_port = port;
	}

	public int getVideoPort() {
		return video_port;
	}

	public void setVideoPort(int port) {
		this.video_port = port;
	}

	public void setRoomType(VideoProto.RoomType type) {
		this.room_type = type;
	}

	public VideoProto.RoomType getRoomType() {
		return room_type;
	}

	public void setProxyIP(String ip) {
		this.mProxyServerIp = ip;		
	}
	
	public String getProxyIP() {
		return mProxyServerIp ;		
	}
    public void setProxyServerPort(int port) {
		this.mProxyServerPort = port;		
	}
	
	public int getProxyPort() {
		return mProxyServerPort ;		
	}

}
