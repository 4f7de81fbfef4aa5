/*
 * Sends SMS messages for the Lua layer and opens the system SMS composer. sendSms parses a JSON
 * request, calls onSendSms, and turns its callbacks into a "sendSmsByRegister" Lua event posted on
 * the Lua thread: "" for success, null for failure, cancel or bad JSON. onSendSms registers a
 * one-shot receiver for its sent broadcast before handing the text to SmsManager, so the result
 * arrives asynchronously. The composer methods build ACTION_SENDTO intents and start them through
 * safedkStartActivity.
 */
package com.lanveria.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.enginethailandqp.main.Game;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsUtil {
	public static final String LOG_TAG = "SMS";// 日志标记
	/**
	 * Outcome callbacks for onSendSms, which calls sendSuccesfully on RESULT_OK and sendFailed for
	 * any other result code or when sending throws.
	 */
	public interface SendSmsCallBack {
		/**
		 * 短信发送成功
		 */
		public void sendSuccesfully();

		/**
		 * 短信发送失败
		 */
		public void sendFailed();

		/**
		 * 短信发送取消
		 */
		public void sendCancel();
	}

	/**
	 * 发送短信，结果回调到lua
	 * @param activity
	 * @param jsonParam
	 */
	public static void sendSms(final Activity activity, Object jsonParam){

		try {
			// jsonParam must be a String holding {"toPhone":..., "smsContext":...}; malformed JSON
			// or a missing key ends in the JSONException branch.
			JSONObject jsonObject = new JSONObject((String)jsonParam);
			String telnumber = jsonObject.getString("toPhone");    //短信对方号码
			String msg = jsonObject.getString("smsContext");  //短信内容
			Log.i("SMSUTIL", "toPhone:"+telnumber+"  smsContext:"+msg);
			// For an empty number or text, onSendSms returns a code without calling the callback,
			// and that code is not read here, so no Lua event follows.
			onSendSms(activity, telnumber, msg, new SendSmsCallBack() {
				@Override
				public void sendSuccesfully() {
		
					Game.mActivity.runOnLuaThread(new Runnable() {
						
						@Override
						public void run() {
							// Success is signalled with an empty string; every failure path passes
							// null, and the Lua side tells the two apart by that value.
							HandlerManager.getHandlerManager().luaCallEvent("sendSmsByRegister", "");
							
						}
					});
		
				}
		
				@Override
				//发送失败
				public void sendFailed() {
					Game.mActivity.runOnLuaThread(new Runnable() {
						
						@Override
						public void run() {
							HandlerManager.getHandlerManager().luaCallEvent("sendSmsByRegister", null);
							
						}
					});
				}
		
				@Override
				//发送短信中取消
				public void sendCancel() {
					Game.mActivity.runOnLuaThread(new Runnable() {
						
						@Override
						public void run() {
							HandlerManager.getHandlerManager().luaCallEvent("sendSmsByRegister", null);
							
						}
					});
				}
			});
		} catch (JSONException e) {
			// Parse errors are reported through the same Lua event with null, so the caller sees
			// them as a failed send.
			Game.mActivity.runOnLuaThread(new Runnable() {
				
				@Override
				public void run() {
					HandlerManager.getHandlerManager().luaCallEvent("sendSmsByRegister", null);
					
				}
			});
			Log.i("SMSUTIL", e.toString());
		}
	}

	/**
	 * 自动发送短信接口
	 * @param context
	 * @param toPhoneNum
	 * @param smsContext
	 * @param sendSmsCallBack
	 * @return
	 */
	public static int onSendSms(Context context, String toPhoneNum,
			String smsContext, final SendSmsCallBack sendSmsCallBack) {

		// 手机号码或者短信内容为空
		if (TextUtils.isEmpty(toPhoneNum)) {
			// The empty checks return before any receiver is registered, so on these paths the
			// callback is never invoked.
			return SMS_DEST_ADDRESS_IS_EMPTY;
		} else if (TextUtils.isEmpty(smsContext)) {
			return SMS_TEXT_IS_EMPTY;
		}
		SmsManager smsManager = SmsManager.getDefault(); // 将短信管理器定义为默认的
		final Context context_get = context;
		String SENT_SMS_ACTION = "SENT_SMS_ACTION";
		Intent sentIntent = new Intent(SENT_SMS_ACTION);
		int flag = 0;
		// From Android 12 (S) a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
		// set there; older versions get 0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			flag = PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent sentPI = PendingIntent.getBroadcast(context, 0,
				sentIntent, flag);
		// 注册发送广播接收者
		BroadcastReceiver sendBroadcast = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent arg1) {
				// The platform sets the result code when the sent PendingIntent fires. RESULT_OK
				// means success; the listed error codes and any other code all go to sendFailed.
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					// 短信发送成功
					sendSmsCallBack.sendSuccesfully();
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					// 短信发送失败
				case SmsManager.RESULT_ERROR_RADIO_OFF:
				case SmsManager.RESULT_ERROR_NULL_PDU:
					sendSmsCallBack.sendFailed();
					break;
				default:
					sendSmsCallBack.sendFailed();
					break;
				}
				// The receiver unregisters itself after its first result, so each call delivers at
				// most one callback through it.
				context_get.unregisterReceiver(this);
			}
		};
		// Registered before sending, so the sent broadcast cannot arrive before anyone listens for
		// it.
		context_get.registerReceiver(sendBroadcast, new IntentFilter(SENT_SMS_ACTION));

		String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";
		Intent deliverIntent = new Intent(DELIVERED_SMS_ACTION);
		// Both PendingIntents use request code 0, but their intents carry different action
		// strings, so they are distinct.
		PendingIntent deliverPI = PendingIntent.getBroadcast(context, 0,
				deliverIntent, flag);
		try {
			// Texts longer than 70 characters are split by divideMessage, and each part is sent
			// with the same sent and delivery PendingIntents.
			if (smsContext.length() > 70) {
				ArrayList<String> msgs = smsManager.divideMessage(smsContext); // 自动分割为多条
				for (String msg : msgs) {
					smsManager.sendTextMessage(toPhoneNum, null, msg, sentPI,
							deliverPI);
				}
			} else
				smsManager.sendTextMessage(toPhoneNum, null, smsContext, sentPI,
						deliverPI); // SmsManager将短信发送出去
		} catch (Exception e) {
			// No sent broadcast will come, so the receiver goes and the failure is told now.
			context_get.unregisterReceiver(sendBroadcast);
			sendSmsCallBack.sendFailed();
		}
		// SMS_SUCCESS only means the empty checks passed; a failure to send reaches the callback
		// above.
		return SMS_SUCCESS;
	}


	public static final int SMS_SUCCESS = 0;

	public static final int SMS_TEXT_IS_EMPTY = 1;

	public static final int SMS_DEST_ADDRESS_IS_EMPTY = 2;
	/**
	 * Opens the composer with no recipient ("smsto:") and FLAG_ACTIVITY_NEW_TASK, prefilling the
	 * body only when it is non-empty; any exception is swallowed without a trace.
	 */
	public static void OpenSms(Activity activity, String body) {
		try {
			Intent sms = new Intent();
			sms.setAction(Intent.ACTION_SENDTO);
			sms.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			sms.setData(Uri.parse("smsto:"));  
			if (!body.isEmpty()) {
				sms.putExtra("sms_body", body); //预编辑的短信；
			}
			safedkStartActivity(activity, sms);
		} catch (Exception e) {
		}

	}
	
	
	// 跳到系统的发短信界面，由用户自己选择如何发送 
	public static void openSmsEdit(final Activity activity, String param) {
		
		if (param=="") {
			return ;
		}   
		
		String content;
		String number;
		String uriStr;
		try {
			// param is JSON {"content":..., "number":...}. The number goes into an "sms:" URI and
			// the content into the "sms_body" extra; a missing key prints the exception and opens
			// nothing.
			JSONObject paramObj = new JSONObject(param);
			content = paramObj.getString("content");
			number = paramObj.getString("number");
			uriStr = "sms:"+number;
			Intent intent=new Intent(Intent.ACTION_SENDTO,Uri.parse(uriStr)); 				
			// 短信内容 
			intent.putExtra("sms_body", content); 
			
			safedkStartActivity(activity, intent);
		} catch (JSONException e) {
			e.printStackTrace();
			
		}
	
		
	}

	public static void safedkStartActivity(Activity activity, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
		// A null intent is ignored; otherwise the intent is started directly on the given activity
		// after the log line.
		if (intent == null) {
			return;
		}
		activity.startActivity(intent);
	}
}
