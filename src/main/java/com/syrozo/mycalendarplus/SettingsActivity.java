/*
 * Builds the settings tab. Each reminder control reads its first state from a MyCalendarActivity
 * getter and writes every change straight back through the matching setter. The account and help
 * buttons share one listener that dispatches by view id to MyCalendarActivity. Which account rows
 * show is recomputed by showAccountButtons when the view is created and whenever the tab is shown.
 * The static setters can be called from any thread: they post to the UI thread and look the ids up
 * in the whole window.
 */
package com.syrozo.mycalendarplus;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.GregorianCalendar;

/**
 * The settings tab: reminders, and buttons that hand off to MyCalendarActivity. The ids are
 * looked up through the activity by the static setters, so they are unique in its layout.
 */
public class SettingsActivity extends SherlockFragment implements TabFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment's container adds the returned view itself.
		final View view = inflater.inflate(R.layout.fragment_settings, container, false);
		
		CheckBox enabled = (CheckBox) view.findViewById(R.id.settings_reminders_enabled);
		enabled.setChecked(MyCalendarActivity.remindersEnabled());
		enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean checked) { MyCalendarActivity.setRemindersEnabled(checked); }
		});
		
		CheckBox dayOf = (CheckBox) view.findViewById(R.id.settings_reminders_day_of);
		dayOf.setChecked(MyCalendarActivity.remindersDayOf());
		dayOf.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean checked) { MyCalendarActivity.setRemindersDayOf(checked); }
		});
		
		final Button time = (Button) view.findViewById(R.id.settings_reminders_time);
		// Shows the stored time before any click; the picker's callback calls it again after each
		// pick.
		this.showTime(time);
		time.setOnClickListener(new View.OnClickListener() {
			public void onClick(View button) {
				// The reminder time is stored as seconds after midnight. Example: 30600 opens the
				// picker at 8:30 (30600 / 3600 = 8, and 30600 / 60 % 60 = 30).
				int seconds = MyCalendarActivity.remindersTimeOfDay();
				new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
						// Example: 18:45 is stored as 18 * 3600 + 45 * 60 = 67500. Any leftover
						// seconds are always zero.
						MyCalendarActivity.setRemindersTimeOfDay(hourOfDay * 3600 + minute * 60);
						SettingsActivity.this.showTime(time);
					}
				}, seconds / 3600, (seconds / 60) % 60, DateFormat.is24HourFormat(getActivity())).show();
			}
		});
		
		Spinner before = (Spinner) view.findViewById(R.id.settings_reminders_days_before);
		// Each position equals its value (position n means n days before), so the listener stores
		// the position directly.
		ArrayAdapter<Integer> days = new ArrayAdapter<Integer>(getActivity(), android.R.layout.simple_spinner_item, new Integer[] { 0, 1, 2, 3, 4, 5, 6, 7 });
		days.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		before.setAdapter(days);
		// Clamped so that a stored value above 7 selects the last entry instead of a position past
		// the list.
		before.setSelection(Math.min(7, MyCalendarActivity.remindersDaysBefore()));
		before.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View item, int position, long id) {
				// Also called once when the spinner is laid out, with the stored value.
				if (position != MyCalendarActivity.remindersDaysBefore()) MyCalendarActivity.setRemindersDaysBefore(position);
			}
			public void onNothingSelected(AdapterView<?> parent) { }
		});
		
		// One listener serves all seven buttons and picks the action from the clicked view's id.
		View.OnClickListener buttons = new View.OnClickListener() {
			public void onClick(View button) {
				MyCalendarActivity calendar = MyCalendarActivity.getMyCalendar();
				switch (button.getId()) {
				case R.id.settings_edit_birthdays: calendar.showEditBirthdays(); break;
				case R.id.settings_edit_profile: calendar.showEditAccount(); break;
				case R.id.settings_resend_confirmation: SettingsActivity.resendConfirmation(); break;
				case R.id.settings_create_account:
					// Account creation is resumed before checkAccount runs, in that order.
					MyCalendarActivity.resumeAccountCreation();
					calendar.checkAccount();
					break;
				case R.id.settings_login: calendar.promptLogin(); break;
				case R.id.settings_logout: MyCalendarActivity.logout(); break;
				case R.id.settings_report_problem: calendar.reportProblem(); break;
				}
			}
		};
		int[] ids = { R.id.settings_edit_birthdays, R.id.settings_edit_profile, R.id.settings_resend_confirmation,
				R.id.settings_create_account, R.id.settings_login, R.id.settings_logout, R.id.settings_report_problem };
		// Every id here must be in fragment_settings; a missing one makes findViewById return null
		// and this line throw.
		for (int i = 0; i < ids.length; i++) view.findViewById(ids[i]).setOnClickListener(buttons);
		
		// The account rows are set before the view is first displayed, so no stale row flashes.
		SettingsActivity.showAccountButtons(view);
		return view;
	}
	
	public void onTabShown() {
		// getView is null before onCreateView and after the view is destroyed; onCreateView then
		// applies the state itself when it runs.
		if (this.getView() != null) SettingsActivity.showAccountButtons(this.getView());
	}
	
	public void onTabHidden() { }
	
	protected void showTime(Button time) {
		int seconds = MyCalendarActivity.remindersTimeOfDay();
		// The fixed date only carries the hour and minute so that the locale's time format can
		// print them. Example: 67500 seconds becomes 18:45, shown as "6:45 PM" or "18:45".
		GregorianCalendar calendar = new GregorianCalendar(2000, GregorianCalendar.JANUARY, 1, seconds / 3600, (seconds / 60) % 60);
		time.setText(DateFormat.getTimeFormat(getActivity()).format(calendar.getTime()));
	}
	
	protected static void showAccountButtons(View view) {
		// Edit profile and logout depend only on a stored account id; the resend and skip rows
		// follow their own flags.
		boolean hasAccount = MyCalendarActivity.getMobileAccountId() != null;
		SettingsActivity.setShown(view, R.id.settings_edit_profile, hasAccount);
		SettingsActivity.setShown(view, R.id.settings_logout, hasAccount);
		SettingsActivity.setShown(view, R.id.settings_resend_confirmation, MyCalendarActivity.isMobileAccountUnconfirmed());
		SettingsActivity.setShown(view, R.id.settings_account_skip, MyCalendarActivity.isAccountCreationSkipped());
	}
	
	/**
	 * Either outcome only shows an alert; no setting or row changes here.
	 */
	protected static void resendConfirmation() {
		MyCalendarActivity.getMyCalendar().accountResendConfirmation(new AsyncHTTP.HttpListener() {
			@Override
			public void onSuccess(String response) {
				MyCalendarActivity.getMyCalendar().showAlert(null, MyCalendarActivity.translate(R.string.success), MyCalendarActivity.translate(R.string.settings_confirmation_sent));
			}
			
			@Override
			public void onError() {
				MyCalendarActivity.getMyCalendar().showAlert(null, MyCalendarActivity.translate(R.string.connection_error), MyCalendarActivity.translate(R.string.connect_to_internet));
			}
		});
	}
	
	public static void setResendConfirmationShown(Activity activity, boolean shown) {
		SettingsActivity.setShown(activity, R.id.settings_resend_confirmation, shown);
	}
	
	public static void setAccountSkipButtonsShown(Activity activity, boolean shown) {
		SettingsActivity.setShown(activity, R.id.settings_account_skip, shown);
	}
	
	/**
	 * Shows the rows that depend on the account again once it changes (created, logged in, unlinked).
	 */
	public static void setAccountButtonsShown(final Activity activity) {
		// Posted to the UI thread. The decor view spans the whole window, so the rows are found
		// whenever the settings view is attached.
		activity.runOnUiThread(new Runnable() {
			public void run() { SettingsActivity.showAccountButtons(activity.getWindow().getDecorView()); }
		});
	}
	
	/**
	 * Runs on the UI thread, and does nothing while the tab's view is not in the activity.
	 */
	protected static void setShown(final Activity activity, final int id, final boolean shown) {
		activity.runOnUiThread(new Runnable() {
			// Runs the View overload inside the posted runnable, on the UI thread.
			public void run() { SettingsActivity.setShown(activity.getWindow().getDecorView(), id, shown); }
		});
	}
	
	protected static void setShown(View root, int id, boolean shown) {
		// A null result, when the row is not in this tree, is ignored.
		View view = root.findViewById(id);
		if (view != null) view.setVisibility(shown ? View.VISIBLE : View.GONE);
	}
}
