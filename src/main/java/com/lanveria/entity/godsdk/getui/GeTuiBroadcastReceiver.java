/*
 * Handles broadcasts from the push SDK: raw message payloads are only logged, while registration
 * broadcasts pass the push name and registration ID to GeTuiHelper, which delivers them to Lua.
 * Every step runs inside one try block, so any exception is printed and never leaves onReceive.
 */
package com.lanveria.entity.godsdk.getui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanveria.enginethailandqp.main.GameActivity;
import com.lanveria.godsdk.core.GodSDK;

public class GeTuiBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {		
			String senderPackageName = context.getPackageName();
			GodSDK.getInstance().getDebugger().i("godsdkHelper senderPakckageName"+senderPackageName);
			// Stops unless the receiving context's package matches the game activity's package; if
			// GameActivity.mActivity is null, this throws and ends in the catch below.
			if (!senderPackageName.equals(GameActivity.mActivity.getPackageName()))
				return;
			
			String broadcastAction = intent.getAction();
	        GodSDK.getInstance().getDebugger().i("----->godsdkHelper onReceive: broadcastAction=" + broadcastAction);
	        
	        Bundle bundle = intent.getExtras();
	        
	        // Constant-first equals lets a null action fall through both branches; a null extras
	        // bundle makes getString throw, and the catch absorbs it.
	        if ("com.lanveria.godsdk.action.GodSDKPush.RECEIVE_RAW_DATA".equals(broadcastAction)) {
	            String rawData = bundle.getString("rawData");
	            GodSDK.getInstance().getDebugger().i("----->godsdkHelper onReceive: rawDate=" + rawData);
	        } else if ("com.lanveria.godsdk.action.GodSDKPush.RECEIVE_REGISTRATION_ID".equals(broadcastAction)) {	            
	            String pushName= bundle.getString("pushName");
	            String getuiClientId = bundle.getString("registrationId");
	            GodSDK.getInstance().getDebugger().i("----->godsdkHelper onReceive: getuiClientId= " + getuiClientId+",pushName:"+pushName);
				// Hands both values on even if one is null; GeTuiHelper drops the pair only when
				// both are empty.
				GeTuiHelper.getGetuiClientIdForLua(pushName,getuiClientId);
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}       
	}

}
