/*
 * Checks the Alerts tab end to end. After a first run and a return to the app, the alerts check
 * fetches the app requests; otherPhone adds more alerts by posting signed home-server calls as
 * another phone would. Rows are read with AppHost.column and buttons are pressed on the visible
 * row. Each action is then checked on the other side: the calendar, the server's reply to the
 * other phone, the graph's request list, and the badge, whose texts are the count and then the
 * label.
 */
package com.syrozo.mycalendarplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TabWidget;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class AlertsTest extends AppTestCase {
	@Test
	public void eachKindIsListedWithBadgeAndAcceptAddsContactSendsBirthdayAndDeletesFacebookRequest() throws Exception {
		Activity main = launchWithFacebookRequests();
		// The hash must equal the one the app computes for its own PHONE, so this alert is
		// addressed to this device.
		otherPhone("2001", "Pat Asker", "action", "attempt_sms", "hashes", "[\"" + SMSSender.getPhoneHash(PHONE) + "\"]");
		// from_id is the first mobile id the server knows, used here as this device's.
		otherPhone("2002", "Chris Answer", "action", "import_response", "from_id", server.mobileIds().get(0), "birth_month", "7", "birth_day", "4", "birth_year", "1990");
		// Four rows: the two fetched requests and the two alerts just posted, seen after coming
		// back.
		ListView list = openAlerts(main, 4);
		assertEquals(Arrays.asList("Sam Rivera", "Casey Patel", "Chris Answer", "Pat Asker"), AppHost.column(list, Alert.TITLE));
		assertEquals(Arrays.asList("Sam wants to add your birthday to their calendar.", "Casey invited you to share birthdays.",
				"Added my birthday to your calendar!", "Wants to add your birthday"), AppHost.column(list, Alert.MESSAGE));
		assertEquals(Arrays.asList("4", "Alerts"), badge(main));

		press(list, "Chris Answer", R.id.alert_accept);
		// The import response adds its sender to the calendar with the birthday given, shown as
		// "July 4, 1990".
		assertTrue(CalendarLoader.getAll(main).stream().anyMatch(c -> c.getName().equals("Chris Answer") && c.getBirthDateString().equals("July 4, 1990")));

		press(list, "Pat Asker", R.id.alert_accept);
		// Months count from 0, so 3 is April, which the reply later reads as "4/12/1988".
		AppHost.pickDate(1988, 3, 12);
		assertTrue(AppHost.waitFor(() -> AppHost.column(list, Alert.TITLE).size() == 2, 5000));
		// The asking phone's next call returns what it has been sent; its first entry's data holds
		// the birthday picked above.
		JSONObject answers = otherPhone("2001", "Pat Asker", "action", "accepted").getJSONObject("unprocessed_v2");
		assertEquals("4/12/1988", answers.getJSONObject(answers.keys().next()).getJSONObject("data").getString("birthday_date"));

		press(list, "Sam Rivera", R.id.alert_accept);
		// Accepting a request deletes it from the graph and is recorded once under fbreq on the
		// server.
		assertTrue(AppHost.waitFor(() -> !graphRequests().contains("900001_100001") && server.count("fbreq") == 1, 5000));
		assertEquals(Arrays.asList("Casey Patel"), AppHost.column(list, Alert.TITLE));
		assertEquals(Arrays.asList("1", "Alerts"), badge(main));
	}

	@Test
	public void ignoreAsksForConfirmationThenDropsTheAlert() throws Exception {
		Activity main = launchWithFacebookRequests();
		otherPhone("2001", "Pat Asker", "action", "attempt_sms", "hashes", "[\"" + SMSSender.getPhoneHash(PHONE) + "\"]");
		ListView list = openAlerts(main, 3);
		press(list, "Pat Asker", R.id.alert_ignore);
		// Ignore first asks for confirmation; Cancel leaves all three rows in place.
		assertEquals(Arrays.asList("Ignore", "Are you sure?", "Cancel", "OK"), AppHost.texts(AppHost.awaitDialog(AlertDialog.class).getWindow().getDecorView()));
		AppHost.answer(false);
		assertEquals(3, AppHost.column(list, Alert.TITLE).size());
		press(list, "Pat Asker", R.id.alert_ignore);
		AppHost.awaitDialog(AlertDialog.class);
		AppHost.answer(true);
		press(list, "Casey Patel", R.id.alert_ignore);
		AppHost.awaitDialog(AlertDialog.class);
		AppHost.answer(true);
		// Ignoring a request also deletes it from the graph.
		assertTrue(AppHost.waitFor(() -> !graphRequests().contains("900002_100001"), 5000));
		assertEquals(Arrays.asList("Sam Rivera"), AppHost.column(list, Alert.TITLE));
		assertEquals(Arrays.asList("1", "Alerts"), badge(main));
	}

	/**
	 * The first run, then back to the app once: now signed in to Facebook, its alerts check also
	 * fetches the app requests, and the tab's badge counts them.
	 */
	private static Activity launchWithFacebookRequests() throws Exception {
		Activity main = AppHost.launchPastFirstRun();
		comeBack(main);
		// The two requests in the graph data give a badge of "2".
		assertTrue(AppHost.waitFor(() -> badge(main).equals(Arrays.asList("2", "Alerts")), 5000));
		return main;
	}

	/** Leaves the app and comes back to it, which checks alerts again, and waits for that check. */
	private static void comeBack(Activity main) throws Exception {
		// Waits for any running check before leaving, then for the check that the return starts,
		// so the second check is not missed.
		assertTrue(AppHost.waitFor(() -> !Alert.isChecking, 5000));
		AppHost.comeBack(main);
		assertTrue(AppHost.waitFor(() -> !Alert.isChecking, 5000));
	}

	/** Comes back to the app, opens the Alerts tab and waits for that many rows. */
	private static ListView openAlerts(Activity main, int rows) throws Exception {
		comeBack(main);
		((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(3).performClick();
		assertTrue(AppHost.waitFor(() -> AlertsActivity.getActiveInstance() != null && AlertsActivity.getActiveInstance().getListView().getCount() == rows, 5000));
		return AlertsActivity.getActiveInstance().getListView();
	}

	/** Clicks a button of the row with that title, once that row is scrolled into view. */
	private static void press(ListView list, String title, int button) throws Exception {
		assertTrue(AppHost.waitFor(() -> row(list, title) != null, 3000));
		row(list, title).findViewById(button).performClick();
		// Lets the work started by the click run for a short while.
		AppHost.settle(200);
	}

	private static View row(ListView list, String title) {
		int position = AppHost.column(list, Alert.TITLE).indexOf(title);
		// Scrolls until the row is laid out. getChildAt counts only visible rows, hence the
		// subtraction; for example, position 5 with 3 first visible gives child 2.
		list.setSelection(position);
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// Until layout catches up, the child may be a recycled view showing another row; returning
		// null then makes press keep waiting.
		return AppHost.texts(row).contains(title) ? row : null;
	}

	private static List<String> badge(Activity main) {
		return AppHost.texts(((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(3));
	}

	private String graphRequests() {
		try {
			// The graph's request list as text; callers search it for request ids.
			return new String(new URL(server.graphUrl() + "/me/apprequests").openStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A call to the home server from another phone, signed as the app signs its own. */
	private JSONObject otherPhone(String id, String name, String... params) throws Exception {
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", id);
		p.put("name", name);
		// Each other phone's hash comes from a number built from its id; for example, "2001" gives
		// "(555) 010-2001".
		p.put("phone_hash", SMSSender.getPhoneHash("(555) 010-" + id));
		// params alternate key and value; an odd count throws.
		for (int i = 0; i < params.length; i += 2) p.put(params[i], params[i + 1]);
		// Added after every other key, so the signature covers them all but not s itself.
		p.put("s", MyCalendarActivity.generateSignature(p));
		HttpURLConnection c = AppHost.postHome(MyCalendarActivity.httpBuildQuery(p));
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}
}
