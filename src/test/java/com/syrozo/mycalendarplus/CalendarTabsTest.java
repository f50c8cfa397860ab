/*
 * Checks the Calendar and Upcoming tabs against the server's birthdays: two friends fall a fixed
 * number of days from today and three on fixed dates. assertMonth rebuilds the expected map of day
 * to names for one month. It then checks the 42 grid cells against it and clicks each marked cell
 * to compare the listed names. The Upcoming test runs under a temporary default time zone that the
 * finally block always restores.
 */
package com.syrozo.mycalendarplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.TreeMap;

import org.junit.Test;

public class CalendarTabsTest extends AppTestCase {
	@Test
	public void monthGridMarksBirthdaysAndTitleButtonsTurnMonthsAcrossTheYear() throws Exception {
		Activity main = AppHost.launchPastFirstRun();
		assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.calendar_content).getVisibility() == View.VISIBLE, 5000));
		YearMonth month = YearMonth.now();
		assertMonth(main, month);
		// Each button2 click moves forward one month until January shows, crossing the year
		// boundary. If the current month is already January there are no clicks.
		for (; month.getMonthValue() != 1; month = month.plusMonths(1)) main.findViewById(android.R.id.button2).performClick();
		AppHost.settle(200);
		assertMonth(main, month);
		// button1 steps back one month, so from January the grid shows December of the previous
		// year.
		main.findViewById(android.R.id.button1).performClick();
		AppHost.settle(200);
		assertMonth(main, month.minusMonths(1));
		// a marked day drawn in a cell too narrow for one icon in a row (December: Casey Patel)
		for (int i = 1; i <= 42; i++) {
			CalendarViewCell cell = (CalendarViewCell) main.findViewById(R.id.class.getField("calendar_cell_" + i).getInt(null));
			if (!cell.isShown() || !cell.isEnabled() || !cell.isSelected()) continue;
			cell.layout(0, 0, 10, 10);
			cell.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
		}
	}

	/** Clocks go forward tomorrow night, so the days to each birthday are an hour short of whole days. */
	@Test
	public void upcomingShowsTheNextSevenDaysAndReportsEachNewDateOnce() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		LocalDate start = LocalDate.now().plusDays(1), end = start.plusDays(60);
		// SimpleTimeZone months are zero-based, hence the minus one. The zone keeps the current
		// offset, starts daylight time at 02:00 tomorrow and ends it sixty days later.
		TimeZone.setDefault(new SimpleTimeZone(zone.getOffset(System.currentTimeMillis()), "Clock change tomorrow",
				start.getMonthValue() - 1, start.getDayOfMonth(), 0, 7200000, end.getMonthValue() - 1, end.getDayOfMonth(), 0, 7200000));
		try {
			upcomingShowsTheNextSevenDays();
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	private void upcomingShowsTheNextSevenDays() throws Exception {
		Activity main = AppHost.launchPastFirstRun();
		// Nothing has reported an Upcoming view before that tab is opened.
		assertEquals(0, server.count("upcoming_viewed"));
		TabWidget tabs = (TabWidget) main.findViewById(android.R.id.tabs);
		tabs.getChildTabViewAt(1).performClick();
		// the only list among the pages built so far (Calendar, Upcoming, Add)
		ListView list = (ListView) main.findViewById(android.R.id.list);
		// Waits for both the loaded rows and the single view report.
		assertTrue(AppHost.waitFor(() -> list.getCount() > 0 && server.count("upcoming_viewed") == 1, 5000));
		// Only the two birthdays inside the next seven days are listed, nearest first.
		assertEquals(Arrays.asList("Sam Rivera", "Jordan Lee"), AppHost.column(list, "name"));
		List<String> days = AppHost.column(list, "dateStringRelative");
		// Despite the hour lost to the clock change, the labels still read 2 and 5 days.
		assertTrue(days.toString(), days.get(0).endsWith(" - 2 days") && days.get(1).endsWith(" - 5 days"));
		tabs.getChildTabViewAt(0).performClick();
		tabs.getChildTabViewAt(1).performClick();
		// Leaving the tab and reopening it must not send a second view report, so the count stays
		// 1 after the pause.
		AppHost.settle(1000);
		assertEquals(1, server.count("upcoming_viewed"));
	}

	/**
	 * The title names the month, exactly the days with a Graph friend's birthday carry the mark,
	 * and clicking each of them lists those friends.
	 */
	private static void assertMonth(Activity main, YearMonth month) throws Exception {
		assertEquals(month.format(DateTimeFormatter.ofPattern("MMMM yyyy")), ((TextView) main.findViewById(android.R.id.title)).getText().toString());
		LocalDate today = LocalDate.now();
		// Only the month and day of the year-2000 dates matter; the first two follow today, so
		// they land in whichever month contains them.
		LocalDate[] dates = { today.plusDays(2), today.plusDays(5), LocalDate.of(2000, 9, 23), LocalDate.of(2000, 12, 2), LocalDate.of(2000, 6, 30) };
		String[] names = { "Sam Rivera", "Jordan Lee", "Taylor Kim", "Casey Patel", "Riley Chen" };
		Map<Integer, List<String>> birthdays = new TreeMap<Integer, List<String>>();
		for (int i = 0; i < dates.length; i++) {
			// Friends sharing a day share one list, so the map's size equals the number of days
			// that should carry a mark.
			if (dates[i].getMonth() == month.getMonth()) birthdays.computeIfAbsent(dates[i].getDayOfMonth(), d -> new ArrayList<String>()).add(names[i]);
		}
		int marked = 0;
		for (int i = 1; i <= 42; i++) {
			CalendarViewCell cell = (CalendarViewCell) main.findViewById(R.id.class.getField("calendar_cell_" + i).getInt(null));
			if (!cell.isShown() || !cell.isEnabled()) continue;
			// The cell text is its day number, used directly as the map key.
			List<String> expected = birthdays.get(Integer.valueOf(cell.getText().toString()));
			assertEquals("day " + cell.getText(), expected != null, cell.isSelected());
			if (expected == null) continue;
			marked++;
			cell.performClick();
			List<String> rows = AppHost.texts(main.findViewById(R.id.birthday_list));
			// The birthday list yields two texts per friend.
			assertEquals(expected.size() * 2, rows.size());
			assertTrue(rows.containsAll(expected));
			assertEquals(String.valueOf(expected.size()), ((TextView) main.findViewById(R.id.birthday_count)).getText().toString());
		}
		// Every expected day was found as a marked, shown cell.
		assertEquals(birthdays.size(), marked);
	}
}
