/*
 * Counts contacts in the background and reports the totals as a JSON object with total, email,
 * phone and photo keys to MyCalendarActivity.getMyCalendar().trackContactsStats. doInBackground
 * walks every contact with a non-empty display name and makes one extra email query per contact.
 */
package com.syrozo.mycalendarplus;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Log;

import org.json.JSONObject;

public class ContactsStats extends AsyncTask<Void, Void, Void> {
	Context _context;
	static final String[] CONTACTS_SUMMARY_PROJECTION = new String[] {
	    ContactsContract.Contacts._ID,
	    ContactsContract.Contacts.DISPLAY_NAME,
	    ContactsContract.Contacts.HAS_PHONE_NUMBER,
	    ContactsContract.Contacts.LAST_TIME_CONTACTED,
	    ContactsContract.Contacts.TIMES_CONTACTED,
	    ContactsContract.Contacts.PHOTO_ID
	};

	public ContactsStats(Context context) {
		super();
		_context = context;
	}
	
	public Context getContext() {
		return _context;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		try {
			JSONObject stats = new JSONObject();
			int total = 0;
			int email = 0;
			int phone = 0;
			int photo = 0;
			ContentResolver cr = getContext().getContentResolver();
			String select = ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL" +
					" AND " + ContactsContract.Contacts.DISPLAY_NAME +
					" != '' ";
			Cursor cur=cr.query( ContactsContract.Contacts.CONTENT_URI,
					CONTACTS_SUMMARY_PROJECTION,
					select,
					null, 
					ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
			while (cur.moveToNext()) {
				total++;
				JSONObject contact = new JSONObject();
				String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
				String name = cur.getString(cur.getColumnIndex( ContactsContract.Contacts.DISPLAY_NAME));
				int times_contacted = cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.TIMES_CONTACTED));
				long last_contacted = cur.getLong(cur.getColumnIndex(ContactsContract.Contacts.LAST_TIME_CONTACTED));
				long photo_id = cur.getLong(cur.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
				// Counts contacts flagged with a phone number, one per contact however many
				// numbers it has.
				if (Integer.parseInt(cur.getString(cur.getColumnIndex( ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
					phone++;
				}
				Cursor pCur = cr.query(
						ContactsContract.CommonDataKinds.Email.CONTENT_URI,
						new String[]{ContactsContract.CommonDataKinds.Email.DATA,ContactsContract.CommonDataKinds.Email.TYPE},
						ContactsContract.CommonDataKinds.Email.CONTACT_ID +" = ?",
						new String[]{id}, null);
				// Counts email rows, not contacts: a contact with two addresses adds 2, one with
				// none adds 0.
				while (pCur.moveToNext()) {
					email++;
				}
				pCur.close();
				// Counts contacts whose PHOTO_ID is above 0.
				if (photo_id > 0) {
					photo++;
				}
			}
			cur.close();
			stats.put("total", total);
			stats.put("email", email);
			stats.put("phone", phone);
			stats.put("photo", photo);
			Log.i("stats", stats.toString());
			MyCalendarActivity.getMyCalendar().trackContactsStats(stats);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
