/*
 * Keeps one process-wide, date-sorted list of calendar contacts plus an id index, both held in
 * static fields shared by every loader instance. load reads the list once from the app's private
 * files, merging the current JSON array file with entries from an older JSON object file, and
 * later calls return the cached list. addContacts and removeContacts change the list and the index
 * together, notify registered listeners, and by default pass the change on to MyCalendarActivity
 * for server sync; save writes the list back. The AsyncTaskLoader methods expose the same cached
 * list to Android's loader framework.
 */
package com.syrozo.mycalendarplus;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarLoader extends AsyncTaskLoader<ArrayList<CalendarContact>> {
	final public static String FILE = "contacts";
	final public static String FILE_DEPRECATED = "birthdays";
	
	/**
	 * Next number used for generated "cu_" ids; processAddedContact raises it past every custom id
	 * it sees, so a contact loaded with custom id 7 makes the next new id "cu_8".
	 */
	protected static int customIdCounter = 0;
	/**
	 * Epoch milliseconds of the last dataChanged call; stays 0 until the list is first loaded.
	 */
	protected static long lastDataChange = 0;
	public static long getLastDataChange() { return lastDataChange; }
	
	protected static ArrayList<ChangeListener> changeListeners = null;
	public static void registerChangeListener(ChangeListener l) {
		if (changeListeners == null) {
			changeListeners = new ArrayList<ChangeListener>();
		}
		// A listener registered twice is kept once, so it is notified once per change.
		if (!changeListeners.contains(l)) {
			changeListeners.add(l);
		}
	} 
	public static void unregisterChangeListener(ChangeListener l) {
		if (changeListeners != null) {
			changeListeners.remove(l);
		}
	} 
	
	public static CalendarContact getCalendarContact(String contactId) {
		return _dataHash != null ? _dataHash.get(contactId) : null;
	}
	
	/**
	 * Listeners get the shared list itself, and an exception from one listener is printed and
	 * skipped so the rest are still notified.
	 */
	protected static void dataChanged() {
		//call data change listener if they are registered.
		lastDataChange = (new Date()).getTime();
		if (changeListeners != null) {
			for (int i=0; i < changeListeners.size(); i++) {
				try {
					changeListeners.get(i).onChange(_data);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Indexes c by id and returns the contact it replaced under that id, or null; contacts with a
	 * null id are left out of the index.
	 */
	protected static CalendarContact processAddedContact(CalendarContact c) {
		if (c.isCustomId()) {
			//we have to mark all our existing custom ids to be unusable so we don't create dupes.
			int cId = c.getCustomId();
			if (cId >= customIdCounter) {
				customIdCounter = cId+1;
			}
		}
		if (_dataHash == null) {
			_dataHash = new HashMap<String,CalendarContact>();	
		}
		CalendarContact existing = null;
		String id = c.getId();
		if (id != null) {
			existing = _dataHash.get(id);
			_dataHash.put(id, c);
		}
		return existing;
	}
	/**
	 * Drops the indexed contact with c's id and returns it, so callers can remove that exact
	 * object from the list even when c is a different instance; returns null when the id is null
	 * or unknown.
	 */
	protected static CalendarContact processRemovedContact(CalendarContact c) {
		CalendarContact existing = null;
		if (_dataHash == null) {
			_dataHash = new HashMap<String,CalendarContact>();	
		}
		String id = c.getId();
		if (id != null) {
			existing = _dataHash.get(id);
			if (existing != null) {
				_dataHash.remove(id);
			}
		}
		return existing;
	}
	
	/**
	 * Returns a copy, so callers can change it without touching the shared cached list.
	 */
	public static ArrayList<CalendarContact> getAll(Context context) {
		return new ArrayList<CalendarContact>(load(context));
	}
	public static ArrayList<CalendarContact> load(Context context) {
		// Only the first call reads files; the result stays cached in _data and is replaced
		// afterwards only through deliverResult.
		if (_data == null) {
			ArrayList<CalendarContact> newData = new ArrayList<CalendarContact>();
			File dFile = context.getApplicationContext().getFileStreamPath(FILE);
			if (dFile.exists()) {
				String fData = null;
				try {
					FileInputStream fIn = new FileInputStream(dFile);
					InputStream streamIn = new BufferedInputStream(fIn);
					if (streamIn != null) {
						// available() may report 0, so the buffer holds at least one byte; the
						// loop keeps reading until end of stream either way.
						byte[] inputBuffer = new byte[Math.max(1, streamIn.available())];
						int nBytesRead = 0;
						fData = new String();
						while ((nBytesRead = streamIn.read(inputBuffer)) != -1) {
							fData += new String(inputBuffer, 0, nBytesRead);
						}
						fIn.close();
					}
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				}
				if (fData != null) {
					try {
						JSONArray json = new JSONArray(fData);
						for (int i=0; i < json.length(); i++) {
							JSONObject cItem = json.optJSONObject(i);
							if (cItem != null) {
								CalendarContact cc = CalendarContact.createFromJSON(cItem);
								if (cc != null) {
									processAddedContact(cc);
									newData.add(cc);
								}
							}
						}
					} catch(JSONException e) {
						//Ignore unparsable file contents
					}
					
				}
			}
			
			// The older file is a JSON object whose "data" array is parsed with createFromFBData;
			// its contacts are appended to those from the current file.
			dFile = context.getApplicationContext().getFileStreamPath(FILE_DEPRECATED);
			if (dFile.exists()) {
				String fData = null;
				try {
					FileInputStream fIn = new FileInputStream(dFile);
					InputStream streamIn = new BufferedInputStream(fIn);
					if (streamIn != null) {
						byte[] inputBuffer = new byte[Math.max(1, streamIn.available())];
						int nBytesRead = 0;
						fData = new String();
						while ((nBytesRead = streamIn.read(inputBuffer)) != -1) {
							fData += new String(inputBuffer, 0, nBytesRead);
						}
						fIn.close();
					}
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				}
				if (fData != null) {
					try {
						JSONObject json = new JSONObject(fData);
						JSONArray dataArr = json.optJSONArray("data");
						if (dataArr != null && dataArr.length() > 0) {
							for (int i=0; i < dataArr.length(); i++) {
								CalendarContact cc = CalendarContact.createFromFBData(dataArr.getJSONObject(i));
								if (cc != null) {
									processAddedContact(cc);
									newData.add(cc);
								}
							}
						}
					} catch(JSONException e) {
						//Ignore unparsable file contents
					}
					
				}
			}
			
			// In screenshot mode every loaded contact is discarded and replaced with generated
			// random ones.
			if (MyCalendarActivity.screenShotMode()) {
				newData.clear();
				newData.addAll(CalendarContact.randomContacts(-1));
			}
			
			// Sorting happens before the list is published and listeners are told, so readers of
			// _data see it already sorted.
			sortContacts(newData);
			_data = newData;
			dataChanged();
		}
		return _data;
	}
	
	public static void addContacts(Context context, ArrayList<CalendarContact> add) {
		addContacts(context, add, true);
	}
	public static void addContacts(Context context, ArrayList<CalendarContact> add, boolean doSync) {
		// load makes sure the list and index exist and seeds customIdCounter from stored ids
		// before any new id is handed out.
		load(context);
		if (_data != null) {
			for (int i=0; i < add.size(); i++) {
				CalendarContact addContact = add.get(i);
				String addId = addContact.getId();
				// Contacts without an id get the next generated one, e.g. counter 3 gives "cu_3"
				// and leaves 4; the id is set on the caller's object, so the list passed on for
				// sync carries it too.
				if (addId == null) {
					addId = "cu_"+(customIdCounter++);
					addContact.setId(addId);
				}
				CalendarContact curContact = processAddedContact(addContact);
				
				// A contact whose id is already known replaces the old object at its list position
				// instead of being added a second time; the sort below then moves it if its date
				// changed.
				if (curContact != null) {
					int dIndex = _data.indexOf(curContact);
					if (dIndex >= 0) {
						_data.remove(dIndex);
						_data.add(dIndex, addContact);
					}
					else {
						_data.add(addContact);
					}
				}
				else {
					_data.add(addContact);
				}
			}
			
			sortContacts(_data);
			dataChanged();
			
			// sync to server
			if (doSync) {
				// doSync false skips handing the change to the server sync.
				MyCalendarActivity.accountAddContacts(add);			
			}
		}
	}

	public static void removeContacts(Context context, ArrayList<CalendarContact> del) {
		removeContacts(context, del, true);
	}
	public static void removeContacts(Context context, ArrayList<CalendarContact> del, boolean doSync) {
		load(context);
		if (_data != null) {
			for (int i=0; i < del.size(); i++) {
				CalendarContact delContact = del.get(i);
				CalendarContact curContact = processRemovedContact(delContact);
				if (curContact != null) {
					// Removing items leaves the rest in order, so no re-sort is needed; ids that
					// are not present are ignored.
					int dIndex = _data.indexOf(curContact);
					if (dIndex >= 0) {
						_data.remove(dIndex);
					}
				}
			}
			
			dataChanged();

			// sync to server
			if (doSync) {
				MyCalendarActivity.accountRemoveContacts(del);
			}
		}
	}
	
	protected static ArrayList<CalendarContact> _data;
	protected static HashMap<String,CalendarContact> _dataHash;
	
	/**
	 * Overwrites the "contacts" file with the full list, which then holds the contacts first read
	 * from "birthdays" too, and removes "birthdays" so that they are not read twice.
	 */
	public static void save(Context context) {
		// Loading first means a save before any read still writes the stored contacts rather than
		// nothing.
		load(context);
		if (_data != null) {
			JSONArray json = new JSONArray();
			for (int i=0; i < _data.size(); i++) {
				CalendarContact contact = _data.get(i);
				JSONObject cData = contact.toJSON();
				json.put(cData);
			}
			// Write to file.
            try {
				FileOutputStream fOut = context.getApplicationContext().openFileOutput(FILE, Context.MODE_PRIVATE);
	            try {
	            	fOut.write(json.toString().getBytes());
	            } finally {
	            	fOut.close();
	            }
	            context.getApplicationContext().deleteFile(FILE_DEPRECATED);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * Orders by upcoming date, earliest first; Collections.sort is stable, so contacts sharing a
	 * date keep their current order.
	 */
	public static void sortContacts(ArrayList<CalendarContact> data) {
		Collections.sort(data, new Comparator<CalendarContact>() {
			@Override
			public int compare(CalendarContact lhs, CalendarContact rhs) {
				return lhs.getUpcomingDate().compareTo(rhs.getUpcomingDate());
			}
		});
	}
	
	/**
	 * Receives the shared contact list after every load, add or remove.
	 */
	public static abstract class ChangeListener {
		public abstract void onChange(ArrayList<CalendarContact> newData);
	}
	
	public static CalendarLoader getLoader(Context context) {
		return new CalendarLoader(context);
	}
	
	public CalendarLoader(Context context) {
	    super(context.getApplicationContext());
	}
	
	/**
	 * Returns the cached list, or loads it on the calling thread when none is cached yet.
	 */
	public ArrayList<CalendarContact> getData(){ 
		return _data != null ? _data : loadInBackground();
	}
	
	@Override
	public ArrayList<CalendarContact> loadInBackground() {
		load(getContext());
		return _data;
	}
	@Override
    public void deliverResult(ArrayList<CalendarContact> data) {
        // Storing the delivered result in the static field makes it the list seen by every static
        // method here.
        _data = data;
        super.deliverResult(data);
    }
	
    @Override
    protected void onStartLoading() {
        // If we currently have a result available, deliver it immediately.
        if (_data != null) {
            deliverResult(_data);
        }
        // A load is forced only when content was flagged as changed or nothing is cached;
        // otherwise the cached list delivered above is the result.
        if (takeContentChanged() || _data == null) {
            // Force a new load
            forceLoad();
        }
    }
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }
    @Override public void onCanceled(ArrayList<CalendarContact> data) {
        super.onCanceled(data);
    }
    @Override
    protected void onReset() {
        // Reset cancels any running load; the static cache in _data is kept.
        super.onReset();
        onStopLoading();
    }

}
