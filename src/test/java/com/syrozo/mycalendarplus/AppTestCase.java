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
	protected HomeServer server;

	@Before
	public void startHost() throws Exception {
		AppHost.startServer();
		server = AppHost.server;
		AppHost.prepareDevice(PHONE);
	}

	@After
	public void stopHost() {
		if (server != null) server.stop();
	}
}
