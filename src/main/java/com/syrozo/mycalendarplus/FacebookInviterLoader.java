/*
 * Builds the list of people a user can invite: Facebook friends from a JSON array, optionally
 * merged with device contacts that have email addresses, loaded off the UI thread as a
 * support-library loader. A static JSON store, kept in the app file "fbinviter", records when each
 * Facebook uid was last invited. loadInBackground reads that store to mark friends invited within
 * the last week as pending; sentRequest updates it in memory and saveImportData writes it back.
 * Friends and device contacts are joined by exact display name. The finished list is cached in
 * _data and redelivered when loading starts again.
 */
package com.syrozo.mycalendarplus;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookInviterLoader extends AsyncTaskLoader<ArrayList<CalendarContact>> {
    /**
     * Holds the last list produced or delivered; onStartLoading hands it back at once and skips
     * reloading unless content changed.
     */
    ArrayList<CalendarContact> _data;
    /**
     * When true, loadInBackground also queries device contacts and merges their email addresses
     * into the result.
     */
    private boolean loadEmails = false;
    /**
     * Each entry is turned into a contact by CalendarContact.createFromFBData; an entry that
     * throws JSONException is skipped.
     */
    JSONArray fbData;

    public FacebookInviterLoader(Context context, JSONArray fbData, boolean includeEmailContacts) {
        super(context);
        this.fbData = fbData;
        loadEmails = includeEmailContacts;
    }

    public FacebookInviterLoader(Context context, JSONArray fbData) {
        this(context, fbData, false);
    }

    public static final String FILE = "fbinviter";
    public static final String IMPORT_LAST_INVITE = "last_invite";
    /**
     * Seven days in milliseconds: 1000 × 60 × 60 × 24 × 7 = 604,800,000, which still fits in int
     * before it is widened to long.
     */
    public static final long INVITE_TIMEOUT = 1000 * 60 * 60 * 24 * 7;

    public static boolean isRequestPending(String fb_uid) {
        JSONObject info = getImportInfo(fb_uid);
        if (info == null)
            return false;
        if (!info.has(IMPORT_LAST_INVITE))
            return false;
        // Pending means the stored timestamp is later than now minus seven days; an invite stored
        // eight days ago fails the test and the friend becomes invitable again.
        return (info.optLong(IMPORT_LAST_INVITE) > new Date().getTime()-INVITE_TIMEOUT);
    }

    public static void sentRequest(String fb_uid) {
        sentRequest(fb_uid, new Date());
    }
    public static void sentRequest(String fb_uid, Date sent) {
        // With create set, the info object is never null here; the time is stored only in the
        // in-memory import data, so saveImportData must be called afterwards for it to persist.
        JSONObject info = getImportInfo(fb_uid, true);
        try {
            info.put(IMPORT_LAST_INVITE, sent.getTime());
        } catch (JSONException e) { e.printStackTrace(); }
    }

    public static JSONObject getImportInfo(String fb_uid) {
        return getImportInfo(fb_uid, false);
    }
    public static JSONObject getImportInfo(String fb_uid, boolean create) {
        JSONObject ret = null;
        // Without create, an unknown uid gives null; with create, a new empty object is stored
        // under the uid first, so later puts on the returned object land in the shared data.
        if (getImportData().has(fb_uid))
            ret = getImportData().optJSONObject(fb_uid);
        else if (create) {
            ret = new JSONObject();
            try {
                getImportData().put(fb_uid, ret);
            } catch (JSONException e) { e.printStackTrace(); }
        }
        return ret;
    }

    /**
     * Shared by all the static helpers; loaded once by getImportData and written back only by
     * saveImportData.
     */
    protected static JSONObject importData = null;
    public static JSONObject getImportData() {
        if (importData == null) {
            JSONObject imports = null;
            String fileContent = MyCalendarActivity.getMyCalendar().getFileContents(FILE);
            // A missing file, or one that fails to parse as JSON, leaves importData null, so an
            // empty object replaces it and the next save writes that empty object.
            if (fileContent != null) {
                try {
                    imports = new JSONObject(fileContent);
                } catch (JSONException e) { e.printStackTrace(); }
                if (imports != null) {
                    importData = imports;
                }
            }
            if (importData == null) {
                importData = new JSONObject();
            }
        }
        return importData;
    }

    public static void saveImportData() {
        // Nothing is written if getImportData was never called.
        if (importData != null) {
            MyCalendarActivity.getMyCalendar().setFileContents(FILE, importData.toString());
        }
    }


    @Override
    public ArrayList<CalendarContact> loadInBackground() {
        int i;
        // Maps display name to Facebook contact so a device contact with exactly the same name
        // gets its emails merged into that friend; if two friends share a name, the later one
        // wins.
        HashMap<String, CalendarContact> nameHash = new HashMap<String, CalendarContact>();
        ArrayList<CalendarContact> contacts = new ArrayList<CalendarContact>();

        for (i = 0; i < fbData.length(); i++) {
            CalendarContact contact = null;
            try {
                contact = CalendarContact.createFromFBData(fbData.getJSONObject(i),
                    true);
            } catch(JSONException e) { e.printStackTrace(); }
            // Entries for which createFromFBData returned null are dropped.
            if (contact != null) {
                // mark contacts that were invited recently
                if (isRequestPending(contact.fb_uid))
                    contact.setSelectionStatus(CalendarContact.SELECTION_STATUS_PENDING);
                contacts.add(contact);
                nameHash.put(contact.getName(), contact);
            }
        }

        if (loadEmails) {
            ContentResolver cr = getContext().getContentResolver();
            // The query already drops rows whose display name is null or empty, and the per-row
            // check below repeats that rule.
            String select = "((" + Contacts.DISPLAY_NAME + " NOTNULL) AND (" +
                Contacts.DISPLAY_NAME + " != '' ))";
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, ContactsLoader.CONTACTS_SUMMARY_PROJECTION,
                    select, null,
                    ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

            while (cur.moveToNext()) {
                String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                int timesContacted = cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.TIMES_CONTACTED));
                long lastContacted = cur.getLong(cur.getColumnIndex(ContactsContract.Contacts.LAST_TIME_CONTACTED));
                long photoId = cur.getLong(cur.getColumnIndex(Contacts.PHOTO_ID));

                if (name != null && name.length() > 0) {

                    ArrayList<String> phoneNumbers = new ArrayList<String>();

                    Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            new String[]{Phone.NUMBER, Phone.TYPE},
                            Phone.CONTACT_ID + " = ?",
                            new String[]{id}, null);
                    while (pCur.moveToNext()) {
                        String phoneNo = pCur.getString(pCur.getColumnIndex(Phone.NUMBER));
                        String phoneType = pCur.getString(pCur.getColumnIndex(Phone.TYPE));
                        // Mobile numbers move to the front of the list.
                        if (phoneType != null && phoneType.equals(String.valueOf(Phone.TYPE_MOBILE)))
                            phoneNumbers.add(0, phoneNo);
                        else
                            phoneNumbers.add(phoneNo);
                    }
                    pCur.close();

                    ArrayList<String> emails = new ArrayList<String>();

                    pCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                            new String[]{Phone.NUMBER, Phone.TYPE},
                            Phone.CONTACT_ID + " = ?",
                            new String[]{id}, null);
                    // Home-typed addresses are each inserted at index 0, so several of them end up
                    // in reverse order: rows work x, home y, home z give [z, y, x].
                    while (pCur.moveToNext()) {
                        String email = pCur.getString(pCur.getColumnIndex(Email.DATA));
                        String emailType = pCur.getString(pCur.getColumnIndex(Email.TYPE));
                        // Home addresses move to the front of the list.
                        if (emailType != null && emailType.equals(String.valueOf(Email.TYPE_HOME)))
                            emails.add(0, email);
                        else
                            emails.add(email);
                    }
                    pCur.close();

                    // Device contacts without any email are left out; a contact created here is
                    // not added to nameHash, so two device contacts with the same unmatched name
                    // give two separate entries.
                    if (emails.size() > 0) {

                        // reuse the facebook contact with the same name, if any
                        CalendarContact contact = nameHash.get(name);
                        if (contact == null) {
                            contact = new CalendarContact();
                            contact.setName(name);
                            contacts.add(contact);
                        }
                        // Reusing i is harmless because the Facebook loop over i has already
                        // finished.
                        for (i = 0; i < emails.size(); i++) {
                            contact.addEmail(emails.get(i));
                        }
                    }
                }
            }
            cur.close();
        }

        // ContactsStats is started after the list is built, and nothing from it goes into the
        // returned list.
        if (MyCalendarActivity.getConfig().runContactStats()) {
            ContactsStats stats = new ContactsStats(getContext());

            stats.execute();
        }
        _data = contacts;
        return contacts;
    }

    @Override
    public void deliverResult(ArrayList<CalendarContact> data) {
        // Cached so a later onStartLoading can redeliver without reloading.
        _data = data;
        super.deliverResult(data);
    }

    @Override
    protected void onStartLoading() {
        if (_data != null)
            deliverResult(_data);

        // Reloads when content changed since the last load, or when nothing has been loaded yet.
        if (takeContentChanged() || _data == null)
            forceLoad();
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
        
    }
    
    @Override
    public void onCanceled(ArrayList<CalendarContact> data) {
        super.onCanceled(data);
    }
    
    @Override
    protected void onReset() {
        super.onReset();
        
        // Ensure the loader is stopped
        onStopLoading();
    }
}
