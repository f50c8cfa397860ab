package com.syrozo.mycalendarplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrozo.mycalendarplus.host.DeviceContactsProvider;
import com.syrozo.mycalendarplus.host.HomeServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
	public static HomeServer server;
	/** True when the run was pointed at a server of its own with -Dmycalendar.home. */
	static final boolean EXTERNAL_SERVER = System.getProperty("mycalendar.home") != null;

	private AppHost() {
	}

	/** Starts the home-server replacement unless mycalendar.home names a server already. */
	public static void startServer() {
		if (EXTERNAL_SERVER) return;
		if (server != null) server.stop();
		server = HomeServer.start(0, new File("stubs/host/graph.json"));
		System.setProperty("mycalendar.home", server.homeUrl());
		System.setProperty("facebook.graph", server.graphUrl());
	}

	/** Registers the contacts stand-in, grants the manifest's permissions and sets the phone's number. */
	public static void prepareDevice(String phoneNumber) throws Exception {
		resetAppState();
		Application app = RuntimeEnvironment.getApplication();
		DeviceContactsProvider.install();
		String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app).grantPermissions(permissions);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(phoneNumber);
	}

	/** Starts the activity that the manifest's MAIN/LAUNCHER filter names and resumes it. */
	public static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
		Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, main).setup();
		return controller.get();
	}

	/** Turns the main looper, with the clock, for about this long while background threads work. */
	public static void settle(long millis) throws InterruptedException {
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return false;
			}
		}, millis);
	}

	/** Turns the main looper until the condition holds; false when it never did within the time. */
	public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean()) return true;
			Thread.sleep(10);
		}
		return condition.getAsBoolean();
	}

	/** The dialog shown last that is still showing, or null. */
	public static Dialog topDialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) return shown.get(i);
		}
		return null;
	}

	/** Clicks the view of the top dialog that shows this text. */
	public static void tap(String text) {
		findByText(topDialog().getWindow().getDecorView(), text).performClick();
	}

	/** Presses the positive or the negative button of the top alert. */
	public static void answer(boolean positive) {
		((AlertDialog) topDialog()).getButton(positive ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
	}

	/** Waits until the top dialog is of this class (a progress dialog counts only when asked for). */
	public static <T extends Dialog> T awaitDialog(final Class<T> type) throws InterruptedException {
		if (!waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				Dialog top = topDialog();
				return type.isInstance(top) && (type == ProgressDialog.class || !(top instanceof ProgressDialog));
			}
		}, 5000)) throw new AssertionError("no " + type.getSimpleName() + " on top but " + topDialog());
		return type.cast(topDialog());
	}

	/**
	 * The first run as a user goes through it: Create Account, the checklist's Continue (the
	 * Facebook import), OK, and skipping the account. Ends on the main screen with no dialog.
	 */
	public static Activity launchPastFirstRun() throws Exception {
		Activity activity = launch();
		awaitDialog(LoginDialog.IdentifierDialog.class);
		tap(activity.getString(R.string.create_account));
		awaitDialog(CheckListFlowDialog.class).findViewById(R.id.checklist_continue).performClick();
		awaitDialog(AlertDialog.class);
		answer(true);
		awaitDialog(AccountCreationDialog.class).findViewById(R.id.skip_create).performClick();
		awaitDialog(AlertDialog.class);
		answer(true);
		if (!waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return topDialog() == null;
			}
		}, 5000)) throw new AssertionError("still showing " + topDialog());
		return activity;
	}

	/** The texts of the shown TextViews (buttons included) under a view, in layout order. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<String>();
		if (root == null || root.getVisibility() != View.VISIBLE) return out;
		if (root instanceof TextView && ((TextView) root).getText().length() > 0) out.add(((TextView) root).getText().toString());
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) out.addAll(texts(group.getChildAt(i)));
		}
		return out;
	}

	/** The first shown view under root whose text is the given text, or null. */
	public static View findByText(View root, String text) {
		if (root == null || root.getVisibility() != View.VISIBLE) return null;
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
		int width = view.getWidth() > 0 ? view.getWidth() : 480;
		int height = view.getHeight() > 0 ? view.getHeight() : 800;
		if (view.getWidth() == 0) {
			view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
			view.layout(0, 0, width, height);
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		view.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** Each static field of the app with the value it had when its class loaded. */
	private static Map<Field, Object> loadedValues;

	/**
	 * The app keeps its state in static fields, which outlive one test in Robolectric's sandbox:
	 * give each the value it had when its class loaded (its collections emptied). The first call,
	 * before any app code runs, records those values.
	 */
	static void resetAppState() throws Exception {
		boolean record = loadedValues == null;
		if (record) loadedValues = new HashMap<Field, Object>();
		for (String name : new File(MyCalendarActivity.class.getResource("MyCalendarActivity.class").toURI()).getParentFile().list()) {
			if (!name.endsWith(".class") || name.equals("R.class") || name.startsWith("R$")) continue;
			Class<?> cls = Class.forName("com.syrozo.mycalendarplus." + name.substring(0, name.length() - 6));
			for (Field field : cls.getDeclaredFields()) {
				int mod = field.getModifiers();
				if (!Modifier.isStatic(mod) || Modifier.isFinal(mod) || field.isSynthetic()) continue;
				field.setAccessible(true);
				if (record) loadedValues.put(field, field.get(null));
				Object value = loadedValues.get(field);
				if (value instanceof Collection) ((Collection<?>) value).clear();
				if (value instanceof Map) ((Map<?, ?>) value).clear();
				field.set(null, value);
			}
		}
	}
}
