/*
 * A full-screen dialog that lets the user check contacts in a multi-select list and send them
 * invites. The dialog places a list fragment in its layout, reusing one found by tag through the
 * owner activity's support fragment manager. The fragment fills its list from loader 0, making one
 * row map per contact from the subclass's field keys. It also keeps a parallel list of contacts so
 * that checked rows map back to contacts, and an optional select-all row at position 0 shifts each
 * contact index by one. On send, the checked contacts go to confirmSend with a Runnable that
 * counts the attempt and calls send; leaving before any attempt shows a prompt.
 */
package com.syrozo.mycalendarplus;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class InviterDialog<T> extends Dialog {
    /**
     * Set in onCreate, so sendClicked depends on onCreate having run first.
     */
    protected InviterFragment<T> fragment;
    /**
     * Running total of contacts passed to trackAttempted; while it is zero, leaving the dialog
     * asks for confirmation first.
     */
    protected int invitesAttempted = 0;

    /**
     * Subclasses supply the row layout, the field keys and their view ids, the key for the
     * select-all label, and a value per contact and key.
     */
    public static abstract class InviterFragment<T> extends SherlockListFragment implements
        LoaderManager.LoaderCallbacks<ArrayList<T>> {
        /**
         * onCreate compares this with the dialog to decide whether a fragment found by tag can be
         * reused.
         */
        protected InviterDialog<T> ownerDialog = null;
        public void setOwnerDialog(InviterDialog<T> dialog) {
            ownerDialog = dialog;
        }

        public InviterDialog<T> getOwnerDialog() {
            return ownerDialog;
        }
        
        // This is the Adapter being used to display the list's data.
        SimpleAdapter mAdapter;
        /**
         * Rows shown by mAdapter; when addSelectAll is true, row 0 is the select-all label, so
         * this list is one longer than adapterContactData.
         */
        protected ArrayList<HashMap<String, ?>> adapterData;
        protected ArrayList<T> adapterContactData;
        
        public abstract String[] getLayoutFrom();
        public abstract int[] getLayoutTo();
        public abstract int  getLayout();
        
        public abstract String getLayoutFromTextField();
        /**
         * Called once per key from getLayoutFrom for each loaded contact; a Boolean result sets
         * view visibility through the binder below, and any other value is shown as text.
         */
        public abstract Object getValue(T contact, String field);

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Give some text to display if there is no data.
            setEmptyText(MyCalendarActivity.translate(R.string.no_valid_contacts));

            // To support multi-selection.
            getListView().setCacheColorHint(0);
            setHasOptionsMenu(true);
            getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            
            // Both lists are created before the adapter because SimpleAdapter keeps this list, and
            // onLoadFinished and onLoaderReset then change it in place.
            adapterData = new ArrayList<HashMap<String, ?>>();
            adapterContactData = new ArrayList<T>();
            
            mAdapter = new SimpleAdapter(getActivity(), adapterData, getLayout(),
                    getLayoutFrom(), getLayoutTo());
            
            // Boolean data shows the view (true) or makes it INVISIBLE (false), which keeps its
            // space in the row; TextViews get the text form; returning false leaves any other view
            // to SimpleAdapter's own binding.
            mAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                public boolean setViewValue(View view, Object data, String textRepresentation) {
                    boolean handled = true;
                    if (data instanceof Boolean) {
                        boolean visible = (Boolean) data;
                        if (visible) {
                            view.setVisibility(View.VISIBLE);
                        } else {
                            view.setVisibility(View.INVISIBLE);
                        }
                    } else if (view instanceof TextView) {
                        ((TextView) view).setText(textRepresentation);
                    } else {
                        handled = false;
                    }
                    return handled;
                }
            });

            // Set an empty list adapter initially. 
            setListAdapter(mAdapter);
            
            // Start out with a progress indicator.
            setListShown(false);

            // Prepare the loader.  Either re-connect with an existing one,
            // or start a new one.
            getLoaderManager().initLoader(0, null, this);
        }
        
        // Return true when the list needs a select all option as its first row.
        public boolean addSelectAll() {
            // Each offset calculation in this class reads this; a subclass that returns false gets
            // no label row and contact indexes equal list positions.
            return true;
        }

        // Return currently selected count.
        public int getSelectCount() {
            // Row 0 is skipped when it is the select-all row, so with 3 contacts all checked the
            // list count is 4, the loop covers positions 1 to 3, and the result is 3.
            ListView list = getListView();
            int select_count = 0;
            int list_count = list.getCount();
            int startOffset = 0;
            if (addSelectAll()) {
                startOffset = 1;                    
            }
            for (int i = startOffset; i < list_count; ++i) {
                if (list.isItemChecked(i)) {
                    ++select_count;
                }
            }
            return select_count;
        }

        public ArrayList<T> getSelectedContacts() {
            ArrayList<T> selected = new ArrayList<T>();
            ListView list = getListView();
            int countItems = list.getCount();
            int startOffset = 0;
            if (addSelectAll()) {
                startOffset = 1;                    
            }
            // Walks the same range as getSelectCount and maps each checked position to its contact
            // through getContactAt.
            for (int i = startOffset; i < countItems; ++i) {
                if (list.isItemChecked(i)) {
                    selected.add(getContactAt(i));
                }
            }
            return selected;
        }

        public T getContactAt(int position) {
            int startOffset = 0;
            if (addSelectAll()) {
                startOffset = 1;                    
            }
            // With the select-all row, position 0 becomes -1 and yields null, while position 3
            // becomes index 2 in adapterContactData.
            position = position - startOffset;
            if (position >= 0) {
                return adapterContactData.get(position);
            }
            return null;
        }
        
        /**
         * Row 0 maps to a null contact, so it takes the requested state; rows whose contact is not
         * selectable are forced unchecked even when selecting all.
         */
        public void setSelectAll(boolean selected) {
            ListView list = getListView();
            int countItems = list.getCount();
            for (int i = 0; i < countItems; ++i) {
                T contact = getContactAt(i);
                if((contact != null) && !isSelectable(contact)) {
                    list.setItemChecked(i, false);
                } else {
                    list.setItemChecked(i, selected);
                }
            }
        }
        
        public boolean isSelectable(T contact) {
            return true;
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            // Since we are allowing multi-selection we need to handle the clicks
            // ourselves, including the "select all" row and rows that cannot be
            // selected.
            if (addSelectAll() && (position == 0)) {
                // the first item, if it is a select all, propagates its value to the
                // other checkboxes.
                setSelectAll(l.isItemChecked(position));
            } else {
                // Position 0 is handled above whenever the select-all row exists, so this contact
                // is not null for that row.
                T contact = getContactAt(position);
                if (isSelectable(contact)) {                
                    // unchecking any item also unchecks the select all option.
                    if(addSelectAll() && !l.isItemChecked(position)) {
                        // Checking rows again one by one does not re-check row 0.
                        l.setItemChecked(0, false);
                    }
                } else {
                    // Undoes the toggle the ListView just made, so an unselectable row stays
                    // unchecked.
                    l.setItemChecked(position, false);
                }
            }
        }

        @Override
        public void onLoadFinished(Loader<ArrayList<T>> loader,
                ArrayList<T> data) {
            // Clear the adapter of previous data
            adapterData.clear();
            // Both lists are cleared together so that row positions and contact indexes stay
            // aligned.
            adapterContactData.clear();

            HashMap<String, Object> map;
            String[] from = getLayoutFrom();

            if (addSelectAll()) {
                map = new HashMap<String, Object>();
                // The label row only has the text key; other keys give null data, which the binder
                // shows as empty text for TextViews.
                map.put(getLayoutFromTextField(), MyCalendarActivity.translate(R.string.select_all));
                adapterData.add(map);
            }
            
            // Expects a non-null result from the loader, since its size is read directly.
            for (int i = 0; i < data.size(); ++i) {
                T contact = data.get(i);
                
                map = new HashMap<String, Object>();
                for (int j = 0; j < from.length; ++j) {
                    String field = from[j];
                    map.put(field, getValue(contact, field));
                }
                
                adapterData.add(map);
                adapterContactData.add(contact);
            }
            
            // The adapter is refreshed before setSelectAll so that the ListView's count includes
            // the new rows; every selectable row then starts checked.
            mAdapter.notifyDataSetChanged();
            setSelectAll(true);

            // The list should now be shown.
            if (isResumed()) {
                // The list fades in when the fragment is resumed and appears at once otherwise.
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
        }

        @Override
        public void onLoaderReset(Loader<ArrayList<T>> loader) {
            // Drops the rows and contacts, so a later getSelectedContacts returns an empty list.
            adapterData.clear();
            adapterContactData.clear();
            mAdapter.notifyDataSetChanged();
        }
    }

    public InviterDialog(Activity ownerActivity) {
         super(ownerActivity, R.style.MyCalendar_FullScreenDialog);
         requestWindowFeature(Window.FEATURE_NO_TITLE);
         // The dialog does not cancel itself; the back key and the close button both go through
         // onBackPressed to skipConfirmPrompt.
         setCancelable(false);
         setOwnerActivity(ownerActivity);
         setContentView(R.layout.fragment_inviter_dialog);
    }

    @Override
    public void onBackPressed() {
        skipConfirmPrompt();
    }
    
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
    }

    public String getDescription() {
        return null;
    }
    
    /**
     * Returns null when the owner is not a SherlockFragmentActivity; onCreate calls the fragment
     * manager without a null check, so it relies on such an owner.
     */
    public SherlockFragmentActivity getSupportActivity() {
        Activity act = getOwnerActivity();
        if(!(act instanceof SherlockFragmentActivity)) {
            act = null;
        }
        return (SherlockFragmentActivity)act;
    }

    public FragmentManager getSupportFragmentManager() {
        SherlockFragmentActivity act = getSupportActivity();
        if(act != null) {
            return act.getSupportFragmentManager();
        }
        return null;
    }

    public abstract InviterFragment<T> createFragment();
    public abstract String getFragmentTag();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String fragmentTag = getFragmentTag();
        Fragment f = getSupportFragmentManager().findFragmentByTag(fragmentTag);
        // An existing fragment of this dialog is reused, so a second list is not added; one left
        // by an earlier dialog is replaced.
        if(f instanceof InviterFragment && ((InviterFragment<T>) f).getOwnerDialog() == this) {
            fragment = (InviterFragment<T>) f;
        }
        // On first creation, or when the tagged fragment belongs to another dialog, a new fragment
        // is tied to this dialog and added to the list holder.
        if(fragment == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if(f != null) ft.remove(f);
            fragment = createFragment();
            fragment.setOwnerDialog(this);
            ft.add(R.id.contacts_list_holder, fragment, fragmentTag);
            ft.commit();
        }
        
        Button sendButton = (Button) findViewById(R.id.sendButton);
        
        sendButton.setOnClickListener( new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendClicked();
            }            
        });
        
        Button closeButton = (Button) findViewById(android.R.id.closeButton);
        
        closeButton.setOnClickListener( new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
            
        });
        
        TextView inviterDescription = (TextView) findViewById(R.id.inviterDescription);
        // The default null hides the description with GONE, so it takes no space.
        String description = getDescription();
        if(description != null) {
            inviterDescription.setText(description);
            inviterDescription.setVisibility(View.VISIBLE);
        } else {
            inviterDescription.setVisibility(View.GONE);
        }
    }
    
    /**
     * Hook that runs when Send is pressed with at least one contact checked, before confirmSend.
     */
    public void trackSelected(ArrayList<T> contacts) {
    }
    
    public void trackAttempted(ArrayList<T> contacts) {
        // Runs only when confirmSend calls the Runnable, so a send that is never confirmed leaves
        // the count unchanged.
        invitesAttempted += contacts.size();
    }
    
    public abstract void onNoneSelected();

    public abstract void send(ArrayList<T> contacts);
    public abstract void confirmSend(ArrayList<T> contacts, Runnable sendAction);

    /**
     * contacts is final so the Runnable can capture the same list that trackSelected and
     * confirmSend received.
     */
    public void sendClicked() {
        final ArrayList<T> contacts = fragment.getSelectedContacts();
        int select_count = contacts.size();
        if (select_count > 0) {
            trackSelected(contacts);
            Runnable toSend = new Runnable () {
                public void run() {
                    trackAttempted(contacts);
                    send(contacts);
                    
                }
            };            
            confirmSend(contacts, toSend);
        } else {
            onNoneSelected();
        }
    }

    public void skipConfirmPrompt() {
        // Before any send attempt, showAlert gets a Runnable that closes the dialog; once any
        // contact has been attempted, the dialog closes at once.
        if(invitesAttempted == 0) {
            MyCalendarActivity.getMyCalendar().showAlert(
                   getOwnerActivity(),
                   MyCalendarActivity.translate(R.string.are_you_sure),
                   MyCalendarActivity.translate(R.string.why_complete_sms),
                   true,
                   null,
                   new Runnable() {
                       public void run() {
                           close();
                       }
                   },
                   MyCalendarActivity.translate(R.string.continue_text),
                   MyCalendarActivity.translate(R.string.skip));
        } else {
            close();
        }
    }

    public void close() {
        // Subclasses can override close to run extra steps, since both closing paths in
        // skipConfirmPrompt call it.
        dismiss();
    }
}
