/*
 * Screen for adding or editing a birthday entry. When the intent carries a contact id, onCreate
 * copies that stored contact into inputContact, the working copy that receives every edit. save
 * validates, writes the typed names into the working copy and copies it back into the stored
 * contact when editing. It then passes the contact to CalendarLoader.addContacts and
 * CalendarLoader.save. delete asks for confirmation before CalendarLoader.removeContacts. Name
 * fields are read only at save time, while a picked date reaches inputContact at once.
 */
package com.syrozo.mycalendarplus;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class EditBirthdayActivity extends SherlockFragmentActivity {
	public static final String INTENT_CONTACT_ID = "calendarContactId";
	/**
	 * Stored contact being edited, or null when adding; non-null also shows the delete button.
	 */
	protected CalendarContact calendarContact = null;
	/**
	 * Working copy holding edits, so the stored contact stays unchanged until save copies it back.
	 */
	protected CalendarContact inputContact = null;
	
	public void onResume() {
		super.onResume();
		MyCalendarActivity.setDisplayedActivity(this);
	}
	public void onPause() {
		super.onPause();
		MyCalendarActivity.stopDisplayedActivity(this);
	}
	public void onStop() {
		super.onStop();
	}
	public void onBackPressed() {
		close();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.add_birthday_reminder);
		setContentView(R.layout.fragment_edit_birthday);
		Button save = ((Button)findViewById(R.id.save));
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});

		Button cancel = ((Button)findViewById(R.id.cancel));
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});

		Button delete = ((Button)findViewById(R.id.delete));
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delete();
			}
		});

		EditText datePickerText = (EditText)findViewById(R.id.date_picker_edit);
		// Focus opens the date picker. Focus is cleared first, because the listener reacts only to
		// gaining focus and a later tap must be able to reopen the picker.
		datePickerText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					v.clearFocus();
					showDatePicker();
				}
			}
		});
		inputContact = new CalendarContact();
		if (getIntent() != null && getIntent().getExtras() != null) {
			String contactId = getIntent().getExtras().getString(INTENT_CONTACT_ID);
			if (contactId != null) {
				calendarContact = CalendarLoader.getCalendarContact(contactId);
				calendarContact.copyInto(inputContact);
				setTitle(R.string.edit);
			}
		}
		// true fills the name fields and delete-button visibility once. Later syncs refresh only
		// the date text, so typed names are not overwritten.
		syncDataToInput(true);
	}
	
	/**
	 * Opens on the current birth date, or on today when none is set.
	 */
	public void showDatePicker() {
		Date initialTime = inputContact.getBirthDate();
		if (initialTime == null) {
			initialTime = new Date();
		}
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(initialTime);
		
		DatePickerDialog.OnDateSetListener onSet = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// monthOfYear arrives zero-based (January is 0), the same convention as the
				// Calendar.MONTH value used to open the picker.
				inputContact.setBirthDate(year, monthOfYear, dayOfMonth);
				syncDataToInput();
			}
	    };
	    DatePickerDialog dialog = new DatePickerDialog(this,
				onSet,
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		dialog.setTitle(MyCalendarActivity.translate(R.string.birthday));
		// Not cancelable, so the dialog closes only through its buttons; the empty negative
		// handler leaves inputContact unchanged.
		dialog.setCancelable(false);
		dialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, MyCalendarActivity.translate(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				;
			}
		});
		dialog.show();
	}
	
	public void syncDataToInput() {
		syncDataToInput(false);
	}

	public void syncDataToInput(boolean loadValues) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				if (loadValues) {
					EditText firstName = (EditText)findViewById(R.id.first_name_edit);
					firstName.setText(inputContact.getFirstName(""));
					EditText lastName = (EditText)findViewById(R.id.last_name_edit);
					lastName.setText(inputContact.getLastName(""));
					Button delete = ((Button)findViewById(R.id.delete));
					if (calendarContact != null) {
						delete.setVisibility(View.VISIBLE);
					}
					else {
						delete.setVisibility(View.GONE);
					}
				}
				EditText datePickerText = (EditText)findViewById(R.id.date_picker_edit);
				datePickerText.setText(inputContact.getBirthDateString());
			}
		});
	}
	
	/**
	 * Does nothing when adding, since there is no stored contact; otherwise removal and save run
	 * only after confirmation.
	 */
	public void delete() {
		if (calendarContact != null) {
			MyCalendarActivity.getMyCalendar().showAlert(null,
					MyCalendarActivity.translate(R.string.delete),
					MyCalendarActivity.translate(R.string.confirm_cannot_undo),
					true,
					new Runnable() {
						public void run() {
							ArrayList<CalendarContact> list = new ArrayList<CalendarContact>();
							list.add(calendarContact);
							CalendarLoader.removeContacts(EditBirthdayActivity.this, list);
							CalendarLoader.save(EditBirthdayActivity.this);
							close();
						}
					});
		}
	}
	
	/**
	 * First name "Ann" and last name "Lee" give the name "Ann Lee". An empty last name sets the
	 * last name to null and leaves the name as the first name alone. The first name is stored as
	 * typed, untrimmed.
	 */
	public void save() {
		if (validateInputs(true)) {
			EditText firstName = (EditText)findViewById(R.id.first_name_edit);
			inputContact.setFirstName(firstName.getText().toString());
			String name = inputContact.getFirstName();
			EditText lastName = (EditText)findViewById(R.id.last_name_edit);
			String lName = lastName.getText().toString();
			if (lName != null && lName.length() > 0) {
				inputContact.setLastName(lName);
				name += " "+lName;
			}
			else {
				inputContact.setLastName(null);
			}
			inputContact.setName(name);
			CalendarContact toSave;
			// When editing, the working copy is copied into the stored contact, so that same
			// object is passed to addContacts.
			if (calendarContact != null) {
				inputContact.copyInto(calendarContact);
				toSave = calendarContact;
			}
			else {
				toSave = inputContact;
			}

			ArrayList<CalendarContact> list = new ArrayList<CalendarContact>();
			list.add(toSave);
			CalendarLoader.addContacts(this,list);
			CalendarLoader.save(this);
			close();
		}
	}
	
	/**
	 * Collects the translated labels of missing required fields: a first name blank after trimming
	 * and a missing birth date. When showAlert is set, one alert lists them joined as "A, B".
	 * Returns true only when nothing is missing.
	 */
	public boolean validateInputs(boolean showAlert) {
		ArrayList<String> missingFields = new ArrayList<String>();

		EditText firstName = (EditText)findViewById(R.id.first_name_edit);
		String firstNameText = firstName.getText().toString();
		if (firstNameText == null || firstNameText.trim().length() == 0) {
			missingFields.add(MyCalendarActivity.translate(R.string.first_name));
		}
		
		if (inputContact.getBirthDate() == null) {
			missingFields.add(MyCalendarActivity.translate(R.string.birthday));
		}

		if (showAlert && missingFields.size() > 0) {
			MyCalendarActivity.getMyCalendar().showAlert(null,
					MyCalendarActivity.translate(R.string.missing_required_fields),
					String.format(MyCalendarActivity.translate(R.string.must_fill_in), TextUtils.join(", ",missingFields)));
		}
		
		return missingFields.size() == 0;
	}

	public void close() {
		MyCalendarActivity.stopDisplayedActivity(this);
		finish();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        // Returns false for ids it does not handle, so other handlers can process them.
        switch (item.getItemId()) {
            case R.id.menu_skip_contacts:
                close();
                break;
            default:
                processed = false;
                break;
        }

        return processed;
    }
}
