package com.syrozo.mycalendarplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabWidget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BirthdayEditTest extends AppTestCase {
	@Test
	public void customBirthdayNeedsFirstNameAndDateThenShowsInEditListSortedByName() throws Exception {
		Activity main = AppHost.launchPastFirstRun();
		((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(2).performClick();
		main.findViewById(R.id.custom_birthday).performClick();
		Activity edit = started(main, EditBirthdayActivity.class);
		edit.findViewById(R.id.save).performClick();
		assertEquals(Arrays.asList("Missing Required Fields", "Please fill in: First Name, Birthday", "OK"), alertTexts());
		AppHost.answer(true);
		((EditText) edit.findViewById(R.id.first_name_edit)).setText("Abby");
		edit.findViewById(R.id.save).performClick();
		assertEquals("Please fill in: Birthday", alertTexts().get(1));
		AppHost.answer(true);
		((EditText) edit.findViewById(R.id.first_name_edit)).setText(" ");
		pickDate(edit, 1992, 2, 14);
		edit.findViewById(R.id.save).performClick();
		assertEquals("Please fill in: First Name", alertTexts().get(1));
		AppHost.answer(true);
		((EditText) edit.findViewById(R.id.first_name_edit)).setText("Abby");
		((EditText) edit.findViewById(R.id.last_name_edit)).setText("Zed");
		edit.findViewById(R.id.save).performClick();
		assertTrue(edit.isFinishing());
		ListView list = editList(main);
		assertEquals(Arrays.asList("Abby Zed", "Casey Patel", "Jordan Lee", "Riley Chen", "Sam Rivera", "Taylor Kim"), column(list, "name"));
		assertEquals("March 14", column(list, "dateString").get(0));
	}

	@Test
	public void birthdayFromEditListIsEditedThenDeletedAfterConfirmation() throws Exception {
		Activity main = AppHost.launchPastFirstRun();
		ListView list = editList(main);
		list.performItemClick(null, 2, 0);
		Activity edit = started(main, EditBirthdayActivity.class);
		EditText first = (EditText) edit.findViewById(R.id.first_name_edit);
		assertEquals("Riley", first.getText().toString());
		assertEquals("Chen", ((EditText) edit.findViewById(R.id.last_name_edit)).getText().toString());
		first.setText("Bea");
		edit.findViewById(R.id.save).performClick();
		AppHost.settle(300);
		assertEquals(Arrays.asList("Bea Chen", "Casey Patel", "Jordan Lee", "Sam Rivera", "Taylor Kim"), column(list, "name"));
		assertEquals("June 30", column(list, "dateString").get(0));

		list.performItemClick(null, 0, 0);
		edit = started(main, EditBirthdayActivity.class);
		edit.findViewById(R.id.delete).performClick();
		assertEquals("Delete", alertTexts().get(0));
		AppHost.answer(false);
		assertEquals(5, list.getCount());
		edit.findViewById(R.id.delete).performClick();
		AppHost.awaitDialog(AlertDialog.class);
		AppHost.answer(true);
		AppHost.settle(300);
		assertTrue(edit.isFinishing());
		assertEquals(Arrays.asList("Casey Patel", "Jordan Lee", "Sam Rivera", "Taylor Kim"), column(list, "name"));
	}

	/** Runs the activity that the given one started last, as Android would. */
	private static Activity started(Activity from, Class<? extends Activity> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Opens Edit birthdays from the Settings tab and returns its list once loaded. */
	private static ListView editList(Activity main) throws Exception {
		((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(4).performClick();
		main.findViewById(R.id.settings_edit_birthdays).performClick();
		Activity edits = started(main, EditBirthdaysActivity.class);
		ListView list = (ListView) edits.findViewById(android.R.id.list);
		assertTrue(AppHost.waitFor(() -> list.getCount() > 0, 5000));
		return list;
	}

	private static void pickDate(Activity edit, int year, int month, int day) throws Exception {
		edit.findViewById(R.id.date_picker_edit).requestFocus();
		DatePickerDialog picker = AppHost.awaitDialog(DatePickerDialog.class);
		picker.updateDate(year, month, day);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		AppHost.settle(100);
	}

	private static List<String> alertTexts() throws Exception {
		return AppHost.texts(AppHost.awaitDialog(AlertDialog.class).getWindow().getDecorView());
	}

	private static List<String> column(ListView list, String key) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) out.add(String.valueOf(((Map<?, ?>) list.getItemAtPosition(i)).get(key)));
		return out;
	}
}
