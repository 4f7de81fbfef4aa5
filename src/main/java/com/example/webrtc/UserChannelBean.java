package com.example.webrtc;

/**
 * A remote user and the voice-engine channel that carries them (-1 until one is made).
 */
public class UserChannelBean {
    public int user_id;
    public int channel_num = -1;
}
