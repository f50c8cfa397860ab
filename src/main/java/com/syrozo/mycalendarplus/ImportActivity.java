/*
 * Import tab fragment: inflates the tab_import layout and wires its three buttons to the shared
 * calendar object, for importing from Facebook, importing device contacts, and adding a birthday
 * by hand through editBirthday(null).
 */
package com.syrozo.mycalendarplus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

public class ImportActivity extends SherlockFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, 
        ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_import, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Buttons are looked up through the activity rather than the fragment's own view, which
        // relies on the inflated layout already being attached to the activity, as it is by
        // onActivityCreated.
        View importButton = getActivity().findViewById(R.id.import_from_facebook);
        importButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View button) {
                MyCalendarActivity.getMyCalendar().importFacebook(getActivity());
            }
        });
        
        importButton = getActivity().findViewById(R.id.import_from_contacts);
        importButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View button) {
                MyCalendarActivity.getMyCalendar().importContacts();
            }
        });
        
        importButton = getActivity().findViewById(R.id.custom_birthday);
        importButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View button) {
                MyCalendarActivity.getMyCalendar().editBirthday(null);
            }
        });
    }
}
