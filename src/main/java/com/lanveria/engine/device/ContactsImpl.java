/*
 * Reads the device address book into Contact objects for paging (read), counting (getCount) and
 * searching (search). read first builds a map from contact id to phone numbers with readPhones,
 * then queries contacts sorted by display name with an SQL limit clause appended to the sort order
 * and copies each contact's numbers from that map. search instead queries phone rows whose name or
 * number contains the key and merges rows of the same contact into one entry. Each number lands in
 * the mobile, work, home or other slot by its phone type, so a later row of the same type replaces
 * an earlier one. Query failures, including missing permission, are printed and yield an empty
 * result or a count of 0.
 */
package com.lanveria.engine.device;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactsImpl {

	public static void init () {
		// do nothing
	}

	/**
	 * Groups phone rows by contact id into one Contact each, holding at most four numbers.
	 */
	private static HashMap<String, Contact> readPhones(){
		HashMap<String, Contact> map = new HashMap<String, Contact>();
		String[] columns = {
				CommonDataKinds.Phone.CONTACT_ID,
				CommonDataKinds.Phone.NUMBER,
				CommonDataKinds.Phone.TYPE,
				CommonDataKinds.Phone.LAST_TIME_CONTACTED
		};
		long millis = System.currentTimeMillis();
		Cursor cursor = null;
		try{
			cursor = Device.getActivity().getContentResolver().query(
					CommonDataKinds.Phone.CONTENT_URI,
					columns,
					null, null, null);
		}catch(SecurityException e){
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		Log.i("", "query phone numbers " + (System.currentTimeMillis() - millis));
		// On a failed query the empty map is returned, so read still lists contacts, only without
		// numbers.
		if(cursor==null)return map;
		millis = System.currentTimeMillis();
		int idIndex = cursor.getColumnIndex(CommonDataKinds.Phone.CONTACT_ID);
		int numberIndex = cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER);
		int typeIndex = cursor.getColumnIndex(CommonDataKinds.Phone.TYPE);
		int timestampIndex = cursor.getColumnIndex(CommonDataKinds.Phone.LAST_TIME_CONTACTED);
		while(cursor.moveToNext()){
			String id = cursor.getString(idIndex);
			Contact contact = map.get(id);
			if(contact==null){
				contact = new Contact();
				map.put(id, contact);
			}
			String number = cursor.getString(numberIndex);
			// Overwritten on each row, so the contact keeps the last-contacted time of its last
			// phone row.
			contact.timestamp = cursor.getLong(timestampIndex);
			switch(cursor.getInt(typeIndex)){
			case CommonDataKinds.Phone.TYPE_MOBILE:contact.mobileNumber = number;break;
			case CommonDataKinds.Phone.TYPE_WORK:contact.workNumber = number;break;
			case CommonDataKinds.Phone.TYPE_HOME:contact.homeNumber = number;break;
			default:contact.otherNumber = number;break;
			}
		}
		cursor.close();
		Log.i("", "loop phone numbers " + (System.currentTimeMillis() - millis));
		return map;
	}

	/**
	 * Counts rows in the contacts table, or returns 0 when the query fails.
	 */
	public static int getCount(){
		Cursor cursor = null;
		try{
			cursor = Device.getActivity().getContentResolver().query(
					ContactsContract.Contacts.CONTENT_URI,
					new String[]{CommonDataKinds.Phone._ID},
					null, null, null);
		}catch(SecurityException e){
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		int count = cursor!=null?cursor.getCount():0;
		if(cursor!=null)cursor.close();
		return count;
	}

	public static ArrayList<Contact> read(int offset, int size, int order){
		// A negative offset counts from the end: with 50 contacts, offset -10 becomes 40.
		if(offset<0){
			offset+=getCount();
		}
		ArrayList<Contact> list = new ArrayList<Contact>();
		// A size of 0 or less returns an empty list before any query runs.
		if(size<=0)return list;
		HashMap<String, Contact> map = readPhones();
		long millis = System.currentTimeMillis();
		String[] columns = new String[]{
				CommonDataKinds.Phone._ID,
				CommonDataKinds.Phone.DISPLAY_NAME
		};
		String[] columns2 = new String[]{
				CommonDataKinds.Phone._ID,
				CommonDataKinds.Phone.DISPLAY_NAME,
				CommonDataKinds.Phone.CONTACT_LAST_UPDATED_TIMESTAMP
		};
		// The limit rides on the sort clause, e.g. offset 40 and size 20 give "display_name
		// COLLATE LOCALIZED ASC limit 40,20".
		String orderString = CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
		orderString += " limit " + offset + "," + size;
		Cursor cursor = null;
		try{
			cursor = Device.getActivity().getContentResolver().query(
					ContactsContract.Contacts.CONTENT_URI,
					columns2,
					null, null,
					orderString);
		}catch(SecurityException e){
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		Log.i("", "query contacts " + (System.currentTimeMillis() - millis));
		millis = System.currentTimeMillis();
		int idIndex = -1;
		int nameIndex = -1;
		int timestampIndex = -1;
		if(cursor!=null){
			idIndex = cursor.getColumnIndex(CommonDataKinds.Phone._ID);
			nameIndex = cursor.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME);
			timestampIndex = cursor.getColumnIndex(ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP);
			while(cursor.moveToNext()){
				Contact c = new Contact();
				c.id = cursor.getString(idIndex);
				c.name = cursor.getString(nameIndex);
				// Numbers are looked up by contact id; a contact with no phone rows keeps null
				// numbers and timestamp 0.
				Contact p = map.get(c.id);
				if(p!=null){
					c.timestamp = p.timestamp;
					c.mobileNumber = p.mobileNumber;
					c.homeNumber = p.homeNumber;
					c.workNumber = p.workNumber;
					c.otherNumber = p.otherNumber;
				}
				// getColumnIndex gives -1 when the column is absent; when present, the
				// last-updated time replaces the last-contacted time copied above.
				if(timestampIndex>=0){
					c.timestamp = cursor.getLong(timestampIndex);
				}
				list.add(c);
			}
			cursor.close();
		}
		Log.i("", "loop contacts " + (System.currentTimeMillis() - millis));
		return list;
	}

	public static ArrayList<Contact> search(String key){
		// Wrapped for a LIKE substring match, e.g. "ann" becomes "%ann%", and bound to both the
		// name and number placeholders.
		key = "%" + key + "%";
		ArrayList<Contact> list = new ArrayList<Contact>();
		HashMap<String, Contact> map = new HashMap<String, Contact>();
		long millis = System.currentTimeMillis();
		String filter = CommonDataKinds.Phone.DISPLAY_NAME + " like ?"
				+ " or " + CommonDataKinds.Phone.NUMBER + " like ? ";
		String orderString = CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
		Cursor cursor = null;
		try{
			cursor = Device.getActivity().getContentResolver().query(
					CommonDataKinds.Phone.CONTENT_URI,
					null,
					filter,
					new String[]{key, key},
					orderString);
		}catch(SecurityException e){
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		Log.i("", "search contacts " + (System.currentTimeMillis() - millis));
		millis = System.currentTimeMillis();
		int idIndex = -1;
		int nameIndex = -1;
		int typeIndex = -1;
		int numberIndex = -1;
		int timestampIndex = -1;
		if(cursor!=null){
			idIndex = cursor.getColumnIndex(CommonDataKinds.Phone.CONTACT_ID);
			nameIndex = cursor.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME);
			typeIndex = cursor.getColumnIndex(CommonDataKinds.Phone.TYPE);
			numberIndex = cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER);
			timestampIndex = cursor.getColumnIndex(CommonDataKinds.Phone.LAST_TIME_CONTACTED);
			while(cursor.moveToNext()){
				String id = cursor.getString(idIndex);
				String phoneNumber = cursor.getString(numberIndex);
				// The first row of a contact creates its entry, so list order follows the name
				// sort; later rows of that contact only fill number slots.
				Contact c = map.get(id);
				if(c==null){
					c = new Contact();
					list.add(c);
					c.id = id;
					c.name = cursor.getString(nameIndex);
					// Taken from the contact's first matching row only; later rows do not update
					// it.
					c.timestamp = cursor.getLong(timestampIndex);
					map.put(c.id, c);
				}
				switch(cursor.getInt(typeIndex)){
				case CommonDataKinds.Phone.TYPE_MOBILE:c.mobileNumber = phoneNumber;break;
				case CommonDataKinds.Phone.TYPE_HOME:c.homeNumber = phoneNumber;break;
				case CommonDataKinds.Phone.TYPE_WORK:c.workNumber = phoneNumber;break;
				default:c.otherNumber = phoneNumber;break;
				}
			}
			cursor.close();
		}
		Log.i("", "loop contacts " + (System.currentTimeMillis() - millis));
		return list;
	}
}
