/*
 * Lists contacts who can be invited and sends invitations in two ways. Facebook friends get app
 * requests, and contacts with an email address are sent to a home-server request. onCreate reads
 * the quick-mode flag and any Facebook friend JSON from the intent. That JSON chooses the loader
 * the fragment uses, and the fragment keeps only contacts that have a Facebook uid or a primary
 * email, sorted by name. When the user confirms, confirmSend first posts the selected email
 * contacts. send then passes the list to the static sender, which opens one Facebook request
 * dialog per batch of up to SEND_LIMIT recipients and calls itself again after each batch
 * completes, until the list is empty. Closing schedules the calendar view and any one-shot
 * onFinish callback to run when the main activity resumes.
 */
package com.syrozo.mycalendarplus;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookInviterActivity extends InviterActivity<CalendarContact>
{
	/**
	 * Largest number of contacts offered in one Facebook request dialog; each batch is cut from
	 * the front of the sorted list.
	 */
	public static final int SEND_LIMIT = 50;
	public static final String INTENT_FBDATA = "intentFBData";
	public static final String INTENT_QUICKMODE = "intenQuickMode";
	
	/**
	 * Only changes the description text shown to the user.
	 */
	protected boolean quickMode = false;
	
    //===================== Closing ========================
    
	public void close()
	{
		super.close();
		
		// Deferred with runOnResume, so the calendar is shown when the main activity comes back to
		// the front rather than while this page is still closing.
		MyCalendarActivity.getMyCalendar().runOnResume(new Runnable() {

            public void run() {
            	MyCalendarActivity.getMyCalendar().showCalendar();
            }
        });
		
		if(onFinish != null) {
			// The static field is cleared before the callback is queued, so a callback registered
			// through onFinished is handed over at most once.
			Runnable toRun = onFinish;
			onFinish = null;
			MyCalendarActivity.getMyCalendar().runOnResume(toRun);
		}
	}
	
    public void onStop()
    {
    	super.onStop();
    }
    
    /**
     * Static, so it is shared by every instance of this activity; onFinished sets it and close
     * consumes it.
     */
    protected static Runnable onFinish = null;
    public static void onFinished(Runnable toRun)
    {
    	onFinish = toRun;
    }
    
    //===================== Creating ========================
    
    public static boolean includeEmailContacts()
    {
    	// Read from the app config; it controls both the loader built for the fragment and whether
    	// confirmSend collects email addresses.
    	return MyCalendarActivity.getConfig().inviterIncludesEmail();
    }
    
    public void onCreate(Bundle savedInstanceState)
    {
    	Bundle extras = null;
    	if(getIntent() != null && getIntent().getExtras() != null) {
    		extras = getIntent().getExtras();	
    		// quickMode is taken from the intent before super.onCreate runs.
    		quickMode = extras.getBoolean(INTENT_QUICKMODE, false);
    	}
    	
        // The fragment field is filled in by the parent's onCreate, so the Facebook data can only
        // be attached after this call.
        super.onCreate(savedInstanceState);

        if(extras != null) {
        	String fbData = extras.getString(INTENT_FBDATA);
        	// The instanceof test also fails when fragment is null, so a missing fragment just
        	// leaves fbData unset. Malformed JSON is logged and the fragment falls back to the
        	// calendar loader.
        	if(fbData != null && fragment instanceof FacebookInviterFragment) {
        		try {
        			((FacebookInviterFragment)fragment).fbData = new JSONArray(fbData);
        		} catch (JSONException e) {
        			e.printStackTrace();
        		}
        	}
        }
        
        if(MyCalendarActivity.getMyCalendar() != null)
        	MyCalendarActivity.getMyCalendar().updateCreateAccountStatus(MyCalendarActivity.CREATE_ACCOUNT_STEP_FBINVITEPAGESHOWN);
    }
    
    public static class FacebookInviterFragment extends InviterFragment<CalendarContact>
    {
    	protected JSONArray fbData = null;
    	
        public Loader<ArrayList<CalendarContact>> onCreateLoader(int id, Bundle args)
        {
        	// When no Facebook data was attached, the ordinary CalendarLoader is used instead of
        	// FacebookInviterLoader.
        	return fbData != null? new FacebookInviterLoader(getActivity(), fbData, includeEmailContacts()) : new CalendarLoader(getActivity());
        }

	    public void onLoadFinished(Loader<ArrayList<CalendarContact>> loader, ArrayList<CalendarContact> data)
        {
	    	ArrayList<CalendarContact> filteredData = new ArrayList<CalendarContact>();
	    	for(int i=0; i < data.size(); i++) {
	    		CalendarContact contact = data.get(i);
	    		// A contact is kept if it can be reached by at least one channel: a Facebook
	    		// request via its uid, or an email via its primary address.
	    		if(contact.fb_uid != null || contact.getPrimaryEmail() != null) {
	    			filteredData.add(contact);
	    		}
	    	}
	    	
	    	Collections.sort(filteredData, new Comparator<CalendarContact>() {
            	public int compare(CalendarContact contact1, CalendarContact contact2) {
            		String name1 = contact1.getName();
            		// A null name is compared as the empty string, so nameless contacts sort first
            		// instead of causing a NullPointerException.
            		if(name1 == null) {
            			name1 = "";
            		}
            		String name2 = contact2.getName();
            		if(name2 == null) {
            			name2 = "";
            		}
            		return name1.compareToIgnoreCase(name2);
            	}
            });
	    	
	        super.onLoadFinished(loader, filteredData);
        }
        
        //==================== Layout ===========================

        public int getLayout()
        {
            return R.layout.contact_list_item;
        }
    
        public String[] getLayoutFrom()
        {
            return ContactsActivity.CONTACTS_SUMMARY_PROJECTION;
        }
    
        public int[] getLayoutTo()
        {
            return ContactsActivity.CONTACTS_VIEW_TARGET;
        }
        
        public String getLayoutFromTextField()
        {
            return "name";
        }
        
        public Object getValue(CalendarContact contact, String field)
        {
            return contact.getValue(field);
        }
        
        public boolean isSelectable(CalendarContact contact)
        {
            return contact.allowsSelection();
        }
    }

    public InviterFragment<CalendarContact> createFragment()
    {
    	return new FacebookInviterFragment();
    }
    
    public String getFragmentTag()
    {
    	return "facebookInviterFragment";
    }
    
    
    //================== Sending ====================
    
    public void trackAttempted(ArrayList<CalendarContact> contacts) 
    {
    }
    
    public static void sender(final Activity activity, final ArrayList<CalendarContact> contacts, final Runnable onDone, final Runnable onCancel)
    {
    	// Orders contacts by device in descending strength (Android 3, iOS 2, any other device 1,
    	// none 0), then by name ignoring case. For example, an iOS contact against an Android one
    	// gives 3 - 2 = 1, so the Android contact comes first. Because this sorts the caller's
    	// list in place, every recursive call re-sorts what remains.
    	Collections.sort(contacts, new Comparator<CalendarContact>() {
    		public int compare(CalendarContact contact1, CalendarContact contact2) {
    			int contact1Strength = 0;
    			if(contact1.devices.contains("Android"))
    				contact1Strength = 3;
    			else if(contact1.devices.contains("iOS"))
    				contact1Strength = 2;
    			else if(contact1.devices.size() > 0)
    				contact1Strength = 1;
    			
    			int contact2Strength = 0;
    			if(contact2.devices.contains("Android"))
    				contact2Strength = 3;
    			else if(contact2.devices.contains("iOS"))
    				contact2Strength = 2;
    			else if(contact2.devices.size() > 0)
    				contact2Strength = 1;
    			
				if(contact1Strength != contact2Strength)
					return contact2Strength - contact1Strength;
    			
    			String nm1 = contact1.getName();
    			if(nm1 == null)
    				nm1 = "";
    			String nm2 = contact2.getName();
    			if(nm2 == null)
    				nm2 = "";
    			return nm1.compareToIgnoreCase(nm2);
    		}
    	});

    	
    	// An empty list ends the recursion, and only then is onDone run.
    	if(contacts.size() > 0) {
    		Bundle params = new Bundle();

    		JSONObject data = new JSONObject();
    		try {
    			data.putOpt("type", "invite");
    		} catch (JSONException e1) {
    			e1.printStackTrace();
    		}
    		try {
    			data.putOpt("version", "new");
    		} catch (JSONException e1) {
    			e1.printStackTrace();
    		}			
    		params.putString("new_style_message", "true");
    		
    		String message = MyCalendarActivity.getConfig().getRequestText();
    		params.putString("message", message);
    		params.putString("data", data.toString());

    		// subList is a view of contacts, so clear() removes the batch from the caller's list.
    		// With 120 contacts the batches are 50, 50 and 20, and the fourth call finds the list
    		// empty.
    		List<CalendarContact> splice = contacts.subList(0, Math.min(contacts.size(), SEND_LIMIT));
    		ArrayList<String> uids = new ArrayList<String>();
    		for(int i=0; i<splice.size(); i++) {
    			// Contacts with no Facebook uid are dropped from the batch without being sent to
    			// anyone.
    			if(splice.get(i).fb_uid != null)
    				uids.add(splice.get(i).fb_uid);				
    		}
    		splice.clear();

    		params.putString("to", TextUtils.join(",", uids));

    		MyCalendarActivity.getFacebook().dialog(activity, "apprequests", params, new Facebook.DialogListener(){

    			public void onComplete(Bundle values) {  
    				String request = null;
    				ArrayList<String> to_ids = new ArrayList<String>();
    				if(values != null && values.containsKey("request")) {
    					request = values.getString("request");

    					// The dialog returns recipients as keys to[0], to[1] and so on; the loop
    					// reads them until the first missing index.
    					for(int i=0; true; i++) {
    						String key = "to[" + i + "]";
    						if(!values.containsKey(key)) {
    							
    							break;
    						}
    						String to_id = values.getString(key);
    						if(to_id != null) {
    							to_ids.add(to_id);
    						}
    					}
    				} 

    				// A dialog that closes without a request id or any recipients counts as a
    				// cancel, and the remaining contacts are not sent.
    				if(request == null || to_ids.size() == 0) {

    					if(onCancel != null)
    						onCancel.run();
    					return;
    				}

    				if(activity instanceof FacebookInviterActivity)
    					((FacebookInviterActivity)activity).invitesAttempted += to_ids.size();

    				ArrayList<String> request_ids = new ArrayList<String>();
    				for(int i=0; i<to_ids.size(); i++) {
    					// Each recipient gets an id in the form request_uid, for example request R
    					// sent to uid U gives R_U.
    					request_ids.add(request + "_" + to_ids.get(i));
    					FacebookInviterLoader.sentRequest(to_ids.get(i));
    				}
    				
    				FacebookInviterLoader.saveImportData();
    				MyCalendarActivity.getMyCalendar().sentFBRequests(request_ids);
    				
    				// Recursion sends the next batch from the list that has already been
    				// shortened.
    				sender(activity, contacts, onDone, onCancel);
    			}

    			public void onFacebookError(FacebookError e) { onCancel(); }

    			public void onError(DialogError e) { onCancel(); }

    			public void onCancel() {
    				if(onCancel != null)
    					onCancel.run();
    			}
    		});
    	}
    	
    	else {
    		if(onDone != null)
    			onDone.run();
    	}
    	    	
    }
    
    public void send(ArrayList<CalendarContact> contacts)
    {
    	// Finishing every batch closes the page. Passing null for onCancel means a cancelled
    	// dialog simply leaves the page open.
    	sender(this, contacts, new Runnable() {
    		public void run() {
    			close();
    		}
    	}, null);
    }
    
    public void confirmSend(ArrayList<CalendarContact> contacts, Runnable onConfirm)
    {
    	JSONObject emailData = new JSONObject();
    	
    	// Email contacts are only gathered when the config enables them.
    	if(FacebookInviterActivity.includeEmailContacts()) {
	    	for(int i=0; i<contacts.size(); i++) {
				CalendarContact contact = contacts.get(i);
				String email = contact.getPrimaryEmail();
				if(email != null) {
					try {
						// The JSON object is keyed by address, so a repeated email overwrites the
						// earlier entry and is counted once.
						emailData.put(email, contact.getName());
					} catch(JSONException e) {
						e.printStackTrace();
					}
				}				
			}
    	}
    	
    	if(emailData.length() > 0) {

        	HashMap<String,String> params = new HashMap<String,String>();
    		params.put("email_contacts", emailData.toString());
    		MyCalendarActivity.homeRequest("invite_emails", params, null);
    		
    		// The attempt counter grows by the number of distinct addresses sent.
    		invitesAttempted += emailData.length();
    	}
    	
    	// Runs whether or not any emails were sent, so the Facebook step always follows.
    	onConfirm.run();
    }
    
    public void onNoneSelected()
    {
        MyCalendarActivity.getMyCalendar().showAlert(this, MyCalendarActivity.translate(R.string.havent_selected_anyone), MyCalendarActivity.translate(R.string.select_some_contacts), false, null);
    }

    public String getDescription() 
    {
    	return quickMode? MyCalendarActivity.translate(R.string.friends_not_confirmed) : MyCalendarActivity.translate(R.string.facebook_inviter_description);
    }
}
