/*
 * Decodes H.264 packets for decoder slot 5 of H264Android on a dedicated thread, taking them from
 * a static ring queue that other code fills. Construction reads the slot-5 frame rate, type and
 * orientation from CacheRef and initialises the decoder at the matching size. The worker thread
 * starts only when initialisation returns 1; on any other result the constructor calls release.
 * When a packet belongs to the speaking user, its timestamp is compared with the audio playback
 * time to speed up late frames or hold back early ones. Every other decode is paced to one frame
 * period.
 */
package h264.com;

import android.os.SystemClock;

import lanveria.speex.VoiceManager;

import com.lanveria.videodemo.bean.VedioBean;
import com.lanveria.videodemo.utils.CacheRef;
import com.lanveria.videodemo.utils.Constants;
import com.lanveria.videodemo.utils.LogUtils;
import com.lanveria.videodemo.videobuffer.RecvVedioManager;
import com.lanveria.videodemo.videobuffer.VedioRingQueue;

public class AVDecoder5Service {
	
	
	public static final int START_ENCODE = 1;
	
	private boolean bDataInit = false;
	
	private int iLength;
	

	
	
	
	private static final String TAG = "AVDecoderOtherService";
	
	public static final String MSG_VEDIO_DATA = "vedio";
	


	private Thread mDecodeVedioThread;

	private volatile boolean isDecoderVedioThread = true;
	
	/**
	 * One queue is shared across instances and producers because it is static; it is cleared here
	 * and again when the thread starts, so earlier packets are lost.
	 */
	public static VedioRingQueue mRingQueue = new VedioRingQueue();

	
	public AVDecoder5Service() {
		super();
		bDataInit = false;
		if(mRingQueue != null){
			mRingQueue.clear();
		}
		
		
		
			// Milliseconds per frame, truncated, e.g. 25 fps gives 1000/25 = 40.
			delta = 1000/CacheRef.getInstance().mFrameValue5;
			int init = -1;
			// Frame type 0 means 352 by 288 and other types mean 320 by 240; orientation 2 keeps
			// that order, and any other orientation swaps width and height.
			if(CacheRef.getInstance().mFrameType5 == 0){
				if(CacheRef.getInstance().mFrameOri5 == Constants.ORI_H){
					init = H264Android.getInstance().InitDecoder5(352, 288);
				}
				else{
					init = H264Android.getInstance().InitDecoder5(288, 352);
				}
			}
			else{
				if(CacheRef.getInstance().mFrameOri5 == Constants.ORI_H){
					init = H264Android.getInstance().InitDecoder5(320, 240);
				}
				else{
					init = H264Android.getInstance().InitDecoder5(240, 320);
				}
			}
			// Initialisation succeeds only on 1; any other result uninitialises slot 5 and leaves
			// no worker running.
			if(init == 1){
				mDecodeVedioThread = new Thread(new AVDecodeVedioRunnableExt());
				mDecodeVedioThread.setName("AVDecodeVedioRunnableExt");
				mDecodeVedioThread.start();
			}
			else{
				release();
				return;
			}
		
	}
	
	/**
	 * The worker reads this flag at the top of each pass, so it stops after its current packet;
	 * slot 5 is uninitialised only after the worker has stopped.
	 */
	public void release(){
		isDecoderVedioThread = false;
		if(mDecodeVedioThread != null){
			try {
				mDecodeVedioThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		H264Android.getInstance().UninitDecoder5();
	}

	
	/**
	 * Frame period that pacing aims for; the decode time is subtracted from it to get the sleep.
	 */
	public long delta = 0;


	class AVDecodeVedioRunnableExt implements Runnable {

		public void run() {
			try {
				LogUtils.d(TAG, "start run DecodeAACRunnable :  "+isDecoderVedioThread);
				if(RecvVedioManager.getInstance() != null){
					RecvVedioManager.getInstance().getVedioFrame().Clean();
				}
				
				if(mRingQueue != null){
					mRingQueue.clear();
				}
				 
				int iWaitCount = 0;
				// 解码线程
				while (isDecoderVedioThread) {
					// A backlog of 100 or more packets is discarded as a whole, so playback skips
					// ahead instead of lagging.
					if(mRingQueue.getSize() >= 100){
						mRingQueue.clear();
						continue;
					}
					long start = System.currentTimeMillis();
					VedioBean data = mRingQueue.get_first_data();
					// More than 500 empty polls only reset the count; the packet just taken is still
					// decoded.
					if(iWaitCount > 500){
						iWaitCount = 0;
					}
					// Packets that are null or at most three bytes long are not decoded; the loop
					// waits 20 ms and polls again.
					if (data == null || null == data.message || data.message.length == 0 ||  data.message.length <= 3) {
						iWaitCount++;
						SystemClock.sleep(20);
						continue;
					}
					
					LogUtils.e("JetterSizeExt", "Buffer Data" + mRingQueue.getSize());
					
					
				
					            
				            // Sync with audio only for the speaking user, and only while the voice
				            // buffer has more than one entry.
				            if (	 Constants.iSpeakingUID == data.recording_uid&&VoiceManager.mRecvBuffer.size() > 1) {
				            	// Positive diff means the video runs ahead of the audio, negative
				            	// means it trails, e.g. video 5000 and audio 4400 give 600.
				            	int diff = (int) (data.timestamp-Constants.audio_play_time_stamp);
								  LogUtils.d("JetterData Ext", "--------------            "+ diff);
								  LogUtils.d("Data Ext", "video stamp"+data.timestamp+"  audio time="+Constants.audio_play_time_stamp);
				            	 // Trailing by more than 500: decode immediately and skip pacing
				            	 // to catch up.
				            	 if(diff < 0 && Math.abs(diff) > 500){
				              	  SystemClock.sleep(1);
				              	   H264Android.getInstance().DecoderNal5(data.message,
										data.message.length, null, 0);
				                     continue;
				              }
				              // Leading by more than 500 while the audio timestamp is not yet
				              // positive: decode at the normal rate instead of waiting for audio.
				              if(diff > 500){
				            	  if(Constants.audio_play_time_stamp <= 0){
				            		  LogUtils.d("JetterData Ext", "iVoicePlay iVoicePlay iVoicePlay0000");

				            	        
				            		    int i = H264Android.getInstance().DecoderNal5(data.message,
												data.message.length, null, 0);

										long decodetime = System.currentTimeMillis() - start;
										long end =  delta - decodetime;

										LogUtils.e("JetterData code","send time："+decodetime+" end time:"+end +" || result value = "+i +" data len="+data.message.length);
										if(end>0){
											 try {  
									                Thread.sleep(end);  
									            } catch (Exception e) {  
									                LogUtils.e("JetterData code", "Thread sleep exception!");  
									                  
									            }  
										}
										   continue;
				            	  }else {
				              // The audio is playing and the lead exceeds 500, so the thread
				              // sleeps the full lead before decoding, e.g. 600 ms for the 600
				              // above.
				              if(diff > 150){
			            		  SystemClock.sleep(diff);
			            	  }
				              }
				                  
				               
				              }
				            	
								// Frames within 500 of the audio, and frames that have just
								// waited, are decoded with normal pacing.
								int i = H264Android.getInstance().DecoderNal5(data.message,
										data.message.length, null, 0);

									long decodetime = System.currentTimeMillis() - start;
									// Remaining frame time, e.g. delta 40 minus a 15 ms decode
									// gives a 25 ms sleep; nothing is slept if the decode overran.
									long end =  delta - decodetime;

									LogUtils.e("JetterData audio","send time："+decodetime+" end time:"+end +" || result value = "+i +" data len="+data.message.length);
									if(end>0){
										 try {  
								                Thread.sleep(end);  
								            } catch (Exception e) {  
								                LogUtils.e("JetterData audio", "Thread sleep exception!");  
								                  
								            }  
									}
									   
				            }else {
				            	// Non-speaker packets, or any packet while the voice buffer has
				            	// one entry or none, are decoded at the steady frame rate.
				            	int i = H264Android.getInstance().DecoderNal5(data.message,
										data.message.length, null, 0);
				            	   
				            	long decodetime = System.currentTimeMillis() - start;
								long end =  delta - decodetime;

								LogUtils.e("Jetter normal","send time："+decodetime+" end time:"+end +" || result value = "+i +" data len="+data.message.length);
								if(end>0){
									 try {  
							                Thread.sleep(end);  
							            } catch (Exception e) {  
							                LogUtils.e("Jetter normal", "Thread sleep exception!");  
							                  
							            }  
								}
								
							}
							
						

				}
			} catch (Exception ex) {
				// An exception stops decoding permanently; nothing restarts the worker.
				ex.printStackTrace();
			} finally {
				
				LogUtils.d(TAG, "end run DecodeVedioRunnable  :  "+isDecoderVedioThread);

			}
		}

	}

}
