/*
 * Both tests launch against the test server from AppTestCase and check where the login flow ends.
 * Unlinking must clear the mobile account id and local calendars and return to the identifier
 * dialog. Signing up goes through the import checklist and ends with five calendars. Each step
 * waits for the dialog it expects, so the steps must run in this order.
 */
package com.syrozo.mycalendarplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Test;

/**
 * The login screen's buttons: Unlink account on the lock screen, and Sign up on the
 * login screen that the first run's "Log In" opens (on the lock screen of a linked account it only leads back to it).
 */
public class LoginScreenTest extends AppTestCase {
	@Test
	public void unlinkOnTheLockScreenResetsToTheFirstRun() throws Exception {
		Activity main = AppHost.launchWithAccount(EMAIL, "1234");
		// A Google account with that email: the server's detect would link it again unless unlinked.
		shadowOf(AccountManager.get(main)).addAccount(new Account(EMAIL, MyCalendarActivity.ACCOUNT_TYPE_GOOGLE));
		// Logging out of a linked account brings up the lock screen LoginDialog, where the unlink
		// button lives.
		MyCalendarActivity.logout();
		LoginDialog lock = AppHost.awaitDialog(LoginDialog.class);
		lock.findViewById(R.id.unlink_account).performClick();
		assertEquals(main.getString(R.string.unlink_account_confirmation), shadowOf(AppHost.awaitDialog(AlertDialog.class)).getMessage().toString());
		// Confirms the unlink alert; the first run's identifier dialog must follow.
		AppHost.answer(true);
		AppHost.awaitDialog(LoginDialog.IdentifierDialog.class);
		assertNull(MyCalendarActivity.getMobileAccountId());
		assertTrue(CalendarLoader.getAll(main).isEmpty());
	}

	@Test
	public void signUpFromTheLoginScreenRunsTheSignUpFlow() throws Exception {
		Activity main = AppHost.launch();
		AppHost.awaitDialog(LoginDialog.IdentifierDialog.class);
		AppHost.tap(main.getString(R.string.login));
		AppHost.awaitDialog(LoginDialog.class).findViewById(R.id.signup).performClick();
		AppHost.importOnChecklist(main);
		AppHost.skipAccount(main);
		// Skipping the account still leaves the five imported calendars stored on the phone.
		assertEquals(5, CalendarLoader.getAll(main).size());
	}
}
