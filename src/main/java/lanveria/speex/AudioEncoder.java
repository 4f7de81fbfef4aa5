package lanveria.speex;

import com.lanveria.videodemo.utils.LogUtils;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Speex encoder thread of the capture services: PCM frames go in with putData, encoded packets
 * come out, in order, with getData.
 */
public class AudioEncoder implements Runnable {
	private static final String TAG = "SpeexEncoder";
	private final ArrayBlockingQueue<short[]> mPcm = new ArrayBlockingQueue<short[]>(200);
	private final ArrayBlockingQueue<byte[]> mEncoded = new ArrayBlockingQueue<byte[]>(200);
	private volatile boolean bRunning = false;
	private Thread runner;

	public void startThread() {
		if (runner == null) {
			bRunning = true;
			runner = new Thread(this, TAG);
			runner.start();
		}
	}

	/** Queues len samples from off; a full queue drops the frame. */
	public void putData(long timestamp, short[] data, int off, int len) {
		mPcm.offer(Arrays.copyOfRange(data, off, off + len));
	}

	public boolean isGetData() {
		return !mEncoded.isEmpty();
	}

	public byte[] getData() {
		return mEncoded.poll();
	}

	@Override
	public void run() {
		SpeexUtils speex = new SpeexUtils(1);
		try {
			while (bRunning) {
				short[] frame = mPcm.poll(20, TimeUnit.MILLISECONDS);
				if (frame == null) {
					continue;
				}
				byte[] out = new byte[frame.length * 2];
				int n = speex.encode(frame, 0, out, frame.length);
				if (n > 0) {
					mEncoded.offer(Arrays.copyOf(out, n));
				} else {
					LogUtils.e(TAG, "encode failed " + n);
				}
			}
		} catch (InterruptedException e) {
		} finally {
			speex.close();
		}
	}

	public void release() {
		bRunning = false;
		mPcm.clear();
		mEncoded.clear();
	}
}
