package com.syrozo.mycalendarplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabWidget;

import com.facebook.android.Facebook;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** Job 6 (the wall post from a calendar row) and job 17 (the rating and new-version prompts). */
public class PromptsTest extends AppTestCase {
	@Test
	public void calendarRowPostsBirthdayWishToTheFriendsWall() throws Exception {
		Activity activity = pastFirstRun();
		Facebook.lastDialogAction = null;
		// Sam Rivera's birthday is in two days: select that day, then tap his row
		Calendar sam = Calendar.getInstance();
		sam.add(Calendar.DAY_OF_MONTH, 2);
		if (sam.get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH)) activity.findViewById(android.R.id.button2).performClick();
		AppHost.settle(200);
		cellOf(activity, sam).performClick();
		AppHost.settle(200);
		ViewGroup rows = (ViewGroup) activity.findViewById(R.id.birthday_list);
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (AppHost.texts(rows.getChildAt(i)).contains("Sam Rivera")) rows.getChildAt(i).performClick();
		}
		awaitAlert(String.format(activity.getString(R.string.talk_to), "Sam Rivera"));
		AppHost.answer(false);
		AppHost.waitFor(() -> Facebook.lastDialogAction != null, 2000);
		assertEquals("feed", Facebook.lastDialogAction);
		assertEquals("100002", Facebook.lastDialogParams.getString("to"));
		assertEquals("Happy birthday, Sam!", Facebook.lastDialogParams.getString("caption"));
	}

	@Test
	public void serverPromptsToRateAndToUpdateOpenTheStore() throws Exception {
		Activity activity = pastFirstRun();
		String details = "details?id=" + activity.getPackageName();
		server.sendOnce("prompt_to_rate", 1);
		server.sendOnce("new_version", "2.0");
		// any reply carries them: here the one to the Upcoming tab's report
		((TabWidget) activity.findViewById(android.R.id.tabs)).getChildTabViewAt(1).performClick();
		awaitAlert(activity.getString(R.string.new_version_available));
		AppHost.answer(true);
		// no store app on this phone: the browser
		assertEquals("http://play.google.com/store/apps/" + details, awaitStarted(activity).getDataString());
		awaitAlert(activity.getString(R.string.give_5_star_review) + "!");
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "com.android.vending";
		store.activityInfo.name = "Store";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + details)), store);
		AppHost.answer(true);
		Intent opened = awaitStarted(activity);
		assertEquals(Intent.ACTION_VIEW + " market://" + details, opened.getAction() + " " + opened.getDataString());
	}

	// ---- helpers

	/** Lets the app's server calls and its delayed settings save finish, so that none lands in the next test. */
	@After
	public void letServerCallsFinish() throws Exception {
		AppHost.waitFor(() -> appStatic("settingsSaveTimer") == null && appStatic("activeHomeRequest") == null
				&& appStatic("activeRequest") == null && ((List<?>) appStatic("homeRequestQueue")).isEmpty(), 10000);
	}

	private static Object appStatic(String name) {
		try {
			Field field = MyCalendarActivity.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The first run as AppHost.launchPastFirstRun walks it, waiting for the import's own alert (not its progress). */
	private static Activity pastFirstRun() throws Exception {
		Activity activity = AppHost.launch();
		AppHost.awaitDialog(LoginDialog.IdentifierDialog.class);
		AppHost.tap(activity.getString(R.string.create_account));
		AppHost.awaitDialog(CheckListFlowDialog.class).findViewById(R.id.checklist_continue).performClick();
		awaitAlert(activity.getString(R.string.imported));
		AppHost.answer(true);
		AppHost.awaitDialog(AccountCreationDialog.class).findViewById(R.id.skip_create).performClick();
		awaitAlert(activity.getString(R.string.no_account_description));
		AppHost.answer(true);
		assertTrue(AppHost.waitFor(() -> AppHost.topDialog() == null, 5000));
		return activity;
	}

	/** Waits for an alert (not a progress dialog) that shows this text. */
	private static void awaitAlert(String text) throws InterruptedException {
		AppHost.waitFor(() -> {
			Dialog top = AppHost.topDialog();
			return top instanceof AlertDialog && !(top instanceof ProgressDialog) && AppHost.findByText(top.getWindow().getDecorView(), text) != null;
		}, 10000);
		Dialog top = AppHost.topDialog();
		assertTrue("no alert \"" + text + "\" but " + (top == null ? null : AppHost.texts(top.getWindow().getDecorView())),
				top instanceof AlertDialog && AppHost.findByText(top.getWindow().getDecorView(), text) != null);
	}

	private static Intent awaitStarted(Activity activity) throws InterruptedException {
		Intent[] started = new Intent[1];
		AppHost.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null, 5000);
		assertTrue("nothing started", started[0] != null);
		return started[0];
	}

	private static CalendarViewCell cellOf(Activity activity, Calendar day) throws Exception {
		for (int i = 1; i <= 42; i++) {
			CalendarViewCell cell = (CalendarViewCell) activity.findViewById(R.id.class.getField("calendar_cell_" + i).getInt(null));
			Calendar date = Calendar.getInstance();
			date.setTime(cell.getDate());
			if (cell.isEnabled() && date.get(Calendar.MONTH) == day.get(Calendar.MONTH) && date.get(Calendar.DAY_OF_MONTH) == day.get(Calendar.DAY_OF_MONTH)) return cell;
		}
		throw new AssertionError("no cell for " + day.getTime());
	}
}
