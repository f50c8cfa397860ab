package com.syrozo.mycalendarplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabWidget;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.syrozo.mycalendarplus.host.DeviceContactsProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Issue 5: what one phone's app sends through the home-server replacement reaches another phone's app. */
public class TwoPhonesTest extends AppTestCase {
	private static final String PHONE_2 = "(555) 010-0002";

	@Test
	public void birthdayAddedOnOnePhoneComesBackAtLoginOnAnother() throws Exception {
		AccountTest.signUp();
		Activity custom = startFromAddTab(R.id.custom_birthday);
		((EditText) custom.findViewById(R.id.first_name_edit)).setText("Robin");
		((EditText) custom.findViewById(R.id.last_name_edit)).setText("Hale");
		custom.findViewById(R.id.date_picker_edit).requestFocus();
		pickDate(1991, 2, 9);
		custom.findViewById(R.id.save).performClick();
		assertTrue(AppHost.waitFor(() -> find(server.accountInfo(AccountTest.EMAIL).optJSONArray("calendar"), "Robin Hale") != null, AccountTest.WAIT));
		assertEquals(3, find(server.accountInfo(AccountTest.EMAIL).optJSONArray("calendar"), "Robin Hale").getInt("birth_month"));

		newPhone(PHONE_2, new HashMap<String, Object>());
		Activity activity = AppHost.launch();
		AccountTest.await(LoginDialog.IdentifierDialog.class);
		AppHost.tap(activity.getString(R.string.login));
		AccountTest.logIn(AccountTest.await(LoginDialog.class), AccountTest.EMAIL, "1234");
		assertTrue(AppHost.waitFor(() -> named("Robin Hale") != null && AppHost.topDialog() == null, AccountTest.WAIT));
		assertEquals("3/9/1991", birthday(named("Robin Hale")));
		assertEquals(Arrays.asList(AccountTest.EMAIL, "1234"), Arrays.asList(MyCalendarActivity.getAccountEmail(), server.accountInfo(AccountTest.EMAIL).getString("pin")));
	}

	@Test
	public void birthdayRequestTextedFromOnePhoneIsAnsweredOnTheOther() throws Exception {
		addDeviceContact("Pat Quinn", PHONE_2);
		pastFirstRun();
		ContactsActivity contacts = (ContactsActivity) startFromAddTab(R.id.import_from_contacts);
		ListView people = contacts.contactsFragment.getListView();
		assertTrue(AppHost.waitFor(() -> people.getCount() == 1, AccountTest.WAIT));
		people.performItemClick(people.getChildAt(0), 0, 0);
		contacts.findViewById(R.id.sendSMS).performClick();
		AccountTest.alertMessage();
		assertTrue(AppHost.waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null, AccountTest.WAIT));
		assertEquals(PHONE_2, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		String phone1 = MyCalendarActivity.getMobileUserId();
		assertEquals(Arrays.asList(phone1), server.requestsFor(SMSSender.getPhoneHash(PHONE_2)));
		Map<String, Object> phone1State = keepPhone();

		newPhone(PHONE_2, new HashMap<String, Object>());
		pastFirstRun();
		pressInAlerts(Alert.ID, Alert.ID_PREFIX_IMPORT_REQUEST + phone1);
		pickDate(1992, 6, 4);
		assertTrue(AppHost.waitFor(() -> !rows(Alert.ID).contains(Alert.ID_PREFIX_IMPORT_REQUEST + phone1), AccountTest.WAIT));

		newPhone(PHONE, phone1State);
		addDeviceContact("Pat Quinn", PHONE_2);
		AppHost.launch();
		pressInAlerts(Alert.TITLE, "Pat Quinn");
		assertTrue(AppHost.waitFor(() -> named("Pat Quinn") != null, AccountTest.WAIT));
		assertEquals("7/4/1992", birthday(named("Pat Quinn")));
	}

	/** A first run that signs up and skips creating an account. */
	private static void pastFirstRun() throws Exception {
		AccountTest.openStep0().findViewById(R.id.skip_create).performClick();
		AccountTest.alertMessage();
		assertTrue(AppHost.waitFor(() -> AppHost.topDialog() == null, AccountTest.WAIT));
	}

	/** Opens the Alerts tab and presses Accept on the row whose key has that value. */
	private static void pressInAlerts(String key, String value) throws Exception {
		showTab(3);
		assertTrue(AppHost.waitFor(() -> rows(key).contains(value), AccountTest.WAIT));
		ListView list = AlertsActivity.getActiveInstance().getListView();
		int position = rows(key).indexOf(value);
		list.setSelection(position);
		assertTrue(AppHost.waitFor(() -> list.getChildAt(position - list.getFirstVisiblePosition()) != null, AccountTest.WAIT));
		list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.alert_accept).performClick();
	}

	/** That column of the shown Alerts list. */
	private static List<String> rows(String key) {
		List<String> out = new ArrayList<String>();
		ListView list = AlertsActivity.getActiveInstance() == null ? null : AlertsActivity.getActiveInstance().getListView();
		for (int i = 0; list != null && i < list.getCount(); i++) out.add(String.valueOf(((Map<?, ?>) list.getItemAtPosition(i)).get(key)));
		return out;
	}

	private static CalendarContact named(String name) {
		for (CalendarContact c : CalendarLoader.getAll(RuntimeEnvironment.getApplication())) if (name.equals(c.getName())) return c;
		return null;
	}

	private static String birthday(CalendarContact c) {
		return c.birth_month + "/" + c.birth_day + "/" + c.birth_year;
	}

	private static void addDeviceContact(String name, String phone) {
		String[] parts = name.split(" ");
		DeviceContactsProvider.addContact(RuntimeEnvironment.getApplication().getContentResolver(), name, parts[0], parts[1], phone, Phone.TYPE_MOBILE, null);
	}

	/** Opens the Add tab, clicks that button and runs the activity it starts. */
	private static Activity startFromAddTab(int button) throws Exception {
		Activity main = showTab(2);
		assertTrue(AppHost.waitFor(() -> main.findViewById(button) != null, AccountTest.WAIT));
		main.findViewById(button).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
	}

	/** Clicks the main screen's tab at that index; returns the main screen. */
	private static Activity showTab(int index) {
		Activity main = MyCalendarActivity.getMyCalendar();
		((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(index).performClick();
		return main;
	}

	private static void pickDate(int year, int month, int day) throws Exception {
		DatePickerDialog picker = AccountTest.await(DatePickerDialog.class);
		picker.updateDate(year, month, day);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.waitFor(() -> !picker.isShowing(), AccountTest.WAIT));
	}

	private static JSONObject find(JSONArray contacts, String name) {
		for (int i = 0; contacts != null && i < contacts.length(); i++) if (name.equals(contacts.optJSONObject(i).optString("name"))) return contacts.optJSONObject(i);
		return null;
	}

	/** The app's preferences and files on this phone (a file under "/" + its name), for newPhone. */
	private static Map<String, Object> keepPhone() throws Exception {
		Map<String, Object> kept = new HashMap<String, Object>(prefs().getAll());
		for (File f : files().listFiles()) kept.put("/" + f.getName(), Files.readAllBytes(f.toPath()));
		return kept;
	}

	/**
	 * Another phone: once this one's pending settings save has gone (2 s), the app's files and
	 * preferences are replaced by those kept, its statics reset, its number set.
	 */
	private static void newPhone(String number, Map<String, Object> kept) throws Exception {
		AppHost.settle(MyCalendarActivity.SETTINGS_TIMER_DELAY + 1000);
		for (File f : files().listFiles()) f.delete();
		SharedPreferences.Editor editor = prefs().edit().clear();
		for (Map.Entry<String, Object> e : kept.entrySet()) {
			Object v = e.getValue();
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
		return RuntimeEnvironment.getApplication().getSharedPreferences(MyCalendarActivity.class.toString(), 0);
	}

	private static File files() {
		return RuntimeEnvironment.getApplication().getFilesDir();
	}
}
