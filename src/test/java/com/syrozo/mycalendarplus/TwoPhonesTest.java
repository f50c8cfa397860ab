/*
 * Plays two phones in one JVM against one server. newPhone waits for the pending settings save,
 * wipes the app's files and preferences, and writes back a snapshot from keepPhone (or nothing,
 * for a blank install). It then sets another number and clears static caches, so the next launch
 * acts as a separate install. One test carries a birthday between phones through an account; the
 * other texts a request from phone 1, answers it on phone 2, then restores phone 1 to accept the
 * answer.
 */
package com.syrozo.mycalendarplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.telephony.SmsManager;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;


import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What one phone's app sends through the home-server replacement reaches another phone's app. */
public class TwoPhonesTest extends AppTestCase {
	private static final String PHONE_2 = "(555) 010-0002";

	@Test
	public void birthdayAddedOnOnePhoneComesBackAtLoginOnAnother() throws Exception {
		AppHost.launchWithAccount(EMAIL, "1234");
		AppHost.addBirthday(MyCalendarActivity.getMyCalendar(), "Robin", "Hale", 1991, 2, 9);
		assertTrue(AppHost.waitFor(() -> find(server.accountInfo(EMAIL).optJSONArray("calendar"), "Robin Hale") != null, AppHost.WAIT));
		// addBirthday took month 2 and the server holds birth_month 3, so the helper counts months
		// from 0 and the stored months count from 1; the second phone later shows 3/9/1991.
		assertEquals(3, find(server.accountInfo(EMAIL).optJSONArray("calendar"), "Robin Hale").getInt("birth_month"));

		newPhone(PHONE_2, new HashMap<String, Object>());
		Activity activity = AppHost.launch();
		AppHost.awaitDialog(LoginDialog.IdentifierDialog.class, AppHost.WAIT);
		AppHost.tap(activity.getString(R.string.login));
		AppHost.logIn(AppHost.awaitDialog(LoginDialog.class, AppHost.WAIT), EMAIL, "1234");
		// The login is done once the contact is stored locally and no dialog is left on top.
		assertTrue(AppHost.waitFor(() -> named("Robin Hale") != null && AppHost.topDialog() == null, AppHost.WAIT));
		assertEquals("3/9/1991", birthday(named("Robin Hale")));
		// Logging in set the account email on this phone and left the server's PIN unchanged.
		assertEquals(Arrays.asList(EMAIL, "1234"), Arrays.asList(MyCalendarActivity.getAccountEmail(), server.accountInfo(EMAIL).getString("pin")));
		// a setting that holds a time (a long) comes back too
		long expires = server.accountInfo(EMAIL).getJSONObject("settings").getLong(MyCalendarActivity.PREFS_FB_ACCESS_EXPIRES);
		// getLong throws ClassCastException when the key holds another type, so this also proves
		// the value came back as a long.
		assertEquals(expires, prefs().getLong(MyCalendarActivity.PREFS_FB_ACCESS_EXPIRES, 0));
	}

	@Test
	public void birthdayRequestTextedFromOnePhoneIsAnsweredOnTheOther() throws Exception {
		AppHost.addMobileContact("Pat Quinn", PHONE_2);
		AppHost.launchPastFirstRun();
		ContactsActivity contacts = AppHost.startFromAddTab(MyCalendarActivity.getMyCalendar(), R.id.import_from_contacts, ContactsActivity.class);
		ListView people = contacts.contactsFragment.getListView();
		assertTrue(AppHost.waitFor(() -> people.getCount() == 1, AppHost.WAIT));
		// Selects the only listed contact, then sends the birthday request by text.
		people.performItemClick(people.getChildAt(0), 0, 0);
		contacts.findViewById(R.id.sendSMS).performClick();
		AppHost.alertMessage();
		assertTrue(AppHost.waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null, AppHost.WAIT));
		// Robolectric's shadow SmsManager keeps the last text sent, which must go to the second
		// phone.
		assertEquals(PHONE_2, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		String phone1 = MyCalendarActivity.getMobileUserId();
		// The server holds exactly one sms request to PHONE_2's hash, and it comes from phone 1's
		// mobile id.
		assertEquals(Arrays.asList(phone1), server.requestsFor(SMSSender.getPhoneHash(PHONE_2)));
		Map<String, Object> phone1State = keepPhone();

		newPhone(PHONE_2, new HashMap<String, Object>());
		AppHost.launchPastFirstRun();
		pressInAlerts(Alert.ID, Alert.ID_PREFIX_IMPORT_REQUEST + phone1);
		// Month 6 here becomes the 7 in the 7/4/1992 checked at the end, again counting months
		// from 0.
		AppHost.pickDate(1992, 6, 4);
		assertTrue(AppHost.waitFor(() -> !rows(Alert.ID).contains(Alert.ID_PREFIX_IMPORT_REQUEST + phone1), AppHost.WAIT));

		// Back to phone 1, with its number and kept state; keepPhone saved only preferences and
		// files, so the device contact is added again.
		newPhone(PHONE, phone1State);
		AppHost.addMobileContact("Pat Quinn", PHONE_2);
		AppHost.launch();
		// The answer arrives as an alert titled with the contact's name, and accepting it must
		// store the birthday.
		pressInAlerts(Alert.TITLE, "Pat Quinn");
		assertTrue(AppHost.waitFor(() -> named("Pat Quinn") != null, AppHost.WAIT));
		assertEquals("7/4/1992", birthday(named("Pat Quinn")));
	}

	/** Opens the Alerts tab and presses Accept on the row whose key has that value. */
	private static void pressInAlerts(String key, String value) throws Exception {
		AppHost.showTab(MyCalendarActivity.getMyCalendar(), "Alerts");
		assertTrue(AppHost.waitFor(() -> rows(key).contains(value), AppHost.WAIT));
		ListView list = AlertsActivity.getActiveInstance().getListView();
		int position = rows(key).indexOf(value);
		// setSelection scrolls the row into view; its child index is position minus the first
		// visible position (e.g. 12 - 9 = 3), and the wait lasts until that child is laid out.
		list.setSelection(position);
		assertTrue(AppHost.waitFor(() -> list.getChildAt(position - list.getFirstVisiblePosition()) != null, AppHost.WAIT));
		list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.alert_accept).performClick();
	}

	/** That column of the shown Alerts list. */
	private static List<String> rows(String key) {
		AlertsActivity alerts = AlertsActivity.getActiveInstance();
		// When no Alerts screen is active this gives an empty list, so waitFor keeps polling
		// instead of failing.
		return alerts == null ? new ArrayList<String>() : AppHost.column(alerts.getListView(), key);
	}

	private static CalendarContact named(String name) {
		for (CalendarContact c : CalendarLoader.getAll(RuntimeEnvironment.getApplication())) if (name.equals(c.getName())) return c;
		return null;
	}

	private static String birthday(CalendarContact c) {
		return c.birth_month + "/" + c.birth_day + "/" + c.birth_year;
	}

	private static JSONObject find(JSONArray contacts, String name) {
		for (int i = 0; contacts != null && i < contacts.length(); i++) if (name.equals(contacts.optJSONObject(i).optString("name"))) return contacts.optJSONObject(i);
		return null;
	}

	/** The app's preferences and files on this phone (a file under "/" + its name), for newPhone. */
	private static Map<String, Object> keepPhone() throws Exception {
		Map<String, Object> kept = new HashMap<String, Object>(prefs().getAll());
		// Only direct children of the files folder are kept, under / plus the name so that
		// newPhone can tell them apart from preference keys.
		for (File f : files().listFiles()) kept.put("/" + f.getName(), Files.readAllBytes(f.toPath()));
		return kept;
	}

	/**
	 * Another phone: once this one's pending settings save has gone (2 s), the app's files and
	 * preferences are replaced by those kept, its statics reset, its number set.
	 */
	private static void newPhone(String number, Map<String, Object> kept) throws Exception {
		// Settling for SETTINGS_TIMER_DELAY plus 1000 lets the previous phone's delayed settings
		// save reach the server before its state is wiped.
		AppHost.settle(MyCalendarActivity.SETTINGS_TIMER_DELAY + 1000);
		for (File f : files().listFiles()) f.delete();
		// At commit, clear() is applied before the puts, whatever the order of the calls on the
		// editor.
		SharedPreferences.Editor editor = prefs().edit().clear();
		for (Map.Entry<String, Object> e : kept.entrySet()) {
			Object v = e.getValue();
			// The other values are put by their runtime type; anything that is none of these four
			// is cast to String.
			if (e.getKey().startsWith("/")) Files.write(new File(files(), e.getKey().substring(1)).toPath(), (byte[]) v);
			else if (v instanceof Boolean) editor.putBoolean(e.getKey(), (Boolean) v);
			else if (v instanceof Integer) editor.putInt(e.getKey(), (Integer) v);
			else if (v instanceof Long) editor.putLong(e.getKey(), (Long) v);
			else if (v instanceof Float) editor.putFloat(e.getKey(), (Float) v);
			else editor.putString(e.getKey(), (String) v);
		}
		editor.commit();
		AppHost.prepareDevice(number);
		// A new process: caches loaded on first use start unloaded (prepareDevice only empties them).
		MyCalendarActivity.phoneNameMapping = null;
		MyCalendarActivity.phoneNumberMapping = null;
		CalendarLoader._data = null;
		CalendarLoader._dataHash = null;
	}

	private static SharedPreferences prefs() {
		// The preferences file is named by MyCalendarActivity.class.toString(), which is the word
		// class, a space and the full class name; mode 0 is MODE_PRIVATE.
		return RuntimeEnvironment.getApplication().getSharedPreferences(MyCalendarActivity.class.toString(), 0);
	}

	private static File files() {
		return RuntimeEnvironment.getApplication().getFilesDir();
	}
}
