/*
 * Shows the user's contacts in alphabetical order so a birthday can be edited, and opens the
 * editor for the row that is tapped. onCreate reuses the list fragment stored under a fixed tag,
 * or adds a new one to the list holder. The fragment sorts each loaded batch by name before
 * passing it to its parent class, and a click hands the contact at that row to the shared calendar
 * object. While resumed, the activity registers itself with MyCalendarActivity as the displayed
 * page. The back key and the close menu item both just finish it.
 */
package com.syrozo.mycalendarplus;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class EditBirthdaysActivity extends SherlockFragmentActivity
{
    //================== Page Visibility ====================

    public void onResume()
    {
        super.onResume();

        // Paired with stopDisplayedActivity in onPause, so MyCalendarActivity treats this page as
        // displayed only between resume and pause.
        MyCalendarActivity.setDisplayedActivity(this);
    }

    public void onPause()
    {
        super.onPause();

        MyCalendarActivity.stopDisplayedActivity(this);
    }
    
    public void onStop()
    {
    	super.onStop();
    }
    
    
    //======================= Closing ========================
    
    public void onBackPressed()
    {
    	// Routed through close so that back and the menu item end the page the same way.
    	close();
    }
    
    
    //===================== Creating =========================

    
    protected int smsAttempted = 0;
    protected SherlockListFragment fragment;
    
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.edit_birthdays);

        setContentView(R.layout.fragment_edit_birthdays);

        String fragmentTag = "fragment";
        // After a configuration change the fragment manager restores the fragment itself, so
        // looking it up by tag first stops a second list from being added on top of it.
        fragment = (SherlockListFragment)getSupportFragmentManager().findFragmentByTag(fragmentTag);
        if(fragment == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            fragment = new EditBirthdaysFragment();
            ft.add(R.id.list_holder, fragment, fragmentTag);
            ft.commit();
        }
    }

    
    //==================== Options list =======================
    
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.layout.close_menu, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        
        // Only menu_close is handled here.
        switch(item.getItemId())
        {
            case R.id.menu_close:
                close();
                handled = true;
                break;
        }
        
        // Returning false for any other item lets the framework pass the selection on.
        return handled;
    }
    
    public void close()
    {
        finish();
    }

    
    //============================= List ==================================

    public static class EditBirthdaysFragment extends CalendarActivity
    {
        @Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
            super.onActivityCreated(savedInstanceState);
        }

        @Override
        public void onLoadFinished(Loader<ArrayList<CalendarContact>> loader, ArrayList<CalendarContact> data)
        {
            // Sorting a copy leaves the list owned by the loader in the order it was delivered.
            ArrayList<CalendarContact> dataCopy = new ArrayList<CalendarContact>();
            dataCopy.addAll(data);
            Collections.sort(dataCopy, new Comparator<CalendarContact>() {
            	public int compare(CalendarContact contact1, CalendarContact contact2) {
            		// The comparison ignores case, so "alice" and "Bob" sort as alice then Bob
            		// instead of capitals first.
            		return contact1.getName().compareToIgnoreCase(contact2.getName());
            	}
            });
            super.onLoadFinished(loader, dataCopy);
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id)
        {
            // Editing is delegated to the shared MyCalendarActivity instance, using the contact at
            // the clicked row position.
            MyCalendarActivity.getMyCalendar().editBirthday(getContactAt(position));
        }
    }
}
