/*
 * Each test creates an account with PIN, changes something in the app, then reads the server's
 * stored record through accountInfo to see the change arrive. Syncing runs in the background, so
 * most checks poll with waitFor. Edit profile runs as its own activity via AppHost.started and
 * sends its changes when it closes.
 */
package com.syrozo.mycalendarplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Edit profile and change email, and the calendar and settings sync to the account. */
public class ProfileSyncTest extends AppTestCase {
	private static final String PIN = "4321";

	@Test
	public void editProfileSavesAndSyncsOnClose() throws Exception {
		MyCalendarActivity main = launchWithAccount();
		Activity edit = openEditProfile(main);
		edit.findViewById(R.id.date_picker_edit).requestFocus();
		// The month counts from zero as in Calendar: (1990, 2, 14) is saved as "3/14/1990".
		AppHost.pickDate(1990, 2, 14);
		((Spinner) edit.findViewById(R.id.gender)).setSelection(1);
		// The private-birth-year box is saved as the string "1".
		edit.findViewById(R.id.birth_year_private).performClick();
		edit.findViewById(R.id.anniversary_edit).requestFocus();
		AppHost.pickDate(2015, 5, 20);
		((EditText) edit.findViewById(R.id.spouse_first_name)).setText("Jamie");
		((EditText) edit.findViewById(R.id.spouse_last_name)).setText(" Morgan ");
		// Closing with back both finishes the activity and sends the profile. The wait keys on
		// spouse_first_name, which the profile only has once that send arrives.
		edit.onBackPressed();
		assertTrue(edit.isFinishing());
		// Trimming happens on save: " Morgan " arrives as "Morgan".
		assertTrue(AppHost.waitFor(() -> server.accountInfo(EMAIL).optJSONObject("profile").has("spouse_first_name"), 5000));
		JSONObject profile = server.accountInfo(EMAIL).getJSONObject("profile");
		assertEquals("3/14/1990", profile.getString("birthday"));
		assertEquals("male", profile.getString("gender"));
		assertEquals("1", profile.getString("birth_year_private"));
		assertEquals("6/20/2015", profile.getString("anniversary"));
		assertEquals("Jamie", profile.getString("spouse_first_name"));
		assertEquals("Morgan", profile.getString("spouse_last_name"));
	}

	@Test
	public void changeEmailChecksThePin() throws Exception {
		MyCalendarAccount.EditProfileActivity edit = openEditProfile(launchWithAccount());
		edit.findViewById(R.id.email).performClick();
		Dialog change = AppHost.awaitDialog(MyCalendarAccount.EditProfileActivity.ChangeEmailDialog.class);
		((EditText) change.findViewById(R.id.email_edit)).setText("new@example.com");
		((EditText) change.findViewById(R.id.password)).setText("12");
		// A two-digit PIN is rejected as invalid before any change is made.
		change.findViewById(R.id.save_email_changes).performClick();
		assertEquals(edit.getString(R.string.invalid_pin), AppHost.alertTexts().get(0));
		AppHost.answer(true);
		((EditText) change.findViewById(R.id.password)).setText("0000");
		change.findViewById(R.id.save_email_changes).performClick();
		assertTrue(AppHost.alertTexts().contains("Wrong PIN, please try again."));
		AppHost.answer(true);
		// After a wrong PIN the dialog stays open for another try.
		assertTrue(change.isShowing());
		((EditText) change.findViewById(R.id.password)).setText(PIN);
		change.findViewById(R.id.save_email_changes).performClick();
		assertTrue(AppHost.waitFor(() -> !change.isShowing(), 5000));
		assertEquals("new@example.com", ((TextView) edit.findViewById(R.id.email)).getText().toString());
		// The server record moves to the new email, and nothing is left under the old one.
		assertEquals("new@example.com", server.accountInfo("new@example.com").getString("login_email"));
		assertNull(server.accountInfo(EMAIL));
	}

	@Test
	public void addedAndDeletedBirthdaysReachTheAccount() throws Exception {
		MyCalendarActivity main = launchWithAccount();
		// The first run gives the account five calendars.
		assertTrue(AppHost.waitFor(() -> calendarNames().size() == 5, 5000));
		AppHost.addBirthday(main, "Dana", "Fox", 1991, 2, 1);
		assertTrue(AppHost.waitFor(() -> calendarNames().contains("Dana Fox"), 5000));
		AppHost.deleteBirthday(main, "Dana Fox");
		assertTrue(AppHost.waitFor(() -> !calendarNames().contains("Dana Fox"), 5000));
		assertEquals(5, calendarNames().size());
	}

	@Test
	public void changesMadeOfflineAreSentOnceCollapsedWhenTheServerIsBack() throws Exception {
		MyCalendarActivity main = launchWithAccount();
		assertTrue(AppHost.waitFor(() -> calendarNames().size() == 5, 5000));
		String home = System.getProperty("mycalendar.home");
		// Port 1 on localhost makes every request fail while the property is set. This works only
		// because the app reads mycalendar.home when each request is made.
		System.setProperty("mycalendar.home", "http://127.0.0.1:1/m");
		AppHost.addBirthday(main, "Dana", "Fox", 1991, 2, 1);
		AppHost.addBirthday(main, "Eli", "Fox", 1991, 2, 1);
		AppHost.deleteBirthday(main, "Dana Fox");
		AppHost.settle(500);
		// None of the offline edits reached the server.
		assertEquals(5, calendarNames().size());
		System.setProperty("mycalendar.home", home);
		int syncs = server.count("account_calendar_sync");
		// Coming back sends the queued edits. Adding Dana, adding Eli and deleting Dana collapse
		// to Eli alone.
		AppHost.comeBack(main);
		assertTrue(AppHost.waitFor(() -> calendarNames().contains("Eli Fox"), 5000));
		assertFalse(calendarNames().contains("Dana Fox"));
		// The extra wait catches any late second sync, so syncs + 1 proves exactly one request.
		AppHost.settle(500);
		assertEquals(syncs + 1, server.count("account_calendar_sync"));
	}

	@Test
	public void reminderSettingsAreSavedToTheAccount() throws Exception {
		MyCalendarActivity main = launchWithAccount();
		AppHost.showTab(main, "Settings");
		main.findViewById(R.id.settings_reminders_day_of).performClick();
		((Spinner) main.findViewById(R.id.settings_reminders_days_before)).setSelection(5);
		assertTrue(AppHost.waitFor(() -> server.accountInfo(EMAIL).optJSONObject("settings").has("remindersDaysBefore"), 5000));
		JSONObject settings = server.accountInfo(EMAIL).getJSONObject("settings");
		assertEquals(5, settings.getInt("remindersDaysBefore"));
		assertFalse(settings.getBoolean("remindersDayOf"));
	}

	/** A first run that creates an account with this class's PIN. */
	private MyCalendarActivity launchWithAccount() throws Exception {
		Activity activity = AppHost.launchWithAccount(EMAIL, PIN);
		// Proves the server stored this class's PIN, which changeEmailChecksThePin relies on.
		assertEquals(PIN, server.accountInfo(EMAIL).getString("pin"));
		return (MyCalendarActivity) activity;
	}

	/** Settings tab → Edit profile, and the started activity run as Android would. */
	private MyCalendarAccount.EditProfileActivity openEditProfile(MyCalendarActivity main) throws Exception {
		AppHost.showTab(main, "Settings");
		main.findViewById(R.id.settings_edit_profile).performClick();
		return AppHost.started(main, MyCalendarAccount.EditProfileActivity.class);
	}

	private List<String> calendarNames() {
		List<String> names = new ArrayList<>();
		JSONArray calendar = server.accountInfo(EMAIL).optJSONArray("calendar");
		// Names come back in the server's order; only membership and count are checked.
		for (int i = 0; i < calendar.length(); i++) names.add(calendar.optJSONObject(i).optString("name"));
		return names;
	}
}
