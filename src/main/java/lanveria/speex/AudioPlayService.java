/*
 * Runs as a playback thread that drains two shared queues of Speex-encoded audio,
 * VoiceManager.mRecvBuffer for voice and mRecvBufferExt for a second stream. It decodes each into
 * a 160-sample 16-bit PCM frame and writes the result to a mono 8000 Hz AudioTrack. The room type
 * from CacheRef picks the path: in the two audio rooms the voice frame is doubled in volume and
 * written alone, otherwise both frames are averaged, passed to WebRtcUtils.playback and written
 * unless that returns -1. Each pass also updates Constants.iSpeakingUID and the WebRtcUtils timing
 * fields. Call startThread to begin and release to stop.
 */
package lanveria.speex;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.lanveria.videodemo.bean.AudioBean;
import com.lanveria.videodemo.utils.CacheRef;
import com.lanveria.videodemo.utils.Constants;
import com.lanveria.videodemo.utils.LogUtils;
import com.example.tutorial.VideoProto;

import java.util.concurrent.TimeUnit;

/**
 * 功能 :语音解码 播放模块
 */
public class AudioPlayService extends Thread{
	public static float good=0,lost=0,late=0,loss=0,loss2;
	protected AudioTrack m_out_trk = null;
	public short[] array;
	protected int gap,m,vm=1,gseq=0;
	protected int expseq,getseq,currentseq;
	protected final int mFrameSize = 320;
	protected final int GO_TIMEOUT = 1000;
	protected byte[] m_out_bytes ;
	protected int SampleRate = 8000;
	private SpeexUtils mSpeex;
    /**
     * The separate thread that executes run; startThread creates it once and release joins it.
     */
    private volatile Thread runner;
    /**
     * Volatile so the loop in run sees the false written by release from another thread.
     */
    private volatile boolean bRunning  = true;
	public AudioPlayService(){
		try {	
            bRunning = true;
			vm = 1;
			gseq=0;
			currentseq=0;
			// Mix output buffer, sized to the 160-sample decode frames; mixVoice overwrites and
			// returns it on every call.
			array = new short[160];
	        int bufsize = AudioTrack.getMinBufferSize(SampleRate,
	                AudioFormat.CHANNEL_CONFIGURATION_MONO,
	                AudioFormat.ENCODING_PCM_16BIT);
	        // Ten times the minimum buffer for 8000 Hz mono 16-bit PCM, in streaming mode so run
	        // feeds it with write calls.
	        m_out_trk = new AudioTrack(AudioManager.STREAM_MUSIC, SampleRate,
	                AudioFormat.CHANNEL_CONFIGURATION_MONO,
	                AudioFormat.ENCODING_PCM_16BIT,
	                10 * bufsize,
	                AudioTrack.MODE_STREAM);
			mSpeex = new SpeexUtils(1);
			mSpeex.init();
    	} 
    	catch (final Exception e) { 
    		e.printStackTrace();
    	} 
	}

	/**
	 * Only the first call starts a thread; later calls do nothing while runner is set.
	 */
	public void startThread(){
         if (runner == null){
        	 runner = new Thread(this);
        	 runner.start();   
         }  
	}   
	
	public void run() {
		int decode_len=0;
		m_out_trk.play();
		
		//语音模块
		short mdecPCM_music[] = new short[160];
		short mdecPCM_normal[] = new short[160];
		short filledPcmFrame[] = new short[160];
		short[] m_pRecd=mdecPCM_normal,m_pRecd1=mdecPCM_music;
		while (bRunning){               
			try {
				LogUtils.d("AudioDecode"," VoiceManager.mRecvBuffer size =  "+VoiceManager.mRecvBuffer.size());
				// With both queues empty, the speaker and timing values are cleared and the loop
				// retries after 10 ms.
				if(VoiceManager.mRecvBuffer != null 
						&& VoiceManager.mRecvBuffer.size() == 0
						&& VoiceManager.mRecvBufferExt != null	
						&& VoiceManager.mRecvBufferExt.size() == 0){
					Constants.iSpeakingUID = 0;
					WebRtcUtils.t_value = 0;
					WebRtcUtils.t_render = 0;
					WebRtcUtils.t_analyze = 0;
					Thread.sleep(10);
					continue;	
				}
				AudioBean recvBean1 = null;
				// A frame is taken only when at least two are queued, so one always stays behind;
				// with a single frame queued nothing is polled.
				if(VoiceManager.mRecvBuffer != null && VoiceManager.mRecvBuffer.size() > 1 ){
					recvBean1 =  VoiceManager.mRecvBuffer.poll(1, TimeUnit.MILLISECONDS);
					if(recvBean1!=null){
						m_pRecd = mdecPCM_normal;
						// A decoded length of zero or less drops the frame and skips the rest of
						// this pass.
						decode_len = mSpeex.decode(recvBean1.m_buffer, m_pRecd, recvBean1.m_buffer.length);
						LogUtils.d("AudioDecode"," decode len ="+ recvBean1.m_buffer.length+" decoded len="+decode_len);
						if (decode_len <= 0) {
							WebRtcUtils.t_value = 0;
							WebRtcUtils.t_render = 0;
							WebRtcUtils.t_analyze = 0;
							Thread.sleep(10);
							Constants.iSpeakingUID = 0;
							continue;
						}	
					}
				}
				if(VoiceManager.mRecvBufferExt != null && VoiceManager.mRecvBufferExt.size() > 1 ){
					AudioBean recvBean2 =  VoiceManager.mRecvBufferExt.poll(1, TimeUnit.MILLISECONDS);
					if(recvBean2 != null){
						m_pRecd1 = mdecPCM_music;
						decode_len = mSpeex.decode(recvBean2.m_buffer, m_pRecd1, recvBean2.m_buffer.length);
						if (decode_len <= 0) {
							Thread.sleep(10);
							continue;
						}	
					}
				}
				
				/**
				 * 判断当前直播模式 是否支持麦克风 ，如果是麦克风房间 
				 * 则播放语音 
				 * ，音乐模式，则混音
				 */
				if(CacheRef.getInstance().getRoomType() == VideoProto.RoomType.S_AUDIO_N_VIDEO_ROOM||
						CacheRef.getInstance().getRoomType() == VideoProto.RoomType.S_AUDIO_M_VIDEO_ROOM){
					if(recvBean1!=null){
						if(Constants.isCanPlayAudio){
							// Doubles every sample with clamping, so 20000 becomes 40000 and is
							// cut to 32767.
							WaveScale(m_pRecd,m_pRecd.length, 2);
							Constants.iSpeakingUID = recvBean1.speaking_uid;
				        	Constants.audio_play_time_stamp = recvBean1.timestamp;
							m_out_trk.write(m_pRecd, 0, m_pRecd.length);
						}
					}else{
						Constants.iSpeakingUID = 0;
					}
				}else{
					// If a queue gave no frame this pass its buffer holds zeros, so the mix is the
					// other stream at half volume.
					short[] tmp= mixVoice(m_pRecd, m_pRecd1,0,m_pRecd.length);
					WebRtcUtils.t_analyze = System.currentTimeMillis();
					int res = WebRtcUtils.getInstance().playback(tmp, tmp.length);
					// A -1 from playback resets the timing values and retries after 10 ms without
					// writing anything.
					if(res!=-1){
						// 说话人
						if(recvBean1!=null){
		    				Constants.iSpeakingUID = recvBean1.speaking_uid;
		    				Constants.audio_play_time_stamp = recvBean1.timestamp;

		    				// Output is written only when a voice frame was decoded this pass; a
		    				// music frame alone is not played.
		    				m_out_trk.write(tmp, 0, tmp.length);
		    			}else{
		    				Constants.iSpeakingUID = 0;
		    			}	
						
					}else{
						WebRtcUtils.t_value = 0;
						WebRtcUtils.t_render = 0;
						WebRtcUtils.t_analyze = 0;
						LogUtils.d("AudioDecode"," farendBuffer err");
						Thread.sleep(10);
						continue;
					}
				}
				LogUtils.d("AudioDecode"," audiodecode play len =  "+ m_pRecd.length);
				WebRtcUtils.t_render = System.currentTimeMillis();
				WebRtcUtils.t_value = WebRtcUtils.t_render - WebRtcUtils.t_analyze;
				LogUtils.d("AudioDecode"," Audio Finish = ");
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}
			try {
                //非常的重要  不要删除
                System.arraycopy(filledPcmFrame, 0, mdecPCM_normal, 0, filledPcmFrame.length);
                System.arraycopy(filledPcmFrame, 0, mdecPCM_music, 0, filledPcmFrame.length);
				Thread.sleep(2);
			} catch (Exception e) {
				try{
					LogUtils.d("AudioDecode","Thread.sleep error");
				}catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			
		}
	}
	/**
	 * 功能：释放资源
	 */	
	public void free(){
		// Stops the track and closes the decoder; release calls this only after the playback
		// thread has ended.
		m_out_trk.stop();
		mSpeex.close();
		
	}
	
	/**
	 * 混音
	 * array 混音缓存数组
	 */
	public short[] mixVoice(short[] pcm2, short[] pcm3,int offset,int len) {
		// Sums in int before narrowing, so (20000 + -4000) / 2 gives 8000 and averaging stays
		// within short range.
		for (int i = 0; i < len; i++) {
			 array[i] = (short) ((pcm2[i] + pcm3[i]) / 2);
             if (array[i] > 32767)  array[i] = 32767;
             else if (array[i] < -32768)  array[i] = -32768;
		}
		return array;
	}
	
	public  void release(){
		LogUtils.e("AudioPlayService","关闭语音解码资源");
        // The flag is cleared before the join so the loop finishes its current pass and exits
        // before free runs.
        bRunning = false;
        if (runner != null){
        	try {
        		runner.join();
        	} catch (InterruptedException e) {
        		e.printStackTrace();
        	}
        }
        free();
	}
	
	/**
	 * Halves samples within ±6350 and quarters larger ones, so 4000 and 8000 both become 2000; the
	 * shifts round toward negative infinity.
	 */
	void calc2(short[] lin, int off, int len) { 
		int i,j; 
		for (i = 0; i < len; i++) { 
			j = lin[i+off]; 
			if(j > 6350)
				lin[i+off] = (short) (j>>2); 
			else if(j < -6350)
				lin[i+off] = (short) (j>>2);
			else
				lin[i+off] = (short) (j>>1); 
		} 
	}
	
	/**
	 * Doubles samples within ±6350 and sets larger ones to ±12700, so 3000 becomes 6000 and 7000
	 * becomes 12700.
	 */
	void calc3(short[] lin, int off, int len) { 
		int i,j; 
		for (i = 0; i < len; i++) { 
			j = lin[i+off];
			if(j > 6350)
				lin[i+off] = 12700; 
			else if(j < -6350)
				lin[i+off] = -12700;
			else
				lin[i+off] = (short) (j<<1); 
		} 
	}
	
	/**
	 * Scales the first len samples in place by ratio, clamping the float product to the short
	 * range before the cast.
	 */
	void WaveScale(short[] lin,int len,float ratio)
	{
		float sampleValue;
		int i;
		for (i=0;i<len;i++)
		{
			sampleValue=lin[i]*ratio;
			if (sampleValue< -32768+0.5) 
			{
				sampleValue=-32768;
			}
			else if (sampleValue > 32767-0.5)
			{
				sampleValue = 32767;
			}
			lin[i]=(short) sampleValue;
		}
	}
	
	public int get_abs(int f)
	{
		// For Integer.MIN_VALUE the negation overflows and returns the same negative value.
		if(f < 0 )  return -f;
			else return f;	
	}
	
	public int get_min(int a,int b)
	{
		// When both values are equal, b is returned, which has the same value.
		if(a < b)  return a;
			else return b;	
	}		
}
