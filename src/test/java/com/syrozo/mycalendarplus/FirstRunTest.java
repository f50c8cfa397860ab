/*
 * Runs the first launch from the checklist dialog through the Facebook import, the friend invites
 * and the account dialog. The replacement server answers both the Graph calls and the app's own
 * calls, and counts the events it receives. Config switches on that server turn the inviter, the
 * email invites or the checklist on or off before launch. The Facebook static dialog fields are
 * cleared first so a value left by an earlier test cannot satisfy an assertion.
 * useGraphWithMoreFriends swaps in a server with a larger friend list.
 */
package com.syrozo.mycalendarplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabWidget;

import com.facebook.android.Facebook;
import com.syrozo.mycalendarplus.host.DeviceContactsProvider;
import com.syrozo.mycalendarplus.host.HomeServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The first-run checklist with the Facebook import and invites, then account creation. */
public class FirstRunTest extends AppTestCase {
	@Before
	public void clearFacebookDialog() {
		Facebook.lastDialogAction = null;
		Facebook.lastDialogParams = null;
	}

	@Test
	public void checklistImportsFriendsOntoCalendarAndUpcomingAndInvitesThem() throws Exception {
		Activity activity = AppHost.startFirstRun();
		// Continuing with the checklist left as it is starts the import.
		AppHost.awaitDialog(CheckListFlowDialog.class).findViewById(R.id.checklist_continue).performClick();
		AppHost.awaitAlert(activity.getString(R.string.imported));
		// checklist_inviter off: the app requests go out at once, all five friends in one batch
		assertEquals("apprequests", Facebook.lastDialogAction);
		// The order of ids in "to" is not relied on, so both sides are compared as sets.
		assertEquals(new HashSet<>(Arrays.asList("100002", "100003", "100004", "100005", "100006")), new HashSet<>(Arrays.asList(Facebook.lastDialogParams.getString("to").split(","))));
		// The wait's result is ignored; the next line does the asserting.
		AppHost.waitFor(() -> server.count("fbreq_sent") == 1, 3000);
		assertEquals(1, server.count("fbreq_sent"));
		AppHost.answer(true);
		// Dismissing the imported alert leads on to account creation.
		AppHost.awaitDialog(AccountCreationDialog.class);

		// Sam Rivera's birthday is in two days (Jordan Lee's in five): marked on the Calendar tab, listed on the Upcoming tab
		assertTrue(AppHost.cellInDays(activity, 2).isSelected());
		((TabWidget) activity.findViewById(android.R.id.tabs)).getChildTabViewAt(1).performClick();
		AppHost.settle(500);
		// The pager tags its fragments "android:switcher:<pager id>:<position>", so position 1 is
		// the Upcoming page.
		ListView upcoming = ((CalendarActivity) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1")).getListView();
		List<String> shown = AppHost.texts(upcoming);
		assertTrue(shown.toString(), shown.contains("Sam Rivera") && shown.contains("Jordan Lee"));
	}

	@Test
	public void checklistSkippedStaysSkippedOnReturn() throws Exception {
		MyCalendarActivity activity = (MyCalendarActivity) AppHost.startFirstRun();
		CheckListFlowDialog checklist = AppHost.awaitDialog(CheckListFlowDialog.class, AppHost.WAIT);
		// Unticking the first item asks why it matters, and answering no leaves it unticked.
		checklist.findViewById(R.id.checklist_1_checkbox).performClick();
		AppHost.awaitAlert(activity.getString(R.string.why_complete_sms));
		AppHost.answer(false);
		assertFalse(((CheckBox) checklist.findViewById(R.id.checklist_1_checkbox)).isChecked());
		checklist.findViewById(R.id.checklist_continue).performClick();
		AppHost.skipAccount(activity);
		// With that item off and the account skipped, no import attempt reaches the server.
		assertEquals(0, server.count("fbimportattempt"));
		AppHost.comeBack(activity);
		// After coming back, the login check must finish with no dialog showing, so the checklist
		// is not offered again.
		assertTrue("still in the login check under " + AppHost.topDialog(), AppHost.waitFor(() -> !activity.inLoginCheck, AppHost.WAIT));
		assertNull(AppHost.topDialog());
	}

	@Test
	public void inviterListsFriendsAndSendsRequestsInBatchesOf50AndEmailInvites() throws Exception {
		// The fifty extra friends join the five in the fixture, making 55.
		useGraphWithMoreFriends(50);
		server.setConfig("checklist_inviter", true);
		server.setConfig("email_inviter", true);
		// a phone contact with an email, named as a friend: the inviter merges the two
		DeviceContactsProvider.addContact(RuntimeEnvironment.getApplication().getContentResolver(), "Taylor Kim", "Taylor", "Kim", null, 0, "taylor@example.com");
		Activity activity = AppHost.startFirstRun();
		AppHost.awaitDialog(CheckListFlowDialog.class).findViewById(R.id.checklist_continue).performClick();
		Intent started = AppHost.awaitStarted(activity);
		assertEquals(FacebookInviterActivity.class.getName(), started.getComponent().getClassName());
		FacebookInviterActivity inviter = Robolectric.buildActivity(FacebookInviterActivity.class, started).setup().get();
		AppHost.waitFor(() -> inviter.fragment.getSelectCount() > 0, 5000);
		// 55 friends, all checked
		assertEquals(55, inviter.fragment.getSelectCount());
		inviter.findViewById(R.id.sendButton).performClick();
		// 55 requests in batches of 50 make two dialogs, so the last dialog's "to" holds the
		// remaining 5 ids.
		AppHost.waitFor(() -> server.count("fbreq_sent") == 2 && server.count("invite_emails") == 1, 5000);
		assertEquals(2, server.count("fbreq_sent"));
		assertEquals(5, Facebook.lastDialogParams.getString("to").split(",").length);
		assertEquals(1, server.count("invite_emails"));
		// The merged friend's email address receives the first invite in the outbox.
		assertTrue(server.outbox().toString(), server.outbox().get(0).startsWith("to: taylor@example.com"));
		assertTrue(inviter.isFinishing());
		AppHost.awaitAlert(activity.getString(R.string.imported));
	}

	@Test
	public void failedGraphCallShowsImportError() throws Exception {
		// Points the Graph calls at a local address where this test expects them to fail.
		System.setProperty("facebook.graph", "http://127.0.0.1:1/graph");
		Activity activity = AppHost.startFirstRun();
		AppHost.awaitDialog(CheckListFlowDialog.class).findViewById(R.id.checklist_continue).performClick();
		AppHost.awaitAlert(activity.getString(R.string.error_importing));
		assertEquals(1, server.count("facebook_import_error"));
		// A failed import stores no birthdays.
		assertEquals(0, CalendarLoader.load(activity).size());
		AppHost.answer(true);
		AppHost.awaitDialog(AccountCreationDialog.class);
	}

	@Test
	public void checklistOffAsksWithPlainImportAlert() throws Exception {
		// With the checklist off, the app asks with a plain import alert instead.
		server.setConfig("checklist", false);
		Activity activity = AppHost.startFirstRun();
		AppHost.awaitAlert(activity.getString(R.string.import_string) + " " + activity.getString(R.string.from_facebook));
		AppHost.answer(true);
		Intent started = AppHost.awaitStarted(activity);
		assertEquals(FacebookInviterActivity.class.getName(), started.getComponent().getClassName());
		// The five Graph friends are already stored by the time the inviter screen starts.
		assertEquals(5, CalendarLoader.load(activity).size());
	}

	@Test
	public void accountAt20PlusGoesOnToTheAnniversaryAndSavesIt() throws Exception {
		Activity activity = AppHost.toAccountCreation();
		// the owner's birthday came from the Graph "me" (1988): step 0, then step 1
		AppHost.fillStep0(EMAIL, "1234");
		AccountCreationDialog step1 = AppHost.awaitDialog(AccountCreationDialog.class);
		assertEquals(1, step1.getStep());
		step1.findViewById(R.id.date_picker_edit).requestFocus();
		// Month 5 is June because the picker is zero-based, which matches the saved "6/20/2012".
		AppHost.pickDate(2012, 5, 20);
		((EditText) step1.findViewById(R.id.spouse_first_name)).setText("Chris");
		((EditText) step1.findViewById(R.id.spouse_last_name)).setText("Morgan");
		step1.findViewById(R.id.save).performClick();
		AppHost.awaitAlert(activity.getString(R.string.account_created));
		AppHost.answer(true);
		JSONObject account = server.accountInfo(EMAIL);
		// Saving the anniversary advances the stored account to step 2.
		assertEquals(2, account.getInt("step"));
		JSONObject profile = account.getJSONObject("profile");
		// The anniversary is stored as month/day/year without zero padding, joined here with the
		// spouse names into one string.
		assertEquals("6/20/2012 Chris Morgan", profile.get("anniversary") + " " + profile.get("spouse_first_name") + " " + profile.get("spouse_last_name"));
		AppHost.awaitNoDialog(5000);
	}

	@Test
	public void accountUnder20EndsAfterStep0() throws Exception {
		Activity activity = AppHost.toAccountCreation();
		AccountCreationDialog step0 = AppHost.awaitDialog(AccountCreationDialog.class);
		step0.findViewById(R.id.date_picker_edit).requestFocus();
		// January 1 ten years ago makes the owner younger than 20, so the dialog ends after step 0
		// and never asks for an anniversary.
		AppHost.pickDate(Calendar.getInstance().get(Calendar.YEAR) - 10, 0, 1);
		AppHost.fillStep0("young@example.com", "1234");
		AppHost.awaitAlert(activity.getString(R.string.account_created));
		assertEquals(0, server.count("account_anniversary"));
		AppHost.answer(true);
		AppHost.awaitNoDialog(5000);
		// This account stops at step 1.
		assertEquals(1, server.accountInfo("young@example.com").getInt("step"));
	}

	@Test
	public void skippingAccountCreationLeavesNoAccountAndSettingsOfferOne() throws Exception {
		Activity activity = AppHost.toAccountCreation();
		AppHost.awaitDialog(AccountCreationDialog.class).findViewById(R.id.skip_create).performClick();
		AppHost.awaitAlert(activity.getString(R.string.no_account_description));
		AppHost.answer(true);
		AppHost.awaitNoDialog(5000);
		// Skipping sends no create request to the server.
		assertEquals(0, server.count("create_account"));
		((TabWidget) activity.findViewById(android.R.id.tabs)).getChildTabViewAt(4).performClick();
		AppHost.settle(500);
		// With no account signed in, Settings offers to create one and hides logout.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.settings_account_skip).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.settings_logout).getVisibility());
	}

	// ---- helpers

	/** A server whose Graph data has this many friends more (each with a birthday). */
	private void useGraphWithMoreFriends(int more) throws Exception {
		// The fixture path is relative to the working directory.
		JSONObject graph = new JSONObject(new String(Files.readAllBytes(new File("stubs/host/graph.json").toPath()), "UTF-8"));
		JSONArray friends = graph.getJSONArray("friends");
		// Extra friends get ids from 200000 upward and all share the birthday "01/15".
		for (int i = 0; i < more; i++) friends.put(new JSONObject().put("id", String.valueOf(200000 + i)).put("name", "Friend " + i).put("birthday", "01/15"));
		File file = File.createTempFile("graph", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), graph.toString().getBytes("UTF-8"));
		// The running server is stopped before its replacement starts from the enlarged file.
		server.stop();
		server = AppHost.server = HomeServer.start(0, file);
		// The AppHost field and both system properties now point at the new server.
		System.setProperty("mycalendar.home", server.homeUrl());
		System.setProperty("facebook.graph", server.graphUrl());
	}
}
