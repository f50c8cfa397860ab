/*
 * Base screen for sending invites to a list of contacts of type T; subclasses supply the list
 * fragment, its row layout and values, the confirmation step and the actual send. The nested
 * fragment fills a multiple-choice list from a loader, optionally with a leading "select all" row,
 * and checks every selectable row after each load. The send button collects the checked contacts,
 * tracks them, and hands confirmSend a runnable that counts the attempt and sends. Back and the
 * skip menu item ask for confirmation only while no invite has been attempted.
 */
package com.syrozo.mycalendarplus;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

public abstract class InviterActivity<T> extends SherlockFragmentActivity {
    protected InviterFragment<T> fragment;

    /**
     * Total size of the batches whose send runnable has run; while it is zero, skipping asks for
     * confirmation first.
     */
    protected int invitesAttempted = 0;
    @Override
    public void onResume() {
        super.onResume();
        // Registers this screen with MyCalendarActivity while it is in front; onPause undoes it.
        MyCalendarActivity.setDisplayedActivity(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        MyCalendarActivity.stopDisplayedActivity(this);
    }
    @Override
    public void onStop() {
        super.onStop();
    }
    @Override
    /**
     * Back asks for confirmation before skipping the invites.
     */
    public void onBackPressed() {
        skipConfirmPrompt();
    }

    /**
     * Each row is built by calling getValue for every key in getLayoutFrom and bound to the views
     * in getLayoutTo; getLayoutFromTextField is the key that carries the "select all" label.
     */
    public abstract static class InviterFragment<T> extends SherlockListFragment
            implements LoaderManager.LoaderCallbacks<ArrayList<T>> {

        public abstract String[] getLayoutFrom();
        public abstract int[] getLayoutTo();
        public abstract int getLayout();
        public abstract Object getValue(T data, String field);

        public abstract String getLayoutFromTextField();

        /**
         * The two lists run in parallel: adapter row r shows adapterContactData item r − 1 when
         * the select-all row is present, and item r otherwise.
         */
        protected ArrayList<HashMap<String, ?>> adapterData;
        protected ArrayList<T> adapterContactData;

        SimpleAdapter mAdapter;
        @Override public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            setEmptyText(MyCalendarActivity.translate(R.string.no_valid_contacts));
            getListView().setCacheColorHint(0);
            setHasOptionsMenu(true);
            getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            adapterData = new ArrayList<HashMap<String,?>>();
            adapterContactData = new ArrayList<T>();
            mAdapter = new SimpleAdapter(getActivity(), adapterData,
                getLayout(),
                getLayoutFrom(),
                getLayoutTo());

            // Boolean values toggle visibility, using INVISIBLE so the view keeps its space; other
            // values on a TextView become its text; returning false leaves any other view to
            // SimpleAdapter's own binding.
            mAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Object data,
                        String textRepresentation) {
                    if (data instanceof Boolean) {
                        boolean visible = (Boolean)data;
                        if (visible)
                            view.setVisibility(View.VISIBLE);
                        else
                            view.setVisibility(View.INVISIBLE);

                        return true;
                    } else if (view instanceof TextView) {
                        ((TextView)view).setText(textRepresentation);
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            setListAdapter(mAdapter);

            // The list stays hidden, with the progress indicator showing, until onLoadFinished.
            setListShown(false);

            // Prepare the loader.  Either re-connect with an existing one,
            // or start a new one.
            getLoaderManager().initLoader(0, null, this);
        }

        /**
         * When true, row 0 is the "select all" row and every contact position is shifted by one;
         * subclasses override this to drop the row.
         */
        public boolean addSelectAll() {
            return true;
        }

        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.layout.inviter_menu, menu);
        }
        public void close() {
            MyCalendarActivity.stopDisplayedActivity(getActivity());
            getActivity().finish();
        }
        /**
         * Starting past the select-all row keeps it out of the count.
         */
        public int getSelectCount() {
            ListView list = getListView();
            int select_count = 0;
            int startOffset = (addSelectAll() ? 1 : 0);
            for(int i = startOffset; i < list.getCount(); i++)
                if (list.isItemChecked(i))
                    select_count++;
            return select_count;
        }
        public ArrayList<T> getSelectedContacts() {
            ArrayList<T> selected = new ArrayList<T>();
            ListView list = getListView();
            int startOffset = (addSelectAll() ? 1 : 0);
            for(int i = startOffset; i < list.getCount(); i++)
                if (list.isItemChecked(i))
                    selected.add(getContactAt(i));
            return selected;
        }
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean isHandled;
            switch(item.getItemId()) {
                case R.id.menu_skip:
                    // Skipping goes through the activity's confirmation when the host is an
                    // InviterActivity.
                    if (getActivity()instanceof InviterActivity<?>) {
                        ((InviterActivity<?>)getActivity()).skipConfirmPrompt();
                    } else {
                        // just close
                        close();
                    }
                    isHandled = true;
                    break;
                default:
                    isHandled = false;
            }
            return isHandled;
        }

        public T getContactAt(int position) {
            int startOffset = (addSelectAll() ? 1 : 0);
            position -= startOffset;
            // With select-all, row 0 maps to −1 and gives null, which setSelectAll treats as the
            // select-all row; row 3 maps to adapterContactData index 2.
            return position >= 0 ? adapterContactData.get(position) : null;
        }

        public void setSelectAll(boolean selected) {
            for(int i = 0; i < getListView().getCount(); i++) {
                T contact = getContactAt(i);
                // Non-selectable contacts are always unchecked; the select-all row, whose contact
                // is null, takes the new state.
                if (contact != null && !isSelectable(contact))
                    getListView().setItemChecked(i, false);
                else
                    getListView().setItemChecked(i, selected);
            }
        }

        public boolean isSelectable(T contact) {
            return true;
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            // Ticking row 0 applies its new state to every row; unticking a contact also unticks
            // row 0, while ticking one does not re-tick it. A click on a non-selectable contact is
            // undone.
            if (addSelectAll() && position == 0)
                setSelectAll(l.isItemChecked(position));
            else {
                T contact = getContactAt(position);
                if (isSelectable(contact)) {
                    if (addSelectAll() && !l.isItemChecked(position))
                        l.setItemChecked(0, false);
                } else
                    l.setItemChecked(position, false);
            }
        }


        @Override
        public void onLoadFinished(Loader<ArrayList<T>> loader, ArrayList<T> data) {
            // Both lists are rebuilt from scratch, so earlier checks are lost and
            // setSelectAll(true) below re-checks every selectable row.
            adapterData.clear();
            adapterContactData.clear();
            String[] from = getLayoutFrom();

            if (addSelectAll()) {
                // The select-all row's map holds only the text key; the other layout fields are
                // absent from it.
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put(getLayoutFromTextField(), MyCalendarActivity.translate(R.string.select_all));
                adapterData.add(map);
            }

            for(int i = 0; i < data.size(); i++) {
                T contact = data.get(i);
                HashMap<String, Object> map = new HashMap<String, Object>();
                for(int j = 0; j < from.length; j++) {
                    String field = from[j];
                    map.put(field, getValue(contact, field));
                }
                adapterData.add(map);
                adapterContactData.add(contact);
            }
            mAdapter.notifyDataSetChanged();
            setSelectAll(true);
            // The list should now be shown.
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
        }

        @Override
        public void onLoaderReset(Loader<ArrayList<T>> loader) {
            // Drops all rows and contacts, so nothing still refers to the reset loader's data.
            adapterData.clear();
            adapterContactData.clear();
            mAdapter.notifyDataSetChanged();
        }
    }


    public abstract InviterFragment<T> createFragment();
    public abstract void confirmSend(ArrayList<T> data, Runnable toSend);
    public abstract void send(ArrayList<T> data);
    public abstract String getFragmentTag();
    /**
     * Hook for subclasses; does nothing here.
     */
    public void trackSelected(ArrayList<T> data) {}
    /**
     * Runs only when confirmSend invokes the runnable it was given; confirmed batches of 3 and
     * then 2 leave invitesAttempted at 5.
     */
    public void trackAttempted(ArrayList<T> data) {
        invitesAttempted += data.size();
    }
    public abstract void onNoneSelected();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_inviter);

        String fragmentTag = getFragmentTag();
        // After recreation the fragment manager may already hold the fragment under this tag, so
        // it is reused instead of adding a second one; createFragment runs only when none is
        // found.
        Fragment f = getSupportFragmentManager().findFragmentByTag(fragmentTag);
        if (f instanceof InviterFragment<?>)
            fragment = (InviterFragment<T>)f;
        if (fragment == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            fragment = createFragment();
            ft.add(R.id.contacts_list_holder, fragment, fragmentTag);
            ft.commit();
        }

        Button sendButton = (Button) findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendClicked();
            }
        });

        TextView inviterDescription = (TextView)findViewById(R.id.inviterDescription);
        String description = getDescription();
        // The description view is GONE when the subclass gives none, so it takes no space.
        if (description != null) {
            inviterDescription.setText(description);
            inviterDescription.setVisibility(View.VISIBLE);
        } else {
            inviterDescription.setVisibility(View.GONE);
        }
    }
    public String getDescription() {
        return null;
    }
    public void sendClicked() {
        ArrayList<T> contacts = fragment.getSelectedContacts();
        int select_count = contacts.size();
        // With nothing checked, onNoneSelected runs and confirmSend is not called.
        if (select_count > 0) {
            trackSelected(contacts);
            final ArrayList<T> toSend = contacts;
            Runnable send = new Runnable() {
                @Override
                public void run() {
                    trackAttempted(toSend);
                    send(toSend);
                }
            };

            // Sending is deferred to the runnable so the subclass can confirm first and decide
            // whether to run it.
            confirmSend(toSend, send);
        } else
            onNoneSelected();
    }

    /**
     * Shows the "are you sure" alert with continue and skip labels, passing onContinue and onSkip
     * to showAlert.
     */
    public static void showSkipBlock(Activity activity, final Runnable onContinue, final Runnable onSkip) {
        MyCalendarActivity.getMyCalendar().showAlert(activity,
                MyCalendarActivity.translate(R.string.are_you_sure),
                MyCalendarActivity.translate(R.string.why_complete_sms),
                true, onContinue, onSkip,
                MyCalendarActivity.translate(R.string.continue_text),
                MyCalendarActivity.translate(R.string.skip)
                );
    }
    public void skipConfirmPrompt() {
        if (invitesAttempted == 0) {
            // No continue action is passed; choosing skip closes the screen.
            InviterActivity.showSkipBlock(this, null, new Runnable() {
                @Override
                public void run() {
                    close();
                }
            });
        } else {
            close();
        }
    }

    /**
     * Delegates to the fragment, which unregisters the displayed activity and finishes it;
     * onCreate makes sure fragment is set.
     */
    public void close() {
        fragment.close();
    }

}
