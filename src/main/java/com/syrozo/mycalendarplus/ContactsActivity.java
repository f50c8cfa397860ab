/*
 * Lets the user pick contacts from a checkable list and send them birthday requests by SMS, with
 * confirmation and reminder dialogs shown through MyCalendarActivity.getMyCalendar().showAlert.
 * ContactsActivity hosts one ContactsActivityFragment, which loads CalendarContact objects through
 * ContactsLoader and mirrors them into two parallel lists: one of maps for SimpleAdapter and one
 * of the contacts themselves. Sending reads the list's checked rows, maps them back to contacts
 * through that index alignment, and hands them to SMSSender before finishing the screen. The same
 * fragment also works under other activities in picker mode, where it shows phone numbers and
 * reports clicked numbers to registered listeners.
 */
package com.syrozo.mycalendarplus;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactsActivity extends SherlockFragmentActivity {
	/**
	 * Set in onCreate, either found by tag after recreation or newly added, so later callbacks can
	 * use it without a null check.
	 */
	protected ContactsActivityFragment contactsFragment;
	/**
	 * Running total of contacts whose send was confirmed; nonzero makes onStop show the success
	 * alert and lets skipConfirmPrompt close without asking.
	 */
	protected int smsAttempted = 0;
	
	@Override
    public void onResume() {
    	super.onResume();
    	MyCalendarActivity.setDisplayedActivity(this);
    	
    	// One-shot flag: cleared before the alert so the reminder is not shown again on the next
    	// resume.
    	if(contactsFragment.isReminder) {
    		contactsFragment.isReminder = false;
    		MyCalendarActivity.getMyCalendar().showAlert(ContactsActivity.this, MyCalendarActivity.translate(R.string.import_birthdays), 
	    			MyCalendarActivity.translate(R.string.havent_imported_contacts), true, 
	    			new Runnable() { public void run() { sendSMS(); }},
	    			new Runnable() { public void run() { skipConfirmPrompt(false); }},
	    			MyCalendarActivity.translate(R.string.import_birthdays), MyCalendarActivity.translate(R.string.no_thanks));
    	}
    }
    
	@Override
    public void onPause() {
    	super.onPause();
    	MyCalendarActivity.stopDisplayedActivity(this);
    }
	
    @Override
    public void onStop() {
		super.onStop();
    	final Runnable checkFirstLaunch = new Runnable() {
			public void run() {
			}
		};
		
		// The runnable runs after the success alert when requests were sent, and directly
		// otherwise.
		if(smsAttempted > 0) {
			MyCalendarActivity.getMyCalendar().showAlert(null, 
				MyCalendarActivity.translate(R.string.success),
				MyCalendarActivity.translate(R.string.requests_sent), false, checkFirstLaunch);
		} else {
			checkFirstLaunch.run();
		}
    }
    
    /**
     * Does not call super, so Back never finishes by itself; it closes only through
     * skipConfirmPrompt.
     */
    public void onBackPressed() {
    	skipConfirmPrompt(false);
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(MyCalendarActivity.translate(R.string.import_string) + " " + MyCalendarActivity.translate(R.string.from_contacts));
        setContentView(R.layout.fragment_contacts);
        
    	final String fragmentTag = "contactsFragment";
    	// Reusing the tagged fragment after recreation keeps its loader and checked rows instead
    	// of adding a second copy.
    	contactsFragment = (ContactsActivityFragment) this.getSupportFragmentManager().findFragmentByTag(fragmentTag);
    	if(contactsFragment == null) {
    		FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
    	    contactsFragment = new ContactsActivityFragment();
    	    ft.add(R.id.contacts_list_holder, contactsFragment, fragmentTag);
    	    ft.commit();
    	}
        
    	Button smsButton = (Button)findViewById(R.id.sendSMS);
    	smsButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			sendSMS();
    		}
    	});
    	
    	if(this.getIntent() != null && this.getIntent().getExtras() != null) {
	    	Bundle intentExtras = this.getIntent().getExtras();
	    	if(intentExtras.getBoolean("firstLaunch")) {
	    		contactsFragment.firstLaunch = true;
	    	}
	    	// A recreated screen has shown the reminder already.
	    	if(savedInstanceState == null && intentExtras.getBoolean("remindContacts")) {
	    		contactsFragment.isReminder = true;
	    	}
    	}
    }
	
	public void sendSMS() { sendSMS(false); }
    /**
     * Counts checked rows, skipping row 0 when it is the select-all row; with none checked it
     * shows a hint instead. Otherwise toSend collects the checked contacts, starts SMSSender and
     * closes, either at once when skipConfirmations is true or after the user confirms. For
     * example, three checked rows give select_count 3 and a button labelled with send_num_requests
     * formatted with 3.
     */
    public void sendSMS(final boolean skipConfirmations) {
    	final ListView list = contactsFragment.getListView();
    	int select_count = 0;
    	int i = contactsFragment.addSelectAll() ? 1 : 0;
    	for(; i < list.getCount(); i++) {
    		if(list.isItemChecked(i)) select_count++;
    	}
    	if(select_count > 0) {
    		// Adapter rows sit this many positions after contact indices; addSelectAll returns
    		// false, so the offset here is 0 and row i maps to adapterContactData index i.
    		final int offset = contactsFragment.addSelectAll() ? 1 : 0;
    		final int final_select_count = select_count;
    		// The first counter records the selection when the dialog opens; the second is
    		// recorded inside toSend only once sending really starts.
    		MyCalendarActivity.getMyCalendar().trackContactsInvited(select_count,0,0,0);
	    	Runnable toSend = new Runnable() {
    			public void run() {
    				smsAttempted += final_select_count;
    				MyCalendarActivity.getMyCalendar().trackContactsInvited(0,final_select_count,0,0);
    				ArrayList<CalendarContact> contacts = new ArrayList<CalendarContact>();
    				// Re-reads the checked rows when it runs, so it sends whatever is checked at
    				// confirmation time.
    				for(int i = offset; i < list.getCount(); i++) {
    					if(list.isItemChecked(i)) {
    						contacts.add(contactsFragment.adapterContactData.get(i-offset));	// Collect each selected contact
    					}
    				}
    				(new SMSSender(ContactsActivity.this)).execute(contacts);
    				ContactsActivity.this.close();
    			}
	    	};
	    	
	    	if(skipConfirmations) {
	    		toSend.run();
	    	} else {
	    		String text = String.format(MyCalendarActivity.translate(R.string.send_num_requests),
	    	    		contactsFragment.getSelectCount());
	    	    text += " " + MyCalendarActivity.translate(R.string.via_sms) + ".  " +
	    	    		MyCalendarActivity.translate(R.string.text_rates_may_apply) + "\n\n" +
	    	    		"\"" + String.format(SMSSender.messageFormat == null ? MyCalendarActivity.translate(R.string.sms_birthday_request) : SMSSender.messageFormat, 
	    	    			"\n" + SMSSender.getAcceptUrl()) + "\"";
	    		
	 			MyCalendarActivity.getMyCalendar().showAlert(this, 
	 				MyCalendarActivity.translate(R.string.importing)+" "+MyCalendarActivity.translate(R.string.birthdays), text, true, 
	 				toSend, new Runnable() { public void run() {}}, 
	 				String.format(MyCalendarActivity.translate(R.string.send_num_requests), final_select_count),
	 				MyCalendarActivity.translate(R.string.cancel));
	    	}
    	} else {
	    	MyCalendarActivity.getMyCalendar().showAlert(this, MyCalendarActivity.translate(R.string.no_contacts_selected),
	    			MyCalendarActivity.translate(R.string.select_some_contacts), false, null);
	    }
    }
    
	/**
	 * Asks "are you sure" when called for an SMS confirmation or when nothing has been sent yet;
	 * Continue then resends only in the SMS case and otherwise just leaves the user on the list,
	 * while Skip closes. After a send it closes with no prompt.
	 */
	public void skipConfirmPrompt(final boolean isSMSConfirmation) {
		if(isSMSConfirmation || smsAttempted == 0) {
    		MyCalendarActivity.getMyCalendar().showAlert(this, 
    			MyCalendarActivity.translate(R.string.are_you_sure),
    			MyCalendarActivity.translate(R.string.why_complete_sms), true,
        		new Runnable() { public void run() { if(isSMSConfirmation) sendSMS(); }},
        		new Runnable() { public void run() { ContactsActivity.this.close(); }},
        		MyCalendarActivity.translate(R.string.continue_text), MyCalendarActivity.translate(R.string.skip));
    	} else {
    		this.close();
    	}
	}
	
    public void close() {
    	contactsFragment.close();
    }
    
    /**
     * Map keys for adapter rows; onLoadFinished also passes each key to CalendarContact.getValue
     * to fill the row.
     */
    static final String CONTACTS_TEXT_FIELD = "name";
    static final String[] CONTACTS_SUMMARY_PROJECTION = new String[] {
        CONTACTS_TEXT_FIELD, "selectionStatusText", "allowSelect"
    };
    /**
     * Positional pairs with CONTACTS_SUMMARY_PROJECTION: name to text1, selectionStatusText to
     * text2, allowSelect to the checkbox.
     */
    static final int[] CONTACTS_VIEW_TARGET = new int[] { android.R.id.text1, android.R.id.text2, android.R.id.checkbox };
    static final String[] PICKER_SUMMARY_PROJECTION = new String[] {
        CONTACTS_TEXT_FIELD, "smsPhone"
    };
    /**
     * Positional pairs with PICKER_SUMMARY_PROJECTION: name to text1 and smsPhone to text2.
     */
    static final int[] PICKER_VIEW_TARGET = new int[] { android.R.id.text1, android.R.id.text2 };

    public static class ContactsActivityFragment extends SherlockListFragment implements
    		LoaderManager.LoaderCallbacks<ArrayList<CalendarContact>> {

    	// This is the Adapter being used to display the list's data.
	    SimpleAdapter mAdapter;
	
	    String mCurFilter;
	    /**
	     * Parallel to adapterContactData: index k of one describes index k of the other, after any
	     * leading select-all row.
	     */
	    protected ArrayList<HashMap<String,?>> adapterData;
	    protected ArrayList<CalendarContact> adapterContactData;
	    boolean firstLaunch = false;
	    /**
	     * Set by ContactsActivity.onCreate and consumed once in its onResume.
	     */
	    boolean isReminder = false;
	
	    @Override public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);
	
	        // Give some text to display if there is no data.
	        setEmptyText(MyCalendarActivity.translate(R.string.no_valid_contacts));
	
	        ListView list_view = getListView();
	        // A cache colour hint of 0 is transparent.
	        list_view.setCacheColorHint(0);
	        // We have a menu item to show in action bar.
	        setHasOptionsMenu(true);
	        list_view.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	
	        // Create an empty adapter we will use to display the loaded data.
	        adapterData = new ArrayList<HashMap<String,?>>();
	        adapterContactData = new ArrayList<CalendarContact>();
	        mAdapter = new SimpleAdapter(getActivity(), adapterData, getLayout(), getLayoutFrom(), getLayoutTo());
	        mAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
	        	public boolean setViewValue(View view, Object data,
	        			String textRepresentation) {
	        		// Booleans are tested first because the checkbox is a TextView subclass and
	        		// would otherwise get "true" or "false" as text; INVISIBLE hides it but keeps
	        		// its space. Returning false lets SimpleAdapter do its default binding.
	        		if (data instanceof Boolean) {
	        			boolean visible = ((Boolean) data).booleanValue();
	        			if (visible) {
	        				view.setVisibility(View.VISIBLE);
	        			} else {
	        				view.setVisibility(View.INVISIBLE);
	        			}
	        			return true;
	        		}
	        		if (view instanceof TextView) {
	        			((TextView) view).setText(textRepresentation);
	        			return true;
	        		}
	        		return false;
	        	}
	        });
	        setListAdapter(mAdapter);
	
	        // Start out with a progress indicator.
	        setListShown(false);
	
	        // Prepare the loader.  Either re-connect with an existing one,
	        // or start a new one.
	        getLoaderManager().initLoader(0, null, this);
	        
	        if(pickerMode()) {
	        	ContactsPicker.setPickerFragment(this);
	        }
	    }
	    
	    /**
	     * Picker mode means any host activity other than ContactsActivity; layout, projection and
	     * the options menu all switch on it.
	     */
	    public boolean pickerMode() { return !(getActivity() instanceof ContactsActivity); }
	    public int getLayout() { return pickerMode() ? android.R.layout.simple_list_item_2 : R.layout.contact_list_item; }
	    public String[] getLayoutFrom() { return pickerMode() ? PICKER_SUMMARY_PROJECTION : CONTACTS_SUMMARY_PROJECTION; }
	    public int[] getLayoutTo() { return pickerMode() ? PICKER_VIEW_TARGET : CONTACTS_VIEW_TARGET; }

	    public boolean addSelectAll() { return false; }
	    
	    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    	if(!pickerMode()) inflater.inflate(R.layout.contacts_menu, menu);
	    }
	    
	    /**
	     * Unregisters the hosting activity from MyCalendarActivity before finishing it.
	     */
	    public void close() {
	    	MyCalendarActivity.stopDisplayedActivity(getActivity());
	    	getActivity().finish();
	    }
	    
	    /**
	     * Same count as sendSMS, used for the confirmation text.
	     */
	    public int getSelectCount() {
	    	ListView list = getListView();
	    	int select_count = 0;
	    	int i = addSelectAll() ? 1 : 0;
	    	for(; i < list.getCount(); i++) {
	    		if(list.isItemChecked(i)) select_count++;
	    	}
	    	return select_count;
	    }
	    
	    @Override public boolean onOptionsItemSelected(MenuItem item) {
	    	boolean handled = false;
	        switch (item.getItemId()) {
	        case R.id.menu_skip_contacts:
	        	if(this.getActivity() instanceof ContactsActivity) {
	        		((ContactsActivity)this.getActivity()).skipConfirmPrompt(false);
	        	} else {
	        		this.close();
	        	}
	        	handled = true;
	            break;
	        }
	        return handled;
	    }
	    
	    /**
	     * Turns a list position into a contact index, returning null for the select-all row, which
	     * becomes -1 after the shift.
	     */
	    public CalendarContact getContactAt(int position) {
	    	position = position - (addSelectAll() ? 1 : 0);
	    	return position >= 0 ? adapterContactData.get(position) : null;
	    }
	    
	    /**
	     * Unselectable contacts are forced unchecked even when selecting all; rows with no contact
	     * follow the select value.
	     */
	    public void setSelectAll(boolean select) {
        	final ListView list = getListView();
        	for(int i = 0; i < list.getCount(); i++) {
        		CalendarContact contact = getContactAt(i);
        		if(contact == null || contact.allowsSelection()) {
        			list.setItemChecked(i, select);
        		} else {
        			list.setItemChecked(i, false);
        		}
        	}
        }
        
	    /**
	     * The list has already toggled the row before this runs, so an unselectable contact is
	     * unchecked again, and unchecking a contact also clears the select-all row.
	     */
	    @Override public void onListItemClick(ListView l, View v, int position, long id) {
        	if(addSelectAll() && position == 0) {
        		setSelectAll(l.isItemChecked(position));
        	} else {
        		CalendarContact contact = getContactAt(position);
        		if(contact.allowsSelection()) {
        			if(addSelectAll() && !l.isItemChecked(position)) {
        				l.setItemChecked(0, false);
        			}
        		} else {
        			l.setItemChecked(position, false);
        		}
        	}
        	
        	// Listeners receive the clicked contact's SMS number, or null for a row without a
        	// contact.
        	if(phoneSelectListeners != null) {
	        	String phoneSelected = null;
	        	CalendarContact contact = this.getContactAt(position);
	        	if(contact != null) {
	        		phoneSelected = contact.getSMSPhoneNumber();
	        	}
	        	for(int i = 0; i < phoneSelectListeners.size(); i++) {
	        		phoneSelectListeners.get(i).onPhoneNumberSelected(phoneSelected);
	        	}
        	}
        }
        
	    public abstract static class OnPhoneNumberSelectedListener {
        	public abstract void onPhoneNumberSelected(String phone);
        }
        /**
         * Created lazily by setOnPhoneNumberSelected, so it stays null until a listener is added.
         */
        ArrayList<OnPhoneNumberSelectedListener> phoneSelectListeners;
	    public void setOnPhoneNumberSelected(OnPhoneNumberSelectedListener listener) {
	    	if(phoneSelectListeners == null) {
	    		phoneSelectListeners = new ArrayList<OnPhoneNumberSelectedListener>();
	    	}
	    	// A listener already in the list, by equals, is not added twice.
	    	if(!phoneSelectListeners.contains(listener)) {
	    		phoneSelectListeners.add(listener);
	    	}
	    }
	
	    @Override public Loader<ArrayList<CalendarContact>> onCreateLoader(int id, Bundle args) {
	        // This is called when a new Loader needs to be created.  Only one
	        // Loader is used, so the ID is ignored.
	    	return new ContactsLoader(getActivity());
	    }
	
	    @Override public void onLoadFinished(Loader<ArrayList<CalendarContact>> loader, ArrayList<CalendarContact> data) {
	        // Replace the adapter contents with the loaded contacts.
	    	adapterData.clear();
	    	adapterContactData.clear();
	    	// The select-all row goes in first so that contact rows start at offset 1.
	    	if(addSelectAll()){
	    		HashMap<String,Object> selectAllMap = new HashMap<String,Object>();
	    		selectAllMap.put(CONTACTS_TEXT_FIELD, MyCalendarActivity.translate(R.string.select_all));
	    		selectAllMap.put("selectionStatusText", "");
	    		selectAllMap.put("allowSelect", true);
	    		adapterData.add(selectAllMap);
	    	}
	    	for(int i = 0; i < data.size(); i++) {
	    		CalendarContact contact = data.get(i);
	    		HashMap<String,Object> map = new HashMap<String,Object>();
	    		// Only the keys the current layout binds are copied, so picker rows carry smsPhone
	    		// and list rows carry the selection fields.
	    		String[] from = getLayoutFrom();
        		for(int j = 0; j < from.length; j++) {
        			String field = from[j];
        			map.put(field, contact.getValue(field));
        		}
	    		adapterData.add(map);
	    		adapterContactData.add(contact);
	    	}
	        mAdapter.notifyDataSetChanged();
	        // Clears every check, since the old checked positions may now refer to other contacts.
	        setSelectAll(false);
	
	        // The list should now be shown.
	        if (isResumed()) {
	            // Animate only when visible; a load finishing before resume appears without
	            // animation.
	            setListShown(true);
	        } else {
	            setListShownNoAnimation(true);
	        }
	    }
	
	    @Override public void onLoaderReset(Loader<ArrayList<CalendarContact>> loader) {
	        // The loaded data is no longer valid, so clear the adapter contents.
	    	adapterData.clear();
	    	// Both parallel lists are cleared together so indices stay aligned.
	    	adapterContactData.clear();
	    	mAdapter.notifyDataSetChanged();
	    }
	}
}
