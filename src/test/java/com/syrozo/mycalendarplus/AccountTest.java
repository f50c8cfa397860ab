package com.syrozo.mycalendarplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.EditText;

import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Issue 5: the account jobs (create, log in, forgot PIN, confirmation) from the app's start against the home-server replacement. */
public class AccountTest extends AppTestCase {
	static final String EMAIL = "alex@example.com";
	/** Generous: builds run side by side on this machine. */
	static final long WAIT = 30000;

	@Test
	public void createAccountValidatesThenCreatesOnServer() throws Exception {
		AccountCreationDialog step0 = openStep0();
		step0.findViewById(R.id.create_button).performClick();
		assertEquals("Please fill in: Email, PIN", alertMessage());
		fill(step0, EMAIL, "123");
		step0.findViewById(R.id.create_button).performClick();
		assertEquals("Your PIN must be 4 digits long.", alertMessage());
		assertNull(server.accountInfo(EMAIL));
		fill(step0, EMAIL, "1234");
		step0.findViewById(R.id.create_button).performClick();
		finishCreation();
		assertEquals("1234", server.accountInfo(EMAIL).getString("pin"));
		assertEquals(EMAIL, MyCalendarActivity.getAccountEmail());
		assertFalse(MyCalendarActivity.isLocked());
	}

	@Test
	public void logInAgainWithPinAfterLogout() throws Exception {
		signUp();
		MyCalendarActivity.logout();
		LoginDialog login = await(LoginDialog.class);
		logIn(login, null, "9999");
		assertEquals("Wrong PIN, please try again.", alertMessage());
		assertTrue(MyCalendarActivity.isLocked());
		logIn(login, null, "1234");
		assertTrue(AppHost.waitFor(() -> AppHost.topDialog() == null, WAIT));
		assertFalse(MyCalendarActivity.isLocked());
	}

	@Test
	public void forgotPinMailsTemporaryPinThatLogsIn() throws Exception {
		signUp();
		MyCalendarActivity.logout();
		LoginDialog login = await(LoginDialog.class);
		login.findViewById(R.id.forgot_password).performClick();
		await(LoginDialog.ForgotPasswordDialog.class).findViewById(R.id.send_email).performClick();
		assertEquals("A temporary PIN has been sent to your email address.", alertMessage());
		Matcher pin = Pattern.compile("temporary PIN is (\\d{4})").matcher(lastMail());
		assertTrue(pin.find());
		assertTrue(AppHost.waitFor(() -> AppHost.topDialog() == login, WAIT));
		logIn(login, null, pin.group(1));
		assertTrue(AppHost.waitFor(() -> AppHost.topDialog() == null, WAIT));
		assertFalse(MyCalendarActivity.isLocked());
	}

	@Test
	public void confirmationLinkConfirmsEmailOnNextLaunch() throws Exception {
		signUp();
		assertFalse(MyCalendarActivity.isMobileAccountConfirmed());
		Matcher link = Pattern.compile("http://\\S+/confirm\\?token=\\w+").matcher(lastMail());
		assertTrue(link.find());
		HttpURLConnection get = (HttpURLConnection) new URL(link.group()).openConnection();
		assertEquals(200, get.getResponseCode());
		AppHost.launch();
		assertEquals("Your email address has been confirmed.", alertMessage());
		assertTrue(MyCalendarActivity.isMobileAccountConfirmed());
		assertTrue(server.accountInfo(EMAIL).getBoolean("email_confirmed"));
	}

	@Test
	public void signatureRuleIsCheckedByServer() throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("b", "2");
		params.put("action", "config");
		params.put("a", "x y");
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("a=x y...action=config...b=2...".getBytes("UTF-8"))));
		assertEquals(String.valueOf(Integer.parseInt(md5.substring(0, 4), 16)), MyCalendarActivity.generateSignature(params));
		String body = "action=config&a=x+y&b=2&s=";
		assertEquals(200, post(body + MyCalendarActivity.generateSignature(params)));
		assertEquals(403, post(body + "1" + MyCalendarActivity.generateSignature(params)));
		assertEquals(403, post("action=config&a=x+y&b=2"));
	}

	private int post(String body) throws Exception {
		HttpURLConnection post = (HttpURLConnection) new URL(server.homeUrl() + "/ajax/mobile.php").openConnection();
		post.setDoOutput(true);
		post.getOutputStream().write(body.getBytes("UTF-8"));
		return post.getResponseCode();
	}

	/** From the app's start: Create Account, the checklist's Facebook import, OK; returns account creation's step 0. */
	static AccountCreationDialog openStep0() throws Exception {
		Activity activity = AppHost.launch();
		await(LoginDialog.IdentifierDialog.class);
		AppHost.tap(activity.getString(R.string.create_account));
		await(CheckListFlowDialog.class).findViewById(R.id.checklist_continue).performClick();
		alertMessage();
		return await(AccountCreationDialog.class);
	}

	/** After Create on step 0: skips the anniversary step and closes the success alert. */
	static void finishCreation() throws Exception {
		assertTrue(AppHost.waitFor(() -> AppHost.topDialog() instanceof AccountCreationDialog && ((AccountCreationDialog) AppHost.topDialog()).getStep() == 1, WAIT));
		AppHost.topDialog().findViewById(R.id.skip).performClick();
		assertEquals(MyCalendarActivity.translate(R.string.account_created), alertMessage());
		assertTrue(AppHost.waitFor(() -> AppHost.topDialog() == null, WAIT));
	}

	static void signUp() throws Exception {
		AccountCreationDialog step0 = openStep0();
		fill(step0, EMAIL, "1234");
		step0.findViewById(R.id.create_button).performClick();
		finishCreation();
	}

	private static void fill(Dialog dialog, String email, String pin) {
		((EditText) dialog.findViewById(R.id.email_edit)).setText(email);
		((EditText) dialog.findViewById(R.id.password)).setText(pin);
	}

	static void logIn(LoginDialog dialog, String email, String pin) {
		if (email != null) ((EditText) dialog.findViewById(R.id.email_edit)).setText(email);
		((EditText) dialog.findViewById(R.id.password)).setText(pin);
		dialog.findViewById(R.id.login).performClick();
	}

	static <T extends Dialog> T await(Class<T> type) throws Exception {
		assertTrue("no " + type.getSimpleName() + " but " + AppHost.topDialog(), AppHost.waitFor(() -> type.isInstance(AppHost.topDialog()), WAIT));
		return type.cast(AppHost.topDialog());
	}

	/** Waits for an alert, returns its message and closes it with its positive button. */
	static String alertMessage() throws Exception {
		assertTrue(AppHost.waitFor(() -> AppHost.topDialog() instanceof AlertDialog && !(AppHost.topDialog() instanceof ProgressDialog), WAIT));
		AlertDialog alert = (AlertDialog) AppHost.topDialog();
		String message = AppHost.texts(alert.findViewById(android.R.id.message)).get(0);
		AppHost.answer(true);
		return message;
	}

	private String lastMail() {
		List<String> mail = server.outbox();
		return mail.get(mail.size() - 1);
	}
}
