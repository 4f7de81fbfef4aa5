/*
 * Thin wrapper that forwards each codec call to one Speex instance, created and opened with
 * compression 1 by init(), which the constructor runs after storing the code.
 */
package lanveria.speex;

public class SpeexUtils{
    public Speex speex;
    protected final int speex_pt = 101;
    protected final int framesize = 160;
    protected final int DEFAULT_BITRATE = 64000;
	protected int codeccode;
    public SpeexUtils(int code){
    	this.codeccode=code;
        init();
    }
	/**
	 * Calling init() again replaces speex with a newly opened instance.
	 */
	public void init() {
		speex = new Speex();
		speex.init();
	}
	public int open(int compression){
		return speex.open(compression);
	}
	public int getFrameSize(){
		return speex.getFrameSize();
	}
	public int decode(byte encoded[], short lin[], int size){
		return speex.decode(encoded, lin,size);
	}
	public int encode(short lin[], int offset, byte encoded[], int size){
		return  speex.encode(lin, offset, encoded,size);
	}
    /**
     * Speex 编码关闭
     */
    public void close() {
        speex.close();
    }


}
