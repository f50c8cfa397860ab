/*
 * Drives the alarm receivers directly. alarmFor finds the intent the app scheduled through
 * AlarmManager. fire clears the shown notifications and calls the receiver's onReceive with that
 * intent. shown lists what was posted as "title: text". deliver hands a notification's content
 * intent back to the running activity through pause, onNewIntent and resume. Because fire cancels
 * everything first, each assertion sees only one run's output.
 */
package com.syrozo.mycalendarplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Spinner;


import androidx.test.platform.app.InstrumentationRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Birthday alarms, the daily reminder, server polling, the boot receiver and the launch intents. */
public class NotificationsTest extends AppTestCase {
	/**
	 * Title shared by the birthday notifications, so expected entries read as title, colon, text.
	 */
	private static final String UPCOMING = "View Upcoming Birthdays: ";

	@Test
	public void birthdayAlarmFollowsReminderSettingsAndOpensUpcoming() throws Exception {
		MyCalendarActivity main = (MyCalendarActivity) AppHost.launchPastFirstRun();
		// "Dana Fox", born today
		Calendar now = Calendar.getInstance();
		AppHost.addBirthday(main, "Dana", "Fox", now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		AppHost.showTab(main, "Settings");
		((Spinner) main.findViewById(R.id.settings_reminders_days_before)).setSelection(2);
		// Lets the spinner's selection listener save the two-days-before setting before the alarm
		// fires.
		AppHost.settle(100);
		fire(NotificationUpdater.BirthdayNotifications.Receiver.class);
		// Dana, born today, gives the day-of notification; the second counts the first-run data's
		// birthday two days out, matching spinner index 2.
		assertEquals(Arrays.asList(UPCOMING + "You have 1 birthdays today", UPCOMING + "1 birthdays coming up in 2 days"), shown());
		// Kept now because later fire calls cancel it, yet its intent is delivered at the end.
		Notification today = notifications().getAllNotifications().get(0);
		// Turns the day-of reminder off, leaving only the days-before notification.
		main.findViewById(R.id.settings_reminders_day_of).performClick();
		fire(NotificationUpdater.BirthdayNotifications.Receiver.class);
		assertEquals(Arrays.asList(UPCOMING + "1 birthdays coming up in 2 days"), shown());
		// Turns reminders off altogether, so the next run posts nothing.
		main.findViewById(R.id.settings_reminders_enabled).performClick();
		fire(NotificationUpdater.BirthdayNotifications.Receiver.class);
		assertEquals(Arrays.asList(), shown());
		// An old notification still opens the upcoming tab, since its content intent carries the
		// target.
		deliver(main, today);
		assertEquals("upcoming", main.mTabHost.getCurrentTabTag());
	}

	@Test
	public void dailyReminderAsksForAFacebookImportBeforeThereIsOne() throws Exception {
		AppHost.launch();
		AppHost.awaitDialog(LoginDialog.IdentifierDialog.class);
		fire(NotificationUpdater.ReminderReceiver.class);
		Notification reminder = notifications().getNotification(NotificationUpdater.REMINDER_ID);
		assertEquals("Don't miss your friends' birthdays: import them from Facebook.", reminder.extras.getString(Notification.EXTRA_TITLE));
		// The contentIntent carries the launch type extra that MyCalendarActivity reads to decide
		// what to open.
		assertEquals("facebookReminder", shadowOf(reminder.contentIntent).getSavedIntent().getStringExtra(MyCalendarActivity.INTENT_LAUNCH_TYPE));
	}

	@Test
	public void dailyReminderAfterAnImportAsksForInvitesAtMostWeekly() throws Exception {
		MyCalendarActivity main = (MyCalendarActivity) AppHost.launchPastFirstRun();
		GregorianCalendar at = new GregorianCalendar();
		at.setTimeInMillis(alarmFor(NotificationUpdater.ReminderReceiver.class).triggerAtTime);
		assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
		// Accepts any minute before half past nine, not one exact time.
		assertTrue(at.get(Calendar.MINUTE) < 30);
		// Re-syncing must not move an alarm that is already pending, as the next assertion checks.
		main.syncReminders();
		assertEquals("a pending reminder keeps its time", at.getTimeInMillis(), alarmFor(NotificationUpdater.ReminderReceiver.class).triggerAtTime);
		fire(NotificationUpdater.ReminderReceiver.class);
		Notification reminder = notifications().getNotification(NotificationUpdater.REMINDER_ID);
		assertEquals("Remind your friends to share their birthdays with you.", reminder.extras.getString(Notification.EXTRA_TITLE));
		// Opening the reminder removes it, and a second run in the same session posts nothing: the
		// once-a-week limit.
		deliver(main, reminder);
		assertNull(notifications().getNotification(NotificationUpdater.REMINDER_ID));
		fire(NotificationUpdater.ReminderReceiver.class);
		assertEquals(0, notifications().getAllNotifications().size());
	}

	@Test
	public void pollingShowsServerNotificationsGroupedAndOpensTheirTab() throws Exception {
		MyCalendarActivity main = (MyCalendarActivity) AppHost.launchPastFirstRun();
		// The first mobile id on the server is this phone's, where the notifications are queued.
		String me = server.mobileIds().get(0);
		// Sam's title_phone_hash matches this contact, so the grouped title shows "Sam Rivera",
		// while Jordan, sent with no hash, keeps the server's name.
		AppHost.addMobileContact("Sam Rivera", "(555) 010-0002");
		server.notify(me, "Sam", "Sam wants to add your birthday", new JSONObject().put("type", "importRequest").put("tab", "alerts")
				.put("title_phone_hash", SMSSender.getPhoneHash("555-010-0002")));
		server.notify(me, "Jordan", "Jordan wants to add your birthday", new JSONObject().put("type", "importRequest").put("tab", "alerts"));
		server.notify(me, "Casey", "Casey added their birthday", new JSONObject().put("type", "message").put("tab", "alerts"));
		fire(NotificationUpdater.PollingNotifications.Receiver.class);
		// Polling finishes asynchronously, so the count is checked repeatedly for up to five
		// seconds. The two import requests merge into one notification and the message stays
		// separate, giving two.
		assertTrue(AppHost.waitFor(() -> notifications().getAllNotifications().size() == 2, 5000));
		assertEquals(Arrays.asList("Sam Rivera & Jordan: Wants to add your birthday", "Casey: Casey added their birthday"), shown());
		// The server must be told once that the polled items were handled.
		assertTrue(AppHost.waitFor(() -> server.count("notifications_processed") == 1, 5000));
		Notification message = notifications().getAllNotifications().get(1);
		fire(NotificationUpdater.PollingNotifications.Receiver.class);
		// Items already handled are not shown again on the next poll.
		assertEquals(0, notifications().getAllNotifications().size());
		deliver(main, message);
		assertEquals("alerts", main.mTabHost.getCurrentTabTag());
	}

	@Test
	public void eachPolledNotificationOpensItsOwnTarget() throws Exception {
		MyCalendarActivity main = (MyCalendarActivity) AppHost.launchPastFirstRun();
		String me = server.mobileIds().get(0);
		// importContacts makes delivery both switch to the import tab and start ContactsActivity.
		server.notify(me, "Invite friends", "Ask your contacts for their birthdays", new JSONObject().put("type", "import").put("tab", "import").put("importContacts", true));
		server.notify(me, "Casey", "Casey added their birthday", new JSONObject().put("type", "message").put("tab", "alerts"));
		fire(NotificationUpdater.PollingNotifications.Receiver.class);
		assertTrue(AppHost.waitFor(() -> notifications().getAllNotifications().size() == 2, 5000));
		assertEquals(Arrays.asList("Invite friends: Ask your contacts for their birthdays", "Casey: Casey added their birthday"), shown());
		List<Notification> polled = notifications().getAllNotifications();
		deliver(main, polled.get(0));
		assertEquals("import", main.mTabHost.getCurrentTabTag());
		// awaitStarted yields the intent the activity started on delivery.
		assertEquals(ContactsActivity.class.getName(), AppHost.awaitStarted(main).getComponent().getClassName());
		deliver(main, polled.get(1));
		assertEquals("alerts", main.mTabHost.getCurrentTabTag());
	}

	@Test
	public void alarmReceiversWorkWhileTheAppIsNotRunning() throws Exception {
		AppHost.launchPastFirstRun();
		server.notify(server.mobileIds().get(0), "Sam", "Sam added their birthday", new JSONObject().put("type", "message"));
		// Clears the app's in-memory state, so both receivers must work from the Context they are
		// given.
		AppHost.resetAppState();
		fire(NotificationUpdater.ReminderReceiver.class);
		assertNotNull(notifications().getNotification(NotificationUpdater.REMINDER_ID));
		fire(NotificationUpdater.PollingNotifications.Receiver.class);
		assertTrue(AppHost.waitFor(() -> shown().equals(Arrays.asList("Sam: Sam added their birthday")), 5000));
	}

	@Test
	public void bootReSetsTheAlarms() throws Exception {
		AppHost.launchPastFirstRun();
		AlarmManager manager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		// Cancels every alarm so that only the boot path can bring them back.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) manager.cancel(alarm.operation);
		assertEquals(0, alarms().getScheduledAlarms().size());
		AppHost.resetAppState();
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppHost.settle(100);
		Intent service = shadowOf(app()).getNextStartedService();
		assertEquals(NotificationUpdater.BootUpService.class.getName(), service.getComponent().getClassName());
		// Robolectric records the started service without running it, so the test builds it from
		// the recorded intent and calls startCommand itself.
		Robolectric.buildService(NotificationUpdater.BootUpService.class, service).create().startCommand(0, 1);
		// The polling alarm is set asynchronously, so it is waited for; the other two are checked
		// once it is there.
		assertTrue(AppHost.waitFor(() -> alarmFor(NotificationUpdater.PollingNotifications.Receiver.class) != null, 5000));
		assertNotNull(alarmFor(NotificationUpdater.ReminderReceiver.class));
		assertNotNull(alarmFor(NotificationUpdater.BirthdayNotifications.Receiver.class));
	}

	/** The last scheduled alarm that would start that receiver, or null. */
	private static ShadowAlarmManager.ScheduledAlarm alarmFor(Class<? extends BroadcastReceiver> receiver) {
		ShadowAlarmManager.ScheduledAlarm found = null;
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			// Matches on the saved intent's component class; a later match overwrites an earlier
			// one, so a rescheduled alarm wins.
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) found = alarm;
		}
		return found;
	}

	/** Clears the shown notifications, then runs the receiver with the intent its scheduled alarm carries. */
	private static void fire(Class<? extends BroadcastReceiver> receiver) throws Exception {
		ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(receiver);
		assertNotNull("no alarm for " + receiver.getSimpleName(), alarm);
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// Built by reflection, so each receiver needs a no-argument constructor; onReceive is
		// called directly instead of through a broadcast.
		receiver.getDeclaredConstructor().newInstance().onReceive(app(), intent);
		AppHost.settle(300);
	}

	/** Hands a notification's launch intent to the running main activity, as Android does for a singleTask activity. */
	private static void deliver(MyCalendarActivity main, Notification notification) throws Exception {
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		// Every notification must target the main activity, or deliver would hand it the wrong
		// intent.
		assertEquals(MyCalendarActivity.class.getName(), intent.getComponent().getClassName());
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		// Pause, new intent, resume is the order an already-resumed activity sees; skipping pause
		// or resume would hide work the activity does on resume.
		instrumentation.callActivityOnPause(main);
		instrumentation.callActivityOnNewIntent(main, intent);
		instrumentation.callActivityOnResume(main);
		AppHost.settle(300);
	}

	/** "title: text" of each shown notification. */
	private static List<String> shown() {
		List<String> texts = new ArrayList<>();
		// A missing title or text prints as "null", which makes the comparison fail visibly.
		for (Notification n : notifications().getAllNotifications()) texts.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		return texts;
	}

	private static org.robolectric.shadows.ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}
}
