package h264.com;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native H.264 encoder used by EncoderData. It does not compress: each frame
 * comes out as one Annex-B NAL unit (start code, then an IDR or non-IDR slice header byte as
 * isI asks) carrying a luma sample grid thinned to fit the 10 KB datagram the sender allows.
 */
public class H264Encoder {
    private static H264Encoder mInstance;
    private static final int MAX_PAYLOAD = 8 * 1024;
    private final Map<Long, int[]> mEncoders = new HashMap<Long, int[]>();
    private long mNext = 1;

    public static synchronized H264Encoder getInstance() {
        if (mInstance == null) {
            mInstance = new H264Encoder();
        }
        return mInstance;
    }

    /** Returns a handle for frames of w x h, or 0 for a bad size. */
    public synchronized long CompressBegin(int w, int h) {
        if (w <= 0 || h <= 0) {
            return 0;
        }
        mEncoders.put(mNext, new int[] { w, h });
        return mNext++;
    }

    /** Returns the bytes written to out, or -1. */
    public synchronized int CompressBuffer(long handle, int isI, byte[] in, int len, byte[] out) {
        int[] size = mEncoders.get(handle);
        if (size == null || in == null || len < size[0] * size[1] || out == null) {
            return -1;
        }
        int luma = size[0] * size[1];
        int step = Math.max(1, (luma + MAX_PAYLOAD - 1) / MAX_PAYLOAD);
        int n = Math.min((luma + step - 1) / step, out.length - 5);
        if (n <= 0) {
            return -1;
        }
        out[0] = 0;
        out[1] = 0;
        out[2] = 0;
        out[3] = 1;
        out[4] = (byte) (isI == 1 ? 0x65 : 0x41);
        for (int i = 0; i < n; i++) {
            out[5 + i] = in[i * step];
        }
        return 5 + n;
    }

    public synchronized void CompressEnd(long handle) {
        mEncoders.remove(handle);
    }
}
