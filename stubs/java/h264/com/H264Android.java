package h264.com;

/**
 * Stand-in for the native H.264 decoder behind the seven AVDecoderNService slots (slot 1 unnumbered,
 * slot 2 Ext, slots 3 to 7 numbered). The decoded picture goes nowhere in this project (the
 * callers pass no output buffer), so this keeps each slot's size and checks that each unit is an
 * Annex-B NAL unit; it decodes nothing. InitDecoder returns 1 on success; DecoderNal returns the
 * bytes taken, or -1.
 */
public class H264Android {
    private static H264Android mInstance;
    private final int[][] mSize = new int[8][];

    public static synchronized H264Android getInstance() {
        if (mInstance == null) {
            mInstance = new H264Android();
        }
        return mInstance;
    }

    private synchronized int init(int slot, int w, int h) {
        if (w <= 0 || h <= 0) {
            return 0;
        }
        mSize[slot] = new int[] { w, h };
        return 1;
    }

    private synchronized void uninit(int slot) {
        mSize[slot] = null;
    }

    private synchronized int decode(int slot, byte[] in, int len) {
        if (mSize[slot] == null || in == null || len < 5 || len > in.length) {
            return -1;
        }
        boolean start = (in[0] == 0 && in[1] == 0 && in[2] == 0 && in[3] == 1)
                || (in[0] == 0 && in[1] == 0 && in[2] == 1);
        return start ? len : -1;
    }

    public int InitDecoder(int w, int h) { return init(1, w, h); }
    public int InitDecoderExt(int w, int h) { return init(2, w, h); }
    public int InitDecoder3(int w, int h) { return init(3, w, h); }
    public int InitDecoder4(int w, int h) { return init(4, w, h); }
    public int InitDecoder5(int w, int h) { return init(5, w, h); }
    public int InitDecoder6(int w, int h) { return init(6, w, h); }
    public int InitDecoder7(int w, int h) { return init(7, w, h); }

    public void UninitDecoder() { uninit(1); }
    public void UninitDecoderExt() { uninit(2); }
    public void UninitDecoder3() { uninit(3); }
    public void UninitDecoder4() { uninit(4); }
    public void UninitDecoder5() { uninit(5); }
    public void UninitDecoder6() { uninit(6); }
    public void UninitDecoder7() { uninit(7); }

    public int DecoderNal(byte[] in, int len, byte[] out, int outLen) { return decode(1, in, len); }
    public int DecoderNalExt(byte[] in, int len, byte[] out, int outLen) { return decode(2, in, len); }
    public int DecoderNal3(byte[] in, int len, byte[] out, int outLen) { return decode(3, in, len); }
    public int DecoderNal4(byte[] in, int len, byte[] out, int outLen) { return decode(4, in, len); }
    public int DecoderNal5(byte[] in, int len, byte[] out, int outLen) { return decode(5, in, len); }
    public int DecoderNal6(byte[] in, int len, byte[] out, int outLen) { return decode(6, in, len); }
    public int DecoderNal7(byte[] in, int len, byte[] out, int outLen) { return decode(7, in, len); }
}
