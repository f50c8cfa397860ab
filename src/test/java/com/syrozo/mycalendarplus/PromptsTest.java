/*
 * The wall-post test reads the static lastDialogAction and lastDialogParams that Facebook records
 * when a dialog is opened. The prompt test uses sendOnce to make the server attach rating and
 * new-version flags to its next reply, then checks which store address each prompt opens.
 */
package com.syrozo.mycalendarplus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TabWidget;

import com.facebook.android.Facebook;

import org.junit.Test;

/** The wall post from a calendar row, and the rating and new-version prompts. */
public class PromptsTest extends AppTestCase {
	@Test
	public void calendarRowPostsBirthdayWishToTheFriendsWall() throws Exception {
		Activity activity = AppHost.launchPastFirstRun();
		// Cleared so a value left by an earlier test cannot satisfy the wait below.
		Facebook.lastDialogAction = null;
		// Sam Rivera's birthday is in two days: select that day, then tap his row
		AppHost.cellInDays(activity, 2).performClick();
		AppHost.settle(200);
		ViewGroup rows = (ViewGroup) activity.findViewById(R.id.birthday_list);
		for (int i = 0; i < rows.getChildCount(); i++) {
			// Clicks every row whose texts include that name.
			if (AppHost.texts(rows.getChildAt(i)).contains("Sam Rivera")) rows.getChildAt(i).performClick();
		}
		AppHost.awaitAlert(String.format(activity.getString(R.string.talk_to), "Sam Rivera"));
		// The negative button of the talk-to alert leads to the wall post.
		AppHost.answer(false);
		AppHost.waitFor(() -> Facebook.lastDialogAction != null, 2000);
		assertEquals("feed", Facebook.lastDialogAction);
		// "100002" is Sam Rivera's Facebook id in the first-run data.
		assertEquals("100002", Facebook.lastDialogParams.getString("to"));
		assertEquals("Happy birthday, Sam!", Facebook.lastDialogParams.getString("caption"));
	}

	@Test
	public void serverPromptsToRateAndToUpdateOpenTheStore() throws Exception {
		Activity activity = AppHost.launchPastFirstRun();
		String details = "details?id=" + activity.getPackageName();
		server.sendOnce("prompt_to_rate", 1);
		server.sendOnce("new_version", "2.0");
		// any reply carries them: here the one to the Upcoming tab's report
		((TabWidget) activity.findViewById(android.R.id.tabs)).getChildTabViewAt(1).performClick();
		// The new-version prompt comes first, then the rating prompt.
		AppHost.awaitAlert(activity.getString(R.string.new_version_available));
		AppHost.answer(true);
		// no store app on this phone: the browser
		assertEquals("http://play.google.com/store/apps/" + details, AppHost.awaitStarted(activity).getDataString());
		AppHost.awaitAlert(activity.getString(R.string.give_5_star_review) + "!");
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "com.android.vending";
		store.activityInfo.name = "Store";
		// With an activity resolving the market: address, the app opens that address instead of
		// the browser address.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + details)), store);
		AppHost.answer(true);
		Intent opened = AppHost.awaitStarted(activity);
		assertEquals(Intent.ACTION_VIEW + " market://" + details, opened.getAction() + " " + opened.getDataString());
	}
}
