/*
 * Sends birthday-request texts in two phases. doInBackground hashes each contact's SMS number and
 * passes the list to filterSMS; the listener then texts only the contacts whose hash the reply
 * lists. The text comes from the reply's "message" when there is one, which is also kept in the
 * static messageFormat for later sends; otherwise the translated resource string is used. Either
 * way, the accept link on a new line is the single format argument. After sending, the import data
 * is saved once, and the texted hashes and the counts go back through the calendar activity.
 */
package com.syrozo.mycalendarplus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Texts a birthday request to the contacts that the server's attempt_sms reply lists by phone
 * hash. The reply is handled in the HTTP listener, on AsyncHTTP's thread: waiting for it here
 * would block the serial AsyncTask executor that the request itself needs.
 */
public class SMSSender extends AsyncTask<ArrayList<CalendarContact>, Void, Void> {
	/**
	 * Shared by every instance: the last format the server supplied, reused by later sends whose
	 * reply has no "message". While it is null, the resource string is used.
	 */
	public static String messageFormat = null;

	/**
	 * The activity finishes right after execute(), so it is not kept. Alerts go to the
	 * displayed activity.
	 */
	public SMSSender(ContactsActivity activity) { }

	@Override
	protected Void doInBackground(ArrayList<CalendarContact>... params) {
		// Only the first list given to execute() is read.
		final ArrayList<CalendarContact> contacts = params[0];
		JSONArray hashes = new JSONArray();
		// The hashes follow the contacts' order, using the same getPhoneHash that the reply is
		// checked against.
		for (int i = 0; i < contacts.size(); i++) hashes.put(SMSSender.getPhoneHash(contacts.get(i).getSMSPhoneNumber()));
		
		// The call returns at once, so this method ends before any text is sent; contacts is final
		// so the listener can still read it afterwards.
		MyCalendarActivity.getMyCalendar().filterSMS(hashes, new AsyncHTTP.HttpListener() {
			@Override
			public void onSuccess(String response) {
				JSONObject json = null;
				try {
					json = new JSONObject(response);
				} catch (JSONException e) { }
				// A reply that is not JSON is handled like a network failure and shows the
				// connection alert.
				if (json == null) {
					this.onError();
					return;
				}
				
				String message = json.optString("message", null);
				if (message != null) SMSSender.messageFormat = message;
				// A reply's message replaces the stored format before formatting, so this send
				// already uses it.
				String text = String.format(SMSSender.messageFormat == null ? MyCalendarActivity.translate(R.string.sms_birthday_request) : SMSSender.messageFormat,
						"\n" + SMSSender.getAcceptUrl());
				
				HashSet<String> allowed = new HashSet<String>();
				JSONArray list = json.optJSONArray("hashes");
				// A missing "hashes" array leaves allowed empty: nothing is sent, but the save and
				// the reports below still run with zero texted.
				for (int i = 0; list != null && i < list.length(); i++) allowed.add(list.optString(i));
				
				JSONArray texted = new JSONArray();
				boolean hadError = false;
				for (int i = 0; i < contacts.size(); i++) {
					String number = contacts.get(i).getSMSPhoneNumber();
					String hash = SMSSender.getPhoneHash(number);
					// Example: "(555) 010-2001" and "+1 555 010 2001" both reduce to 5550102001
					// and give one hash, so either form passes when the server listed it. Numbers
					// with no digits hash to null and are skipped.
					if (hash == null || !allowed.contains(hash)) continue;
					// A failed send is recorded in hadError and the loop goes on. That contact's
					// hash is not added to texted, so it counts as not sent.
					try {
						SmsManager.getDefault().sendTextMessage(number, null, text, null, null);
						ContactsLoader.sentRequest(number);
						texted.put(hash);
					} catch (Exception e) {
						e.printStackTrace();
						hadError = true;
					}
				}
				// Saved once after the loop, covering every sentRequest call made in it.
				ContactsLoader.saveImportData();
				
				MyCalendarActivity.getMyCalendar().sentSMS(texted, hadError);
				// Example: 5 contacts with 3 texted reports 3 sent and 2 not sent; the first two
				// counts are always zero from here.
				MyCalendarActivity.getMyCalendar().trackContactsInvited(0, 0, texted.length(), contacts.size() - texted.length());
			}
			
			@Override
			public void onError() {
				MyCalendarActivity.getMyCalendar().showAlert(null, MyCalendarActivity.translate(R.string.connection_error), MyCalendarActivity.translate(R.string.connect_to_internet));
			}
		});
		return null;
	}
	
	/**
	 * The md5 of the number's last 10 digits, so one number written two ways gives one hash.
	 */
	static String getPhoneHash(String number) {
		if (number == null) return null;
		String digits = number.replaceAll("[^0-9]", "");
		if (digits.length() == 0) return null;
		if (digits.length() > 10) digits = digits.substring(digits.length() - 10);
		return MyCalendarActivity.md5(digits);
	}
	
	/**
	 * The link in the SMS: the home URL tagged src=sms, with the sender's mobile user id as from.
	 */
	static String getAcceptUrl() {
		return MyCalendarActivity.getHomeUrl() + "?src=sms&from=" + MyCalendarActivity.getMobileUserId();
	}
	
	/**
	 * Opens the phone's messaging app addressed to phone, with the body filled in; the user sends
	 * it from there, and nothing is recorded here.
	 */
	static void sendSMSActivity(Activity activity, String phone, String message) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
		intent.putExtra("sms_body", message);
		activity.startActivity(intent);
	}
}
