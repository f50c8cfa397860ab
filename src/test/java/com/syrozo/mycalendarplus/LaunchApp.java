/*
 * Drives one full launch under Robolectric with native graphics. It prints the title, the tab
 * labels and any open dialog's text, and saves images of the window and that dialog. AppHost holds
 * the shared server and device state, so startServer must run before prepareDevice and launch. The
 * @After hook stops whatever server AppHost.server holds.
 */
package com.syrozo.mycalendarplus;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TabWidget;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app as a phone would, prints what its screen shows and writes PNGs of the
 * window and the top dialog under target/. Run it with
 * mvn -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 * Settings: -Dmycalendar.home and -Dfacebook.graph (a server started with HomeServer's main;
 * without them one is started here), -Dphone.number (the phone's own number).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
	@After
	public void stopServer() {
		// The null guard keeps teardown from throwing when no server object was assigned.
		if (AppHost.server != null) AppHost.server.stop();
	}

	@Test
	public void launch() throws Exception {
		AppHost.startServer();
		AppHost.prepareDevice(System.getProperty("phone.number", "(555) 010-0001"));
		Activity activity = AppHost.launch();
		// Gives the launch's posted work three seconds, so a dialog the first run opens is already
		// showing when topDialog is asked.
		AppHost.settle(3000);

		System.out.println("Title: " + activity.getTitle());
		TabWidget tabs = (TabWidget) activity.findViewById(android.R.id.tabs);
		System.out.println("Tabs: " + AppHost.texts(tabs));
		View window = activity.getWindow().getDecorView();
		AppHost.screenshot(window, new File("target/launch-window.png"));
		// Null when no dialog is open; then only the window image is written, and the summary line
		// names one file.
		Dialog dialog = AppHost.topDialog();
		if (dialog != null) {
			View dialogView = dialog.getWindow().getDecorView();
			System.out.println("Dialog: " + AppHost.texts(dialogView));
			AppHost.screenshot(dialogView, new File("target/launch-dialog.png"));
		}
		System.out.println("Screenshots: target/launch-window.png" + (dialog != null ? ", target/launch-dialog.png" : ""));
	}
}
