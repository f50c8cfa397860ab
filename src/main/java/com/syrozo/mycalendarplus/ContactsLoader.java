/*
 * Loads the device's contacts in the background into CalendarContact objects, keeping only
 * contacts with a usable phone number, a structured first or last name and a name free of a list
 * of excluded words. loadInBackground walks the contacts table and picks one phone number per
 * contact, preferring mobile numbers. It then filters through isPhoneValid and isNameValid and
 * drops repeated numbers by phone hash. Invite times live in a lazily loaded JSON object keyed by
 * phone hash: isRequestPending reads it to mark recently invited contacts, sentRequest writes it,
 * and saveImportData writes it back to the "imported" file. The loader caches its last result and
 * reloads only when no result exists or content changed.
 */
package com.syrozo.mycalendarplus;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactsLoader extends AsyncTaskLoader<ArrayList<CalendarContact>> {
	/**
	 * Columns read for each contact row in loadInBackground; the selection and sort there also use
	 * these column names.
	 */
	static final String[] CONTACTS_SUMMARY_PROJECTION = new String[] {
	    ContactsContract.Contacts._ID,
	    ContactsContract.Contacts.DISPLAY_NAME,
	    ContactsContract.Contacts.HAS_PHONE_NUMBER,
	    ContactsContract.Contacts.LAST_TIME_CONTACTED,
	    ContactsContract.Contacts.TIMES_CONTACTED,
	    ContactsContract.Contacts.PHOTO_ID
	};

	/**
	 * Words that disqualify a contact name when one appears as a whole word, matched
	 * case-insensitively by isNameValid; each entry is quoted literally, so apostrophes, spaces
	 * and '&' need no escaping.
	 */
	static final String[] INVALID_CONTACT_STRINGS = {
		"customer",
		"support",
		"warranty",
		"voicemail",
		"minutes",
		"home",
		"police",
		"directory",
		"assistance",
		"taxi",
		"voice mail",
		"usage",
		"service",
		"home",
		"me",
		"balance",
		"doctor",
		"doctors",
		"doctor's",
		"doctors'",
		"dentist",
		"dentists",
		"dentist's",
		"dentists'",
		"check",
		"unknown",
		"list",
		"contact",
		"work",
		"bank",
		"global",
		"house",
		"city",
		"office",
		"irs",
		"directories",
		"vodafone",
		"center",
		"china",
		"housing",
		"india",
		"recharge",
		"boss",
		"direct",
		"advance",
		"attorney",
		"money",
		"cab",
		"cash",
		"movies",
		"medical",
		"insurance",
		"massage",
		"411",
		"reboost",
		"custmrcare",
		"credit",
		"pizza",
		"bal",
		"pmt",
		"min",
		"data",
		"at&t",
		"verizon",
		"walgreens",
		"dominos",
		"walmart",
		"facebook",
		"comcast",
		"dmv",
		"autozone",
		"tmobile",
		"alltell",
		"best buy",
		"sprint",
	};
	
	public ContactsLoader(Context context) {
		super(context);
	}

	/**
	 * Accepts a number only if it is non-null, its first character is a digit, parenthesis or
	 * square bracket, it holds at least 7 digits, and its digits do not begin with 800 or 1800.
	 * For example "(800) 555-0100" strips to "8005550100" and is rejected, while "555-0100" strips
	 * to "5550100", exactly 7 digits, and passes.
	 */
	public static boolean isPhoneValid(String phone_number) {
		boolean is_valid = (phone_number != null);
		if (is_valid) {
			// Looks only at the first character, so a number starting with '+' or a letter fails
			// here before any digits are counted.
			is_valid = !Pattern.compile("^[^0-9\\(\\)\\[\\]]").matcher(phone_number).find();
		}
		if (is_valid) {
			// Spaces, dashes and brackets are dropped so the length and prefix checks see digits
			// only.
			phone_number = phone_number.replaceAll("[^0-9]+", "");
			is_valid = (phone_number.length() >= 7);
		}
		if (is_valid) {
			is_valid = !Pattern.compile("^1?800").matcher(phone_number).find();
		}
		return is_valid;
	}
	
	
	/**
	 * Compiled on the first isNameValid call that reaches the word check, then reused for every
	 * later call.
	 */
	protected static Pattern invalidContactStringPattern = null;
	/**
	 * Rejects null names, names starting with a digit, '#' or '*', and names holding any
	 * INVALID_CONTACT_STRINGS entry as a whole word. Each entry must sit between the start or
	 * whitespace and the end or whitespace, so "Joe's Pizza" and "CALL ME" are rejected while
	 * "Pizzeria Joe" and "Mei" pass.
	 */
	public static boolean isNameValid(String name) {
		boolean is_valid = (name != null);
		if (is_valid) {
			is_valid = ! (Pattern.compile("^[0-9#*]").matcher(name).find());
		}
		if (is_valid) {
			if (invalidContactStringPattern == null) {
				String prePattern = "";
				for (int i = 0 ; i < INVALID_CONTACT_STRINGS.length ; i++) {
					if (prePattern.length() > 0) {
						prePattern += "|";
					}
					// Builds one alternation of the form
					// ((^|\s+)\Qcustomer\E($|\s+))|((^|\s+)\Qsupport\E($|\s+))|..., with
					// Pattern.quote keeping each word literal.
					prePattern += "((^|[\\s]+)" + Pattern.quote(INVALID_CONTACT_STRINGS[i]) + "($|[\\s]+))";
				}
				Log.i("regex", prePattern);
				invalidContactStringPattern = Pattern.compile(prePattern, Pattern.CASE_INSENSITIVE);
			}
			is_valid = ! (invalidContactStringPattern.matcher(name).find());
		}
		return is_valid;
	}
	
	public static final String FILE = "imported";
	public static final String IMPORT_LAST_INVITE = "last_invite";
	/**
	 * Seven days in milliseconds: 1*24*60*60*1000*7 = 604,800,000, which fits in int arithmetic
	 * before widening to long.
	 */
	public static final long INVITE_TIMEOUT = 1 * 24 * 60 * 60 * 1000 * 7;
	
	/**
	 * True only when the number has a stored last_invite time newer than INVITE_TIMEOUT ago; an
	 * invite sent 3 days ago is pending, one sent 8 days ago is not. A number with no entry is
	 * never pending.
	 */
	public static boolean isRequestPending(String phone_number) {
		boolean is_pending = false;
		JSONObject info = getImportInfo(phone_number);
		if (info != null) {
			if (info.has(IMPORT_LAST_INVITE)) {
				is_pending = info.optLong(IMPORT_LAST_INVITE) > (new Date()).getTime() - INVITE_TIMEOUT;
			}
		}
		return is_pending;
	}
	
	public static void sentRequest(String phone_number) {
		sentRequest(phone_number, new Date());
	}
	
	/**
	 * Creates the number's entry if absent and records the send time in milliseconds. This changes
	 * only the in-memory data, so saveImportData must be called before the record reaches the
	 * file.
	 */
	public static void sentRequest(String phone_number, Date sent) {
		JSONObject info = getImportInfo(phone_number, true);
		try {
			info.put(IMPORT_LAST_INVITE, sent.getTime());
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	protected static JSONObject importData = null;
	
	public static JSONObject getImportInfo(String phone_number) {
		return getImportInfo(phone_number, false);
	}
	
	/**
	 * Entries are keyed by SMSSender.getPhoneHash of the number. Without create, a missing entry
	 * yields null. With create, an empty object is added to the shared data and returned, so later
	 * puts on it land in importData.
	 */
	public static JSONObject getImportInfo(String phone_number, boolean create) {
		String phone_hash = SMSSender.getPhoneHash(phone_number);
		JSONObject info = null;
		if (getImportData().has(phone_hash)) {
			info = getImportData().optJSONObject(phone_hash);
		}
		else if (create) {
			info = new JSONObject();
			try {
				getImportData().put(phone_hash, info);
			}
			catch (JSONException e) {
				e.printStackTrace();
			} 
		}
		return info;
	}
	
	/**
	 * Reads the "imported" file once and caches it in importData. A missing file or unparsable
	 * JSON leaves an empty object instead, so the result is never null. Later changes to the file
	 * are not re-read while the cache exists.
	 */
	public static JSONObject getImportData() {
		if (importData == null) {
			JSONObject parsed = null;
			String data = MyCalendarActivity.getMyCalendar().getFileContents(FILE);
			if (data != null) {
				Log.i("import data", data);
				try {
					parsed = new JSONObject(data);
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
				if (parsed != null) {
					importData = parsed;
				}
			}
			if (importData == null) {
				importData = new JSONObject();
			}
		}
		return importData;
	}
	
	/**
	 * Does nothing if getImportData was never called, since nothing has been loaded to write.
	 */
	public static void saveImportData() {
		if (importData != null) {
			MyCalendarActivity.getMyCalendar().setFileContents(FILE, importData.toString());
		}
	}
	
	/**
	 * Looks up the contact row by id and returns its display name, or null when no row exists.
	 */
	public static String getDisplayName(Context context, long contact_id) {
		Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact_id);
		Cursor cursor = context.getContentResolver().query(contactUri, new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
		String name = null;
		if(cursor.moveToFirst()) {
		    name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
		}
		cursor.close();
		return name;
	}
	
	/**
	 * Returns the preferred number for a contact, or null if it has none. Each mobile number is
	 * inserted at the front and every other type is appended, so rows home A, mobile B, mobile C
	 * become the list C, B, A and C is returned. The last mobile row read wins; with no mobile
	 * row, the first other row wins.
	 */
	public static String getPhoneNumber(Context context, long contact_id) {
		ArrayList<String> phone_numbers = new ArrayList<String>();
		Cursor phoneCursor = context.getContentResolver()
				.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI ,
						new String[]{ContactsContract.CommonDataKinds.Phone.DATA,ContactsContract.CommonDataKinds.Phone.TYPE},
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID+" = ?",
						new String[]{String.valueOf(contact_id)},
						null);
		while(phoneCursor.moveToNext()) {
			String phone_number = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
			String phone_type = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
			// mobile numbers go first
			if(String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).equals(phone_type)) {
				phone_numbers.add(0, phone_number);
			}
			else {
				phone_numbers.add(phone_number);
			}
		}
		phoneCursor.close();
		return phone_numbers.size() > 0 ? phone_numbers.get(0) : null;
	}
	
	@Override
	public ArrayList<CalendarContact> loadInBackground() {
		// Phone hashes already taken. A number shared by several contacts is kept only once, by
		// the first contact in name order that passes every check.
		Bundle usedPhoneHashes = new Bundle();
		ArrayList<CalendarContact> contacts = new ArrayList<CalendarContact>();
		ContentResolver cr = getContext().getContentResolver();

		// Limits rows to contacts with a non-empty display name and a phone number, sorted by name
		// with localized collation; that order decides which contact keeps a shared number.
		String select = ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL" +
				" AND " + ContactsContract.Contacts.DISPLAY_NAME +
				" != '' " + " AND " +
				ContactsContract.Contacts.HAS_PHONE_NUMBER + " = '1'";
		Cursor cur=cr.query( ContactsContract.Contacts.CONTENT_URI,
				CONTACTS_SUMMARY_PROJECTION,
				select,
				null, 
				ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

		while (cur.moveToNext()) {
			if (Integer.parseInt(cur.getString(cur.getColumnIndex( ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
				String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
				String name = cur.getString(cur.getColumnIndex( ContactsContract.Contacts.DISPLAY_NAME));
				int times_contacted = cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.TIMES_CONTACTED));
				long last_contacted = cur.getLong(cur.getColumnIndex(ContactsContract.Contacts.LAST_TIME_CONTACTED));
				long photo_id = cur.getLong(cur.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
				if (name != null && name.length() > 0) {
					ArrayList<String> phone_numbers = new ArrayList<String>();
					// Same preference as getPhoneNumber: mobile numbers go to the front, so index
					// 0 is the number used.
					Cursor pCur = cr.query(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							new String[]{ContactsContract.CommonDataKinds.Phone.DATA,ContactsContract.CommonDataKinds.Phone.TYPE},
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = ?",
							new String[]{id}, null);
					while (pCur.moveToNext()) {
						String phone_number = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
						String phone_type = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
						// mobile numbers go first
						if(phone_type != null && phone_type.equals(String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE))) {
							phone_numbers.add(0, phone_number);
						}
						else {
							phone_numbers.add(phone_number);
						}
					}
					pCur.close();
					// Only the preferred number is validated; if it fails, the contact is dropped
					// even when another of its numbers would pass.
					if (phone_numbers.size() > 0) {
						String phone_number = phone_numbers.get(0);
						if (isPhoneValid(phone_number)) {
							CalendarContact contact = new CalendarContact();
							contact.addPhoneNumber(phone_number);
							contact.setName(name);
							if (isRequestPending(phone_number)) {
								// Contacts invited within the last INVITE_TIMEOUT are marked pending.
								contact.setSelectionStatus(CalendarContact.SELECTION_STATUS_PENDING);
							}
							contact.getExtras().putLong(ContactsContract.Contacts.LAST_TIME_CONTACTED, last_contacted);
							contact.getExtras().putInt(ContactsContract.Contacts.TIMES_CONTACTED, times_contacted);
							contact.getExtras().putLong(ContactsContract.Contacts.PHOTO_ID, photo_id);
							// Reads the StructuredName data row, whose given and family names
							// decide below whether the contact is kept.
							String where = ContactsContract.Data.MIMETYPE + " = ? and " + ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + " = ?";
							String[] params = new String[] {
									ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
									id
							};
							Cursor nCur = cr.query(ContactsContract.Data.CONTENT_URI, new String[] {
									ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
									ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
									ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME
							}, where, params, null);
							// Only the first StructuredName row is used; its display name replaces
							// the summary name when non-empty.
							if (nCur.moveToNext()) {
								name = nCur.getString(nCur.getColumnIndex(
										ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
								String first_name = nCur.getString(nCur.getColumnIndex(
										ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
								String last_name = nCur.getString(nCur.getColumnIndex(
										ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
								if (first_name != null && first_name.length() > 0) {
									contact.setFirstName(first_name);
								}
								if (last_name != null && last_name.length() > 0) {
									contact.setLastName(last_name);
								}
								if (name != null && name.length() > 0) {
									contact.setName(name);
								}
							}
							nCur.close();
							// Keeps a contact only if it has a first or last name from that row
							// and getSMSPhoneNumber is non-null. The hash is claimed only after
							// isNameValid passes, so a rejected name leaves the number free for a
							// later contact.
							if ((contact.getFirstName() != null || contact.getLastName() != null) && contact.getSMSPhoneNumber() != null) {
								String pHash = SMSSender.getPhoneHash(contact.getSMSPhoneNumber());
								if (pHash != null && !usedPhoneHashes.containsKey(pHash)) {
									if (isNameValid(contact.getName())) {
										usedPhoneHashes.putBoolean(pHash, true);
										contacts.add(contact);
									}
								}
							}
						}
					}
				}
			}
		}
		cur.close();
		return contacts;
	}

	/**
	 * Remembers each delivered list so onStartLoading can hand it out again without querying.
	 */
	@Override
	public void deliverResult(ArrayList<CalendarContact> data) {
		_data = data;
		super.deliverResult(data);
	}

	ArrayList<CalendarContact> _data;
	/**
	 * Delivers any cached list at once, then starts a fresh load when content changed since the
	 * last load or nothing is cached yet.
	 */
	@Override
	protected void onStartLoading() {
		if (_data != null) {
			deliverResult(_data);
		}
		if (takeContentChanged() || _data == null) {
			forceLoad();
		}
	}
	@Override
	protected void onStopLoading() {
		cancelLoad();
	}
	@Override
	public void onCanceled(ArrayList<CalendarContact> data) {
	    super.onCanceled(data);
	}
	@Override
	protected void onReset() {
	    // Ensure the loader has been stopped.
	    super.onReset();
	    onStopLoading();
	}
}
