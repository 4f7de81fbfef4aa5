/*
 * Reads the phone's contacts on a background thread and reports them to a named Lua function.
 * execute stores the function name and starts a thread running run. run fills mJsonData through
 * queryPhoneContacts, then callLua posts the result onto the Lua thread. There luaCallEvent
 * receives a JSON map whose contract_list holds the contacts array as a string, or an empty string
 * on failure.
 */
package com.lanveria.extension;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.enginethailandqp.main.GameActivity;
import com.lanveria.util.JsonUtil;

import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Contacts implements Runnable{
	private static final String LOG_TAG = "Contacts";
	private String mStrFuncName;
	/**
	 * Never cleared, so calling execute twice on the same object appends the contacts a second
	 * time.
	 */
	private JSONArray mJsonData = new JSONArray();
	private String success = "1";
	private String fail = "0";
	private String strRet = "";

	public void execute(String strFuncName){
		mStrFuncName = strFuncName;
		new Thread(this).start();
	}
	
	@Override
	public void run() {
		if(0 == queryPhoneContacts()){
			Log.i(LOG_TAG, "setContactsInfo:" + mJsonData.toString());
			callLua(success, mJsonData.toString(), mStrFuncName);
		}else {
			callLua(fail, "", mStrFuncName);
		}
		Log.i(LOG_TAG, "strRet:" + strRet);
	}
	
	private void callLua(final String result, final String strContactsInfo, final String strFuncName){
		// Only the contacts string reaches Lua, so a failure shows up there as an empty
		// contract_list.
		GameActivity.mActivity.runOnLuaThread(new Runnable(){

			@Override
			public void run() {
				TreeMap<String, Object> map = new TreeMap<String, Object>();
				map.put("contract_list", strContactsInfo);
				String strRet = new JsonUtil(map).toString();
				HandlerManager.getHandlerManager().luaCallEvent(strFuncName, strRet);	    
			} 
		});
	}

	
	/**
	 * Returns 0 on success and 1 if anything throws, for example a missing contacts permission or
	 * a null cursor. Rows added before the exception stay in mJsonData, but run then reports
	 * failure with an empty string.
	 */
	private int queryPhoneContacts() {  
        Cursor cursor = null;  
        try {  
            Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;  
            String[] projection = new String[] {        
ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,  
                ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY,  
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,  
                ContactsContract.CommonDataKinds.Phone.NUMBER };  
            // Results are ordered by the sort key column.
            cursor = GameActivity.mActivity.getContentResolver().query(uri,  
projection, null, null, "sort_key");  
  
            String contactName = "";  
            String phoneNumber = "";  
  
			// Once "+86" is cut off, only numbers starting with "1" and at least 11 characters
			// long are kept. For example, "13800000000" and "+8613800000000" pass and "0812345678"
			// is skipped. Rows with a null name are dropped.
			if(cursor.moveToFirst()){  
                do {  
                    phoneNumber = (cursor.getString(cursor  
                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));  
                    // Column 0 is DISPLAY_NAME, the first entry of the projection.
                    contactName = cursor.getString(0);  
					if(phoneNumber.startsWith("+86")){
						phoneNumber = phoneNumber.substring(3, phoneNumber.length());
					}
					if(!phoneNumber.startsWith("1") || phoneNumber.length() < 11){
						// In a do-while, continue jumps to the loop condition, so moveToNext still
						// runs for skipped rows.
						continue;
					}
					JSONObject data = new JSONObject();
					if(null != contactName){
						data.put("phone_number", phoneNumber);
						data.put("name", contactName);
						mJsonData.put(data);
					}
                } while (cursor.moveToNext());  
            }  
        } catch (Exception e) {  
            e.printStackTrace(); 
			return 1;
        } finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return 0;
    }
}
