package lanveria.speex;

/**
 * The audio processing shared by capture and playback: loads the Speex library ("speex_jni",
 * behind Speex), owns the prepared noise suppressor and the echo canceller, whose far end
 * playback feeds. The t_ fields time one frame's way from capture to render.
 */
public class WebRtcUtils {
    public static long t_capture = 0;
    public static long t_process = 0;
    public static long t_value = 0;
    public static long t_render = 0;
    public static long t_analyze = 0;
    private static final int FRAME_SIZE = 160;
    private static final int FILTER_LENGTH = 100;
    private static WebRtcUtils mInstance;

    static {
        System.loadLibrary("speex_jni");
    }

    public WebRTCNS webrtc_ns;

    private WebRtcUtils() {
        webrtc_ns = new WebRTCNS().prepare();
        Speex.echoinit(FRAME_SIZE, FILTER_LENGTH);
    }

    public static synchronized WebRtcUtils getInstance() {
        if (mInstance == null) {
            mInstance = new WebRtcUtils();
        }
        return mInstance;
    }

    /**
     * Hands one played 160-sample frame to the echo canceller; -1 when the frame does not fit.
     */
    public int playback(short[] data, int len) {
        if (data == null || len != FRAME_SIZE || data.length < len) {
            return -1;
        }
        return Speex.echoplayback(data);
    }
}
