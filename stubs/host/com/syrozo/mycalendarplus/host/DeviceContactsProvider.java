/*
 * Stand-in for the device's contacts provider (authority ContactsContract.AUTHORITY,
 * "com.android.contacts"), for runs and tests under Robolectric, where the phone's own provider
 * does not exist. It is backed by an in-memory SQLite database and answers only what the app asks:
 *
 *   contacts, contacts/<id>    columns _id, display_name, has_phone_number, photo_id,
 *                              times_contacted, last_time_contacted
 *   data                       the generic data rows (_id, contact_id, mimetype, data1..data3,
 *                              display_name of the contact); StructuredName: data1 = display name,
 *                              data2 = given name, data3 = family name
 *   data/phones, data/emails   the same rows limited to Phone / Email (data1 = number or address,
 *                              data2 = type)
 *
 * The caller's projection, selection, arguments and sort order go straight to SQLite.
 * Register it with Robolectric.setupContentProvider(DeviceContactsProvider.class,
 * ContactsContract.AUTHORITY) (or install()), then fill it with addContact(...).
 */
package com.syrozo.mycalendarplus.host;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import org.robolectric.Robolectric;

public class DeviceContactsProvider extends ContentProvider {
	private static final int CONTACTS = 1, CONTACT_ID = 2, DATA = 3, PHONES = 4, EMAILS = 5;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "contacts", CONTACTS);
		MATCHER.addURI(a, "contacts/#", CONTACT_ID);
		MATCHER.addURI(a, "data", DATA);
		MATCHER.addURI(a, "data/phones", PHONES);
		MATCHER.addURI(a, "data/emails", EMAILS);
	}

	private SQLiteDatabase db;

	/** Registers a fresh provider with Robolectric and returns it. */
	public static DeviceContactsProvider install() {
		return Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
	}

	/**
	 * Adds one contact through the resolver: its name (a StructuredName row when a given or family
	 * name is set), an optional phone of the given Phone.TYPE_* and an optional email (TYPE_HOME).
	 * Returns the contact's id.
	 */
	public static long addContact(ContentResolver cr, String displayName, String givenName,
			String familyName, String phone, int phoneType, String email) {
		ContentValues c = new ContentValues();
		c.put(Contacts.DISPLAY_NAME, displayName);
		long id = ContentUris.parseId(cr.insert(Contacts.CONTENT_URI, c));
		if (givenName != null || familyName != null) {
			addData(cr, id, StructuredName.CONTENT_ITEM_TYPE, displayName, givenName, familyName);
		}
		if (phone != null) {
			addData(cr, id, Phone.CONTENT_ITEM_TYPE, phone, String.valueOf(phoneType), null);
		}
		if (email != null) {
			addData(cr, id, Email.CONTENT_ITEM_TYPE, email, String.valueOf(Email.TYPE_HOME), null);
		}
		return id;
	}

	/** Adds one data row (data1..data3 of the given mimetype) to a contact. */
	public static Uri addData(ContentResolver cr, long contactId, String mimetype,
			String data1, String data2, String data3) {
		ContentValues v = new ContentValues();
		v.put(Data.CONTACT_ID, contactId);
		v.put(Data.MIMETYPE, mimetype);
		v.put(Data.DATA1, data1);
		v.put(Data.DATA2, data2);
		v.put(Data.DATA3, data3);
		return cr.insert(Data.CONTENT_URI, v);
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
				+ " has_phone_number INTEGER NOT NULL DEFAULT 0, photo_id INTEGER NOT NULL DEFAULT 0,"
				+ " times_contacted INTEGER NOT NULL DEFAULT 0,"
				+ " last_time_contacted INTEGER NOT NULL DEFAULT 0)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " contact_id INTEGER NOT NULL REFERENCES contacts(_id), mimetype TEXT NOT NULL,"
				+ " data1 TEXT, data2 TEXT, data3 TEXT)");
		db.execSQL("CREATE VIEW data_view AS SELECT data._id AS _id, contact_id, mimetype,"
				+ " data1, data2, data3, contacts.display_name AS display_name"
				+ " FROM data JOIN contacts ON contacts._id = data.contact_id");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String table = "data_view";
		String where = null, arg = null;
		switch (match(uri)) {
			case CONTACTS: table = "contacts"; break;
			case CONTACT_ID: table = "contacts"; where = "_id = ?"; arg = uri.getLastPathSegment(); break;
			case DATA: break;
			case PHONES: where = "mimetype = ?"; arg = Phone.CONTENT_ITEM_TYPE; break;
			case EMAILS: where = "mimetype = ?"; arg = Email.CONTENT_ITEM_TYPE; break;
		}
		if (where != null) {
			selection = and(where, selection);
			selectionArgs = prepend(arg, selectionArgs);
		}
		Cursor c = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues v = new ContentValues(values);
		int kind = match(uri);
		// A contact row is inserted directly here, whereas the device's provider refuses inserts
		// into Contacts and forms contacts only from raw contacts.
		if (kind == CONTACTS) {
			v.remove(Contacts.HAS_PHONE_NUMBER); // derived from the phone rows
			return changed(ContentUris.withAppendedId(Contacts.CONTENT_URI, db.insertOrThrow("contacts", null, v)));
		}
		if (kind == PHONES) v.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		if (kind == EMAILS) v.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
		if (kind == CONTACT_ID) throw new UnsupportedOperationException("insert into " + uri);
		v.remove(Contacts.DISPLAY_NAME); // the contact's name lives in the contacts table
		// Data rows hang straight off contact_id here; the device's provider needs a
		// raw_contact_id on insert and keeps Data.CONTACT_ID read-only.
		long id = db.insertOrThrow("data", null, v);
		updatePhoneFlags();
		return changed(ContentUris.withAppendedId(Data.CONTENT_URI, id));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int kind = match(uri);
		// Updating data rows throws here, while the device's provider accepts updates through its
		// data URIs.
		if (kind != CONTACTS && kind != CONTACT_ID) {
			throw new UnsupportedOperationException("update of " + uri);
		}
		ContentValues v = new ContentValues(values);
		v.remove(Contacts.HAS_PHONE_NUMBER);
		if (kind == CONTACT_ID) {
			selection = and("_id = ?", selection);
			selectionArgs = prepend(uri.getLastPathSegment(), selectionArgs);
		}
		int n = db.update("contacts", v, selection, selectionArgs);
		if (n > 0) changed(uri);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int kind = match(uri);
		int n;
		if (kind == CONTACTS || kind == CONTACT_ID) {
			if (kind == CONTACT_ID) {
				selection = and("_id = ?", selection);
				selectionArgs = prepend(uri.getLastPathSegment(), selectionArgs);
			}
			n = db.delete("contacts", selection, selectionArgs);
			db.execSQL("DELETE FROM data WHERE contact_id NOT IN (SELECT _id FROM contacts)");
		} else if (kind == DATA) {
			n = db.delete("data", selection, selectionArgs);
		} else {
			throw new UnsupportedOperationException("delete from " + uri);
		}
		updatePhoneFlags();
		if (n > 0) changed(uri);
		return n;
	}

	@Override
	public String getType(Uri uri) {
		switch (match(uri)) {
			case CONTACTS: return Contacts.CONTENT_TYPE;
			case CONTACT_ID: return Contacts.CONTENT_ITEM_TYPE;
			case PHONES: return Phone.CONTENT_TYPE;
			case EMAILS: return Email.CONTENT_TYPE;
			default: return Data.CONTENT_TYPE;
		}
	}

	/** has_phone_number is 1 exactly when the contact has a phone row, as on a device. */
	private void updatePhoneFlags() {
		db.execSQL("UPDATE contacts SET has_phone_number = EXISTS (SELECT 1 FROM data"
				+ " WHERE data.contact_id = contacts._id AND data.mimetype = ?)",
				new Object[] {Phone.CONTENT_ITEM_TYPE});
	}

	/** The URI's own condition comes first, so its argument leads the caller's ones. */
	private static String and(String condition, String selection) {
		return selection == null ? condition : condition + " AND (" + selection + ")";
	}

	private static String[] prepend(String arg, String[] args) {
		String[] all = new String[1 + (args == null ? 0 : args.length)];
		all[0] = arg;
		if (args != null) System.arraycopy(args, 0, all, 1, args.length);
		return all;
	}

	private int match(Uri uri) {
		int kind = MATCHER.match(uri);
		if (kind == UriMatcher.NO_MATCH) throw new IllegalArgumentException("Unknown URI " + uri);
		return kind;
	}

	private Uri changed(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
		return uri;
	}
}
