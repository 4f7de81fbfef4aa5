/*
 * A SurfaceView that starts the encode service and opens the front camera when its surface is
 * created. Each surface change configures the camera and starts the preview, with an
 * EncoderVideoData as the frame callback that feeds the encoder queue. Surface destruction stops
 * the preview, frees the camera and releases the encode service. Frame size follows iType and
 * frame rate follows iTag.
 */
package com.lanveria.videodemo.utils;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lanveria.videosdk.LanveriaVoice;

import h264.com.VideoEncodService;

/**
 * 
 * 类描述:视频采集
 *
 */
public class LocalVideoView extends SurfaceView implements Camera.PictureCallback {

	private SurfaceHolder mSurfaceHolder = null;
	private boolean mPreviewRunning = false;
	public SurfaceCallBack mBack;

	public LocalVideoView(Context context,int iType,int iTag) {
		super(context);
		InitSurfaceView(iType, iTag);
	}

	public LocalVideoView(Context context, AttributeSet attrs, int iType,int iTag) {
		super(context, attrs);
		InitSurfaceView(iType, iTag);
	}

	public LocalVideoView(Context context, AttributeSet attrs, int defStyle,int iType,int iTag) {
		super(context, attrs, defStyle);
		InitSurfaceView(iType, iTag);
	}

	/**
	 * iType 0 gives 352x288 and 1 gives 320x240; any other value leaves 0x0 and starts the service
	 * with a zero size.
	 */
	private void InitSurfaceView(int iType,int iTag) 
	{
		int iW = 0;
		int iH = 0;
		if(iType == 0)
		{
			iW = 352;
			iH = 288;
		}
		else if(iType == 1)
		{
			iW = 320;
			iH = 240;
		}
		VideoEncodService.getInstance().startService(iW, iH, iType, iTag);
		mSurfaceHolder = getHolder();
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mBack = new SurfaceCallBack(iType, iTag);
		mSurfaceHolder.addCallback(mBack);
	}
	
	/**
	 * The old callback is removed first so that only the new SurfaceCallBack receives surface
	 * events.
	 */
	public void ResetSurfaceParams(int iType, int iTag)
	{
		mSurfaceHolder = getHolder();
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
		if(null != mBack)
			mSurfaceHolder.removeCallback(mBack);
		mBack = new SurfaceCallBack(iType, iTag);
		mSurfaceHolder.addCallback(mBack);
	}
	
	public class SurfaceCallBack implements
			SurfaceHolder.Callback {
		private Camera mCamera = null;
		private int mCameraId = 0;
		public int iType;
		public int iTag;
		public int iW;
		public int iH;
		public SurfaceCallBack(int iType,int iTag)
		{
			this.iType = iType;
			if(iType == 0)
			{
				iW = 352;
				iH = 288;
			}
			else if(iType == 1)
			{
				iW = 320;
				iH = 240;
			}
			this.iTag = iTag;
		}
		
		/**
		 * Does nothing until surfaceCreated has opened a camera, and stops a running preview
		 * before changing parameters.
		 */
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			if (mCamera == null)
				return;
			if (mPreviewRunning) {
				mCamera.stopPreview();
			}
			Camera.Parameters p = mCamera.getParameters();
			p.setPreviewSize(iW, iH);
			// A new callback object each time; it replaces the previous one on the camera.
			mCamera.setPreviewCallback(new EncoderVideoData(iW, iH, iType, iTag));
			
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(mCameraId, info);
	        int rotation = LanveriaVoice.getInstance().mActivity.getWindowManager().getDefaultDisplay().getRotation();
	        int degrees = 0;
	        switch (rotation) {
	            case Surface.ROTATION_0: degrees = 0; break;
	            case Surface.ROTATION_90: degrees = 90; break;
	            case Surface.ROTATION_180: degrees = 180; break;
	            case Surface.ROTATION_270: degrees = 270; break;
	        }
	            
	        int result;
	        // Display rotation counters the sensor mounting, e.g. orientation 270 with ROTATION_90
	        // gives (270-90+360)%360 = 180.
	        result = (info.orientation - degrees + 360) % 360;
	        mCamera.setDisplayOrientation(result);
	        degrees = (degrees+45)/90*90;
	        int rotation2 = (info.orientation + degrees) % 360;
	        p.setRotation(0);
	        p.set("orientation", "portrait");   
	        // Written after setRotation(0) under the same "rotation" key, so 90 is the value the
	        // camera receives.
	        p.set("rotation", 90);
			mCamera.setParameters(p);
			
			// A failure to attach the display is swallowed, and the preview is started regardless.
			try {
				mCamera.setPreviewDisplay(mSurfaceHolder);
			} catch (Exception e) {
			}
			mCamera.startPreview();
			mPreviewRunning = true;
		}

		/**
		 * Opens a front-facing camera if one exists; with none, mCamera stays null and
		 * surfaceChanged returns early.
		 */
		public void surfaceCreated(SurfaceHolder holder) {
			Camera.CameraInfo info = new Camera.CameraInfo();
	        int numberOfCameras = Camera.getNumberOfCameras();
	        for (int i = 0; i < numberOfCameras; i++) {
	            Camera.getCameraInfo(i, info);
	            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	                try
	                {
	                    mCamera = Camera.open(i);
	                    mCameraId = i;
	                }
	                catch (RuntimeException e)
	                {
	                    // Camera failed to open
	                    e.printStackTrace();
	                }
	            }
	        }
		}
		public void surfaceDestroyed(SurfaceHolder holder) {
			if (mCamera != null) {
				// The frame callback is cleared before stopping, so no frames reach the encoder
				// while the camera shuts down.
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();
				mPreviewRunning = false;
				mCamera.release();
				mCamera = null;
			}
			// Runs even when no camera was opened, so the encode service is always released with
			// the surface.
			VideoEncodService.getInstance().release();
		}
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {}
	
}
