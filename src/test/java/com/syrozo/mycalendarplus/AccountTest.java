/*
 * Drives the account flows end to end through the UI. Each test starts the app with AppHost, acts
 * on its dialogs, then checks the alert texts, the app's static account state and the server's
 * records. The temporary PIN and the confirmation link are pulled out of the server's outbox mails
 * with regular expressions. The last test checks the signing rule the test expects: the MD5 of the
 * sorted "key=value..." pairs, whose first four hex digits are given as a decimal number.
 */
package com.syrozo.mycalendarplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The account jobs (create, log in, forgot PIN, confirmation) from the app's start against the home-server replacement. */
public class AccountTest extends AppTestCase {
	@Test
	public void createAccountValidatesThenCreatesOnServer() throws Exception {
		AppHost.toAccountCreation();
		// Create with nothing filled in must give the missing-fields alert.
		AppHost.awaitDialog(AccountCreationDialog.class, AppHost.WAIT).findViewById(R.id.create_button).performClick();
		assertEquals("Please fill in: Email, PIN", AppHost.alertMessage());
		AppHost.fillStep0(EMAIL, "123");
		// A three-digit PIN is refused, and the next line checks that the server still has no
		// account.
		assertEquals("Your PIN must be 4 digits long.", AppHost.alertMessage());
		assertNull(server.accountInfo(EMAIL));
		AppHost.createAccount(EMAIL, "1234");
		assertEquals("1234", server.accountInfo(EMAIL).getString("pin"));
		assertEquals(EMAIL, MyCalendarActivity.getAccountEmail());
		assertFalse(MyCalendarActivity.isLocked());
	}

	@Test
	public void logInAgainWithPinAfterLogout() throws Exception {
		LoginDialog login = loggedOut();
		AppHost.logIn(login, null, "9999");
		// A wrong PIN keeps the app locked and the same login dialog open, so it is reused for the
		// retry.
		assertEquals("Wrong PIN, please try again.", AppHost.alertMessage());
		assertTrue(MyCalendarActivity.isLocked());
		AppHost.logIn(login, null, "1234");
		AppHost.awaitNoDialog(AppHost.WAIT);
		assertFalse(MyCalendarActivity.isLocked());
	}

	@Test
	public void forgotPinMailsTemporaryPinThatLogsIn() throws Exception {
		LoginDialog login = loggedOut();
		login.findViewById(R.id.forgot_password).performClick();
		AppHost.awaitDialog(LoginDialog.ForgotPasswordDialog.class, AppHost.WAIT).findViewById(R.id.send_email).performClick();
		assertEquals("A temporary PIN has been sent to your email address.", AppHost.alertMessage());
		// Captures exactly four digits after the mail's wording.
		Matcher pin = Pattern.compile("temporary PIN is (\\d{4})").matcher(lastMail());
		assertTrue(pin.find());
		// Once the forgot-PIN dialog closes, the login must be on top again before the PIN is
		// typed.
		assertTrue(AppHost.waitFor(() -> AppHost.topDialog() == login, AppHost.WAIT));
		AppHost.logIn(login, null, pin.group(1));
		AppHost.awaitNoDialog(AppHost.WAIT);
		assertFalse(MyCalendarActivity.isLocked());
	}

	@Test
	public void confirmationLinkConfirmsEmailOnNextLaunch() throws Exception {
		AppHost.launchWithAccount(EMAIL, "1234");
		assertFalse(MyCalendarActivity.isMobileAccountConfirmed());
		// The link must answer 200 first, because the confirmation reaches the app only at its
		// next launch.
		Matcher link = Pattern.compile("http://\\S+/confirm\\?token=\\w+").matcher(lastMail());
		assertTrue(link.find());
		HttpURLConnection get = (HttpURLConnection) new URL(link.group()).openConnection();
		assertEquals(200, get.getResponseCode());
		AppHost.launch();
		assertEquals("Your email address has been confirmed.", AppHost.alertMessage());
		assertTrue(MyCalendarActivity.isMobileAccountConfirmed());
		assertTrue(server.accountInfo(EMAIL).getBoolean("email_confirmed"));
	}

	@Test
	public void signatureRuleIsCheckedByServer() throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("b", "2");
		params.put("action", "config");
		params.put("a", "x y");
		// The pairs are in key order with the raw space in "x y". %032x keeps the digest's leading
		// zeros, so its first four characters are always the top 16 bits.
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("a=x y...action=config...b=2...".getBytes("UTF-8"))));
		// Example: a digest beginning "1a2b" gives the signature "6699", which is 0x1a2b in
		// decimal.
		assertEquals(String.valueOf(Integer.parseInt(md5.substring(0, 4), 16)), MyCalendarActivity.generateSignature(params));
		// Form encoding sends "x y" as "x+y", while the signature covers the decoded value.
		String body = "action=config&a=x+y&b=2&s=";
		assertEquals(200, AppHost.postHome(body + MyCalendarActivity.generateSignature(params)).getResponseCode());
		// A changed signature and a missing s both get 403.
		assertEquals(403, AppHost.postHome(body + "1" + MyCalendarActivity.generateSignature(params)).getResponseCode());
		assertEquals(403, AppHost.postHome("action=config&a=x+y&b=2").getResponseCode());
	}

	/** An account made at the first run, then a logout: returns the lock screen's login. */
	private static LoginDialog loggedOut() throws Exception {
		// logout brings up the lock screen's login dialog, which is returned.
		AppHost.launchWithAccount(EMAIL, "1234");
		MyCalendarActivity.logout();
		return AppHost.awaitDialog(LoginDialog.class, AppHost.WAIT);
	}

	private String lastMail() {
		List<String> mail = server.outbox();
		// The newest mail; throws if the outbox is empty.
		return mail.get(mail.size() - 1);
	}
}
