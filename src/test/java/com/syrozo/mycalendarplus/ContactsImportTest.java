/*
 * Exercises the SMS paths that start from device contacts: the import list that texts birthday
 * requests and then marks contacts pending, the greeting that first asks for a contact when the
 * friend has no number, and the reminder launch that opens the list. It also checks the phone hash
 * under which the server records requests. Contacts are added before the first launch.
 * openImportList reaches the list through the Add tab and waits for it to fill.
 */
package com.syrozo.mycalendarplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.TabHost;
import android.widget.TabWidget;


import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Birthday requests by SMS to device contacts (ContactsActivity, ContactsLoader, SMSSender) and the SMS
 * greeting from a row; the contacts-reminder launch that opens the list.
 */
public class ContactsImportTest extends AppTestCase {

	@Test
	public void importFromContactsTextsTheChosenAndMarksThemPending() throws Exception {
		AppHost.addMobileContact("Ann Baker", "(555) 201-0001");
		AppHost.addMobileContact("Ben Carter", "555-201-0002");
		AppHost.addMobileContact("Cleo Dunn", "555 201 0003");
		AppHost.addMobileContact("Home Office", "555-201-0004");   // invalid name
		AppHost.addMobileContact("Free Line", "1-800-555-0100");     // toll-free number
		AppHost.addMobileContact("Short Number", "201-00");       // fewer than 7 digits
		Activity main = AppHost.launchPastFirstRun();
		ContactsActivity contacts = openImportList(main);
		// Only the first three contacts pass the filters, listed in the order they were added.
		assertEquals(Arrays.asList("Ann Baker", "Ben Carter", "Cleo Dunn"), AppHost.texts(contacts.contactsFragment.getListView()));

		contacts.findViewById(R.id.sendSMS).performClick();
		// Sending with nothing checked only raises this alert, and no message is sent.
		assertEquals(main.getString(R.string.no_contacts_selected), shadowOf(AppHost.awaitDialog(AlertDialog.class)).getTitle().toString());
		AppHost.answer(true);
		AppHost.clickRow(contacts.contactsFragment.getListView(), "Ann Baker");
		AppHost.clickRow(contacts.contactsFragment.getListView(), "Cleo Dunn");
		contacts.findViewById(R.id.sendSMS).performClick();
		AppHost.awaitDialog(AlertDialog.class);
		AppHost.answer(true);
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// Messages are sent in the background. The last one goes to the third contact, the later
		// of the two checked rows.
		assertTrue(AppHost.waitFor(() -> sms.getLastSentTextMessageParams() != null, 5000));
		assertEquals("555 201 0003", sms.getLastSentTextMessageParams().getDestinationAddress());
		// The message is the request string with the accept link on its own line.
		assertEquals(String.format(main.getString(R.string.sms_birthday_request), "\n" + SMSSender.getAcceptUrl()), sms.getLastSentTextMessageParams().getText());
		List<String> me = Collections.singletonList(MyCalendarActivity.getMobileUserId());
		// The server files the request under the hash of each recipient's ten digits, so each
		// picked number maps to this user alone.
		assertEquals(me, server.requestsFor(SMSSender.getPhoneHash("5552010001")));
		assertEquals(me, server.requestsFor(SMSSender.getPhoneHash("5552010003")));
		assertTrue(contacts.isFinishing());

		ContactsActivity again = openImportList(main);
		String sent = main.getString(R.string.request_sent);
		// On reopening, each texted contact carries the sent label under its name, giving five
		// texts in the list.
		assertEquals(Arrays.asList("Ann Baker", sent, "Ben Carter", "Cleo Dunn", sent), AppHost.texts(again.contactsFragment.getListView()));
		AppHost.clickRow(again.contactsFragment.getListView(), "Ann Baker");
		AppHost.clickRow(again.contactsFragment.getListView(), "Ben Carter");
		// A contact with a pending request cannot be checked again, while an untouched contact
		// still can.
		assertFalse(again.contactsFragment.getListView().isItemChecked(0));
		assertTrue(again.contactsFragment.getListView().isItemChecked(1));
	}

	@Test
	public void greetingToARowWithoutNumberPicksOneThenOpensMessaging() throws Exception {
		AppHost.addMobileContact("Ann Baker", "(555) 201-0001");
		Activity main = AppHost.launchPastFirstRun();
		((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(1).performClick();
		AppHost.settle(300);
		// A click on an Upcoming row opens the greeting choice, and a yes chooses SMS.
		AppHost.clickRow(main.getWindow().getDecorView(), "Sam Rivera");
		AppHost.awaitDialog(AlertDialog.class);
		AppHost.answer(true);   // Send SMS
		assertTrue(AppHost.waitFor(() -> AppHost.findByText(AppHost.topDialog().getWindow().getDecorView(), "Ann Baker") != null, 5000));
		// The friend has no number, so a contact picker opens first, and the chosen contact
		// supplies the number.
		AppHost.clickRow(AppHost.topDialog().getWindow().getDecorView(), "Ann Baker");   // the ContactsPicker, opened first
		AppHost.settle(200);
		// The compose dialog shows the recipient, a greeting using the first name, and two
		// buttons.
		assertEquals(Arrays.asList("Send SMS", "To: Sam Rivera", "Happy birthday, Sam!", "Cancel", "Send SMS"), AppHost.texts(AppHost.topDialog().getWindow().getDecorView()));
		AppHost.answer(true);
		AppHost.settle(200);
		Intent sms = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The number is passed as the contact stores it, punctuation included.
		assertEquals("smsto:(555) 201-0001", sms.getData().toString());
		assertEquals("Happy birthday, Sam!", sms.getStringExtra("sms_body"));
	}

	@Test
	public void contactsReminderLaunchShowsItsAlertOverTheList() throws Exception {
		AppHost.addMobileContact("Ann Baker", "(555) 201-0001");
		MyCalendarActivity main = (MyCalendarActivity) AppHost.launchPastFirstRun();
		// The launch intent reaches the running (singleTask) activity as Android delivers it: onNewIntent.
		main.onNewIntent(new Intent(main, MyCalendarActivity.class).putExtra(MyCalendarActivity.INTENT_LAUNCH_TYPE, MyCalendarActivity.INTENT_LAUNCH_CONTACTS_REMINDER));
		AppHost.settle(300);
		// The reminder launch switches to the import tab and starts the contacts screen.
		// Robolectric does not run that start, so the screen is built from the captured intent.
		assertEquals("import", ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag());
		Intent started = shadowOf(main).getNextStartedActivity();
		ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class, started).setup().get();
		AlertDialog reminder = AppHost.awaitDialog(AlertDialog.class);
		// The reminder alert shows while the contact list loads beneath it.
		assertEquals(main.getString(R.string.havent_imported_contacts), shadowOf(reminder).getMessage().toString());
		assertTrue(AppHost.waitFor(() -> AppHost.texts(contacts.contactsFragment.getListView()).contains("Ann Baker"), 5000));
	}

	@Test
	public void phoneHashIsTheLastTenDigits() {
		// Country code and punctuation are dropped and only the last ten digits are hashed, so
		// both forms give the same hash.
		assertEquals(SMSSender.getPhoneHash("5552010001"), SMSSender.getPhoneHash("+1 (555) 201-0001"));
		// The hash is the md5 of those ten digits, taken from a number with a leading 1.
		assertEquals(MyCalendarActivity.md5("5552010001"), SMSSender.getPhoneHash("1-555-201-0001"));
		// Text with no digits yields null.
		assertNull(SMSSender.getPhoneHash("none"));
	}

	/** The Add tab, then its "Import from contacts" button; runs the started ContactsActivity until its list shows. */
	private static ContactsActivity openImportList(Activity main) throws Exception {
		ContactsActivity contacts = AppHost.startFromAddTab(main, R.id.import_from_contacts, ContactsActivity.class);
		assertTrue(AppHost.waitFor(() -> contacts.contactsFragment.getListView().getCount() > 0, 5000));
		return contacts;
	}
}
