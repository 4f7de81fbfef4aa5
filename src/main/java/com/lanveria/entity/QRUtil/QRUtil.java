/*
 * Bridges the game to QR code creation and scanning and reports each outcome to the game handler
 * as a JSON string. createQR reads its options from a JSON string and hands them to QRCreator
 * together with a single listener made in the constructor, which routes the callback to
 * responseCreateQR. Parse errors and thrown exceptions are also reported as failure through the
 * same path. scanQR starts CaptureActivity for a result, and responseScanQR packages a scan
 * outcome with its optional data.
 */
package com.lanveria.entity.QRUtil;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.enginethailandqp.main.Game;
import com.lanveria.enginethailandqp.main.GameActivity;
import com.lanveria.enginethailandqp.main.R;
import com.tallalix.zxing.activity.CaptureActivity;
import com.tallalix.zxing.createQR.IQRCreatorListener;
import com.tallalix.zxing.createQR.QRCreator;
import com.safedk.android.utils.Logger;

import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class QRUtil {
	private static QRUtil instance;
	private IQRCreatorListener m_IQRCreatorListener = null;
	private QRUtil(){
		createListener();
	}
	 /**
     * 获取QRUtil的实例
     */
    public static QRUtil getInstance() {
        if (instance == null) {
            initInstance();
        }
        return instance;
    }
    
    private static synchronized void initInstance() {
        if (instance == null) {
            instance = new QRUtil();
        }
    }
    
    //监听器
    private void createListener(){
    	// One listener is reused for every createQR call, so results from overlapping requests
    	// cannot be told apart.
    	m_IQRCreatorListener = new IQRCreatorListener(){
			@Override
			public void onCreateQRCallBack(boolean isSuccess) {
				responseCreateQR(isSuccess);
			}
    	};
    }
    //生成二维码
	public void createQR(String data){
		// Missing keys fall back to optString's "", optInt's 0 and optBoolean's false, so "{}"
		// still reaches QRCreator with empty content and side length 0.
		try {
			JSONObject jdata = new JSONObject(data);
			String imagePath = jdata.optString("imagePath");
			String extParams = jdata.optString("extParams");//二维码内容
			int sideLength = jdata.optInt("sideLength");
			boolean needIcon = jdata.optBoolean("needIcon");
			Log.v("QRUtil","createQR params = " + jdata.toString());
			Bitmap bitmap = null;
			if(needIcon) {
				// Only when needIcon is true is the push drawable decoded and passed as the centre
				// icon; otherwise null is passed.
				bitmap = BitmapFactory.decodeResource(Game.mActivity.getResources(), R.drawable.push);
			}
			QRCreator.getInstance().createQR(extParams, sideLength, imagePath, bitmap, m_IQRCreatorListener);
		} catch (Exception e) {
			// Any exception, including invalid JSON, becomes a failure report rather than
			// propagating to the caller.
			responseCreateQR(false);
		}
	}
	//返回是否生成二维码的结果
	private void responseCreateQR(boolean isSuccess){
		Log.v("QRUtil", "responseCreateQR = " + isSuccess);
		JSONObject json = new JSONObject();
		try {
			// Success is encoded as 1 or 0, for example {"isSuccess":1}.
			json.put("isSuccess", isSuccess ? 1 : 0);
			Message msg = Message.obtain();
			msg.what = HandlerManager.HANDLER_CREATE_QR_RESULT;
			msg.obj = json.toString();
			// handleMessage is invoked directly, so the handler runs synchronously on the calling
			// thread instead of being queued.
			Game.getGameHandler().handleMessage(msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	//开启扫描二维码
	public void scanQR(){
		Intent intent = new Intent();
		intent.setClass(Game.mActivity, CaptureActivity.class);
		// The outcome arrives later through the activity's result callback under
		// AR_SCAN_QR_REQUEST_CODE.
		safedkStartActivityForResult(Game.mActivity, intent, HandlerManager.AR_SCAN_QR_REQUEST_CODE);
	}
	//返回扫描二维码的结果
	public void responseScanQR(boolean isSuccess, String data){
		Log.v("QRUtil", "responseScanQR = " + isSuccess + " data = " + data);
		try {
			Message msg = Message.obtain();
			msg.what = HandlerManager.HANDLER_SCAN_QR_RESULT;
			TreeMap<String, Object> tree = new TreeMap<String, Object>();
			tree.put("isSuccess",(isSuccess?1:0));
			// The "data" key is left out entirely when data is null, giving {"isSuccess":0}.
			if(data != null){
				tree.put("data",data.toString());
			}
			 msg.obj = new JSONObject(tree).toString();
			Game.getGameHandler().handleMessage(msg);
		} catch (Exception e) {
		}
	}

	//记录日志后启动Activity，intent为空时不启动
	public static void safedkStartActivityForResult(GameActivity activity,
			Intent intent, int requestCode) {
		// Logging happens before the null check, so a null intent is still logged but starts
		// nothing.
		Logger.d("SafeDK-Special|SafeDK: Call> Lcom/lanveria/enginethailandqp/main/GameActivity;->startActivityForResult(Landroid/content/Intent;I)V");
		if (intent == null) {
			return;
		}
		activity.startActivityForResult(intent, requestCode);
	}
}
