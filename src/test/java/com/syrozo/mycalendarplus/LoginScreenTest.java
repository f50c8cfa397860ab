package com.syrozo.mycalendarplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;

import org.junit.Test;

/**
 * Issue 6: the login screen's buttons that nothing started: Unlink account on the lock screen, and Sign up on the
 * login screen that the first run's "Log In" opens (on the lock screen of a linked account it only leads back to it).
 */
public class LoginScreenTest extends AppTestCase {
	private static final String EMAIL = "alex@example.com";

	@Test
	public void unlinkOnTheLockScreenResetsToTheFirstRun() throws Exception {
		Activity main = launchWithNewAccount();
		// A Google account with that email: the server's detect would link it again unless unlinked.
		shadowOf(AccountManager.get(main)).addAccount(new Account(EMAIL, MyCalendarActivity.ACCOUNT_TYPE_GOOGLE));
		MyCalendarActivity.logout();
		LoginDialog lock = AppHost.awaitDialog(LoginDialog.class);
		lock.findViewById(R.id.unlink_account).performClick();
		assertEquals(main.getString(R.string.unlink_account_confirmation), shadowOf(AppHost.awaitDialog(AlertDialog.class)).getMessage().toString());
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
		AppHost.awaitDialog(CheckListFlowDialog.class).findViewById(R.id.checklist_continue).performClick();
		AppHost.awaitDialog(AlertDialog.class);
		AppHost.answer(true);
		AppHost.awaitDialog(AccountCreationDialog.class).findViewById(R.id.skip_create).performClick();
		AppHost.awaitDialog(AlertDialog.class);
		AppHost.answer(true);
		assertTrue("still showing " + AppHost.topDialog(), AppHost.waitFor(() -> AppHost.topDialog() == null, 5000));
		assertEquals(5, CalendarLoader.getAll(main).size());
	}

	/** A first run that creates an account (email, PIN 1234) instead of skipping; ends on the main screen. */
	private static Activity launchWithNewAccount() throws Exception {
		Activity main = AppHost.launch();
		AppHost.awaitDialog(LoginDialog.IdentifierDialog.class);
		AppHost.tap(main.getString(R.string.create_account));
		AppHost.awaitDialog(CheckListFlowDialog.class).findViewById(R.id.checklist_continue).performClick();
		AppHost.awaitDialog(AlertDialog.class);
		AppHost.answer(true);
		Dialog create = AppHost.awaitDialog(AccountCreationDialog.class);
		((EditText) create.findViewById(R.id.email_edit)).setText(EMAIL);
		((EditText) create.findViewById(R.id.password)).setText("1234");
		create.findViewById(R.id.create_button).performClick();
		assertTrue(AppHost.waitFor(() -> AppHost.topDialog() instanceof AccountCreationDialog && AppHost.topDialog() != create, 5000));
		AppHost.topDialog().findViewById(R.id.skip).performClick();   // the anniversary step
		AppHost.awaitDialog(AlertDialog.class);
		AppHost.answer(true);
		assertTrue(AppHost.waitFor(() -> AppHost.topDialog() == null, 5000));
		return main;
	}
}
