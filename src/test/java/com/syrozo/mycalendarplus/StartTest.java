/*
 * Checks the first launch: the launcher is MyCalendarActivity with its five tabs in order, the
 * first-run identifier dialog appears within 5000, and the server saw one detect call and one
 * mobile id.
 */
package com.syrozo.mycalendarplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.Arrays;

import org.junit.Test;

public class StartTest extends AppTestCase {
	@Test
	public void launcherShowsTabsAndFirstRunIdentification() throws Exception {
		Activity activity = AppHost.launch();
		assertTrue(activity instanceof MyCalendarActivity);
		assertEquals(Arrays.asList("Calendar", "Upcoming", "Add", "Alerts", "Settings"), AppHost.texts(activity.findViewById(android.R.id.tabs)));
		assertTrue(AppHost.waitFor(() -> AppHost.topDialog() instanceof LoginDialog.IdentifierDialog, 5000));
		assertEquals(1, server.count("detect"));
		assertEquals(1, server.mobileIds().size());
	}

}
