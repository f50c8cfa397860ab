/*
 * Shows birthday contacts from CalendarLoader in a list and lets the user greet a tapped contact
 * by SMS or by a Facebook feed post. onActivityCreated builds a SimpleAdapter over adapterData,
 * registers a change listener and starts loader 0. Each onLoadFinished rebuilds adapterData and
 * the parallel contacts list from the loaded contacts, so a row position maps to a contact. Change
 * notifications and onStart call reload, which restarts the same loader. The listener is
 * registered in onActivityCreated, onStart and the first onLoadFinished, and unregistered in
 * onStop.
 */
package com.syrozo.mycalendarplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarActivity extends SherlockListFragment  implements LoaderManager.LoaderCallbacks<ArrayList<CalendarContact>> {
	// These are the Contacts rows that we will retrieve.
    static final String[] CONTACTS_SUMMARY_PROJECTION = new String[] {
        "name",
        "dateString",
        "picture",
    };

    /**
     * One map per contact, at the same index as in contacts; mAdapter reads this list directly, so
     * changes need notifyDataSetChanged.
     */
    protected ArrayList<HashMap<String, Object>> adapterData;
	
    /**
     * Filled in step with adapterData so getContactAt(position) returns the contact of the tapped
     * row.
     */
    protected ArrayList<CalendarContact> contacts;
    // This is the Adapter being used to display the list's data.
    protected SimpleAdapter mAdapter;
	
    /**
     * Set on the first finished load so that load registers the change listener once more.
     */
    protected boolean contactsLoaded = false;
    protected CalendarLoader.ChangeListener calendarChangeListener;
    /**
     * Holds CalendarLoader.getLastDataChange() as read after each finished load.
     */
    protected long lastDataLoad = 0;
    
    static final int[] CONTACTS_VIEW_TARGET = new int[] {
		android.R.id.text1,
		android.R.id.text2,
		android.R.id.icon
    };
    
    public CalendarActivity() {
		super();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
		
		setEmptyText(MyCalendarActivity.translate(R.string.no_birthdays));
		getListView().setCacheColorHint(0);
		setHasOptionsMenu(true);
		adapterData = new ArrayList<HashMap<String, Object>>();
        contacts = new ArrayList<CalendarContact>();
		// The adapter keeps this list, so clearing and refilling it in onLoadFinished updates the
		// rows.
		mAdapter = new SimpleAdapter(getActivity(), adapterData, R.layout.calendar_list_item, getLayoutFrom(), CONTACTS_VIEW_TARGET);
		
		// Returning true marks the view as bound; false lets SimpleAdapter apply its default
		// binding.
		mAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data,
					String textRepresentation) {
				boolean result = true;
				if (view instanceof TextView) {
					((TextView) view).setText(textRepresentation);
				} else if (view instanceof ImageView) {
					ImageView iv = (ImageView) view;
					// ImageLoaderView receives the raw picture value whatever its type.
					if (iv instanceof ImageLoaderView) {
						((ImageLoaderView) iv).setImage(data);
					} else {
						// A contact without a picture gets the blank profile image.
						if (data == null) {
							iv.setImageResource(R.drawable.profile_blank);
						} else if (data instanceof Bitmap) {
							iv.setImageBitmap((Bitmap) data);
						} else if (data instanceof Integer) {
							iv.setImageResource(((Integer)data).intValue());
						} else if (data instanceof Drawable) {
							iv.setImageDrawable((Drawable) data);
						} else if (data instanceof Uri) {
							iv.setImageURI((Uri) data);
						} else {
							result = false;
						}
					}
				} else {
					result = false;
				}
				return result;
			}
			
		});

		setListAdapter(mAdapter);
		// Shows the progress indicator until the first load finishes.
		setListShown(false);

        // We will also create the loader and register the data is changed callback method.  For now we
        // will show a loading indicator.
        calendarChangeListener = new CalendarLoader.ChangeListener() {
			@Override
			public void onChange(ArrayList<CalendarContact> data) {
				// push this onto the UI thread.  we want to use runOnUiThread first to trigger a loader,
				// otherwise we will not be on the UI thread and changing UI elements could lead to errors.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						reload();	
					}
				});
			}
        };
        CalendarLoader.registerChangeListener(calendarChangeListener);
        // Id 0 is the same id reload restarts.
        getLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		CalendarLoader.registerChangeListener(calendarChangeListener);
		// Reloads on return to the fragment unless a load is already running, so a running load is
		// not restarted.
		if (!getLoaderManager().hasRunningLoaders() ) {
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
		// onStart registers it again.
		CalendarLoader.unregisterChangeListener(calendarChangeListener);
	}
	
	public void reload() {
		// The list is only hidden while resumed; restartLoader runs either way and onLoadFinished
		// shows the list again.
		if (isResumed()) {
			setListShown(false);
		}
		getLoaderManager().restartLoader(0, null, this);
	}
	

	public CalendarContact getContactAt(int position) {
		// Throws if position is outside the loaded list.
		return contacts.get(position);
	}
	
	public static void promptContactInteraction(final Activity activity, final CalendarContact contact) {
		// A null contact shows no prompt.
		if (contact == null) {
			return;
		}
		String title = String.format(MyCalendarActivity.translate(R.string.talk_to), contact.getName());
		String msg = String.format(MyCalendarActivity.translate(R.string.wish_happy_birthday), contact.getName());
		// The first Runnable is bound to the "send SMS" label and the second to "post to wall", in
		// the same order as the labels.
		MyCalendarActivity.getMyCalendar().showAlert(null, title, msg, true, new Runnable() {
					public void run() {
						promptSendSMS(activity, contact);
					}
				}, new Runnable() {
					public void run() {
						postToWall(activity, contact);
					}					
				}, 
				MyCalendarActivity.translate(R.string.send_sms), MyCalendarActivity.translate(R.string.post_to_wall), true);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		promptContactInteraction(getActivity(), getContactAt(position) );
	}
    
	protected static void promptSendSMS(final Activity activity, final CalendarContact contact) {
		// One-slot holder so the picker's cancel callback, written before the dialog exists, can
		// dismiss it.
		final ArrayList<AlertDialog> dialogHolder = new ArrayList<AlertDialog>();
    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	builder.setCancelable(false);
    	builder.setTitle(R.string.send_sms);
    	builder.setInverseBackgroundForced(true);    	
    	builder.setNegativeButton(R.string.cancel, null);
    	View view = activity.getLayoutInflater().inflate(R.layout.sms_sender, null);
    	
    	
    	TextView to = (TextView) view.findViewById(R.id.sms_target);
    	to.setText(MyCalendarActivity.translate(R.string.to)+": "+contact.getName());
    	  	
    	// The greeting uses the first name when present, else the full name.
    	String name = contact.getFirstName();
    	if (name == null) {
    		name = contact.getName();
    	} 
    	
    	final Button setPhoneButton = (Button) view.findViewById(R.id.sms_choose_target);
    	// The pick button is shown only when the contact has no SMS number.
    	if (contact.getSMSPhoneNumber() != null) {
    		setPhoneButton.setVisibility(View.GONE);
    	} else {
    		setPhoneButton.setVisibility(View.VISIBLE);
    	}
    	
    	// Holds at most one number picked for this dialog; it is cleared before each add.
    	final ArrayList<String> savePhoneNumbers = new ArrayList<String>();
    	setPhoneButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ContactsPicker.show(activity, new ContactsActivity.ContactsActivityFragment.OnPhoneNumberSelectedListener() {
							
							@Override
							public void onPhoneNumberSelected(String phoneNumber) {
								savePhoneNumbers.clear();
								savePhoneNumbers.add(phoneNumber);
								setPhoneButton.setVisibility(View.GONE);
								
							}
						}, new Runnable() {
							public void run() {
								// If the picker closes with nothing picked there is no number to
								// send to, so the whole SMS dialog is closed.
								if (savePhoneNumbers.size() == 0) {
									// cancelled
									activity.runOnUiThread(new Runnable() {
										public void run() {
											dialogHolder.get(0).dismiss();											
										}
									});
								}
							}
						});
					}
				});
			}
		});
    	
    	final EditText customText = (EditText) view.findViewById(R.id.sms_custom_message);
    	customText.setVisibility(View.GONE);

    	final Spinner spinner = (Spinner) view.findViewById(R.id.spinner_messagees);
    	// The last entry is "custom"; code finds it as messageOptions.length-1, so new preset
    	// greetings must go before it.
    	final String[] messageOptions = new String[] { 
			String.format(MyCalendarActivity.translate(R.string.happy_birthday_name), name),
			MyCalendarActivity.translate(R.string.custom)
    	};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
				android.R.layout.simple_spinner_item, messageOptions);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					final int position, long id) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Choosing custom clears and shows the text field; any other choice clears
						// it, hides the keyboard and hides the field.
						if (position == messageOptions.length-1) {
							// last option, show custom text
							customText.setText("");
							customText.setVisibility(View.VISIBLE);
							customText.requestFocus();
						} else {
							customText.setText("");
							customText.clearFocus();
							InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
							mgr.hideSoftInputFromWindow(customText.getWindowToken(), 0);
							customText.setVisibility(View.GONE);
						}
					}
				});
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
    	builder.setView(view);
    	
    	builder.setPositiveButton(R.string.send_sms, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A picked number overrides the stored one; with neither, nothing is sent.
				String phone = contact.getSMSPhoneNumber();
				if (savePhoneNumbers.size() > 0 ) {
					phone = savePhoneNumbers.get(0);
				}
				if (phone != null) {				
					String message = null;
					
					// Index 0 sends the formatted greeting, index 1 the typed text; text that is
					// empty after trim is not sent.
					int index = spinner.getSelectedItemPosition();
					if (index == messageOptions.length-1) {
						// custom
						message = customText.getEditableText().toString();
					} else  {
						message = messageOptions[index];
					}
					if (message != null) {
						message = message.trim();
						if (message.length() > 0) {
							SMSSender.sendSMSActivity(activity,  phone, message);
							// Picked numbers are added to the contact and saved only after a send,
							// so a cancelled dialog stores nothing.
							if (savePhoneNumbers.size() > 0) {
								for (int i=0; i<savePhoneNumbers.size(); i++) {
									contact.addPhoneNumber(savePhoneNumbers.get(i));
								}
								CalendarLoader.save(activity);
							}
						}
					}
				}				
			}
		});
    	
    	final AlertDialog alert = builder.create();
    	// Filled before show so the picker's cancel callback can find the dialog.
    	dialogHolder.add(alert);
    	alert.show();
    	// Without a stored number the picker opens right away, as if the button were pressed.
    	if (contact.getSMSPhoneNumber() == null) {
    		setPhoneButton.performClick();
    	}
    }
	
	
	protected static void postToWall(final Activity activity, final CalendarContact contact) {
		Bundle params = new Bundle();
		// Without a Facebook uid no "to" target is set on the feed dialog.
		if (contact.fb_uid != null) {
			params.putString("to", contact.fb_uid);
		}
		String name = contact.getName();
		if (contact.getFirstName() != null) {
			name = contact.getFirstName();
		}
		String link = MyCalendarActivity.getHomeUrl() + "?src=android";
		String img = MyCalendarActivity.getHomeUrl() + "/img/happybirthday.gif";
		JSONObject actions = new JSONObject();
		// A JSONException is ignored, so the actions object may be incomplete.
		try {
			actions.put("name", MyCalendarActivity.translate(R.string.go));
			actions.put("link", link);
		} catch (JSONException e1) {
		}
		params.putString("actions", actions.toString());
		params.putString("link", link);
		params.putString("caption", String.format(MyCalendarActivity.translate(R.string.happy_birthday_name), name));
		params.putString("picture", img);
		// All dialog callbacks are empty, so the post's outcome is not handled.
		MyCalendarActivity.getFacebook().dialog(activity,
				"feed", params,				
				new Facebook.DialogListener() {
			
			@Override
			public void onFacebookError(FacebookError e) {
			}
			
			@Override
			public void onError(DialogError e) {
			}
			
			@Override
			public void onComplete(Bundle values) {
			}
			
			@Override
			public void onCancel() {

			}
		});
	}
	
	// begin Loader implementation
	
	@Override
	public Loader<ArrayList<CalendarContact>> onCreateLoader(int id, Bundle args) {
		// The application context is passed, not the activity.
		return CalendarLoader.getLoader(getActivity().getApplicationContext());
	}

	/**
	 * Supplies both the adapter's "from" keys and the fields read from each contact.
	 */
	public String[] getLayoutFrom() {
		return CONTACTS_SUMMARY_PROJECTION;
	}
	
	@Override
	public void onLoadFinished(Loader<ArrayList<CalendarContact>> loader, ArrayList<CalendarContact> data) {
		// Both lists are cleared together so their indexes stay aligned.
		adapterData.clear();
		contacts.clear();

		for (int i=0; i<data.size(); i++) {
			CalendarContact contact = data.get(i);
			contacts.add(contact);
			HashMap<String, Object> map = new HashMap<String, Object>();
			// Each row maps every projection key to the contact's value, for example "name" to
			// contact.getValue("name").
			for (int j=0; j<getLayoutFrom().length; j++) {
				String field = getLayoutFrom()[j];				
				Object value = contact.getValue(field);
				map.put(field, value);
			}
			adapterData.add(map);			
		}
		lastDataLoad = CalendarLoader.getLastDataChange();
		
		mAdapter.notifyDataSetChanged();
		// Animated show when resumed, otherwise shown without animation.
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
		if (!contactsLoaded) {
			contactsLoaded = true;
			CalendarLoader.registerChangeListener(calendarChangeListener);
		}		
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<CalendarContact>> loader) {
		// Emptying both lists drops references to the old loader data.
		adapterData.clear();
		contacts.clear();
		mAdapter.notifyDataSetChanged();
	}
}
