/*
 * Robolectric tests that drive the Settings tab as a user would, through its checkboxes, spinner,
 * time picker and buttons. They then check the result in MyCalendarActivity's static getters, in a
 * relaunched activity's views, in started activities and dialogs, and in the server's call counts
 * and outbox. Every test launches through AppHost and calls showSettings first, since the settings
 * views are found by id in the window that showSettings returns. birthdayAlarms reads
 * Robolectric's shadow AlarmManager to see where the reminder changes moved the scheduled alarms.
 */
package com.syrozo.mycalendarplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class SettingsTest extends AppTestCase {
	@Test
	public void reminderRowsAreSavedShownAgainAndMoveTheBirthdayAlarms() throws Exception {
		Activity activity = AppHost.launchPastFirstRun();
		View tab = showSettings(activity);
		CheckBox enabled = tab.findViewById(R.id.settings_reminders_enabled), dayOf = tab.findViewById(R.id.settings_reminders_day_of);
		Spinner before = tab.findViewById(R.id.settings_reminders_days_before);
		// A fresh install starts with both boxes checked and days-before at position 3, so the two
		// clicks below turn both boxes off.
		assertTrue(enabled.isChecked() && dayOf.isChecked());
		assertEquals(3, before.getSelectedItemPosition());
		enabled.performClick();
		dayOf.performClick();
		before.setSelection(5);
		tab.findViewById(R.id.settings_reminders_time).performClick();
		// The time button opens a TimePickerDialog; updateTime sets the picker, and the positive
		// button hands 7:45 to the app's listener.
		TimePickerDialog picker = AppHost.awaitDialog(TimePickerDialog.class);
		picker.updateTime(7, 45);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the work posted by the clicks and the dialog run before the saved values are read.
		AppHost.settle(300);
		assertFalse(MyCalendarActivity.remindersEnabled() || MyCalendarActivity.remindersDayOf());
		assertEquals(5, MyCalendarActivity.remindersDaysBefore());
		// The time is kept as seconds since midnight: 7 * 3600 + 45 * 60 = 27900 for 7:45.
		assertEquals(7 * 3600 + 45 * 60, MyCalendarActivity.remindersTimeOfDay());
		// Expected trigger of the one-day-ahead alarm: tomorrow at 07:45:00.000 local time, built
		// from the test's own clock.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		tomorrow.set(Calendar.HOUR_OF_DAY, 7);
		tomorrow.set(Calendar.MINUTE, 45);
		tomorrow.set(Calendar.SECOND, 0);
		tomorrow.set(Calendar.MILLISECOND, 0);
		// Exactly one alarm with action birthdayAlarm_1 must be scheduled, and it must fire at
		// that instant.
		assertEquals(Arrays.asList(tomorrow.getTimeInMillis()), birthdayAlarms(activity, 1));

		// A second launch builds new views, so these values can only come from what the first
		// activity saved.
		tab = showSettings(AppHost.launch());
		assertFalse(((CheckBox) tab.findViewById(R.id.settings_reminders_enabled)).isChecked());
		assertFalse(((CheckBox) tab.findViewById(R.id.settings_reminders_day_of)).isChecked());
		assertEquals(5, ((Spinner) tab.findViewById(R.id.settings_reminders_days_before)).getSelectedItemPosition());
		// contains() lets the label carry any wording around the time, as long as 7:45 appears.
		assertTrue(((Button) tab.findViewById(R.id.settings_reminders_time)).getText().toString().contains("7:45"));
	}

	@Test
	public void editBirthdaysOpensItsScreen() throws Exception {
		Activity activity = AppHost.launchPastFirstRun();
		showSettings(activity).findViewById(R.id.settings_edit_birthdays).performClick();
		Activity screen = AppHost.started(activity, EditBirthdaysActivity.class);
		AppHost.settle(300);
		// Sam Rivera must already be among the app's birthdays when the test starts.
		assertTrue(AppHost.texts(screen.getWindow().getDecorView()).contains("Sam Rivera"));
	}

	@Test
	public void afterASkipCreateAccountAndLogInOpenTheirScreens() throws Exception {
		Activity activity = AppHost.launchPastFirstRun();
		View tab = showSettings(activity);
		assertShown(tab, true, R.id.settings_create_account, R.id.settings_login);
		tab.findViewById(R.id.settings_create_account).performClick();
		AppHost.awaitDialog(AccountCreationDialog.class).findViewById(R.id.skip_create).performClick();
		// Right after Skip the create button is not shown; it comes back, together with Log in,
		// only after the alert that follows is answered.
		assertShown(tab, false, R.id.settings_create_account);
		answerAlert();
		AppHost.settle(300);
		assertShown(tab, true, R.id.settings_create_account, R.id.settings_login);
		tab.findViewById(R.id.settings_login).performClick();
		AppHost.awaitDialog(LoginDialog.class);
	}

	@Test
	public void editProfileIsShownOnlyWithAnAccountAndOpensTheProfile() throws Exception {
		Activity activity = AppHost.launchPastFirstRun();
		View tab = showSettings(activity);
		assertShown(tab, false, R.id.settings_edit_profile, R.id.settings_logout, R.id.settings_resend_confirmation);
		showSettings(activity).findViewById(R.id.settings_create_account).performClick();
		AppHost.createAccount(EMAIL, "1234");
		assertShown(tab, true, R.id.settings_edit_profile);
		tab.findViewById(R.id.settings_edit_profile).performClick();
		Activity screen = AppHost.started(activity, MyCalendarAccount.EditProfileActivity.class);
		assertTrue(AppHost.texts(screen.getWindow().getDecorView()).contains(EMAIL));
	}

	@Test
	public void resendConfirmationMailsANewLink() throws Exception {
		Activity activity = AppHost.launchWithAccount(EMAIL, "1234");
		View tab = showSettings(activity);
		// The mail count is taken before the click, so the new mail sits at this index and the
		// total must grow by exactly one.
		int mails = server.outbox().size();
		assertShown(tab, true, R.id.settings_resend_confirmation);
		tab.findViewById(R.id.settings_resend_confirmation).performClick();
		AppHost.awaitDialog(AlertDialog.class);
		assertTrue(AppHost.texts(AppHost.topDialog().getWindow().getDecorView()).contains(activity.getString(R.string.settings_confirmation_sent)));
		assertEquals(1, server.count("account_resend_confirmation"));
		assertEquals(mails + 1, server.outbox().size());
		assertTrue(server.outbox().get(mails).contains("/confirm?token="));
	}

	@Test
	public void logOutShowsTheLoginScreen() throws Exception {
		Activity activity = AppHost.launchWithAccount(EMAIL, "1234");
		View tab = showSettings(activity);
		assertShown(tab, true, R.id.settings_logout);
		tab.findViewById(R.id.settings_logout).performClick();
		LoginDialog login = AppHost.awaitDialog(LoginDialog.class);
		assertTrue(MyCalendarActivity.isLocked());
		assertTrue(AppHost.texts(login.getWindow().getDecorView()).contains(EMAIL));
	}

	@Test
	public void reportAProblemStartsAMailToSupport() throws Exception {
		Activity activity = AppHost.launchPastFirstRun();
		showSettings(activity).findViewById(R.id.settings_report_problem).performClick();
		// Robolectric records started intents instead of launching them; getNextStartedActivity
		// hands back the next one not yet taken.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, started.getAction());
		assertEquals(MyCalendarActivity.getEmail(), started.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	private static void assertShown(View tab, boolean shown, int... ids) {
		// isShown is true only when the view and every ancestor are VISIBLE; an id that is not in
		// the window gives null here and so a NullPointerException.
		for (int id : ids) assertEquals(shown, tab.findViewById(id).isShown());
	}

	/** Presses OK on the alert (not the import's ProgressDialog, an AlertDialog too) once it shows. */
	private static void answerAlert() throws Exception {
		// getClass() == AlertDialog.class rejects every subclass; the assertion fails if no such
		// dialog is on top within the 5000 limit.
		assertTrue(AppHost.waitFor(() -> AppHost.topDialog() != null && AppHost.topDialog().getClass() == AlertDialog.class, 5000));
		AppHost.answer(true);
	}

	/** Selects the Settings tab as the user does and returns its page. */
	private static View showSettings(Activity activity) throws Exception {
		AppHost.showTab(activity, "Settings");
		// getRootView climbs to the window's top view, so the returned view holds every tab's
		// views, not just the Settings page; looking up settings ids in it still finds the right
		// views.
		return activity.findViewById(R.id.settings_reminders_enabled).getRootView();
	}

	/** Trigger times of the birthday alarm this many days ahead. */
	private static List<Long> birthdayAlarms(Activity activity, int day) {
		List<Long> out = new ArrayList<>();
		// Robolectric's shadow AlarmManager lists every alarm set so far, each with its
		// PendingIntent and trigger time.
		for (ScheduledAlarm alarm : shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			// Keeps only alarms whose saved intent action is birthdayAlarm_ plus the day, e.g.
			// birthdayAlarm_1 for day 1; with no match the list is empty.
			if (("birthdayAlarm_" + day).equals(intent.getAction())) out.add(alarm.triggerAtTime);
		}
		return out;
	}
}
