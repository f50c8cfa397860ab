/*
 * Drives the birthday editor end to end. It adds a custom birthday through the Add tab and checks
 * the required-field alerts, edits and deletes entries picked from the Settings tab's edit list,
 * and reads the stored birthday files again after the app state is reset. Each test starts past
 * the first run, so the list already holds the five imported friends. The editList helper waits
 * for the list to fill before any row is clicked.
 */
package com.syrozo.mycalendarplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabWidget;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BirthdayEditTest extends AppTestCase {
	@Test
	public void customBirthdayNeedsFirstNameAndDateThenShowsInEditListSortedByName() throws Exception {
		Activity main = AppHost.launchPastFirstRun();
		Activity edit = AppHost.startFromAddTab(main, R.id.custom_birthday, EditBirthdayActivity.class);
		edit.findViewById(R.id.save).performClick();
		// With both fields empty the alert texts come in order: title, then a message listing
		// every missing field, then the single button.
		assertEquals(Arrays.asList("Missing Required Fields", "Please fill in: First Name, Birthday", "OK"), AppHost.alertTexts());
		AppHost.answer(true);
		((EditText) edit.findViewById(R.id.first_name_edit)).setText("Abby");
		edit.findViewById(R.id.save).performClick();
		assertEquals("Please fill in: Birthday", AppHost.alertTexts().get(1));
		AppHost.answer(true);
		((EditText) edit.findViewById(R.id.first_name_edit)).setText(" ");
		edit.findViewById(R.id.date_picker_edit).requestFocus();
		// The month is zero-based here: 2 selects March, which the list later shows as "March 14".
		AppHost.pickDate(1992, 2, 14);
		edit.findViewById(R.id.save).performClick();
		assertEquals("Please fill in: First Name", AppHost.alertTexts().get(1));
		AppHost.answer(true);
		((EditText) edit.findViewById(R.id.first_name_edit)).setText("Abby");
		((EditText) edit.findViewById(R.id.last_name_edit)).setText("Zed");
		edit.findViewById(R.id.save).performClick();
		assertTrue(edit.isFinishing());
		ListView list = editList(main);
		// The list is sorted by name, so the new entry comes first, ahead of the five imported
		// friends.
		assertEquals(Arrays.asList("Abby Zed", "Casey Patel", "Jordan Lee", "Riley Chen", "Sam Rivera", "Taylor Kim"), AppHost.column(list, "name"));
		assertEquals("March 14", AppHost.column(list, "dateString").get(0));
	}

	@Test
	public void birthdayFromEditListIsEditedThenDeletedAfterConfirmation() throws Exception {
		Activity main = AppHost.launchPastFirstRun();
		ListView list = editList(main);
		// Position 2 is the third row of the sorted list; the test then checks that entry's name
		// fields.
		list.performItemClick(null, 2, 0);
		Activity edit = AppHost.started(main, EditBirthdayActivity.class);
		EditText first = (EditText) edit.findViewById(R.id.first_name_edit);
		assertEquals("Riley", first.getText().toString());
		assertEquals("Chen", ((EditText) edit.findViewById(R.id.last_name_edit)).getText().toString());
		first.setText("Bea");
		edit.findViewById(R.id.save).performClick();
		// The pause gives the edit list time to show the saved change before its names are read.
		AppHost.settle(300);
		// Renamed, the entry moves from third to first place because the list is sorted by name.
		assertEquals(Arrays.asList("Bea Chen", "Casey Patel", "Jordan Lee", "Sam Rivera", "Taylor Kim"), AppHost.column(list, "name"));
		assertEquals("June 30", AppHost.column(list, "dateString").get(0));

		list.performItemClick(null, 0, 0);
		edit = AppHost.started(main, EditBirthdayActivity.class);
		((EditText) edit.findViewById(R.id.last_name_edit)).setText("");
		edit.findViewById(R.id.save).performClick();
		AppHost.settle(300);
		assertEquals("Bea", AppHost.column(list, "name").get(0));

		list.performItemClick(null, 0, 0);
		edit = AppHost.started(main, EditBirthdayActivity.class);
		assertEquals("", ((EditText) edit.findViewById(R.id.last_name_edit)).getText().toString());
		edit.findViewById(R.id.delete).performClick();
		assertEquals("Delete", AppHost.alertTexts().get(0));
		// Refusing the confirmation deletes nothing, so all five rows remain.
		AppHost.answer(false);
		assertEquals(5, list.getCount());
		edit.findViewById(R.id.delete).performClick();
		// The second click raises a new confirmation, which must be showing before it is answered.
		AppHost.awaitDialog(AlertDialog.class);
		AppHost.answer(true);
		AppHost.settle(300);
		assertTrue(edit.isFinishing());
		assertEquals(Arrays.asList("Casey Patel", "Jordan Lee", "Sam Rivera", "Taylor Kim"), AppHost.column(list, "name"));
	}

	@Test
	public void storedBirthdaysAreReadOnceAndADeletedOneStaysDeletedAfterARestart() throws Exception {
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		// The current file is left empty and the deprecated file holds two entries, so both extra
		// names can only come from the deprecated file.
		Files.write(new File(files, CalendarLoader.FILE).toPath(), new byte[0]);
		Files.write(new File(files, CalendarLoader.FILE_DEPRECATED).toPath(), ("{\"data\":[{\"id\":\"900\",\"name\":\"Ari Stone\",\"birthday\":\"4/6\"},"
				+ "{\"id\":\"901\",\"name\":\"Noa Park\",\"birthday\":\"4/5\"}]}").getBytes(StandardCharsets.UTF_8));
		Activity main = AppHost.launchPastFirstRun();
		ListView list = editList(main);
		// The two stored entries merge with the five friends, and all seven are sorted by name.
		assertEquals(Arrays.asList("Ari Stone", "Casey Patel", "Jordan Lee", "Noa Park", "Riley Chen", "Sam Rivera", "Taylor Kim"), AppHost.column(list, "name"));
		AppHost.deleteBirthday(main, "Ari Stone");

		// a new process reads the stored files again
		AppHost.resetAppState();
		List<String> names = new ArrayList<String>();
		// The order from getAll is not relied on, so the names are sorted before comparing. The
		// deleted entry must stay absent even though the deprecated file still lists it.
		for (CalendarContact c : CalendarLoader.getAll(main)) names.add(c.getName());
		Collections.sort(names);
		assertEquals(Arrays.asList("Casey Patel", "Jordan Lee", "Noa Park", "Riley Chen", "Sam Rivera", "Taylor Kim"), names);
	}

	/** Opens Edit birthdays from the Settings tab and returns its list once loaded. */
	private static ListView editList(Activity main) throws Exception {
		((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(4).performClick();
		// The Settings tab is tab index 4.
		main.findViewById(R.id.settings_edit_birthdays).performClick();
		Activity edits = AppHost.started(main, EditBirthdaysActivity.class);
		ListView list = (ListView) edits.findViewById(android.R.id.list);
		// Fails the test if the list is still empty after 5000 ms.
		assertTrue(AppHost.waitFor(() -> list.getCount() > 0, 5000));
		return list;
	}
}
