/*
 * Queues contact additions and removals for the signed-in account and pushes them to the server in
 * batches, keeping all pending work in one JSON object saved to a private file. syncAdd and
 * syncDel append entries to a "queue" array and call sync; sync folds that queue into an "add" map
 * (contact id to contact JSON) and a "del" map (id to id), sends both in one request, and clears
 * them on success. Failures schedule a retry with a timer. A static flag allows one request at a
 * time, and nothing happens while there is no mobile account id.
 */
package com.syrozo.mycalendarplus;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarSync {
	
	public static final String FILE = "calendarSync";
	
	public static final String KEY_ADD = "add";
	public static final String KEY_DEL = "del";
	public static final String KEY_QUEUE = "queue";
	
	public static final String ENTRY_TYPE = "type";
	public static final String ENTRY_LIST = "list";

	/**
	 * Count of short retries made since the last success or long wait.
	 */
	private static int retries = 0;
	private static Timer retryTimer = null;
	public static final int MAX_RETRIES = 5;
	
	/**
	 * Waits in milliseconds: 5 s before a short retry, and 300 000 ms (five minutes) once
	 * MAX_RETRIES short retries are used up.
	 */
	public static final long RETRY_INTERVAL = 5000;
	public static final long RETRY_LONG_INTERVAL = 5*60*1000;

	/**
	 * In-memory copy of the saved state, read from the file once, then changed in place and
	 * written back by save.
	 */
	private static JSONObject calendarSyncState = null;
	private static boolean isSyncing = false;
	
	private static JSONObject load(Context context) {
		if (calendarSyncState == null) {
			//Load from local file
			String fileContents = MyCalendarActivity.getFileContents(context, FILE);
			if (fileContents != null) {
				try {
					calendarSyncState = new JSONObject(fileContents);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// A missing or unparsable file starts from an empty state.
			if (calendarSyncState == null) {
				calendarSyncState = new JSONObject();
			}
		}
		return calendarSyncState;
	}
	
	private static void save(Context context) {
		MyCalendarActivity.setFileContents(context, FILE, load(context).toString());
	}
	
	/**
	 * Returns the live object held in the state, creating and attaching it if absent, so callers'
	 * edits change the state directly; getDel and getQueue work the same way.
	 */
	private static JSONObject getAdd(Context context) {
		JSONObject state = load(context);
		JSONObject add = state.optJSONObject(KEY_ADD);
		if (add == null) {
			add = new JSONObject();
			try {
				state.put(KEY_ADD, add);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return add;
	}
	private static JSONObject getDel(Context context) {
		JSONObject state = load(context);
		JSONObject del = state.optJSONObject(KEY_DEL);
		if (del == null) {
			del = new JSONObject();
			try {
				state.put(KEY_DEL, del);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return del;
	}
	private static JSONArray getQueue(Context context) {
		JSONObject state = load(context);
		JSONArray queue = state.optJSONArray(KEY_QUEUE);
		if (queue == null) {
			queue = new JSONArray();
			try {
				state.put(KEY_QUEUE, queue);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return queue;
	}
	
	/**
	 * Also creates any missing section in memory as a side effect, without saving.
	 */
	public static boolean needsSync(Context context) {
		return getAdd(context).length() > 0 ||
				getDel(context).length() > 0 ||
				getQueue(context).length() > 0;
	}
	
	/**
	 * Only add and del are cleared: changes queued while a request was running stay in the queue
	 * and are sent next.
	 */
	private static void clearPending(Context context) {
		load(context).remove(KEY_ADD);
		load(context).remove(KEY_DEL);
		save(context);
	}

	private static void clearQueue(Context context) {
		load(context).remove(KEY_QUEUE);
		save(context);
	}

	/**
	 * Replays queue entries in order into the add and del maps, so the last action per id wins.
	 * Example: add A then del A leaves A only in del; del A then add A leaves A only in add, with
	 * its latest JSON.
	 */
	private static void collapse(Context context) {
		//Take our queue of changes and collapse it into our add/del list changes...
		JSONArray queue = getQueue(context);
		if (queue.length() > 0) {
			JSONObject addList = getAdd(context);
			JSONObject delList = getDel(context);
			for (int iQueue = 0; iQueue < queue.length(); iQueue++) {
				JSONObject queueItem = queue.optJSONObject(iQueue);
				if (queueItem != null) {
					String type = queueItem.optString(ENTRY_TYPE, null);
					JSONArray list = queueItem.optJSONArray(ENTRY_LIST);
					if (type != null && list != null) {
						if (type.equals(KEY_ADD)) {
							//If we have an item in add/del lists that matches this item, then take the add.
							//if we are removing it from the delList, then remove it from delist completely (since the two cancel each other out).
							for (int iList = 0; iList < list.length(); iList++) {
								JSONObject listItem = list.optJSONObject(iList);
								if (listItem != null) {
									// Add entries hold contact JSON objects keyed by their "id"
									// field; items without one are skipped.
									String contactId = listItem.optString("id", null);
									if (contactId != null) {
										try {
											//If we already have this item, replace it with latest
											addList.putOpt(contactId, listItem);
										} catch (JSONException e) {
											e.printStackTrace();
										}
										//If it was previously on the delList, then take it off since we are wanting to keep it (its a wash).
										if (delList.has(contactId)) {
											delList.remove(contactId);
										}
									}
								}
							}
						}
						else if (type.equals(KEY_DEL)) {
							//For each one to delete, if we have it already then remove it from the addList
							//and add it to the delList.
							for (int iList = 0; iList < list.length(); iList++) {
								// Del entries hold bare id strings.
								String contactId = list.optString(iList, null);
								if (contactId != null) {
									if (addList.has(contactId)) {
										addList.remove(contactId);
									}
									try {
										delList.put(contactId, contactId);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}						
						}
					}
				}
			}
			//At this point, we've inserted the queue into our changes, so reset the queue.
			clearQueue(context);
		}
	}
	
	/**
	 * Flattens the add map into an array of contact objects for the request; order follows the
	 * map's key iteration, and getDelList does the same for ids.
	 */
	private static JSONArray getAddList(Context context) {
		JSONArray addList = new JSONArray();
		JSONObject add = getAdd(context);
		if (add != null) {
			Iterator<String> keys = add.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				try {
					Object item = add.get(key);
					addList.put(item);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return addList;
	}
	
	private static JSONArray getDelList(Context context) {
		JSONArray delList = new JSONArray();
		JSONObject del = getDel(context);
		if (del != null) {
			Iterator<String> keys = del.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				try {
					Object item = del.get(key);
					delList.put(item);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return delList;
	}
	
	
	
	/**
	 * Returns true only when a request was sent; false when one is already running, no account id
	 * is set, or nothing is pending.
	 */
	public static synchronized boolean sync(final Context context) {
		boolean syncSent = false;
		// Any pending retry is cancelled first so a direct call is not followed by a second,
		// timer-driven attempt.
		clearRetryTimer();
		if (!isSyncing && MyCalendarActivity.getMobileAccountId() != null) {
			//Don't sync if nothing to sync
			if (needsSync(context)) {
				isSyncing = true;
				//Move from queue to add/del after collapsing overlapping stuff
				collapse(context);
				
				JSONArray addList = getAddList(context);
				JSONArray delList = getDelList(context);
				
				HashMap<String, String> params = new HashMap<String, String>();
				if (addList.length() > 0) {
					params.put("calendar_add", addList.toString());
				}
				if (delList.length() > 0) {
					params.put("calendar_del", delList.toString());					
				}
				//Always call it, even if params are empty.
				MyCalendarActivity.homeRequest("account_calendar_sync", params, new AsyncHTTP.HttpListener() {
					@Override
					public void onSuccess(String data) {
						//If success, clear all pending.
						isSyncing = false;
						retries = 0;
						clearPending(context);
						// A queue that filled during the request triggers another round right
						// away.
						if (needsSync(context)) {
							sync(context);
						}
					}
					
					@Override
					public void onError() {
						isSyncing = false;
						retrySync(context);
					}
				});
				
				syncSent = true;
			}
		}
		return syncSent;
	}
	
	private static void clearRetryTimer() {
		if (retryTimer != null) {
			retryTimer.cancel();
			retryTimer = null;
		}
	}
	
	/**
	 * Trace: the first failure sees retries 0, so a retry runs after 5 s and raises retries to 1;
	 * after five such retries a failure sees 5 and waits five minutes instead, resetting the count
	 * to 0 before trying again. Only one timer is pending at a time.
	 */
	private static void retrySync(final Context context) {
		clearRetryTimer();
		if (retries < MAX_RETRIES) {
			retryTimer = new Timer();
			retryTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					retries++;
					sync(context);
				}
			}, RETRY_INTERVAL);
		}
		else {
			retryTimer = new Timer();
			retryTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					retries = 0;
					sync(context);
				}
			}, RETRY_LONG_INTERVAL);
		}
	}
	
	/**
	 * The entry is saved at once, so queued changes are on disk before any request is made.
	 */
	private static void addQueueEntry(Context context, String type, JSONArray dataList) {
		JSONObject queueEntry = new JSONObject();
		try {
			queueEntry.put(ENTRY_TYPE, type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			queueEntry.put(ENTRY_LIST, dataList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		//Put it in our queue (which now has an entry)
		getQueue(context).put(queueEntry);
		//Save current state
		save(context);
	}
	
	/**
	 * Does nothing while there is no mobile account id, so changes made then are never queued.
	 */
	public static synchronized void syncAdd(Context context, ArrayList<CalendarContact> addList) {
		if (MyCalendarActivity.getMobileAccountId() != null) {
			JSONArray addData = new JSONArray();
			for (int i = 0; i < addList.size(); i++) {
				CalendarContact c = addList.get(i);
				addData.put(c.toJSON());
			}
			addQueueEntry(context, KEY_ADD, addData);
			sync(context);
		}
	}

	public static synchronized void syncDel(Context context, ArrayList<CalendarContact> delList) {
		if (MyCalendarActivity.getMobileAccountId() != null) {
			JSONArray delData = new JSONArray();
			for (int i = 0; i < delList.size(); i++) {
				CalendarContact c = delList.get(i);
				// Only the ids are queued for removal.
				delData.put(c.getId());
			}
			addQueueEntry(context, KEY_DEL, delData);
			sync(context);
		}
	}

}
