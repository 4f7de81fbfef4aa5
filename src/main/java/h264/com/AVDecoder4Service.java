/*
 * Runs a background loop that takes H.264 packets from a shared static ring queue and feeds them
 * to decoder slot 4 of H264Android, spacing the calls one frame period apart. The constructor
 * reads the frame rate, type and orientation from CacheRef and initialises the decoder with
 * matching dimensions. It starts the thread only if initialisation returns 1; otherwise it calls
 * release. Other code fills mRingQueue, and release clears the flag that ends the loop. Packets
 * from the speaking user are timed against the audio playback timestamp: late frames are decoded
 * without pacing and early frames are held back.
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

public class AVDecoder4Service {
	
	
	public static final int START_ENCODE = 1;
	
	private boolean bDataInit = false;
	
	private int iLength;
	

	
	
	
	private static final String TAG = "AVDecoderOtherService";
	
	public static final String MSG_VEDIO_DATA = "vedio";
	

	
	private Thread mDecodeVedioThread;

	private volatile boolean isDecoderVedioThread = true;
	
	/**
	 * Static, so every instance and every producer share one queue; the constructor and the thread
	 * both clear it, which discards anything queued before decoding starts.
	 */
	public static VedioRingQueue mRingQueue = new VedioRingQueue();

	
	public AVDecoder4Service() {
		super();
		bDataInit = false;
		if(mRingQueue != null){
			mRingQueue.clear();
		}
			// Frame period in milliseconds using integer division, e.g. 15 fps gives 1000/15 = 66.
			delta = 1000/CacheRef.getInstance().mFrameValue4;
			int init = -1;
			// Type 0 selects 352 by 288 and any other type 320 by 240; orientation 2 puts the
			// larger value first, and any other orientation swaps the two.
			if(CacheRef.getInstance().mFrameType4 == 0){
				if(CacheRef.getInstance().mFrameOri4 == Constants.ORI_H){
					init = H264Android.getInstance().InitDecoder4(352, 288);
				}
				else{
					init = H264Android.getInstance().InitDecoder4(288, 352);
				}
			}
			else{
				if(CacheRef.getInstance().mFrameOri4 == Constants.ORI_H){
					init = H264Android.getInstance().InitDecoder4(320, 240);
				}
				else{
					init = H264Android.getInstance().InitDecoder4(240, 320);
				}
			}
			// Only a return of 1 counts as success; any other value uninitialises the decoder and
			// no thread is started.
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
	 * The loop checks this flag once per pass, so it exits after finishing the packet it is
	 * working on; the decoder is uninitialised only after the thread has exited.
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
		H264Android.getInstance().UninitDecoder4();
	}

	
	/**
	 * Target time per frame; each paced decode subtracts its own duration from this to get its
	 * sleep.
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
					// With 100 or more packets backlogged, the whole queue is dropped so playback
					// jumps ahead instead of building up lag.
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
					// A missing packet, or one of three bytes or fewer, counts as an empty poll:
					// the thread sleeps 20 ms and tries again.
					if (data == null || null == data.message || data.message.length == 0 ||  data.message.length <= 3) {
						iWaitCount++;
						SystemClock.sleep(20);
						continue;
					}
					
					LogUtils.e("JetterSizeExt", "Buffer Data" + mRingQueue.getSize());
					
					
				
					            
				            // Audio sync applies only to the current speaker's stream while more
				            // than one voice buffer entry is queued; every other packet takes the
				            // plain paced path in the else.
				            if (	 Constants.iSpeakingUID == data.recording_uid&&VoiceManager.mRecvBuffer.size() > 1) {
				            	// Video minus audio playback time: negative means the video is
				            	// behind, positive means it is ahead, e.g. video 10200 and audio
				            	// 10900 give -700.
				            	int diff = (int) (data.timestamp-Constants.audio_play_time_stamp);
								  LogUtils.d("JetterData Ext", "--------------            "+ diff);
								  LogUtils.d("Data Ext", "video stamp"+data.timestamp+"  audio time="+Constants.audio_play_time_stamp);
				            	 // More than 500 behind, like the -700 above: decode at once with
				            	 // no pacing so the video catches up.
				            	 if(diff < 0 && Math.abs(diff) > 500){
				              	  SystemClock.sleep(1);
				              	   H264Android.getInstance().DecoderNal4(data.message,
										data.message.length, null, 0);
				                     continue;
				              }
				              // More than 500 ahead with no audio playing yet (timestamp 0 or
				              // below): decode at the normal frame rate instead of waiting on a
				              // stopped audio clock.
				              if(diff > 500){
				            	  if(Constants.audio_play_time_stamp <= 0){
				            		  LogUtils.d("JetterData Ext", "iVoicePlay iVoicePlay iVoicePlay0000");

				            	        
				            		    int i = H264Android.getInstance().DecoderNal4(data.message,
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
				              // Audio is running and the video is more than 500 ahead, so the
				              // thread sleeps the whole lead, e.g. 600 ms for diff 600, then takes
				              // the paced decode below.
				              if(diff > 150){
			            		  SystemClock.sleep(diff);
			            	  }
				              }
				                  
				               
				              }
				            	
								// Paced decode for frames within 500 of the audio in either
								// direction, and for early frames after their wait.
								int i = H264Android.getInstance().DecoderNal4(data.message,
										data.message.length, null, 0);

									long decodetime = System.currentTimeMillis() - start;
									// Sleep only the rest of the frame period: with delta 66 and a
									// 20 ms decode the thread sleeps 46 ms; a decode longer than
									// delta skips the sleep.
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
				            	// Other users' packets, or any packet while the voice buffer holds
				            	// at most one entry, are decoded at a steady one-frame-per-delta
				            	// rate.
				            	int i = H264Android.getInstance().DecoderNal4(data.message,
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
				// Any exception ends the loop for good; nothing restarts the thread, and only the
				// finally log records that it exited.
				ex.printStackTrace();
			} finally {
				
				LogUtils.d(TAG, "end run DecodeVedioRunnable  :  "+isDecoderVedioThread);

			}
		}

	}

}
