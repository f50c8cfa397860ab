/*
 * A dialog version of the Facebook inviter, built with the Facebook friend JSON passed to its
 * constructor. The JSON is handed to the list fragment in onCreate, and the fragment lists only
 * contacts with a Facebook uid, sorted by name. send opens one app-request dialog per batch of up
 * to SEND_LIMIT uids taken from the front of the selected list. Each completed dialog records the
 * requests and calls send again on the shortened list, and close runs once the list is empty.
 * Closing marks the Facebook step complete. Stopping the dialog shows the calendar and queues any
 * one-shot onFinish callback for when the main activity resumes.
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookInviterDialog extends InviterDialog<CalendarContact>
{
	/**
	 * Largest number of recipients per Facebook request dialog.
	 */
	public static final int SEND_LIMIT = 50;
	
    //===================== Closing ========================
    
	public void close()
	{
		super.close();
		// Both account-setup updates happen on every close, including the close reached after the
		// last batch is sent.
		MyCalendarActivity.setFacebookStepCompleted(true);
        MyCalendarActivity.getMyCalendar().updateCreateAccountStatus(MyCalendarActivity.CREATE_ACCOUNT_STEP_FBINVITEFINISHED);
	}
	
    public void onStop()
    {
    	super.onStop();
    	MyCalendarActivity.getMyCalendar().showCalendar();
    	   	
    	if(onFinish != null) {
			Runnable toRun = onFinish;
			// The static field is cleared before queuing, so a registered callback is handed over
			// at most once even if onStop runs again.
			onFinish = null;
			MyCalendarActivity.getMyCalendar().runOnResume(toRun);
		}
    }
    
    /**
     * Static and shared by every dialog instance; onFinished sets it and onStop consumes it.
     */
    protected static Runnable onFinish = null;
    public static void onFinished(Runnable toRun)
    {
    	onFinish = toRun;
    }
    
    //===================== Creating ========================
    
    JSONArray fbData = null;
    public FacebookInviterDialog(Activity ownerActivity, JSONArray fb)
    {
        super(ownerActivity);
        // Only stored here; it reaches the fragment in onCreate.
        fbData = fb;
    }
    
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The parent's onCreate fills in the fragment, so the data is attached after it. If the
        // fragment is null the instanceof test fails and nothing is attached.
        if(fragment instanceof FacebookInviterFragment) {
        	((FacebookInviterFragment)fragment).fbData = fbData;
    	}
        
        MyCalendarActivity.getMyCalendar().updateCreateAccountStatus(MyCalendarActivity.CREATE_ACCOUNT_STEP_FBINVITEPAGESHOWN);
    }
    
    public static class FacebookInviterFragment extends InviterFragment<CalendarContact>
    {
    	protected JSONArray fbData = null;
    	
        public Loader<ArrayList<CalendarContact>> onCreateLoader(int id, Bundle args)
        {
        	// Without Facebook data the list falls back to CalendarLoader.
        	return fbData != null? new FacebookInviterLoader(getActivity(), fbData) : new CalendarLoader(getActivity());
        }

	    public void onLoadFinished(Loader<ArrayList<CalendarContact>> loader, ArrayList<CalendarContact> data)
        {
	    	ArrayList<CalendarContact> filteredData = new ArrayList<CalendarContact>();
	    	for(int i=0; i < data.size(); i++) {
	    		CalendarContact contact = data.get(i);
	    		// Unlike the activity version, email-only contacts are dropped, because this
	    		// dialog can only send Facebook requests.
	    		if(contact.fb_uid != null) {
	    			filteredData.add(contact);
	    		}
	    	}
	    	
	    	Collections.sort(filteredData, new Comparator<CalendarContact>() {
            	public int compare(CalendarContact contact1, CalendarContact contact2) {
            		String name1 = contact1.getName();
            		// Null names compare as empty strings, so they sort to the front.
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
    
    public void send(final ArrayList<CalendarContact> contacts)
    {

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
    		params.putBoolean("new_style_message", true);
    		params.putCharSequence("message", MyCalendarActivity.translate(R.string.want_to_add_your_birthday));
    		params.putString("data", data.toString());

    		// subList is a view, so clearing it removes the batch from contacts itself. For
    		// example, 70 selected contacts go out as 50, then 20, and the third call closes the
    		// dialog.
    		List<CalendarContact> splice = contacts.subList(0, Math.min(contacts.size(), SEND_LIMIT));
    		ArrayList<String> uids = new ArrayList<String>();
    		for(int i=0; i<splice.size(); i++) {
    			if(splice.get(i).fb_uid != null)
    				uids.add(splice.get(i).fb_uid);				
    		}
    		splice.clear();

    		params.putString("to", TextUtils.join(",", uids));

    		MyCalendarActivity.getFacebook().dialog(this.getOwnerActivity(), "apprequests", params, new Facebook.DialogListener(){

    			public void onComplete(Bundle values) {  
    				String request = null;
    				ArrayList<String> to_ids = new ArrayList<String>();
    				if(values != null && values.containsKey("request")) {
    					request = values.getString("request");

    					// Recipient uids come back as to[0], to[1] and so on; reading stops at the
    					// first index that is missing.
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

    				// Without a request id or any recipients, the method returns without sending
    				// the next batch or closing.
    				if(request == null || to_ids.size() == 0) {

    					return;
    				}

    				invitesAttempted += to_ids.size();

    				ArrayList<String> request_ids = new ArrayList<String>();
    				for(int i=0; i<to_ids.size(); i++) {
    					// Request ids take the form request_uid and are passed to sentFBRequests
    					// together.
    					request_ids.add(request + "_" + to_ids.get(i));
    					FacebookInviterLoader.sentRequest(to_ids.get(i));
    				}
    				FacebookInviterLoader.saveImportData();
    				MyCalendarActivity.getMyCalendar().sentFBRequests(request_ids);
    				
    				// Sends the next batch from the already shortened list.
    				send(contacts);
    			}

    			// Errors and cancellation take no further action; the dialog stays as it is.
    			public void onFacebookError(FacebookError e) {}

    			public void onError(DialogError e) {}

    			public void onCancel() {}
    		});
    	}
    	
    	else {
    		close();
    	}
    	    	
    }
    
    public void confirmSend(ArrayList<CalendarContact> contacts, Runnable onConfirm)
    {
    	// Nothing has to be checked or sent before the Facebook requests, so the confirmation runs
    	// at once.
    	onConfirm.run();
    }
    
    public void onNoneSelected()
    {
        MyCalendarActivity.getMyCalendar().showAlert(getOwnerActivity(), MyCalendarActivity.translate(R.string.havent_selected_anyone), MyCalendarActivity.translate(R.string.select_some_contacts), false, null);
    }

    public String getDescription() 
    {
    	return MyCalendarActivity.translate(R.string.facebook_inviter_description);
    }
}
