/*
 * Wraps a Speex echo canceller set up for 160-sample frames with filter length 100; echo_playback
 * stores the last played frame, and echo_ns returns 0 without writing out.
 */
package lanveria.speex;

public class EchoCancellation {
	static final int framesize = 160;
	static final int filterlength = 100;
	private Speex speex_echo;
	private short []played=new short[framesize];

	public EchoCancellation() {
		speex_echo = new Speex();
		speex_echo.echoinit(framesize, filterlength);
	}		
	
	public void echo_playback(short []shortsIn){
		System.arraycopy(shortsIn, 0, played, 0, shortsIn.length);
	}
	

	public void  free(){
		if(speex_echo != null){	
			speex_echo.echoclose();				
		}
	}
	
	public int  echo_ns(short []out){
		return 0;
	}
}
