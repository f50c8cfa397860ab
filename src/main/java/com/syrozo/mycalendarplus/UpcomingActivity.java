/*
 * Shows contacts whose upcoming date falls within the next seven days and reports newly seen ones.
 * Loaded contacts are filtered in onLoadFinished before being passed to the parent list, while the
 * tab callbacks toggle the showing flag. Both paths call checkSendShown, so reporting happens only
 * once data is loaded and the tab is visible, whichever comes last. The latest reported date is
 * stored in a file as milliseconds, so later checks skip contacts already reported.
 */
package com.syrozo.mycalendarplus;

import android.os.Bundle;
import android.support.v4.content.Loader;

import java.util.ArrayList;
import java.util.Date;

public class UpcomingActivity extends CalendarActivity implements TabFragment{
    public final static int DAYS_TO_SHOW = 7;
    public final static String FILE_LASTUPCOMING = "lastUpcomingViewed";
    protected boolean showing = false;

    static final String[] CONTACTS_SUMMARY_PROJECTION = new String[] {
        "name", "dateStringRelative", "picture"
    };
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.setEmptyText(MyCalendarActivity.translate(R.string.no_upcoming_birthdays));
    }
    
    public String[] getLayoutFrom() {
        return UpcomingActivity.CONTACTS_SUMMARY_PROJECTION;
    }
    
    public void onLoadFinished(Loader<ArrayList<CalendarContact>> loader, ArrayList<CalendarContact> data) {
        Date now = new Date();
        ArrayList<CalendarContact> upcomingContacts = new ArrayList<CalendarContact>();
        for(int i = 0; i < data.size(); i++) {
            CalendarContact contact = data.get(i);
            Date upcoming = contact.getUpcomingDate();
            if(upcoming != null) {
                // The limit is 7*24*60*60*1000 = 604,800,000 ms, which fits in an int. The loop
                // stops at the first dated contact past it, so contacts after that one are not
                // examined, and contacts without a date are skipped.
                if((upcoming.getTime() - now.getTime()) > (UpcomingActivity.DAYS_TO_SHOW*24*60*60*1000))
                    break;
                upcomingContacts.add(contact);
            }
        }
        super.onLoadFinished(loader, upcomingContacts);
        this.checkSendShown();
    }
    
    public void onTabShown() {
        this.showing = true;
        this.checkSendShown();
    }

    public void onTabHidden() {
        this.showing = false;
    }
    
    protected void setLastUpcomingViewed(Date d) {
        MyCalendarActivity.setFileContents(this.getActivity(), FILE_LASTUPCOMING, String.valueOf(d.getTime()));
    }
    
    /**
     * Returns null when the file is absent or its text is not a number. A null result makes every
     * dated contact count as new in checkSendShown.
     */
    protected Date getLastUpcomingViewed() {
        String str = MyCalendarActivity.getFileContents(this.getActivity(), FILE_LASTUPCOMING);
        if(str != null) {
            try {
                return new Date(Long.valueOf(str));
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    
    protected void checkSendShown() {
        if(this.showing && contacts != null && contacts.size() > 0) {

            Date last = this.getLastUpcomingViewed();
            Date newLast = last;
            ArrayList<CalendarContact> newContacts = new ArrayList<CalendarContact>();
            for(int i = 0; i < contacts.size(); i++) {
                CalendarContact contact = contacts.get(i);
                Date upcoming = contact.getUpcomingDate();
                if(upcoming != null) {
                    // Only dates strictly after the stored one count, so a contact on the last
                    // reported date is not reported again. newLast tracks the largest of these
                    // dates.
                    if(last == null || upcoming.getTime() > last.getTime()) {
                        newContacts.add(contact);
                        if(newLast == null || upcoming.getTime() > newLast.getTime())
                            newLast = upcoming;
                    }
                }
            }
            if(newContacts.size() > 0) {
                MyCalendarActivity.getMyCalendar().viewedUpcomingContacts(newContacts);
                this.setLastUpcomingViewed(newLast);
            }
        }
    }
}
