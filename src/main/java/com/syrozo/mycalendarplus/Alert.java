/*
 * Keeps the app's pending alerts (contact requests, birthday import requests and Facebook invites)
 * in a list mirrored by a hash keyed on a prefixed id, so an alert arriving again replaces the
 * earlier one in place. Alerts come from the local "alerts" file through load and from the home
 * server and Facebook apprequests call started by check. Each add or remove refreshes the alerts
 * tab label and badge on the UI thread, and save writes the non-Facebook alerts back to the file.
 * Callers register LoadListeners through onLoad; dataLoaded stamps the load time and drains them
 * when the home server answers. accept and ignore act on one alert and then remove it.
 */
package com.syrozo.mycalendarplus;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.DatePicker;

import com.actionbarsherlock.app.ActionBar;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Alert {
	/**
	 * Keys accepted by getString; any other key makes it return null.
	 */
	static public final String ID = "alertId";
	static public final String TITLE = "alertTitle";
	static public final String MESSAGE = "alertMessage";
	/**
	 * Prefixes getId puts before each source's own id so ids from different sources cannot
	 * collide, e.g. import id 42 becomes ir_42.
	 */
	static public final String ID_PREFIX_CONTACT = "co_";
	static public final String ID_PREFIX_IMPORT_REQUEST = "ir_";
	static public final String ID_PREFIX_FACEBOOK_APPREQUEST = "fb_";
	static public final String ID_PREFIX_CUSTOM = "cu_";

	static public final String FILE = "alerts";	
	/**
	 * Id-to-alert index kept in step with the list; add and remove update both, while the list
	 * holds display order.
	 */
	static protected HashMap<String,Alert> alertHash = new HashMap<String,Alert>();
	static protected ArrayList<Alert> alerts = new ArrayList<Alert>();
	/**
	 * Listeners waiting for the next home server answer; dataLoaded empties this queue.
	 */
	static protected ArrayList<LoadListener> loadListeners = new ArrayList<LoadListener>();
	/**
	 * Milliseconds of the last home server answer, success or error; zero means no answer yet,
	 * which isLoaded reads as not loaded.
	 */
	static protected long lastServerLoad = 0;
	static protected boolean initialized = false;
	/**
	 * True from the start of check until its home request answers, so reCheck does not start a
	 * second request meanwhile.
	 */
	static protected boolean isChecking = false;
	/**
	 * Used by reCheck: once the server answers, asks the active alerts screen, if one exists, to
	 * reload on its own UI thread.
	 */
	static protected LoadListener reCheckListener = new LoadListener() {
		public void onLoad(ArrayList<Alert> alerts) {
			final AlertsActivity alertInstance = AlertsActivity.getActiveInstance();
			if (alertInstance != null) {
				alertInstance.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						alertInstance.reload(false);
					}
				});
			}
		}
	};

	protected String id = null;
	protected CalendarContact contactRequest = null;
	protected String importFromId = null, importFromName = null, importFromPhoneHash = null;
	protected String fb_request_id = null;
	protected JSONObject fb_request = null;
	
	/**
	 * An alert whose id is already stored takes the old one's list position, so refreshes neither
	 * duplicate nor reorder; new ids go to the end. Example: list [a, b, c] plus a new b2 with b's
	 * id gives [a, b2, c].
	 */
	static public void add(Alert alert) {
		if (alertHash.containsKey(alert.getId())) {
			int idx = alerts.indexOf(alertHash.get(alert.getId()));
			alerts.remove(idx);
			alerts.add(idx,alert);
		}
		else alerts.add(alert);
		alertHash.put(alert.getId(), alert);
		updateTab();
	}
	
	/**
	 * Looks the stored alert up by id, so a different instance with the same id removes the stored
	 * one; an unknown id changes nothing but still refreshes the tab and the open screen.
	 */
	static public void remove(final Alert alert) {
		if (alertHash.containsKey(alert.getId())) {
			alerts.remove(alertHash.get(alert.getId()));
			alertHash.remove(alert.getId());
		}
		updateTab();

		final AlertsActivity alertsInstance = AlertsActivity.getActiveInstance();
		if (alertsInstance != null) {
			alertsInstance.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					alertsInstance.removeAlert(alert);
				}
			});
		}
	}

	/**
	 * Only saveable alerts are written, so Facebook invites are left out of the file and come back
	 * only from the next apprequests call.
	 */
	static public void save() {
		JSONArray list = new JSONArray();
		for (int i=0; i<alerts.size(); i++) {
			Alert alert = alerts.get(i);
			if (alert.saveable()) list.put(alert.toJSON());
		}
		MyCalendarActivity.getMyCalendar().setFileContents(FILE, list.toString());
	}
	
	/**
	 * If the whole file fails to parse, the error is printed and the current list is kept; entries
	 * that are not objects or fail isValid are skipped.
	 */
	static public void load() {
		// read file contents
		String fileContents = MyCalendarActivity.getMyCalendar().getFileContents(FILE);
		
		if (fileContents != null) {
			JSONArray list = null;
			try {
				list = new JSONArray(fileContents);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// load from json if no error
			if (list != null) {
				for (int i=0; i<list.length(); i++) {
					JSONObject json = list.optJSONObject(i);
					if (json != null) {
						Alert alert = createFromJSON(json);
						if (alert != null) add(alert);
					}
				}
			}
		}
	}

	static public void onLoad(LoadListener onload) {
		onLoad(onload,false);
	}
	
	/**
	 * Without reCheck an already loaded list is handed to the listener at once on the caller's
	 * thread. Otherwise the listener is queued for dataLoaded, and a check starts when nothing has
	 * loaded yet or when a re-check is asked while no check is running.
	 */
	static public void onLoad(LoadListener onload,boolean reCheck) {
		if (isLoaded() && !reCheck) onload.onLoad(alerts);
		else {
			loadListeners.add(onload);
			if (!isLoaded() || (reCheck && !isChecking)) check();
		}
	}
	
	static public void removeLoadListener(LoadListener toremove) {
		if (loadListeners != null) loadListeners.remove(toremove);
	}
	
	static public boolean isLoaded() {
		return lastServerLoad > 0;
	}
	
	/**
	 * Runs load then check only on the first call, returning true then and false afterwards.
	 * Loading the file first lets cached alerts show before the server answers, and server alerts
	 * then replace them by id.
	 */
	static protected boolean init() {
		// Initialize alerts
		boolean firstInit = true;
		if (!initialized) {
			initialized = true;
			load();
			check();
		}
		else firstInit = false;
		return firstInit;
	}

	static public void reCheck() {
		onLoad(reCheckListener, true);
	}
	
	/**
	 * Nothing is requested without a mobile user id, so queued listeners keep waiting and isLoaded
	 * stays false. Otherwise starts a notification poll, the home "accepted" request and, with a
	 * Facebook session, the apprequests call; only the home request ends in dataLoaded, so
	 * listeners never wait for Facebook.
	 */
	static public void check() {
		if (MyCalendarActivity.getMobileUserId() != null) {
			isChecking = true;
			
			// Poll for any new pushed notifications
			NotificationUpdater.PollingNotifications.poll(MyCalendarActivity.getContext());
			
			// Request pending contact requests asynchronously
			MyCalendarActivity.homeRequest("accepted", null, new AsyncHTTP.HttpListener() {
				public void onSuccess(String response) {
					// A body that fails to parse is treated as carrying no requests, but the flag
					// is still cleared and listeners are still told below.
					JSONObject json = null;
					try {
						json = new JSONObject(response);
					} catch (JSONException e) {
					}
					if (json != null) {
						// Process pending special contact requests
						JSONObject unprocessedv2 = json.optJSONObject("unprocessed_v2");
						// Every key is recorded even when its entry is not an object or yields no
						// alert, so the server is told all received keys were processed.
						ArrayList<String> p2ids = new ArrayList<String>();
						if (unprocessedv2 != null) {
							for(Iterator<String> iter = unprocessedv2.keys(); iter.hasNext();) {
								String entry_id = iter.next();
								p2ids.add(entry_id);
								JSONObject entry = unprocessedv2.optJSONObject(entry_id);
								if (entry != null) {
									Alert alert = createFromContactRequestEntry(entry);
									if (alert != null) Alert.add(alert);
								}
							}
						}
						
						// Process any pending import requests
						JSONObject import_requests = json.optJSONObject("import_requests");
						ArrayList<String> irids = new ArrayList<String>();
						if (import_requests != null) {
							for(Iterator<String> iter = import_requests.keys(); iter.hasNext();) {
								String entry_id = iter.next();
								irids.add(entry_id);
								JSONObject entry = import_requests.optJSONObject(entry_id);
								if (entry != null) {
									Alert alert = createFromImportRequest(entry);
									if (alert != null) Alert.add(alert);
								}
							}
						}
	
						// Process any pending email import requests
						JSONObject email_import_requests = json.optJSONObject("email_import_requests");
						// Email imports use the same builder as import requests, so they get ir_
						// ids as well.
						ArrayList<String> eirids = new ArrayList<String>();
						if (email_import_requests != null) {
							for(Iterator<String> iter = email_import_requests.keys(); iter.hasNext();) {
								String entry_id = iter.next();
								eirids.add(entry_id);
								JSONObject entry = email_import_requests.optJSONObject(entry_id);
								if (entry != null) {
									Alert alert = createFromImportRequest(entry);
									if (alert != null) Alert.add(alert);
								}
							}
						}
						
						// If any requests were processed sync to server
						if (p2ids.size() > 0 || irids.size() > 0 || eirids.size() > 0) { 
							Alert.save();
							
							HashMap<String, String> params = new HashMap<String, String>();
							if (p2ids.size() > 0) params.put("p2", TextUtils.join(",", p2ids));
							if (irids.size() > 0) params.put("ir", TextUtils.join(",", irids));
							if (eirids.size() > 0) params.put("eir", TextUtils.join(",", eirids));
							MyCalendarActivity.homeRequest("processed", params, null);
						}
					}
					isChecking = false;
					dataLoaded();
				}
				
				// Errors end the check the same way as success, so listeners are never left
				// waiting on a failed request.
				public void onError() {
					isChecking = false;
					dataLoaded();
				}
			});
			
			// Load facebook app requests
			if (MyCalendarActivity.hasFBSession()) {
				Bundle params = new Bundle();
				MyCalendarActivity.getFacebookRunner().request("/me/apprequests", params, new AsyncFacebookRunner.RequestListener() {
					public void onComplete(String response, Object state) {
						JSONObject json = null;
						try {
							json = new JSONObject(response);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (json != null) {
							JSONArray data = json.optJSONArray("data");
							if (data != null) {
								for (int i=0; i<data.length(); i++) {
									// Entries that are not invites yield null and are skipped.
									Alert alert = createFromFBAppRequest(data.optJSONObject(i));
									if (alert != null) add(alert);
								}
							}
						}
					}
					// Facebook errors are ignored and have no effect on load listeners.
					public void onIOException(IOException e, Object state) {}
					public void onFileNotFoundException(FileNotFoundException e, Object state) {}
					public void onMalformedURLException(MalformedURLException e, Object state) {}
					public void onFacebookError(FacebookError e, Object state) {}
				});
			}
		}
	}
	
	/**
	 * Label is the translated alerts name plus a count in parentheses only when the list is not
	 * empty, e.g. three alerts add " (3)"; an empty list clears the badge with null. The text is
	 * built before posting to the UI thread.
	 */
	static protected void updateTab() {
		if (MyCalendarActivity.getMyCalendar() != null) {
			String after = "";
			if (alerts.size() > 0) after += " ("+String.valueOf(alerts.size())+")";
			final String tabText = MyCalendarActivity.translate(R.string.alerts) + after;
			
			MyCalendarActivity.getMyCalendar().runOnUiThread(new Runnable() {
				public void run() {
					ActionBar.Tab tab = MyCalendarActivity.getMyCalendar().getTab("alerts");
					if (tab != null) tab.setText(tabText);

					if (alerts.size() > 0) MyCalendarActivity.getMyCalendar().setTabBadge("alerts", String.valueOf(alerts.size()));
					else MyCalendarActivity.getMyCalendar().setTabBadge("alerts", null);
				}
			});
		}
	}
	
	/**
	 * The timestamp is set first, so isLoaded is already true inside the callbacks. Listeners are
	 * taken from the front before being called, so each queued one runs once per answer, in
	 * registration order.
	 */
	static protected void dataLoaded() {
		lastServerLoad = new Date().getTime();
		while (loadListeners.size() > 0) {
			LoadListener listener = loadListeners.remove(0);
			listener.onLoad(alerts);
		}
	}
	
	/**
	 * The name prefers a local contact found by phone hash, then the name sent, then the
	 * translated "your friend" text. Always returns an alert, even when the entry has no id.
	 */
	static public Alert createFromImportRequest(JSONObject entry) {
		Alert alert = new Alert();
		alert.importFromId = entry.optString("id", null);
		alert.importFromName = entry.optString("name", null);
		alert.importFromPhoneHash = entry.optString("phone_hash", null);
		if (alert.importFromPhoneHash != null && alert.importFromPhoneHash.length() > 0) {
			String contactName = MyCalendarActivity.getNameFromPhoneHash(alert.importFromPhoneHash);
			if (contactName != null) {
				alert.importFromName = contactName;
			}
		}
		if (alert.importFromName == null || alert.importFromName.length() == 0) alert.importFromName = MyCalendarActivity.translate(R.string.your_friend);
		return alert;
	}
	
	/**
	 * Returns null when CalendarContact cannot build a contact from the entry.
	 */
	static public Alert createFromContactRequestEntry(JSONObject entry) {
		CalendarContact contact = CalendarContact.createFromRequestEntry(entry);
		Alert alert;
		
		if (contact != null) {
			alert = new Alert();
			alert.contactRequest = contact;
		}
		else alert = null;
		
		return alert;
	}

	/**
	 * Only invites become alerts: the entry needs an id and a "data" string that parses as JSON
	 * with type "invite"; everything else yields null.
	 */
	static public Alert createFromFBAppRequest(JSONObject entry) {
		Alert alert = null;
		if (entry != null) {
			String req_id = entry.optString("id",null);
			if (req_id != null) {
				String req_data = entry.optString("data", null);
				String req_type = null;
				if (req_data != null) {
					JSONObject req_data_json = null;
					try {
						req_data_json = new JSONObject(req_data);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (req_data_json != null) req_type = req_data_json.optString("type", null);
				}
	
				// Check if invite request
				if (req_type != null && req_type.equals("invite")) {
					alert = new Alert();
					alert.fb_request_id = req_id;
					alert.fb_request = entry;
				}
			}
		}
		return alert;
	}
	
	/**
	 * Reads back what toJSON wrote and returns null unless isValid holds, which drops entries with
	 * no usable source.
	 */
	static public Alert createFromJSON(JSONObject json) {
		if (json != null) {
			Alert alert = new Alert();
			alert.id = json.optString("id");
			JSONObject contactRequest = json.optJSONObject("contactRequest");
			if (contactRequest != null) {
				CalendarContact contact = CalendarContact.createFromJSON(contactRequest);
				if (contact != null) alert.contactRequest = contact;
			}
			alert.importFromId = json.optString("importFromId", null);
			alert.importFromName = json.optString("importFromName", null);
			alert.importFromPhoneHash = json.optString("importFromPhoneHash", null);
			alert.fb_request_id = json.optString("fb_request_id", null);
			alert.fb_request = json.optJSONObject("fb_request");
			
			if (alert.isValid()) return alert;
		}
		return null;
	}
	
	public Alert() {
	}
	
	/**
	 * putOpt leaves out null values, so absent fields are simply missing, and createFromJSON reads
	 * them back as null through its null defaults.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.putOpt("id", getId());
		} catch (JSONException e) {
		}
		if (contactRequest != null) {
			try {
				json.putOpt("contactRequest", contactRequest.toJSON());
			} catch (JSONException e) {
			}
		}
		try {
			json.putOpt("importFromId", importFromId);
		} catch (JSONException e) {
		}
		try {
			json.putOpt("importFromName", importFromName);
		} catch (JSONException e) {
		}
		try {
			json.putOpt("importFromPhoneHash", importFromPhoneHash);
		} catch (JSONException e) {
		}
		try {
			json.putOpt("fb_request_id", fb_request_id);
		} catch (JSONException e) {
		}
		try {
			json.putOpt("fb_request", fb_request);
		} catch (JSONException e) {
		}
		return json;
	}
	
	/**
	 * Needs an id plus at least one source; a Facebook alert needs both the request id and the
	 * request object.
	 */
	public boolean isValid() {
		boolean valid = false;
		
		if (getId() != null) {
			if (contactRequest != null) valid = true;
			else if (importFromId != null) valid = true;
			else if (fb_request_id != null && fb_request != null) valid = true;
		}
		
		return valid;
	}

	public boolean saveable() {
		return fb_request_id == null;
	}
	
	/**
	 * Computed on first use and cached; the first source set among contact, import and Facebook
	 * decides the prefix. While none is set it stays null and is tried again on the next call.
	 */
	public String getId() {
		if (id == null) {
			if (contactRequest != null && contactRequest.getId() != null) id = ID_PREFIX_CONTACT+contactRequest.getId();
			else if (importFromId != null) id = ID_PREFIX_IMPORT_REQUEST+importFromId;
			else if (fb_request_id != null) id = ID_PREFIX_FACEBOOK_APPREQUEST+fb_request_id;
		}
		return id;
	}
	
	public String getString(String field) {
		return field.equals(TITLE)?getTitle():field.equals(MESSAGE)?getMessage():field.equals(ID)?getId():null;
	}
	
	/**
	 * Order: contact name, import name, then the Facebook sender's name, then the application's
	 * name; empty string when none is found.
	 */
	public String getTitle() {
		String title = "";
		if (contactRequest != null && contactRequest.getName() != null) title = contactRequest.getName();
		else if (importFromName != null) title = importFromName;
		else if (fb_request != null) {
			JSONObject from = fb_request.optJSONObject("from");
			if (from != null) {
				title = from.optString("name", null);
				if (title != null) return title;
			}
			JSONObject application = fb_request.optJSONObject("application");
			if (application != null) {
				title = application.optString("name", null);
				if (title != null) return title;
			}
			title = "";
		}
		return title;
	}

	/**
	 * Contact and import alerts use fixed translated texts; Facebook invites use their own
	 * message, or empty when it is absent.
	 */
	public String getMessage() {
		String message = "";
		if (contactRequest != null) message = MyCalendarActivity.translate(R.string.added_my_birthday);
		else if (importFromId != null) message = MyCalendarActivity.translate(R.string.want_to_add_birthday);
		else if (fb_request != null) {
			message = fb_request.optString("message", null);
			if (message != null) return message;
			message = "";
		}
		return message;
	}
	
	public boolean accept() { return accept(true); }
	/**
	 * Returns true only when the alert is handled at once: contact requests are added to the
	 * calendar, saved and removed, and Facebook invites are processed, deleted remotely and
	 * removed. Import requests first ask the owner for a birthday and remove the alert only after
	 * the server confirms, so they return false.
	 */
	public boolean accept(final boolean save) {
		boolean handled = true;
		if (contactRequest != null) {
			ArrayList<CalendarContact> contacts = new ArrayList<CalendarContact>();
			contacts.add(contactRequest);
			CalendarLoader.addContacts(MyCalendarActivity.getMyCalendar(), contacts);
			CalendarLoader.save(MyCalendarActivity.getMyCalendar());
			remove(this);
			if (save) save();
		}
		else if (importFromId != null) {
			MyCalendarActivity.getMyCalendar().promptOwnerBirthday(true, new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// Make server call to import_response
					HashMap<String,String> params = new HashMap<String,String>();
					params.put("from_id", String.valueOf(importFromId));
					// DatePicker months start at zero and Calendar.JANUARY is zero, so this sends
					// 1 to 12, e.g. March (2) sends 3.
					params.put("birth_month", String.valueOf(monthOfYear + 1 + Calendar.JANUARY));
					params.put("birth_day", String.valueOf(dayOfMonth));
					params.put("birth_year", String.valueOf(year));
					MyCalendarActivity.homeRequest("import_response", params, new AsyncHTTP.HttpListener() {
						public void onSuccess(String response) {
							JSONObject json = null;
							try {
								json = new JSONObject(response);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// The alert stays in place unless the server answers with success
							// true; any other answer shows a try-later message.
							if (json != null && json.optBoolean("success",false)) {
								remove(Alert.this);
								if (save) save();
							}
							else MyCalendarActivity.getMyCalendar().showAlert(null, MyCalendarActivity.translate(R.string.error), MyCalendarActivity.translate(R.string.problem_try_later));
						}
						public void onError() {
							MyCalendarActivity.getMyCalendar().showAlert(null, MyCalendarActivity.translate(R.string.connection_error), MyCalendarActivity.translate(R.string.connect_to_internet));
						}
					});
					
				}
			}, null);
			handled = false;
		}
		else if (fb_request_id != null) {
			// Process the accepted request
			MyCalendarActivity.getMyCalendar().processFBRequest(fb_request_id, true);
			
			// Delete the request
			deleteFBAppRequest();
			
			// Remove the alert
			remove(this);
		}
		else handled = false;
		return handled;
	}

	public boolean ignore() { return ignore(true); }
	/**
	 * Acts only after the user confirms the dialog, so it returns false at once. On confirm a
	 * Facebook invite is reported as declined and deleted remotely, and any alert is removed and,
	 * if asked, saved.
	 */
	public boolean ignore(final boolean save) {
		MyCalendarActivity.getMyCalendar().showAlert(null, MyCalendarActivity.translate(R.string.ignore),MyCalendarActivity.translate(R.string.are_you_sure), true, new Runnable() {
			public void run() {
				if (fb_request_id != null) {
					// Process the ignored request
					MyCalendarActivity.getMyCalendar().processFBRequest(fb_request_id, false);
					
					// Delete the request
					deleteFBAppRequest();
				}

				// Remove the alert
				remove(Alert.this);
				
				if (save) save();
			}
		});
		return false;
	}
	
	/**
	 * Sends a delete for the request's path through the "method" parameter; the answer and all
	 * errors are ignored.
	 */
	protected void deleteFBAppRequest() {
		Bundle params = new Bundle();
		params.putString("method", "delete");
		MyCalendarActivity.getFacebookRunner().request("/"+fb_request_id, params, new AsyncFacebookRunner.RequestListener() {
			public void onComplete(String response, Object state) {}
			public void onIOException(IOException e, Object state) {}
			public void onFileNotFoundException(FileNotFoundException e, Object state) {}
			public void onMalformedURLException(MalformedURLException e, Object state) {}
			public void onFacebookError(FacebookError e, Object state) {}
		});
	}

	/**
	 * Receives the shared alert list once loading is done, either at once or from dataLoaded.
	 */
	static public abstract class LoadListener {
		public abstract void onLoad(ArrayList<Alert> alerts);
	}
}
