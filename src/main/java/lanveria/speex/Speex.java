package lanveria.speex;

/**
 * Native Speex bindings. The echo canceller methods are static, so they act at class level, not
 * per Speex object.
 */
public class Speex {
	/**
	 * Compression level passed to open by init.
	 */
	private static final int DEFAULT_COMPRESSION = 1;
	/**
	 * Speex编码模块初始化
	 */
	public void init() {
		// SpeexUtils calls this from its constructor, so each of its Speex objects is opened at
		// compression 1 before any encode or decode.
		open(DEFAULT_COMPRESSION);
	}
	public native int open(int compression);
    /**
     * 获取帧大小
     *
     * @return
     */
    public native int getFrameSize();

    /**
     * Speex解码
     *
     * @param encoded
     *            编码的字节
     * @param lin
     *            输入流
     * @param size
     *            流大小
     * @return 解码大小
     */
    public native int decode(byte encoded[], short lin[], int size);

    /**
     * Speex编码
     *
     * @param lin
     *            输入流
     * @param offset
     *            开始
     * @param encoded
     *            编码的字节
     * @param size
     *            流大小
     * @return 编码大小
     */
    public native int encode(short lin[], int offset, byte encoded[], int size);

    /**
     * Speex编码关闭
     */
    public native void close();
    
    /**
     * 设置回声抵消器最大的延迟
     *
     * @param frame_size
     *            帧大小
     * @param filter_length
     *            滤波器长度
     * @return
     */
    public static native int echoinit(int frame_size, int filter_length);

    /**
     * 回声抵消器 正常音频播放的作用是获取正常音频
     *
     * @param
     * @return
     */
    public static native int echoplayback(short[] en_frame);

    /**
     * 回声抵消器 将音频进行回声抵消并将音频保存在指定的文件中
     *
     * @param rec
     * @param play
     * @return
     */
    public static native int echocapture(short rec[], short play[]);

    /**
     * 关闭回声抵消器 一般不用
     *
     */
    public static native void echoclose();
}
