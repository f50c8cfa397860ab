/*
 * A toggle button showing one day of the calendar grid. It holds its date, a today flag and a
 * birthday count. It draws one icon per birthday under the day text, then overlays for today and
 * for selection. Its enabled state doubles as "belongs to the rendered month". Becoming checked
 * reports its date back to the owning CalendarViewActivity, which needs setCalendarViewActivity to
 * have been called.
 */
package com.syrozo.mycalendarplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CalendarViewCell extends ToggleButton {

	private CalendarViewActivity _activity;
	private Date date;
	private boolean isToday = false;
	private int numBirthdays = 0;
	
	public CalendarViewCell(Context context) {
		super(context);
	}
	
	public CalendarViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public CalendarViewCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setCalendarViewActivity(CalendarViewActivity calActivity) {
		_activity = calActivity;
	}
	
	public CalendarViewActivity getCalendarViewActivity() {
		return _activity;
	}
	
	/**
	 * The label becomes the day of the month.
	 */
	public void setDate(Date d) {
		date = d;
		
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(getDate());
		setDay(calendar.get(Calendar.DAY_OF_MONTH));
	}
	
	public Date getDate() {
		return date;
	}
	
	/**
	 * All three texts are set the same, so toggling never changes the label.
	 */
	public void setDay(int day) {
		String dayText = String.valueOf(day);
		setText(dayText);
		setTextOff(dayText);
		setTextOn(dayText);
	}
	
	public void setRenderedMonth(boolean isRenderedMonth) {
		setEnabled(isRenderedMonth);
		
		// Disabled cells lose their birthdays, today mark and check.
		if(!isRenderedMonth()) {
			setBirthdays(0);
			setToday(false);
			setChecked(false);
		}
	}
	
	public boolean isRenderedMonth() {
		return isEnabled();
	}
	
	/**
	 * The selected state marks cells that have birthdays. It redraws only when the count changes.
	 */
	public void setBirthdays(int num) {
		if(num != numBirthdays) {
			numBirthdays = num;
			setSelected(numBirthdays > 0);
			
			postInvalidate();
		}
	}
	
	public void setToday(boolean today) {
		if(today != isToday) {
			isToday = today;
			
			postInvalidate();
		}
	}
	
	public boolean isToday() {
		return isToday;
	}
	
	/**
	 * Acts only on a real change, which keeps the callback into setSelectedDate from looping. Only
	 * checking notifies the activity, never unchecking.
	 */
	@Override
	public void setChecked(boolean checked) {
		if(checked != isChecked()) {
			super.setChecked(checked);
			if(isChecked() && getDate() != null && getCalendarViewActivity() != null) { 
				getCalendarViewActivity().setSelectedDate(getDate(), this);
			}
		}
	}
	
	/**
	 * A click can check a cell but never uncheck it, so tapping the selected day keeps it
	 * selected.
	 */
	@Override
	public void toggle() {
		if(!isChecked()) {
			super.toggle();
			if(isChecked() && getDate() != null && getCalendarViewActivity() != null) { 
				getCalendarViewActivity().setSelectedDate(getDate(), this);
			}
		}
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		if(numBirthdays > 0) {
			Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.calendar_bday_icon);
			int box_margin = 5;
			int row;
			int col;
			// Icons are laid out in rows inside a 5px margin with 2px gaps. For example, a 100px
			// width and a 16px icon give 90 / 18 = 5 per row; a narrower cell still gets one.
			int per_row = Math.max(1, (getWidth() - (box_margin*2)) / (bitmap.getWidth() + 2));
			for(int i=0; i<numBirthdays; i++) {
				row = i / per_row;
				col = i % per_row;
				Rect drawRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
				drawRect.offset(col*(bitmap.getWidth() + 2) + box_margin, row*(bitmap.getHeight() + 2) + box_margin);
				// Stops once the next icon would start below the bottom edge.
				if(drawRect.top > getHeight()) {
					break;
				}
				canvas.drawBitmap(bitmap, null, drawRect, null);
			}
		}
		
		super.onDraw(canvas);
		
		if(isToday()) {
			Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.calendar_cell_today);
			canvas.drawBitmap(bitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
		}
		
		if(isChecked()) {
			Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.calendar_cell_selected);
			canvas.drawBitmap(bitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
		}
	}
}
