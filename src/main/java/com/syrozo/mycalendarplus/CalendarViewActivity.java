/*
 * Shows a month grid of birthdays and, below it, a list of the contacts whose birthday falls on
 * the selected day. A loader supplies the contacts, and onLoadFinished groups them into birthdays
 * by a "month/day" key. It then calls render(), which redraws the 42-cell grid and the list, and
 * swaps the loading view for the content. The static month-arrow listeners reach the live fragment
 * through _instance, which initialize() sets. Checked cells call back into setSelectedDate, and a
 * CalendarLoader change listener, registered while the fragment is started, restarts the loader.
 */
package com.syrozo.mycalendarplus;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class CalendarViewActivity extends SherlockFragment implements LoaderManager.LoaderCallbacks<ArrayList<CalendarContact>> {

	/**
	 * Static listeners shared by every fragment; they act on whichever fragment last ran
	 * initialize().
	 */
	protected static View.OnClickListener leftListener = null;
	protected static View.OnClickListener rightListener = null;
	protected static CalendarViewActivity _instance = null;
	/**
	 * Keyed by zero-based month and day, so the 15th of the first month is "0/15". The year is
	 * dropped so birthdays repeat every year. Null until the first load finishes.
	 */
	protected HashMap<String, ArrayList<CalendarContact>> birthdays;
	protected int renderedMonth;
	protected int renderedYear;
	protected Date selectedDate = null;
	/**
	 * The cell checked last, kept so that the next selection can uncheck it; onStop clears it.
	 */
	protected CalendarViewCell selectedCell = null;
	protected boolean initialized = false;
	protected CalendarLoader.ChangeListener calendarChangeListener = null;
	
	/**
	 * Builds the listener once and hands out the same instance afterwards.
	 */
	public static View.OnClickListener getLeftListener() {
		if(leftListener == null) {
			leftListener = new View.OnClickListener() {
	    		@Override
				public void onClick(View v) {
					// Before any fragment has run initialize(), clicks do nothing.
					if(_instance != null) {
						_instance.changeMonth(-1);
					}
				}
	        };
		}
		return leftListener;
	}
	
	public static View.OnClickListener getRightListener() {
		rightListener = new View.OnClickListener() {
    		@Override
			public void onClick(View v) {
				if(_instance != null) {
					_instance.changeMonth(1);
				}
			}
        };
		return rightListener;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calendar, container, false);
    }
    
	/**
	 * Runs once per fragment. It selects the current moment and shows its month; renderedYear
	 * starts at 0, so setMonth always sees a change and renders.
	 */
	protected void initialize() {
		if(!initialized) {
			initialized = true;
			selectedDate = new Date();
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTime(selectedDate);
	        setMonth(calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
	        _instance = this;
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		initialize();
        
        renderWeekdays();
        
        // onChange is posted to the UI thread before reload(), because reload() touches views and
        // the loader manager.
        calendarChangeListener = new CalendarLoader.ChangeListener() {
			@Override
			public void onChange(ArrayList<CalendarContact> data) {
				getActivity().runOnUiThread(new Runnable() {
	    			@Override
	    			public void run() {
	    				reload();
	    			}
	    		});
			}
        };
        CalendarLoader.registerChangeListener(calendarChangeListener);
        
        // The loading view stays up until onLoadFinished calls setCalendarShown(true).
        setCalendarShown(false);
		getLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// onStop unregisters the listener, so it is registered again on each start.
		CalendarLoader.registerChangeListener(calendarChangeListener);
		
		// When no load is running, a reload picks up any changes made while the listener was
		// unregistered.
		if(!getLoaderManager().hasRunningLoaders()) {
			getActivity().runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				reload();
    			}
    		});
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		CalendarLoader.unregisterChangeListener(calendarChangeListener);
		selectedCell = null;
	}
	
	public void reload()
	{
		setCalendarShown(false);
		getLoaderManager().restartLoader(0, null, this);
	}
	
	/**
	 * Each view is null-checked, so a layout lacking one of them is still handled.
	 */
	public void setCalendarShown(boolean shown) {
		View loading = getActivity().findViewById(R.id.loading);
		View content = getActivity().findViewById(R.id.calendar_content);
		
		if(shown) {
			if(loading != null) {
				loading.setVisibility(View.GONE);
			}
			if(content != null) {
				content.setVisibility(View.VISIBLE);
			}
		} else {
			if(loading != null) {
				loading.setVisibility(View.VISIBLE);
			}
			if(content != null) {
				content.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Counts as shown only when the loading view exists and is GONE.
	 */
	public boolean isCalendarShown() {
		View loading = getActivity().findViewById(R.id.loading);
		
		return loading != null && loading.getVisibility() == View.GONE;
	}
    
    /**
     * Redraws only when the month or year actually changes. The tab header is formatted from the
     * first day of the new month with the translated pattern.
     */
    public void setMonth(int month, int year) {
    	if(renderedMonth != month || renderedYear != year) {
			renderedMonth = month;
			renderedYear = year;
			MyCalendarActivity.getMyCalendar().setTabHeader("calendar", new SimpleDateFormat(MyCalendarActivity.translate(R.string.month_header_format)).format(new GregorianCalendar(renderedYear, renderedMonth, 1).getTime()));
			getActivity().runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				
    				render();
    			}
    		});
		}
	}
	
	public void changeMonth(int change) {
		if(change != 0) {
			// GregorianCalendar carries the year, so month 11 plus 1 gives month 0 of the next
			// year, and month 0 minus 1 gives month 11 of the year before.
			GregorianCalendar calendar = new GregorianCalendar(renderedYear, renderedMonth, 1);
			calendar.add(Calendar.MONTH, change);
			// Forces the calendar to recompute its fields before they are read.
			calendar.getTime();
			setMonth(calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
		}
    }
    
    /**
     * d must be non-null. The redraw happens only when the cell or date differs. When render()
     * checks a cell, the cell calls back here; this check ends that loop once the stored date and
     * cell match.
     */
    public void setSelectedDate(Date d, CalendarViewCell cell) {
		if(selectedCell != null && selectedCell != cell) {
			selectedCell.setChecked(false);
		}
		
		if(cell != selectedCell || d.compareTo(selectedDate) != 0) {
			selectedDate = d;
			selectedCell = cell;
			
			render();
		}
	}
    
	/**
	 * Resolves an R.id field by its name through reflection. It returns null when the name has no
	 * field or the view is absent.
	 */
	public View findViewById(String idString) {
		View view = null;

		try {
			Field field = R.id.class.getField(idString);
			view = getActivity().findViewById(field.getInt(null));
		} catch (Exception e) {}
		
		return view;
	}
    
    /**
     * Returns a new list, so callers can change it without touching the map. The list is empty
     * before loading or when no one has a birthday that day.
     */
    public ArrayList<CalendarContact> getBirthdaysOn(int month, int day) {
		ArrayList<CalendarContact> birthdayContacts = new ArrayList<CalendarContact>();
		
		String key = month+"/"+day;
		if(birthdays != null && birthdays.containsKey(key)) {
			birthdayContacts.addAll(birthdays.get(key));
		}
		
		return birthdayContacts;
	}
	
	public void render() {
		renderCalendar();
		renderList();
	}
	
	/**
	 * Rows are recycled: existing children are reused, more are inflated as needed, and leftover
	 * children are hidden.
	 */
	public void renderList() {
		// If selectedDate is set and it is within the miniCaledar rendered range, show the birthday_list header and section
		ViewGroup birthdayHeader = (ViewGroup)getActivity().findViewById(R.id.birthday_header);
		TextView birthdayCount = (TextView)getActivity().findViewById(R.id.birthday_count);
		ViewGroup birthdayList = (ViewGroup)getActivity().findViewById(R.id.birthday_list);
		boolean showList = false;
		if(selectedDate != null) {
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTime(selectedDate);
			int selected_month = calendar.get(Calendar.MONTH);
			int selected_day = calendar.get(Calendar.DAY_OF_MONTH);
			int selected_year = calendar.get(Calendar.YEAR);
			
			// If within miniCalendar rendered range
			if(selected_month == renderedMonth && selected_year == renderedYear) {
				ArrayList<CalendarContact> birthdayContacts = getBirthdaysOn(selected_month, selected_day);
				birthdayCount.setText(String.valueOf(birthdayContacts.size()));
				if(birthdayContacts.size() > 0) {
					showList = true;
					ViewGroup contact_list_item;
					CalendarContact contact;
					int i;
					for(i=0; i<birthdayContacts.size(); i++) {
						contact = birthdayContacts.get(i);
						if(i < birthdayList.getChildCount()) {
							contact_list_item = (ViewGroup)birthdayList.getChildAt(i);
							contact_list_item.setVisibility(View.VISIBLE);
						} else {
							LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							contact_list_item = (ViewGroup)inflater.inflate(R.layout.calendar_list_item, birthdayList, false);
							birthdayList.addView(contact_list_item);
							// The listener is attached only when a row is inflated. It reads the
							// contact from the tag, so a reused row opens the contact it currently
							// shows.
							contact_list_item.setOnClickListener(new View.OnClickListener() {
				        		@Override
								public void onClick(View v) {
				        			CalendarContact clickedContact = (CalendarContact)v.getTag();
									CalendarActivity.promptContactInteraction(CalendarViewActivity.this.getActivity(), clickedContact);
								}
				        	});
						}
						contact_list_item.setTag(contact);
						
						TextView name = (TextView)contact_list_item.findViewById(android.R.id.text1);
						name.setText(contact.getName());
						
						TextView birthdayText = (TextView)contact_list_item.findViewById(android.R.id.text2);
						birthdayText.setText(contact.getDateString());
						
						ImageLoaderView img = (ImageLoaderView)contact_list_item.findViewById(android.R.id.icon);
						img.setImage(contact.getValue("picture"));
						
						contact_list_item.findViewById(R.id.divider).setVisibility(View.VISIBLE);
					}
					// Hide the excess
					for(; i<birthdayList.getChildCount(); i++) {
						birthdayList.getChildAt(i).setVisibility(View.GONE);
					}
				}
			}
		}
		
		// The filler view is shown and hidden together with the list.
		if(showList) {
			birthdayHeader.setVisibility(View.VISIBLE);
			birthdayList.setVisibility(View.VISIBLE);
			getActivity().findViewById(R.id.filler).setVisibility(View.VISIBLE);
		} else {
			// If no birthdays, hide the list and header
			birthdayHeader.setVisibility(View.GONE);
			birthdayCount.setText("0");
			birthdayList.setVisibility(View.GONE);
			getActivity().findViewById(R.id.filler).setVisibility(View.GONE);
		}
	}
	
	public void renderWeekdays() {
		GregorianCalendar calendar = new GregorianCalendar();
		// Pairs of a Calendar weekday constant and the header view id. Setting DAY_OF_WEEK moves
		// the date within the current week, and that date is formatted with the translated
		// pattern.
		int weekdays[] = {
				Calendar.SUNDAY, R.id.calendar_sunday,
				Calendar.MONDAY, R.id.calendar_monday,
				Calendar.TUESDAY, R.id.calendar_tuesday,
				Calendar.WEDNESDAY, R.id.calendar_wednesday,
				Calendar.THURSDAY, R.id.calendar_thursday,
				Calendar.FRIDAY, R.id.calendar_friday,
				Calendar.SATURDAY, R.id.calendar_saturday
		};
		int i;
		TextView tv;
		for(i=0; i<weekdays.length; i+=2) {
			calendar.set(Calendar.DAY_OF_WEEK, weekdays[i]);
			tv = (TextView)getActivity().findViewById(weekdays[i+1]);
			tv.setText(new SimpleDateFormat(MyCalendarActivity.translate(R.string.weekday_format)).format(calendar.getTime()));
		}
	}
	
	/**
	 * Fills six rows of seven cells starting on a Sunday. Cells outside the rendered month are
	 * disabled, and rows that start after the month ends are hidden.
	 */
	public void renderCalendar() {
		GregorianCalendar dayCheck = new GregorianCalendar();
		int today_month = dayCheck.get(Calendar.MONTH);
		int today_day = dayCheck.get(Calendar.DAY_OF_MONTH);
		int today_year = dayCheck.get(Calendar.YEAR);
		
		int selected_month = today_month;
		int selected_day = today_day;
		int selected_year = today_year;
		if(selectedDate != null) {
			dayCheck.setTime(selectedDate);
			selected_month = dayCheck.get(Calendar.MONTH);
			selected_day = dayCheck.get(Calendar.DAY_OF_MONTH);
			selected_year = dayCheck.get(Calendar.YEAR);
		}
		
		// Start the grid on the Sunday on or before the first of the month
		GregorianCalendar calendar = new GregorianCalendar(renderedYear, renderedMonth, 1);
		// If the first falls on a Wednesday, DAY_OF_WEEK is 4, so the offset is 3 and the grid
		// starts three days earlier.
		int daysOffset = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		if(daysOffset > 0) {
			calendar.add(Calendar.DAY_OF_MONTH, -daysOffset);
		}
		int cell;
		int month;
		int day;
		int year;
		int row;
		boolean isRenderedMonth;
		CalendarViewCell calCell;
		ViewGroup calRow;
		boolean startedRealMonth = false;
		boolean finishedRealMonth = false;
		boolean clearingExtraDays = false;
		ArrayList<CalendarContact> birthdayContacts;
		for(cell=1; cell<=42; cell++) {
			month = calendar.get(Calendar.MONTH);
			day = calendar.get(Calendar.DAY_OF_MONTH);
			year = calendar.get(Calendar.YEAR);
			// Cells 1 to 7 fall in row 1 and cell 8 in row 2.
			row = (int)Math.ceil((double)cell / 7);
			isRenderedMonth = year == renderedYear && month == renderedMonth;
			
			// Once the month has begun, the first day outside it marks the month as finished.
			if(isRenderedMonth)
				startedRealMonth = true;
			else if(startedRealMonth)
				finishedRealMonth = true;
			
			// Rows starting after the month has ended are hidden
			if((cell-1)%7 == 0 && finishedRealMonth)
				clearingExtraDays = true;
			// The layout must provide calendar_cell_1 to calendar_cell_42 and calendar_row_1 to
			// calendar_row_6. A missing one comes back null.
			calCell = (CalendarViewCell)findViewById("calendar_cell_"+cell);
			calRow = (ViewGroup)findViewById("calendar_row_"+row);
			
			calCell.setCalendarViewActivity(this);
			
			// A 28-day month that starts on a Sunday fills rows 1 to 4. Row 5 starts in the next
			// month, so rows 5 and 6 are hidden.
			if(clearingExtraDays) {
				calRow.setVisibility(View.GONE);
			} else {
				calCell.setDate(calendar.getTime());
				calCell.setRenderedMonth(isRenderedMonth);
				// Days of neighbouring months were already cleared of birthdays, today and check
				// by setRenderedMonth(false).
				if(calCell.isRenderedMonth()) {
					birthdayContacts = getBirthdaysOn(month, day);
					calCell.setBirthdays(birthdayContacts.size());
					
					calCell.setToday(year == today_year && month == today_month && day == today_day);
					
					
					calCell.setChecked(year == selected_year && month == selected_month && day == selected_day);
					if(calCell.isChecked()) {
						// If the selected day is not in this month, selectedCell keeps its
						// previous value.
						selectedCell = calCell;
					}
				}
				calRow.setVisibility(View.VISIBLE);
			}
			
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	@Override
	public Loader<ArrayList<CalendarContact>> onCreateLoader(int id, Bundle args) {
		return CalendarLoader.getLoader(getActivity().getApplicationContext());
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<CalendarContact>> loader,
			ArrayList<CalendarContact> contacts) {
		// The map is reused and cleared, so contacts that were removed drop out of the grid.
		if(birthdays == null) {
			birthdays = new HashMap<String, ArrayList<CalendarContact>>();
		} else {
			birthdays.clear();
		}
		
		Date birthday;
		int day;
		int month;
		String key;
		GregorianCalendar calendar = new GregorianCalendar();
		for(int i=0; i<contacts.size(); i++) {
			CalendarContact contact = contacts.get(i);
			
			birthday = contact.getBirthDate();
			if(birthday != null) {
				calendar.setTime(birthday);
				month = calendar.get(Calendar.MONTH);
				day = calendar.get(Calendar.DAY_OF_MONTH);
				// Built the same way as the key in getBirthdaysOn, so the lookups match.
				key = month+"/"+day;
				if(!birthdays.containsKey(key)) {
					birthdays.put(key, new ArrayList<CalendarContact>());
				}
				birthdays.get(key).add(contact);
			}
		}
		// Renders first and only then shows the content, so stale cells are never visible.
		render();
		setCalendarShown(true);
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<CalendarContact>> loader) {
		if(birthdays != null) {
			birthdays.clear();
		}
	}
    
}
