/*
 * Helpers that play the host's part in Robolectric tests and runs. They start the local home
 * server and publish its URLs, prepare the device (contacts provider, permissions, phone number),
 * launch the manifest's launcher activity and drive the UI as a user would. All waiting goes
 * through waitFor, which turns the main looper in small steps while real time passes, so queued
 * messages and background threads both make progress. The flow helpers chain the dialog helpers:
 * startFirstRun, importOnChecklist, then skipAccount or createAccount. resetAppState must run
 * before each launch, because the app's static fields outlive a test.
 */
package com.syrozo.mycalendarplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.syrozo.mycalendarplus.host.DeviceContactsProvider;
import com.syrozo.mycalendarplus.host.HomeServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part of a run or a test, as Android would do it on a phone: the home-server
 * replacement, the contacts stand-in, granted permissions, the phone's number, the launch of the
 * manifest's launcher activity, and the main looper turning while background threads finish.
 */
public final class AppHost {
	/**
	 * Shared by all tests, and left null when EXTERNAL_SERVER holds.
	 */
	public static HomeServer server;
	/** The account and first-run helpers' waits; generous: builds run side by side on this machine. */
	public static final long WAIT = 30000;
	/** True when the run was pointed at a server of its own with -Dmycalendar.home. */
	static final boolean EXTERNAL_SERVER = System.getProperty("mycalendar.home") != null;

	private AppHost() {
	}

	/** Starts the home-server replacement unless mycalendar.home names a server already. */
	public static void startServer() {
		// An external server is used as given, and no properties are changed.
		if (EXTERNAL_SERVER) return;
		// A second call stops the earlier server, so it is not left running.
		if (server != null) server.stop();
		server = HomeServer.start(0, new File("stubs/host/graph.json"));
		// Published as system properties for code that reads mycalendar.home and facebook.graph.
		// EXTERNAL_SERVER was fixed when the class loaded, so it stays false after this.
		System.setProperty("mycalendar.home", server.homeUrl());
		System.setProperty("facebook.graph", server.graphUrl());
	}

	/** Registers the contacts stand-in, grants the manifest's permissions and sets the phone's number. */
	public static void prepareDevice(String phoneNumber) throws Exception {
		// Static state is reset before the provider, permissions and number are set up.
		resetAppState();
		Application app = RuntimeEnvironment.getApplication();
		DeviceContactsProvider.install();
		// Every permission the manifest requests is granted, so no permission prompt is reached.
		String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app).grantPermissions(permissions);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(phoneNumber);
	}

	/** Adds a contact to the phone's contacts: this name ("Given Family") and mobile number. */
	public static void addMobileContact(String name, String phone) {
		// The name needs at least two words: "Pat Asker" gives "Pat" and "Asker". A one-word name
		// throws.
		String[] parts = name.split(" ");
		DeviceContactsProvider.addContact(RuntimeEnvironment.getApplication().getContentResolver(), name, parts[0], parts[1], phone, Phone.TYPE_MOBILE, null);
	}

	/** Starts the activity that the manifest's MAIN/LAUNCHER filter names and resumes it. */
	public static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// The first match is used, so the manifest is expected to have a single launcher activity.
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
		Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
		// setup takes the activity through create, start and resume, as a real launch does.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, main).setup();
		return controller.get();
	}

	/** Turns the main looper, with the clock, for about this long while background threads work. */
	public static void settle(long millis) throws InterruptedException {
		// A condition that never holds makes waitFor run for the whole time.
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return false;
			}
		}, millis);
	}

	/** Turns the main looper until the condition holds; false when it never did within the time. */
	public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		// A wall-clock deadline. Each round advances the looper's clock by 10 ms and sleeps 10 ms
		// of real time, so 200 ms gives about ten rounds.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean()) return true;
			Thread.sleep(10);
		}
		// One last check after the deadline, so a condition met during the final sleep still
		// counts.
		return condition.getAsBoolean();
	}

	/** The dialog shown last that is still showing, or null. */
	public static Dialog topDialog() {
		// Scans from newest to oldest; dismissed dialogs stay in the list, and isShowing filters
		// them out.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) return shown.get(i);
		}
		return null;
	}

	/** Clicks the view of the top dialog that shows this text. */
	public static void tap(String text) {
		// Throws when no dialog shows or no view in it has that text.
		findByText(topDialog().getWindow().getDecorView(), text).performClick();
	}

	/** Presses the positive or the negative button of the top alert. */
	public static void answer(boolean positive) {
		((AlertDialog) topDialog()).getButton(positive ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
	}

	/** Waits until the top dialog is of this class (a progress dialog counts only when asked for). */
	public static <T extends Dialog> T awaitDialog(Class<T> type) throws InterruptedException {
		return awaitDialog(type, 5000);
	}

	/** awaitDialog, waiting up to this long. */
	public static <T extends Dialog> T awaitDialog(Class<T> type, long millis) throws InterruptedException {
		if (!waitFor(() -> {
			Dialog top = topDialog();
			// A ProgressDialog is also an AlertDialog, so it satisfies a request only when
			// ProgressDialog itself is asked for.
			return type.isInstance(top) && (type == ProgressDialog.class || !(top instanceof ProgressDialog));
		}, millis)) throw new AssertionError("no " + type.getSimpleName() + " on top but " + topDialog());
		// Reads the top dialog again, which matched moments before.
		return type.cast(topDialog());
	}

	/** Waits until no dialog shows. */
	public static void awaitNoDialog(long millis) throws InterruptedException {
		if (!waitFor(() -> topDialog() == null, millis)) throw new AssertionError("still showing " + topDialog());
	}

	/** Waits for an alert (not a progress dialog) that shows this text. */
	public static void awaitAlert(String text) throws InterruptedException {
		awaitAlert(text, 10000);
	}

	/** awaitAlert, waiting up to this long. */
	public static void awaitAlert(String text, long millis) throws InterruptedException {
		if (waitFor(() -> {
			Dialog top = topDialog();
			// The text may be anywhere in the window: title, message or a button.
			return top instanceof AlertDialog && !(top instanceof ProgressDialog) && findByText(top.getWindow().getDecorView(), text) != null;
		}, millis)) return;
		Dialog top = topDialog();
		// The failure reports what the top dialog showed instead.
		throw new AssertionError("no alert \"" + text + "\" but " + (top == null ? null : texts(top.getWindow().getDecorView())));
	}

	/** Waits for an alert (not a progress dialog), returns its message and closes it with its positive button. */
	public static String alertMessage() throws InterruptedException {
		AlertDialog alert = awaitDialog(AlertDialog.class, WAIT);
		// Only the message view is read; answer(true) then closes the alert, so the caller gets
		// the text after it is gone.
		String message = texts(alert.findViewById(android.R.id.message)).get(0);
		answer(true);
		return message;
	}

	/** The texts of the top alert, once there is one. */
	public static List<String> alertTexts() throws InterruptedException {
		return texts(awaitDialog(AlertDialog.class).getWindow().getDecorView());
	}

	/** Launches a new first run and presses Create Account on the identification screen. */
	public static Activity startFirstRun() throws Exception {
		Activity activity = launch();
		// The first run opens with the identification dialog; WAIT allows for a slow start.
		awaitDialog(LoginDialog.IdentifierDialog.class, WAIT);
		tap(activity.getString(R.string.create_account));
		return activity;
	}

	/** The first-run checklist's Continue (the Facebook import), then OK on its "Imported" alert. */
	public static void importOnChecklist(Activity activity) throws Exception {
		// The import ends with an "Imported" alert, which must be closed before account creation
		// shows.
		awaitDialog(CheckListFlowDialog.class, WAIT).findViewById(R.id.checklist_continue).performClick();
		awaitAlert(activity.getString(R.string.imported), WAIT);
		answer(true);
	}

	/** The first run up to account creation's step 0: Create Account, then the checklist's import. */
	public static Activity toAccountCreation() throws Exception {
		Activity activity = startFirstRun();
		importOnChecklist(activity);
		return activity;
	}

	/** Skips account creation on step 0 and confirms it; ends on the main screen with no dialog. */
	public static void skipAccount(Activity activity) throws Exception {
		awaitDialog(AccountCreationDialog.class, WAIT).findViewById(R.id.skip_create).performClick();
		// Skipping asks for confirmation with this description.
		awaitAlert(activity.getString(R.string.no_account_description), WAIT);
		answer(true);
		awaitNoDialog(WAIT);
	}

	/**
	 * The first run as a user goes through it: Create Account, the checklist's Continue (the
	 * Facebook import), OK, and skipping the account. Ends on the main screen with no dialog.
	 */
	public static Activity launchPastFirstRun() throws Exception {
		Activity activity = toAccountCreation();
		skipAccount(activity);
		return activity;
	}

	/** The first run creating an account with this email and PIN; ends on the main screen with no dialog. */
	public static Activity launchWithAccount(String email, String pin) throws Exception {
		Activity activity = toAccountCreation();
		createAccount(email, pin);
		return activity;
	}

	/** On account creation's step 0: email and PIN (birthday and gender as they stand), then Create; returns step 0. */
	public static AccountCreationDialog fillStep0(String email, String pin) throws InterruptedException {
		// The birthday and gender fields keep their defaults.
		AccountCreationDialog step0 = awaitDialog(AccountCreationDialog.class, WAIT);
		((EditText) step0.findViewById(R.id.email_edit)).setText(email);
		((EditText) step0.findViewById(R.id.password)).setText(pin);
		step0.findViewById(R.id.create_button).performClick();
		return step0;
	}

	/** Step 0 with this email and PIN, then skips the anniversary step and closes the success alert. */
	public static void createAccount(String email, String pin) throws InterruptedException {
		AccountCreationDialog step0 = fillStep0(email, pin);
		// Step 1 is a new AccountCreationDialog; comparing it with step0 rules out the step-0
		// dialog still being on top.
		assertTrue("no anniversary step but " + topDialog(), waitFor(() -> topDialog() instanceof AccountCreationDialog && topDialog() != step0
				&& ((AccountCreationDialog) topDialog()).getStep() == 1, WAIT));
		topDialog().findViewById(R.id.skip).performClick();
		// The success alert must carry the translated account_created text.
		assertEquals(MyCalendarActivity.translate(R.string.account_created), alertMessage());
		awaitNoDialog(WAIT);
	}

	/** Fills the login screen (the email only when given) and presses Log In. */
	public static void logIn(LoginDialog dialog, String email, String pin) {
		// A null email leaves the field as the app filled it.
		if (email != null) ((EditText) dialog.findViewById(R.id.email_edit)).setText(email);
		((EditText) dialog.findViewById(R.id.password)).setText(pin);
		dialog.findViewById(R.id.login).performClick();
	}

	/** Sets this date in the date picker that shows (month from 0) and presses its positive button. */
	public static void pickDate(int year, int month, int day) throws InterruptedException {
		DatePickerDialog picker = awaitDialog(DatePickerDialog.class, WAIT);
		// Months count from 0; for example, pickDate(1988, 3, 12) sets 12 April 1988.
		picker.updateDate(year, month, day);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		// Waits for the picker to close, then lets its listener's work run.
		assertTrue(waitFor(() -> !picker.isShowing(), WAIT));
		settle(100);
	}

	/** Clicks the main screen's tab with this label. */
	public static void showTab(Activity main, String label) throws InterruptedException {
		View tab = findByText(main.findViewById(android.R.id.tabs), label);
		while (!(tab.getParent() instanceof TabWidget)) tab = (View) tab.getParent();
		tab.performClick();
		settle(200);
	}

	/** Runs the activity that the given one started last, as Android would, after checking its class. */
	public static <T extends Activity> T started(Activity from, Class<T> type) {
		// Takes the intent off the shadow's queue, so the next call gets the next one; fails if
		// the class differs.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// The activity is built from that same intent, so its extras arrive.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Clicks the list row that shows this text. */
	public static void clickRow(View root, String text) {
		View row = findByText(root, text);
		while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
		ListView list = (ListView) row.getParent();
		// Clicks through the list so its item-click listener runs, with id 0.
		list.performItemClick(row, list.getPositionForView(row), 0);
	}

	/** Waits until the activity starts another; returns that intent. */
	public static Intent awaitStarted(Activity activity) throws InterruptedException {
		Intent[] started = new Intent[1];
		// The array lets the lambda keep the intent it found, since each poll takes an intent off
		// the queue.
		waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null, 10000);
		assertTrue("nothing started", started[0] != null);
		return started[0];
	}

	/** The Add tab's button, then the activity it starts, of this class, run as Android would. */
	public static <T extends Activity> T startFromAddTab(Activity main, int button, Class<T> type) throws InterruptedException {
		showTab(main, "Add");
		// The button is waited for, since the Add tab's views may not exist yet.
		assertTrue(waitFor(() -> main.findViewById(button) != null, WAIT));
		main.findViewById(button).performClick();
		return started(main, type);
	}

	/** Add tab, Custom birthday: first and last name, that date picked, Save. */
	public static void addBirthday(Activity main, String first, String last, int year, int month, int day) throws InterruptedException {
		EditBirthdayActivity edit = startFromAddTab(main, R.id.custom_birthday, EditBirthdayActivity.class);
		((EditText) edit.findViewById(R.id.first_name_edit)).setText(first);
		((EditText) edit.findViewById(R.id.last_name_edit)).setText(last);
		// Focusing the date field is expected to open the picker that pickDate waits for.
		edit.findViewById(R.id.date_picker_edit).requestFocus();
		pickDate(year, month, day);
		edit.findViewById(R.id.save).performClick();
		// Save must finish the edit screen at once.
		assertTrue(edit.isFinishing());
	}

	/** Settings → Edit birthdays → the row with that name → Delete → confirm. */
	public static void deleteBirthday(Activity main, String name) throws Exception {
		showTab(main, "Settings");
		main.findViewById(R.id.settings_edit_birthdays).performClick();
		EditBirthdaysActivity list = started(main, EditBirthdaysActivity.class);
		assertTrue(waitFor(() -> findByText(list.getWindow().getDecorView(), name) != null, 5000));
		clickRow(list.findViewById(android.R.id.list), name);
		EditBirthdayActivity edit = started(main, EditBirthdayActivity.class);
		edit.findViewById(R.id.delete).performClick();
		awaitDialog(AlertDialog.class);
		answer(true);
		// Confirming the deletion finishes the edit screen; the list screen is then finished here.
		assertTrue(waitFor(edit::isFinishing, 5000));
		list.finish();
	}

	/** The Calendar tab's cell for the day this many days from today, its month shown first. */
	public static CalendarViewCell cellInDays(Activity activity, int days) throws Exception {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, days);
		// Example: on 30 January, 3 days ahead is 2 February, a different month, so button2 is
		// pressed once to change the shown month.
		if (day.get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH)) activity.findViewById(android.R.id.button2).performClick();
		settle(300);
		// The grid's cells are calendar_cell_1 to calendar_cell_42, looked up by name through
		// reflection on R.id.
		for (int i = 1; i <= 42; i++) {
			CalendarViewCell cell = (CalendarViewCell) activity.findViewById(R.id.class.getField("calendar_cell_" + i).getInt(null));
			Calendar date = Calendar.getInstance();
			date.setTime(cell.getDate());
			// Only enabled cells count, and only the month and day are compared, not the year.
			if (cell.isEnabled() && date.get(Calendar.MONTH) == day.get(Calendar.MONTH) && date.get(Calendar.DAY_OF_MONTH) == day.get(Calendar.DAY_OF_MONTH)) return cell;
		}
		throw new AssertionError("no cell for " + day.getTime());
	}

	/** That key's value in each row of a list backed by maps. */
	public static List<String> column(ListView list, String key) {
		List<String> out = new ArrayList<String>();
		// Every item must be a Map; a missing key gives the text "null".
		for (int i = 0; i < list.getCount(); i++) out.add(String.valueOf(((Map<?, ?>) list.getItemAtPosition(i)).get(key)));
		return out;
	}

	/** Leaves the activity and comes back to it, as the user does with Home and the app's icon. */
	public static void comeBack(Activity activity) {
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		// Pause then resume, with no stop in between, runs the activity's resume path again.
		instrumentation.callActivityOnPause(activity);
		instrumentation.callActivityOnResume(activity);
	}

	/** POSTs this form body to the home server's ajax/mobile.php; returns the connection, for its reply. */
	public static HttpURLConnection postHome(String body) throws Exception {
		// Nothing is sent until the caller reads the response code or stream.
		HttpURLConnection post = (HttpURLConnection) new URL(server.homeUrl() + "/ajax/mobile.php").openConnection();
		post.setDoOutput(true);
		// Closing the stream completes the body before the caller reads the reply.
		try (OutputStream out = post.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return post;
	}

	/** The texts of the shown TextViews (buttons included) under a view, in layout order. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<String>();
		// A hidden or gone view contributes nothing, including its children, and empty texts are
		// skipped.
		if (root == null || root.getVisibility() != View.VISIBLE) return out;
		if (root instanceof TextView && ((TextView) root).getText().length() > 0) out.add(((TextView) root).getText().toString());
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			// Depth first, so a parent's text comes before its children's.
			for (int i = 0; i < group.getChildCount(); i++) out.addAll(texts(group.getChildAt(i)));
		}
		return out;
	}

	/** The first shown view under root whose text is the given text, or null. */
	public static View findByText(View root, String text) {
		if (root == null || root.getVisibility() != View.VISIBLE) return null;
		// contentEquals compares the characters only, so styled text still matches.
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findByText(group.getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Draws a view into a PNG file (real pixels under the native graphics mode). */
	public static void screenshot(View view, File file) throws Exception {
		// A view with no size yet is drawn at 480 by 800.
		int width = view.getWidth() > 0 ? view.getWidth() : 480;
		int height = view.getHeight() > 0 ? view.getHeight() : 800;
		// Only a view with zero width is measured and laid out; one with a width keeps its own
		// layout.
		if (view.getWidth() == 0) {
			view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
			view.layout(0, 0, width, height);
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		view.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality value has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** True when the app has no server request queued or running. */
	static boolean requestsEnded() {
		// True only when all three are clear; a renamed field makes appStatic throw
		// IllegalStateException.
		return appStatic("activeHomeRequest") == null && appStatic("activeRequest") == null
				&& ((List<?>) appStatic("homeRequestQueue")).isEmpty();
	}

	/** A static field of MyCalendarActivity. */
	static Object appStatic(String name) {
		try {
			Field field = MyCalendarActivity.class.getDeclaredField(name);
			// Lets private fields be read; the null receiver works because the field is static.
			field.setAccessible(true);
			return field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Each static field of the app with the value it had when its class loaded. */
	private static Map<Field, Object> loadedValues;

	/**
	 * The app keeps its state in static fields, which outlive one test in Robolectric's sandbox:
	 * give each the value it had when its class loaded (its collections emptied). The first call,
	 * before any app code runs, records those values. Before that the app's process ends as on a
	 * phone: its timers (a pending settings save, a sync retry) are cancelled and the requests on
	 * their way end, so that no reply of an earlier run reaches the reset state.
	 */
	static void resetAppState() throws Exception {
		// The first call records the values; later calls restore them.
		boolean record = loadedValues == null;
		if (record) loadedValues = new HashMap<Field, Object>();
		else {
			for (Field field : loadedValues.keySet()) {
				Object value = field.get(null);
				// Each Timer held in a static field is cancelled, so its pending tasks never run
				// against the reset state.
				if (value instanceof Timer) ((Timer) value).cancel();
			}
			// Turns the looper for up to ten seconds so that requests in progress can end; the
			// reset goes on either way.
			waitFor(AppHost::requestsEnded, 10000);
		}
		// Lists the class files beside MyCalendarActivity.class, which works only when the classes
		// load from a directory. Nested classes such as "SMSSender$1" are loaded by the same name.
		for (String name : new File(MyCalendarActivity.class.getResource("MyCalendarActivity.class").toURI()).getParentFile().list()) {
			// R and its nested classes hold resource ids, not app state.
			if (!name.endsWith(".class") || name.equals("R.class") || name.startsWith("R$")) continue;
			Class<?> cls = Class.forName("com.syrozo.mycalendarplus." + name.substring(0, name.length() - 6));
			for (Field field : cls.getDeclaredFields()) {
				int mod = field.getModifiers();
				// Only non-final statics are reset, because final ones cannot be set; synthetic
				// fields are left alone.
				if (!Modifier.isStatic(mod) || Modifier.isFinal(mod) || field.isSynthetic()) continue;
				field.setAccessible(true);
				if (record) loadedValues.put(field, field.get(null));
				Object value = loadedValues.get(field);
				// The recorded collection itself is cleared and put back, so a collection that
				// held entries at load starts every test empty, the first one included.
				if (value instanceof Collection) ((Collection<?>) value).clear();
				if (value instanceof Map) ((Map<?, ?>) value).clear();
				// A field recorded as null goes back to null.
				field.set(null, value);
			}
		}
	}
}
