/*
 * Shows the loaded alerts as a list whose rows carry an accept and an ignore button. reload asks
 * Alert.onLoad for data; the load listener refills two index-aligned lists, the Alert objects and
 * one string map per row for the SimpleAdapter, then refreshes the adapter on the UI thread. The
 * view binder tags each button with its alert id, and a click looks the alert up by that id. A
 * static field exposes the fragment from creation or start until it stops.
 */
package com.syrozo.mycalendarplus;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.SherlockListFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class AlertsActivity extends SherlockListFragment {

	/**
	 * Cleared in onStop only if it still points to this fragment, so a stopping older instance
	 * does not wipe out a newer one.
	 */
	protected static AlertsActivity _instance;
	
	public static AlertsActivity getActiveInstance() {
		return _instance;
	}
	// the alert id is bound to both the accept and the ignore button
	static final String[] PROJECTION = new String[] { "alertTitle", "alertMessage", "alertId", "alertId"};
	/**
	 * SimpleAdapter binds PROJECTION[i] into TARGET[i], so these two arrays must keep the same
	 * order and length.
	 */
	static final int[] TARGET = new int[] {android.R.id.text1, android.R.id.text2, R.id.alert_accept, R.id.alert_ignore};
	
	ArrayList<Alert> alerts;
	/**
	 * Row i holds the strings of alerts.get(i); removeAlertAt depends on both lists staying
	 * aligned index by index.
	 */
	ArrayList<HashMap<String, String>> adapterData;
	SimpleAdapter mAdapter;
	Alert.LoadListener alertLoadListener;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setEmptyText(MyCalendarActivity.translate(R.string.no_alerts));
        getListView().setCacheColorHint(0);
		
		setHasOptionsMenu(true);
		alerts = new ArrayList<Alert>();
		adapterData = new ArrayList<HashMap<String, String>>();
		
		mAdapter = new SimpleAdapter(getActivity(), adapterData,	R.layout.alert_list_item, PROJECTION, TARGET);
		
		final View.OnClickListener onAcceptClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tag is the alert id set by the view binder, so the click matches the alert
				// by id rather than by row position.
				if(v.getTag() instanceof String) {
					String alertId = (String)v.getTag();
					if(alertId == null)
						return;
					for(int i = 0; i < alerts.size(); i++) {
						Alert alert = alerts.get(i);
						String loopAlertId = alert.getId();
						if(loopAlertId == null)
							continue;
						if(alertId.equals(loopAlertId)) {
							alert.accept(true);
							break;
						}
					}
				}
			}
		};
		final View.OnClickListener onIgnoreClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(v.getTag() instanceof String) {
					String alertId = (String)v.getTag();
					if(alertId == null)
						return;
					for(int i = 0; i < alerts.size(); i++) {
						Alert alert = alerts.get(i);
						String loopAlertId = alert.getId();
						if(loopAlertId == null)
							continue;
						if(alertId.equals(loopAlertId)) {
							alert.ignore(true);
							break;
						}
					}
				}
			}
		};
		// Button is a TextView, so without this binder SimpleAdapter would write the alert id as
		// the button text; returning true for the two button ids skips that, and any other view
		// falls back to default binding.
		mAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				switch(view.getId()) {
				case R.id.alert_accept:
					view.setTag(data);
					Log.i("binding button", String.valueOf(data));
					if(view instanceof Button) {
						((Button)view).setOnClickListener(onAcceptClick);
					}
					break;
				case R.id.alert_ignore:
					view.setTag(data);
					if(view instanceof Button) {
						((Button)view).setOnClickListener(onIgnoreClick);
					}
					break;
				default:
					return false;
				}
				return true;
			}
			
		});
		setListAdapter(mAdapter);
		alertLoadListener = new Alert.LoadListener() {

			@Override
			public void onLoad(ArrayList<Alert> data) {
				// The lists are refilled in whatever thread delivers the callback, but the adapter
				// is only notified on the UI thread.
				alerts.clear();
				alerts.addAll(data);
				
				adapterData.clear();
				for(int i = 0; i < data.size(); i++) {
					Alert alert = data.get(i);
					HashMap<String, String> map = new HashMap<String, String>();
					// Keys come from PROJECTION, so the duplicated "alertId" entry is stored once
					// and feeds both buttons.
					for(int j = 0; j < PROJECTION.length; j++) {
						String field = PROJECTION[j];
						String value = alert.getString(field);
						map.put(field, value);
					}
					adapterData.add(map);
				}
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mAdapter.notifyDataSetChanged();

						// The list is only animated in while the fragment is resumed.
						if(isResumed())
							setListShown(true);
						else
							setListShownNoAnimation(true);
					}
				});
			}
			
		};
		_instance = this;
	}

	public void reload() {
		reload(false);
	}
	public void reload(boolean reCheck) {
		// setListShown throws IllegalStateException before the list content view exists; it is
		// logged and the reload continues.
		try {
			setListShown(false);
		} catch(IllegalStateException e) {
			e.printStackTrace();
		}
		alerts.clear();
		adapterData.clear();
		mAdapter.notifyDataSetChanged();
		
		// reCheck is passed through to Alert.onLoad, and the no-argument reload passes false.
		Alert.onLoad(alertLoadListener, reCheck);
	}

	@Override
	public void onStart() {
		super.onStart();
		_instance = this;
		// Posting the reload keeps its adapter updates on the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				reload();
			}
		});
	}

	@Override
	public void onStop() {
		super.onStop();
		Alert.removeLoadListener(alertLoadListener);
		if(this == _instance)
			_instance = null;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	}

	public Alert getAlertAt(int position) {
		return alerts.get(position);
	}
	public void removeAlert(Alert alert) {
		// indexOf matches with equals, and an alert that is not in the list gives -1, so nothing
		// is removed.
		int position = alerts.indexOf(alert);
		if(position >= 0)
			removeAlertAt(position);
	}
	/**
	 * The index is captured now but used later on the UI thread, where the same position is
	 * removed from both lists.
	 */
	public void removeAlertAt(final int position) {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				
				alerts.remove(position);
				adapterData.remove(position);
				mAdapter.notifyDataSetChanged();
			}
		});

	}
}
