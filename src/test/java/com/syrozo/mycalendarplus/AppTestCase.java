/*
 * Base for the app's Robolectric tests. Before each test it prepares the device with a fixed phone
 * number and starts the replacement home server. After each test it waits for pending app work to
 * finish, then stops that server.
 */
package com.syrozo.mycalendarplus;

import com.syrozo.mycalendarplus.host.HomeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test gets a new home-server replacement, a prepared phone and a fresh app state. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected static final String PHONE = "(555) 010-0001";
	/** The email of the account that tests create. */
	protected static final String EMAIL = "alex@example.com";
	/**
	 * AppHost sets this before each test, and a subclass may swap it for another instance.
	 * Teardown stops whichever instance it holds last.
	 */
	protected HomeServer server;

	@Before
	public void startHost() throws Exception {
		AppHost.prepareDevice(PHONE);
		AppHost.startServer();
		server = AppHost.server;
	}

	/** Lets the app's queued server calls and its delayed settings save end within this test. */
	@After
	public void stopHost() throws Exception {
		// The wait gives up after 10000 ms and its result is not checked, so the server is stopped
		// either way.
		AppHost.waitFor(() -> AppHost.appStatic("settingsSaveTimer") == null && AppHost.requestsEnded(), 10000);
		if (server != null) server.stop();
	}
}
