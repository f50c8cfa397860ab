/*
 * Hosts the app's main tabbed screen and acts as a static hub that the rest of the app reaches
 * through getMyCalendar() and getContext(). Five tab fragments are paged by a ViewPager that
 * TabsAdapter keeps in step with a hidden TabHost and the action bar tabs. Static helpers wrap two
 * preference stores, small private files (mobile id, account JSON, server config), the Facebook
 * session and owner profile values gathered from accounts, contacts and Facebook. All server
 * traffic goes through homeRequest: actions are queued, only one runs at a time, and every
 * response passes through processHomeResponse before the caller's listener sees it. On resume,
 * startLoginCheck runs identification, the Facebook import step, account creation and the lock
 * check in that order, and the splash dialog stays up until endLoginCheck.
 */
package com.syrozo.mycalendarplus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinSdk;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.Facebook.ServiceListener;
import com.facebook.android.FacebookError;
import com.syrozo.mycalendarplus.AsyncHTTP.HttpListener;
import com.syrozo.mycalendarplus.AsyncHTTP.HttpRequestAndListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most members are static so that other activities, receivers and background callbacks can use
 * them whether or not this activity exists; they read the live instance through getMyCalendar()
 * and fall back to backupContext when it is null.
 */
public class MyCalendarActivity extends SherlockFragmentActivity {
	
	/**
	 * Most-recently-shown list: index 0 is the activity last passed to setDisplayedActivity, and
	 * activities are removed again by stopDisplayedActivity.
	 */
	protected static ArrayList<Activity> displayedActivities = null;
	/**
	 * Context used by the static helpers when no MyCalendarActivity has been created yet;
	 * setBackupContext is its only setter in this class.
	 */
	protected static Context backupContext = null;
	
	public static void setBackupContext(Context ctxt) {
		backupContext = ctxt;
	}
	
	/**
	 * Prefers the activity instance and otherwise returns backupContext, so it can return null
	 * before either one is set.
	 */
	public static Context getContext() {
		return MyCalendarActivity.getMyCalendar() != null ? MyCalendarActivity.getMyCalendar() : backupContext;
	}
	
	TabHost mTabHost;
    TabsAdapter mTabsAdapter;
    ViewPager  mViewPager;
    
    /**
     * Assigned in onCreate before super.onCreate, so static helpers called during creation already
     * see this instance.
     */
    private static MyCalendarActivity _instance;
    public static MyCalendarActivity getMyCalendar() { return _instance; }
    
    /**
     * Resolves a string resource through the same activity-then-backup context order as
     * getContext, and returns null when neither context exists.
     */
    public static String translate(int resource_id) {
    	Context ctxt = MyCalendarActivity.getMyCalendar();
    	if (ctxt == null) ctxt = MyCalendarActivity.backupContext;
    	return ctxt != null ? ctxt.getResources().getString(resource_id) : null;
    }
    
    protected static void commitSharedPreferences(SharedPreferences.Editor editor) { MyCalendarActivity.commitSharedPreferences(editor, true); }
    /**
     * Commits synchronously and then, unless saveToAccount is false, schedules the debounced
     * upload in accountSaveSettings. Writers that only cache data locally (Facebook profile, lock
     * and identity flags) pass false so those writes never reach the server.
     */
    protected static void commitSharedPreferences(SharedPreferences.Editor editor, boolean saveToAccount) {
    	editor.commit();
    	
    	if (saveToAccount) MyCalendarActivity.accountSaveSettings();
    }
    
    protected static SharedPreferences prefs = null;
    /**
     * Opens the private preferences file named after this class's toString() on first use and
     * caches it. It stays null while no context exists, so every caller that edits through it
     * needs a context to have been set first.
     */
    protected static SharedPreferences getSharedPreferences() {
    	if (MyCalendarActivity.prefs == null) {
    		Context ctxt = MyCalendarActivity.getMyCalendar();
    		if (ctxt == null) ctxt = MyCalendarActivity.backupContext;
    		if (ctxt != null) MyCalendarActivity.prefs = ctxt.getSharedPreferences(MyCalendarActivity.class.toString(), Activity.MODE_PRIVATE);
    	}
    	return MyCalendarActivity.prefs;
    }
    
    /**
     * Reads come from the shared store, except that when the key is missing there (or the store is
     * null) and the activity exists, the activity's own getPreferences store is consulted and used
     * if it holds the key. The fallback store is opened lazily into mPrefs.
     */
    protected static SharedPreferences getSharedPreferencesReader(String forKey) {
    	SharedPreferences sprefs = MyCalendarActivity.getSharedPreferences();
    	if ((sprefs == null || !sprefs.contains(forKey)) && MyCalendarActivity.getMyCalendar() != null) {
	    	if (MyCalendarActivity.getMyCalendar().mPrefs == null) MyCalendarActivity.getMyCalendar().mPrefs = MyCalendarActivity.getMyCalendar().getPreferences(Activity.MODE_PRIVATE);
    		if (MyCalendarActivity.getMyCalendar().mPrefs.contains(forKey)) sprefs = MyCalendarActivity.getMyCalendar().mPrefs;
    	}
    	return sprefs;
    }
    
    /**
     * Presence is checked in whichever store getSharedPreferencesReader picked, so a key held only
     * in the activity store also counts.
     */
    public static boolean hasPreference(String key) {
    	SharedPreferences sprefs = MyCalendarActivity.getSharedPreferencesReader(key);
    	return sprefs.contains(key);
    }
    
    public static boolean getPreferenceBoolean(String key, boolean defValue) {
    	SharedPreferences sprefs = MyCalendarActivity.getSharedPreferencesReader(key);
    	return sprefs != null ? sprefs.getBoolean(key, defValue) : defValue;
    }
    
    public static float getPreferenceFloat(String key, float defValue) {
    	SharedPreferences sprefs = MyCalendarActivity.getSharedPreferencesReader(key);
    	return sprefs != null ? sprefs.getFloat(key, defValue) : defValue;
    }
    
    public static int getPreferenceInt(String key, int defValue) {
    	SharedPreferences sprefs = MyCalendarActivity.getSharedPreferencesReader(key);
    	return sprefs != null ? sprefs.getInt(key, defValue) : defValue;
    }
    
    public static long getPreferenceLong(String key, long defValue) {
    	SharedPreferences sprefs = MyCalendarActivity.getSharedPreferencesReader(key);
    	return sprefs != null ? sprefs.getLong(key, defValue) : defValue;
    }
    
    public static String getPreferenceString(String key, String defValue) {
    	SharedPreferences sprefs = MyCalendarActivity.getSharedPreferencesReader(key);
    	return sprefs != null ? sprefs.getString(key, defValue) : defValue;
    }
    
    /**
     * Falls back to the main activity when the list is empty or was never created, so dialogs
     * always have some activity to attach to once onCreate has run.
     */
    public static Activity getDisplayedActivity() {
    	return (MyCalendarActivity.displayedActivities != null && MyCalendarActivity.displayedActivities.size() > 0) ? MyCalendarActivity.displayedActivities.get(0) : MyCalendarActivity.getMyCalendar();
    }
    
    /**
     * Removing before inserting keeps each activity at most once; re-showing an activity just
     * moves it back to the front.
     */
    public static void setDisplayedActivity(Activity activity) {
    	if (MyCalendarActivity.displayedActivities == null) MyCalendarActivity.displayedActivities = new ArrayList<Activity>();
    	
    	MyCalendarActivity.displayedActivities.remove(activity);
    	MyCalendarActivity.displayedActivities.add(0, activity);
    }
    
    public static void stopDisplayedActivity(Activity activity) {
    	if (MyCalendarActivity.displayedActivities != null) MyCalendarActivity.displayedActivities.remove(activity);
    }
    
    /**
     * True only while the custom title-bar layout is shown, which onCreate switches on with
     * DISPLAY_SHOW_CUSTOM; the title and direction-button helpers do nothing otherwise.
     */
    public boolean hasCustomActionBarView() {
    	return ((getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) > 0);
    }
    
    public void setCustomActionBarTitle(CharSequence title) {
    	// The title TextView comes from the custom title_bar layout; if that view is not inflated
    	// the lookup returns null and the call is skipped.
    	TextView titleView = (TextView)findViewById(android.R.id.title);
    	if (titleView != null) titleView.setText(title);
    }
    
    public void setCustomActionBarTitle(int titleId) {
    	TextView titleView = (TextView)findViewById(android.R.id.title);
    	if (titleView != null) titleView.setText(titleId);
    }
    
    /**
     * Keeps the activity title and the custom title bar text in step; TabsAdapter calls this with
     * each tab's header text.
     */
    public void setTitle(CharSequence title) {
    	super.setTitle(title);
    	if (this.hasCustomActionBarView()) this.setCustomActionBarTitle(title);
    }
    
    public void setTitle(int titleId) {
    	super.setTitle(titleId);
    	if (this.hasCustomActionBarView()) this.setCustomActionBarTitle(titleId);
    }
    
    /**
     * Clears the listeners as well as hiding the buttons so that a tab that no longer owns them
     * cannot receive clicks; onTabDisplayed calls this before every tab switch.
     */
    public void hideDirectionButtons() {
    	if (this.hasCustomActionBarView()) {
    		Button leftButton = (Button)findViewById(android.R.id.button1);
    		Button rightButton = (Button)findViewById(android.R.id.button2);
    		
    		leftButton.setOnClickListener(null);
    		rightButton.setOnClickListener(null);
    		
    		leftButton.setVisibility(View.GONE);
    		rightButton.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Only the calendar tab uses these buttons; onTabDisplayed passes its left and right listeners
     * here after hiding them for every other tab.
     */
    public void showDirectionButtons(View.OnClickListener leftListener, View.OnClickListener rightListener) {
    	if (this.hasCustomActionBarView()) {
    		Button leftButton = (Button)findViewById(android.R.id.button1);
    		Button rightButton = (Button)findViewById(android.R.id.button2);
    		
    		leftButton.setOnClickListener(leftListener);
    		rightButton.setOnClickListener(rightListener);
    		
    		leftButton.setVisibility(View.VISIBLE);
    		rightButton.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Stores the header for the tab with this tag and also retitles the screen when that tab is
     * the current one.
     */
    public void setTabHeader(String tag, String headerText) {
    	this.mTabsAdapter.setTabHeader(tag, headerText);
    }
    
    /**
     * This is a helper class that implements the management of tabs and all
     * details of connecting a ViewPager with associated TabHost.  It relies on a
     * trick.  Normally a tab host has a simple API for supplying a View or
     * Intent that each tab will show.  This is not sufficient for switching
     * between pages.  So instead we make the content part of the tab host
     * 0dp high (it is not shown) and the TabsAdapter supplies its own dummy
     * view to show as the tab content.  It listens to changes in tabs, and takes
     * care of switch to the correct paged in the ViewPager whenever the selected
     * tab changes.
     */
    public static class TabsAdapter extends FragmentPagerAdapter
            implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener, ActionBar.TabListener {
        /**
         * The owning activity, used for the action bar, for instantiating fragments and as the
         * target of title and direction-button updates.
         */
        private final MyCalendarActivity mContext;
        private final TabHost mTabHost;
        private final ViewPager mViewPager;
        /**
         * Position i here matches TabHost tab i, action bar tab i and ViewPager page i because
         * addTab appends to all of them together; getTabByTag and onTabDisplayed rely on this
         * alignment.
         */
        private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
        /**
         * Position of the tab last announced by onTabDisplayed; -1 until the first tab change so
         * that no onTabHidden call is made the first time.
         */
        private int lastTabShown = -1;

        /**
         * Per-tab record: the tag shared by the TabHost and action bar tab, the fragment class and
         * arguments, the indicator view used for badges, the header text used as the screen title,
         * and the last fragment created for it.
         */
        static final class TabInfo {
        	private final String tag;
        	private final ActionBar.Tab tab;
            private final Class<?> clss;
            private final Bundle args;
            private final TabView tabView;
            /**
             * Filled by getItem; stays null until the pager first builds this page, and
             * onTabDisplayed then skips the onTabShown call.
             */
            private Fragment fragment = null;
            private String headerText;

            TabInfo(ActionBar.Tab _tab, String _tag, String _headerText, TabView _tv, Class<?> _class, Bundle _args) {
            	tag = _tag;
            	tab = _tab;
                clss = _class;
                args = _args;
                tabView = _tv;
                headerText = _headerText;
            }
        }

        /**
         * Supplies empty zero-size views as TabHost content, since the real pages live in the
         * ViewPager and the TabHost only tracks selection.
         */
        static class DummyTabFactory implements TabHost.TabContentFactory {
            private final Context mContext;

            public DummyTabFactory(Context context) {
                mContext = context;
            }

            @Override
            public View createTabContent(String tag) {
                View v = new View(mContext);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        }

        /**
         * Registers itself as the TabHost change listener, the pager adapter and the pager page
         * listener, so selection changes from any side reach the same methods.
         */
        public TabsAdapter(MyCalendarActivity activity, TabHost tabHost, ViewPager pager) {
            super(activity.getSupportFragmentManager());
            mContext = activity;
            mTabHost = tabHost;
            mViewPager = pager;
            mTabHost.setOnTabChangedListener(this);
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(this);
        }

        /**
         * Each call appends one tab to the action bar, to mTabs and to the TabHost in the same
         * order, which keeps their indices equal; notifyDataSetChanged then lets the pager show
         * the new page.
         */
        public void addTab(String display, String headerText, int icon, TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
            tabSpec.setContent(new DummyTabFactory(mContext));
            TabView tv = new TabView(mContext, display, icon);
            tabSpec.setIndicator(tv);
            String tag = tabSpec.getTag();
            
            ActionBar ab = mContext.getSupportActionBar();
            ActionBar.Tab tab = ab.newTab().setText(display).setTabListener(this).setTag(tag);
            // The action bar tab carries the TabHost tag so onTabSelected can map it back through
            // getTagByTab.
            ab.addTab(tab);
            
            TabInfo info = new TabInfo(tab, tag, headerText, tv, clss, args);
            mTabs.add(info);
            mTabHost.addTab(tabSpec);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public Fragment getItem(int position) {
        	TabInfo info = mTabs.get(position);
        	info.fragment = Fragment.instantiate(mContext, info.clss.getName(), info.args);
            return info.fragment;
        }

        @Override
        public void onTabChanged(String tabId) {
            int position = mTabHost.getCurrentTab();
            mViewPager.setCurrentItem(position);
            onTabDisplayed();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Unfortunately when TabHost changes the current tab, it kindly
            // also takes care of putting focus on it when not in touch mode.
            // This hack tries to prevent this from pulling focus out of our
            // ViewPager.
            TabWidget widget = mTabHost.getTabWidget();
            // The previous focusability is captured so it can be restored right after the TabHost
            // change, limiting the focus block to the setCurrentTab call.
            int oldFocusability = widget.getDescendantFocusability();
            widget.setDescendantFocusability(TabWidget.FOCUS_BLOCK_DESCENDANTS);
            mTabHost.setCurrentTab(position);
            widget.setDescendantFocusability(oldFocusability);
            
            // Select the proper actionbar tab
            mContext.getSupportActionBar().selectTab(mContext.getSupportActionBar().getTabAt(position));
        }

        /**
         * The tag was set in addTab, so it is the same string the TabHost uses for that tab.
         */
        public String getTagByTab(ActionBar.Tab tab) {
        	return (String)tab.getTag();
        }
        
        /**
         * Returns the action bar tab at the same index as the matching TabInfo; null when no tab
         * has the tag.
         */
        public ActionBar.Tab getTabByTag(String tag) {
        	for (int i = 0;i < this.mTabs.size(); i++) {
        		TabInfo info = this.mTabs.get(i);
        		if (info.tag.equals(tag)) return mContext.getSupportActionBar().getTabAt(i);
        	}
        	return null;
        }
        
        /**
         * Order matters: the previous fragment gets onTabHidden before the new one gets
         * onTabShown, and lastTabShown is only updated at the end so the next call hides the
         * correct page.
         */
        public void onTabDisplayed() {
        	if (this.lastTabShown != -1) {
	        	TabInfo lastTab = this.mTabs.get(this.lastTabShown);
	        	if (lastTab.fragment instanceof TabFragment) ((TabFragment)lastTab.fragment).onTabHidden();
        	}
        		
        	int position = mTabHost.getCurrentTab();
        	TabInfo info = this.mTabs.get(position);

        	mContext.hideDirectionButtons();
            // Direction buttons were just hidden for every tab; only the calendar tab gets them
            // back, wired to CalendarViewActivity's static listeners.
            if (info.clss == CalendarViewActivity.class) {
            	mContext.showDirectionButtons(CalendarViewActivity.getLeftListener(), CalendarViewActivity.getRightListener());
            }
            
            // A null header clears the title rather than leaving the previous tab's title in
            // place.
            if (info.headerText != null) mContext.setTitle(info.headerText);
            	else mContext.setTitle(null);
            
            if (info.fragment != null && info.fragment instanceof TabFragment) ((TabFragment)info.fragment).onTabShown();
            
            this.lastTabShown = position;
        }
        
        /**
         * Only the first tab with a matching tag is updated; the title changes immediately only
         * when that tab is currently shown.
         */
        public void setTabHeader(String tag, String headerText) {
        	for (int i = 0;i < this.mTabs.size(); i++) {
        		TabInfo info = this.mTabs.get(i);
        		if (info.tag.equals(tag)) {
        			info.headerText = headerText;
        			if (mTabHost.getCurrentTabTag().equals(tag)) mContext.setTitle(headerText);
        			break;
        		}
        	}
        }
        
        public TabView getTabViewByTag(String tag) {
        	for (int i = 0;i < this.mTabs.size(); i++) {
        		TabInfo info = this.mTabs.get(i);
        		if (info.tag.equals(tag)) return info.tabView;
        	}
        	return null;
        }
        
        /**
         * Moves the TabHost, which through onTabChanged moves the pager, and then selects the
         * action bar tab so all three stay on the same tab.
         */
        public void setCurrentTabByTag(String tag) {
        	mTabHost.setCurrentTabByTag(tag);
        	ActionBar.Tab tab = getTabByTag(tag);
        	if (tab != null) mContext.getSupportActionBar().selectTab(tab);
        }
		/**
		 * Action bar selections are routed through setCurrentTabByTag so they follow the same path
		 * as TabHost changes.
		 */
		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        	this.setCurrentTabByTag(this.getTagByTab(tab));
		}
		
		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			
		}
    }

	/**
	 * Full-screen splash shown while the login check runs; setSplashShown creates it at most once
	 * and endLoginCheck dismisses it.
	 */
	protected Dialog splashScreenDialog = null;
	
	/**
	 * Names of private files in the app's files directory: FILE_ID holds the mobile user id,
	 * FILE_ACCOUNT the account JSON and FILE_CONFIG the server config JSON.
	 */
	public static final String FILE_CALENDAR_SYNC = "calendar_sync";
	public static final String FILE_ID = "id";
	public static final String FILE_ACCOUNT = "account";
	public static final String FILE_CONFIG = "config";

	/**
	 * Preference keys; each one is read and written through the static preference helpers of this
	 * class.
	 */
	public static final String PREFS_ACCOUNT_CREATE_SKIPTIME = "accountCreateSkippedAt";
	public static final String PREFS_LOCKED = "isLocked";
	public static final String PREFS_USER_IDENTIFIED = "userIdentified";
	public static final String PREFS_FORCE_USER_UNIDENTIFIED = "userForceUnidentified";
	public static final String PREFS_SHOW_CONFIRMATION_SUCCESS = "showConfirmationSuccess";
	public static final String PREFS_FIRST_LAUNCH = "firstLaunch";
	public static final String PREFS_FB_ME = "facebookMeData";
	public static final String PREFS_LAST_CONTACTS_REMINDER = "lastContactsReminder";
	public static final String PREFS_LAST_FACEBOOK_REMINDER = "lastFacebookReminder";
	public static final String PREFS_LAST_FACEBOOK_INVITE_REMINDER = "lastFacebookInviteReminder";
	public static final String PREFS_LAUNCH_FACEBOOK_INVITE_REMINDER = "launchFacebookInviteReminder";
	public static final String PREFS_REMINDERS_ENABLED = "remindersEnabled";
	public static final String PREFS_REMINDERS_TIME_OF_DAY = "remindersTimeOfDay";
	public static final String PREFS_REMINDERS_DAYS_BEFORE = "remindersDaysBefore";
	public static final String PREFS_REMINDERS_DAY_OF = "remindersDayOf";
	public static final String PREFS_POLLING_STARTTIME = "pollingStartTime";
	public static final String PREFS_NOTIFICATION_TIME = "notificationTime";
	public static final String PREFS_REMIND_CONTACTS = "remindContacts";
	public static final String PREFS_REMIND_EMAIL_CONTACTS = "remindEmailContacts";
	public static final String PREFS_REMIND_FACEBOOK = "remindFacebook";
	public static final String PREFS_FACEBOOK_STEP = "facebookStep";
	public static final String PREFS_GENDER = "gender";
	public static final String PREFS_BIRTH_MONTH = "birth_month";
	public static final String PREFS_BIRTH_DAY = "birth_day";
	public static final String PREFS_BIRTH_YEAR = "birth_year";
	public static final String PREFS_BIRTH_YEAR_PRIVATE = "birth_year_private";
	public static final String PREFS_ANNIVERSARY_MONTH = "anniversary_month";
	public static final String PREFS_ANNIVERSARY_DAY = "anniversary_day";
	public static final String PREFS_ANNIVERSARY_YEAR = "anniversary_year";
	public static final String PREFS_SPOUSE_FIRSTNAME = "anniversary_first_name";
	public static final String PREFS_SPOUSE_LASTNAME = "anniversary_last_name";
	public static final String PREFS_FB_ACCESS_TOKEN = "access_token";
	public static final String PREFS_FB_ACCESS_EXPIRES = "access_expires";
	public static final String PREFS_FACEBOOK_API_EMAIL = "facebookApiEmail";
	public static final String PREFS_FB_APP_ID = "fbAppId";
	public static final String PREFS_NEXT_LAUNCH_TYPE = "nextLaunchType";
	
	/**
	 * Account types used to rank device accounts in sortAccountTypes and to filter owner emails.
	 */
	public static final String ACCOUNT_TYPE_FACEBOOK = "com.facebook.auth.login";
	public static final String ACCOUNT_TYPE_GOOGLE = "com.google";
	
	
	/**
	 * Intent extra naming the launch type; its value is one of the INTENT_LAUNCH_ values handled
	 * by performLaunchType and is also reported to the server as last_source.
	 */
	public static final String INTENT_LAUNCH_TYPE = "MyCalendarLaunchIntent";
	public static final String INTENT_LAUNCH_BIRTHDAY = "birthday";
	public static final String INTENT_LAUNCH_CONTACTS_REMINDER = "contactsReminder";
	public static final String INTENT_LAUNCH_FACEBOOK_REMINDER = "facebookReminder";
	public static final String INTENT_LAUNCH_FACEBOOK_INVITE_REMINDER = "facebookInviteReminder";
	public static final String INTENT_LAUNCH_NOTIFICATION = "notification";
	
	public static final String GENDER_MALE = "male";
	public static final String GENDER_FEMALE = "female";
	
	/**
	 * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000; isAccountCreationSkipped waits
	 * this long after a skip before prompting again.
	 */
	public static final long ACCOUNT_CREATE_SKIPTIME = (1000 * 60 * 60 * 24);
	
	/**
	 * Only these keys are uploaded by accountSaveSettings; other preferences stay on the device.
	 */
	public static final String[] SYNCED_PREFERENCES = new String[] {
		MyCalendarActivity.PREFS_FB_APP_ID,
		MyCalendarActivity.PREFS_FB_ACCESS_TOKEN,
		MyCalendarActivity.PREFS_FB_ACCESS_EXPIRES,
		MyCalendarActivity.PREFS_NOTIFICATION_TIME,
		MyCalendarActivity.PREFS_LAST_CONTACTS_REMINDER,
		MyCalendarActivity.PREFS_LAST_FACEBOOK_REMINDER,
		MyCalendarActivity.PREFS_LAST_FACEBOOK_INVITE_REMINDER,
		MyCalendarActivity.PREFS_REMINDERS_ENABLED,
		MyCalendarActivity.PREFS_REMINDERS_TIME_OF_DAY,
		MyCalendarActivity.PREFS_REMINDERS_DAYS_BEFORE,
		MyCalendarActivity.PREFS_REMINDERS_DAY_OF,
		MyCalendarActivity.PREFS_FACEBOOK_STEP,
		MyCalendarActivity.PREFS_GENDER,
		MyCalendarActivity.PREFS_BIRTH_MONTH,
		MyCalendarActivity.PREFS_BIRTH_DAY,
		MyCalendarActivity.PREFS_BIRTH_YEAR,
		MyCalendarActivity.PREFS_BIRTH_YEAR_PRIVATE,
		MyCalendarActivity.PREFS_ANNIVERSARY_MONTH,
		MyCalendarActivity.PREFS_ANNIVERSARY_DAY,
		MyCalendarActivity.PREFS_ANNIVERSARY_YEAR,
		MyCalendarActivity.PREFS_SPOUSE_FIRSTNAME,
		MyCalendarActivity.PREFS_SPOUSE_LASTNAME
	};
	
	/**
	 * Set while a Facebook authorize dialog is pending so onActivityResult knows to forward the
	 * result to the Facebook object; every callback of requireFBLogin clears it.
	 */
	private boolean runFacebookAuthorize = false;
    
    public static Pattern emailPattern = null;
    /**
     * Matches a local part with no @, then @, then a first domain label with no dot, a dot, and at
     * least one non-dot character. Group 1 is the local part, which getOwnerName uses as a display
     * name; a domain without a dot does not match.
     */
    public static final String EMAIL_REGEX = "^([^\\@]+)\\@([^\\.]+\\.[^\\.].*)$";
    
    /**
     * Compiles the pattern once on first use and reuses it.
     */
    public static Pattern getEmailPattern() {
    	if (MyCalendarActivity.emailPattern == null) MyCalendarActivity.emailPattern = Pattern.compile(MyCalendarActivity.EMAIL_REGEX);
    	return MyCalendarActivity.emailPattern;
    }
    
    protected static JSONObject fb_me = null;
    
    /**
     * Lazily parses the profile JSON cached in preferences; returns null when nothing is stored or
     * the stored text does not parse, and retries the parse on the next call in that case.
     */
    public static JSONObject getFBMe() {
    	if (MyCalendarActivity.fb_me == null) {
    		String stored = MyCalendarActivity.getPreferenceString(MyCalendarActivity.PREFS_FB_ME, null);
    		if (stored != null) {
    			try {
    				MyCalendarActivity.fb_me = new JSONObject(stored);
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    		}
    	}
    	return MyCalendarActivity.fb_me;
    }
    
    /**
     * Does nothing without a valid Facebook session. The request listener runs on a background
     * thread, and the result is cached both in memory and in preferences with saveToAccount false,
     * so the profile is never uploaded by the settings sync.
     */
    public static void updateFBMe() {
    	if (MyCalendarActivity.hasFBSession()) {
    		Bundle params = new Bundle();
    		MyCalendarActivity.mAsyncRunner.request("me", params, new RequestListener() {
			    public void onComplete(String response, Object state) {
			        // process the response here: (executed in background thread)
			    	JSONObject json = null;
					try {
						json = new JSONObject(response);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					if (json != null) {
						MyCalendarActivity.fb_me = json;
			    		
			    		SharedPreferences.Editor editor = MyCalendarActivity.getSharedPreferences().edit();
			    		editor.putString(MyCalendarActivity.PREFS_FB_ME, MyCalendarActivity.fb_me.toString());
			    		MyCalendarActivity.commitSharedPreferences(editor, false);
					}
			    }
			    public void onIOException(IOException e, Object state) {}
			    public void onFileNotFoundException(FileNotFoundException e, Object state) {}
			    public void onMalformedURLException(MalformedURLException e, Object state) {}
			    public void onFacebookError(FacebookError e, Object state) {}
			});

    	}
    }
	/**
	 * Show Facebook Connect
	 */
	public void promptFBImport() {
		// Switches to the import tab first so the prompt appears over it, then either runs the
		// checklist dialog (the config default) or a yes/no alert; every path ends in checkAccount
		// so the launch sequence continues.
		showImporter();
		
		if (MyCalendarActivity.getConfig().checklistFlow()) {
			this.runOnUiThread(new Runnable() {	
				@Override
				public void run() {
					new CheckListFlowDialog(MyCalendarActivity.this, new Runnable() {
						@Override
						public void run() {
							MyCalendarActivity.this.checkAccount();
						}
					}).show();
				}
			});
		} else {
			// Declining still marks the Facebook step completed so checkLaunchSteps does not ask
			// again on the next launch.
			showAlert(null, MyCalendarActivity.translate(R.string.import_string) + " " + MyCalendarActivity.translate(R.string.from_facebook), MyCalendarActivity.translate(R.string.begin_facebook_import), true, new Runnable() {
				@Override
				public void run() {
					importFacebook(MyCalendarActivity.this, new Runnable() {
						@Override
						public void run() {
							MyCalendarActivity.this.checkAccount();
						}
					});
				}
			}, new Runnable() {
				@Override
				public void run() {
					MyCalendarActivity.setFacebookStepCompleted(true);
					MyCalendarActivity.this.checkAccount();
				}
			});
		}
	}
	
	/**
	 * First launch setup
	 */
	public void firstLaunch() {
		// Records the first-launch flag (which also enables the contacts and Facebook reminders)
		// before starting the import prompt.
		MyCalendarActivity.isFirstLaunch(true);
		this.promptFBImport();
	}
	
	/**
	 * Import contacts
	 */
	public void importContacts() { this.importContacts(false); }
	/**
	 * Request code 0 is shared by every activity started from here; onActivityResult only
	 * distinguishes Facebook login results through runFacebookAuthorize.
	 */
	public void importContacts(final Bundle extras) {
		Intent myIntent = new Intent(this.getBaseContext(), ContactsActivity.class);
		myIntent.putExtras(extras);
		this.startActivityForResult(myIntent, 0);
	}
	public void importContacts(boolean firstLaunch) { 
		Bundle extras = new Bundle();
		// ContactsActivity receives a firstLaunch extra only when it is true; otherwise the bundle
		// is empty.
		if (firstLaunch) extras.putBoolean("firstLaunch", true);
				
		this.importContacts(extras);
	}
	
	/**
	 * Import Facebook birthdays and display a confirmation
	 */
	public void importFacebook(final Activity context) { this.importFacebook(context, null, false); }
	public void importFacebook(final Activity context, Runnable whenFinished) { this.importFacebook(context, whenFinished, false); }
	public void importFacebook(final Activity context, final Runnable whenFinished, final boolean quickInviter) { this.importFacebook(context, whenFinished, quickInviter, false); }
	public void importFacebook(final Activity context, final Runnable whenFinished, final boolean quickInviter, final boolean autoSend) { this.importFacebook(context, whenFinished, quickInviter, autoSend, 1); }
	/**
	 * Logs in to Facebook if needed, downloads the friend list and then either imports birthdays
	 * and shows the inviter, or with quickInviter only shows the inviter. retries limits automatic
	 * re-login after a failed download: the default of 1 allows one logout-and-retry before the
	 * error alert is shown.
	 */
	public void importFacebook(final Activity context, final Runnable whenFinished, final boolean quickInviter, final boolean autoSend, final int retries) {
		this.trackFBImportAttempt();
		
		// Login failures and cancels all show the same import error and then run whenFinished, so
		// callers continue their flow either way.
		final Runnable onLoginError = new Runnable() {
			@Override
			public void run() {
				MyCalendarActivity.this.showAlert(context, MyCalendarActivity.translate(R.string.error_importing), MyCalendarActivity.translate(R.string.error_while_importing), false, whenFinished);
			}
		};
		
		DialogListener fbLogin = new Facebook.DialogListener() {
			@Override
			public void onFacebookError(FacebookError e) { onLoginError.run(); }
			@Override
			public void onError(DialogError e) { onLoginError.run(); }
			@Override
			public void onCancel() { onLoginError.run(); }
			@Override
			public void onComplete(Bundle values) {
				// Shown on the UI thread from the login callback; it is not cancelable, so it
				// stays until the download finishes or fails.
				final ProgressDialog dialog = ProgressDialog.show(context, "", 
						!quickInviter ? MyCalendarActivity.translate(R.string.importing) + "..." : MyCalendarActivity.translate(R.string.loading) + "...");
				dialog.setCancelable(false);
				
				final Runnable onError = new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						// Retrying clears the stored token and drops the Facebook object so
						// getFacebook builds a fresh one and the retry has to log in again; the
						// error is also reported to the server as facebook_import_error.
						if (retries > 0) {
							MyCalendarActivity.logoutFacebook();
							MyCalendarActivity.mFacebook = null;
							MyCalendarActivity.this.importFacebook(context, whenFinished, quickInviter, autoSend, retries - 1);
							MyCalendarActivity.homeRequest("facebook_import_error", null, null);
						} else {
							MyCalendarActivity.this.showAlert(context, MyCalendarActivity.translate(R.string.error), MyCalendarActivity.translate(R.string.error_importing), false, whenFinished);
						}
					}	
				};
				
				Runnable query = new Runnable() {
					@Override
					public void run() {
						Bundle params = new Bundle();
						// Requests only the fields CalendarContact.createFromFBData and the
						// inviter need, plus installed so quick mode can skip friends who already
						// use the app.
						params.putString("fields", "name,first_name,last_name,birthday,installed,devices");
						MyCalendarActivity.mAsyncRunner.request("me/friends", params, new RequestListener() {
						    public void onComplete(String response, Object state) {
						    	try {
									JSONObject json = new JSONObject(response);
									JSONArray data = json.optJSONArray("data");
									// An empty or missing data array is treated like a failure and
									// goes to onError, which may trigger the retry.
									if (data != null && data.length() > 0) {
										MyCalendarActivity.this.trackFBImported(data.length());
										
										// In quick mode nothing is imported; only the inviter list
										// is built. The contact store is saved only when at least
										// one friend produced a contact.
										if (!quickInviter) {
											ArrayList<CalendarContact> contacts = new ArrayList<CalendarContact>();
											for (int i = 0; i < data.length(); i++) {
												final CalendarContact contact = CalendarContact.createFromFBData(data.getJSONObject(i));
												if (contact != null) contacts.add(contact);
											}
											
											CalendarLoader.addContacts(context, contacts);
											if (contacts.size() > 0) CalendarLoader.save(context);
										}
										
										dialog.dismiss();
										
										// The inviter list contains every friend in normal mode,
										// and in quick mode only friends whose installed flag is
										// not true. For example, 3 friends of whom 1 has
										// installed=true give 3 entries normally and 2 in quick
										// mode.
										final ArrayList<JSONObject> dataList = new ArrayList<JSONObject>();
										
										for (int i = 0; i < data.length(); i++) { 
											JSONObject entry = data.optJSONObject(i); 
											if (entry != null) if (!quickInviter || !entry.optBoolean("installed", false)) dataList.add(entry);
										}

										/*
										 *  Runs when we should move forward
										 */
										final Runnable atEnd = new Runnable() {
											@Override
											public void run() {
												// Runs after the inviter or the automatic sender
												// finishes: it confirms the import, switches to the
												// calendar tab unless in quick mode, marks the
												// Facebook step done and reports step
												// CREATE_ACCOUNT_STEP_FBINVITEFINISHED to the
												// server.
												MyCalendarActivity.this.showAlert(context, MyCalendarActivity.translate(R.string.imported), MyCalendarActivity.translate(R.string.facebook_birthdays_imported) + ".  " + MyCalendarActivity.translate(R.string.will_receive_notifications) + "!", false, whenFinished);
												
												if (!quickInviter) MyCalendarActivity.this.showCalendar();
												
												MyCalendarActivity.setFacebookStepCompleted(true);
												
												MyCalendarActivity.getMyCalendar().updateCreateAccountStatus(MyCalendarActivity.CREATE_ACCOUNT_STEP_FBINVITEFINISHED);
											}
										};
										
										/*
										 * Runs when we have data and would like to show inviter
										 */
										Runnable showInviter = new Runnable() {
											@Override
											public void run() {
												// The friend list travels as a JSON string extra;
												// atEnd is registered statically on
												// FacebookInviterActivity because a Runnable cannot
												// be put in the intent.
												Intent fbInviterIntent = new Intent(MyCalendarActivity.this.getBaseContext(), FacebookInviterActivity.class);
												fbInviterIntent.putExtra("intentFBData", (new JSONArray(dataList)).toString());
												fbInviterIntent.putExtra("intenQuickMode", quickInviter);
												FacebookInviterActivity.onFinished(atEnd);
												MyCalendarActivity.this.startActivityForResult(fbInviterIntent, 0);
											}
										};
										
										// autoSend builds contacts with FacebookInviterLoader on
										// the current callback thread, then sends on the UI
										// thread, calling atEnd whether sending succeeds or fails.
										if (!quickInviter) {
											if (autoSend) {
												final JSONArray fbData = new JSONArray(dataList);
												final ArrayList<CalendarContact> autoContacts = new FacebookInviterLoader(context, fbData).loadInBackground();
												
												context.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														FacebookInviterActivity.sender(context, autoContacts, atEnd, atEnd);
													}
												});
											} else {
												context.runOnUiThread(showInviter);
											}
										} else {
											context.runOnUiThread(showInviter);
										}
										
										// Fills gender, birth date and Facebook email from the
										// profile only where they are still unset; the return
										// skips the error path below.
										MyCalendarActivity.populateOwnerProperties();
										return;
									}
									context.runOnUiThread(onError);
								} catch (JSONException e) { context.runOnUiThread(onError); }
						    }
						    public void onIOException(IOException e, Object state) { context.runOnUiThread(onError); }
						    public void onFileNotFoundException(FileNotFoundException e, Object state) { context.runOnUiThread(onError); }
						    public void onMalformedURLException(MalformedURLException e, Object state) { context.runOnUiThread(onError); }
						    public void onFacebookError(FacebookError e, Object state) { context.runOnUiThread(onError); }
						});
					}
				};
				
				query.run();
			}
		};
		
		// Everything above only runs once login completes; with a valid session requireFBLogin
		// calls onComplete straight away on the UI thread.
		this.requireFBLogin(fbLogin);
	}
	
	/**
	 * A null contact opens the editor without an id, which EditBirthdayActivity can treat as a new
	 * entry.
	 */
	public void editBirthday(CalendarContact contact) {
		Intent myIntent = new Intent(this.getBaseContext(), EditBirthdayActivity.class);
		if (contact != null) myIntent.putExtra("calendarContactId", contact.getId());
		this.startActivityForResult(myIntent, 0);
	}
	
	public void showEditBirthdays() {
		Intent myIntent = new Intent(this.getBaseContext(), EditBirthdaysActivity.class);
		this.startActivityForResult(myIntent, 0);
	}
	
	public void showEditAccount() {
		Intent myIntent = new Intent(this.getBaseContext(), MyCalendarAccount.EditProfileActivity.class);
		this.startActivityForResult(myIntent, 0);
	}
	
	/**
	 * Tab switches are posted to the UI thread because callers include background network
	 * callbacks; the other show methods below do the same for their tags.
	 */
	public void showCalendar() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mTabsAdapter.setCurrentTabByTag("calendar");
			}
		});
	}
	
	public void showAlerts() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mTabsAdapter.setCurrentTabByTag("alerts");
			}
		});
	}
	
	public void showUpcoming() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mTabsAdapter.setCurrentTabByTag("upcoming");
			}
		});
	}
	
	public void showImporter() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mTabsAdapter.setCurrentTabByTag("import");
			}
		});
	}
	
	public void openURL(String url) {
		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		this.startActivity(myIntent);
	}
	
	/**
	 * Each shorter overload fills the remaining arguments with null or false; the defaults are a
	 * single OK button, no callbacks and a dialog that cannot be cancelled.
	 */
	public void showAlert(final Activity context, final String title, final String message) { this.showAlert(context, title, message, false, null, null, null, null, false); }
	public void showAlert(final Activity context, final String title, final String message, final boolean isChoice) { this.showAlert(context, title, message, isChoice, null, null, null, null, false); }
	public void showAlert(final Activity context, final String title, final String message, final boolean isChoice, final Runnable callback) { this.showAlert(context, title, message, isChoice, callback, null, null, null, false); }
	public void showAlert(final Activity context, final String title, final String message, final boolean isChoice, final Runnable callback, final Runnable oncancel) { this.showAlert(context, title, message, isChoice, callback, oncancel, null, null, false); }
	public void showAlert(final Activity context, final String title, final String message, final boolean isChoice, final Runnable callback, final Runnable oncancel, final String okayText) { this.showAlert(context, title, message, isChoice, callback, oncancel, okayText, null, false); }
	public void showAlert(final Activity context, final String title, final String message, final boolean isChoice, final Runnable callback, final Runnable oncancel, final String okayText, final String cancelText) { this.showAlert(context, title, message, isChoice, callback, oncancel, okayText, cancelText, false); }
	/**
	 * Safe to call from any thread because the dialog is built inside runOnUiThread of the chosen
	 * activity.
	 */
	public void showAlert(final Activity context, final String title, final String message, final boolean isChoice, final Runnable callback, final Runnable oncancel, final String okayText, final String cancelText, final boolean cancelable) {
		final Activity finalContext;
		
		// Without an explicit activity the most recently displayed one is used, so alerts from
		// background code appear over whatever screen is in front.
		if (context == null) {
			finalContext = this.getDisplayedActivity();
		} else {
			finalContext = context;
		}
		
		// Button labels default to the translated okay and cancel strings.
		final String finalOkayText = okayText == null ? MyCalendarActivity.translate(R.string.okay) : okayText;
		final String finalCancelText = cancelText == null ? MyCalendarActivity.translate(R.string.cancel) : cancelText;
		
		finalContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {	
				AlertDialog.Builder builder = new AlertDialog.Builder(finalContext);
				builder.setCancelable(cancelable);
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setInverseBackgroundForced(true);
				// The positive button dismisses before running the callback, so a callback that
				// opens another dialog does not stack on this one.
				builder.setPositiveButton(finalOkayText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { 
						dialog.dismiss();
						if (callback != null) callback.run();
					}
				});
				// The negative button is only added for choice dialogs; it relies on the default
				// dismissal and runs oncancel when given.
				if (isChoice) builder.setNegativeButton(finalCancelText, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) { if (oncancel != null) oncancel.run(); }
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}
	
	/**
	 * Shows a date picker prefilled with the stored birth date, or today when none is stored.
	 * Setting a date stores it before forwarding to onSuccess; the picker cannot be cancelled with
	 * back, so its Cancel button, which runs onFailure, is the only way out without a date.
	 */
	public void promptOwnerBirthday(final boolean confirmIfExists, final OnDateSetListener onSuccess, final Runnable onFailure) {
		final Activity context = this.getDisplayedActivity();
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// getOwnerBirthDate returns null unless month, day and year are all stored as
				// positive values.
				Date birthDate = MyCalendarActivity.getOwnerBirthDate();
				if (birthDate == null) birthDate = new Date();
				
				GregorianCalendar calendar = new GregorianCalendar();
				calendar.setTime(birthDate);
				
				OnDateSetListener onSet = new OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						MyCalendarActivity.setOwnerBirthDate(year, monthOfYear, dayOfMonth);
						if (onSuccess != null) onSuccess.onDateSet(view, year, monthOfYear, dayOfMonth);
					}
				};
				
				DatePickerDialog pickerDialog = new DatePickerDialog(context, onSet, calendar.get(GregorianCalendar.YEAR), calendar.get(GregorianCalendar.MONTH), calendar.get(GregorianCalendar.DAY_OF_MONTH));
				pickerDialog.setTitle(MyCalendarActivity.translate(R.string.confirm_birthday));									
				pickerDialog.setCancelable(false);
				pickerDialog.setButton(Dialog.BUTTON_NEGATIVE, MyCalendarActivity.translate(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (onFailure != null) onFailure.run();
					}
				});
				pickerDialog.show();
			}
		});
	}
	
	/**
	 * Builds a support email whose subject is the app name, then " " plus the free label for the
	 * free build, the support label, " v" plus the version when known and " [#" plus the mobile id
	 * when one exists.
	 */
	public void reportProblem() {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		String email = MyCalendarActivity.getEmail();
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email });
		
		String mobileId = MyCalendarActivity.getMobileUserId();
		
		String subject = MyCalendarActivity.translate(R.string.app_name);
		if (MyCalendarActivity.isFree()) subject += " " + MyCalendarActivity.translate(R.string.free);
		subject += " " + MyCalendarActivity.translate(R.string.support);
		
		String appVersion = MyCalendarActivity.getAppVersion();
		if (appVersion != null) subject += " v" + appVersion;
		if (mobileId != null) subject += " [#" + mobileId + "]";
		
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, MyCalendarActivity.translate(R.string.support_message_body));

		// Devices without an email client throw ActivityNotFoundException, which is turned into a
		// short toast.
		try {
			startActivity(emailIntent);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(MyCalendarActivity.this, MyCalendarActivity.translate(R.string.no_email_clients), Toast.LENGTH_SHORT).show();
		}
	}
    
    /**
     * Created together with mAsyncRunner in getFacebook; importFacebook sets it to null to force a
     * fresh session on retry.
     */
    private static Facebook mFacebook;
	private static AsyncFacebookRunner mAsyncRunner;
	
	/**
	 * Calls getFacebook first so the runner is created along with the Facebook object before it is
	 * returned.
	 */
	public static AsyncFacebookRunner getFacebookRunner() {
		return MyCalendarActivity.getFacebook() != null ? MyCalendarActivity.mAsyncRunner : null;
	}
    
    /**
     * Lazily creates the Facebook object and runner, and on every call without a valid session
     * reloads the token and expiry from preferences. The saved values are applied only when the
     * stored app id equals the current one, so credentials saved for a different app id are never
     * restored.
     */
    public static Facebook getFacebook() {
    	if (MyCalendarActivity.mFacebook == null) {
    		MyCalendarActivity.mFacebook = new Facebook(MyCalendarActivity.getFBAppId());
        	MyCalendarActivity.mAsyncRunner = new AsyncFacebookRunner(MyCalendarActivity.mFacebook);
    	}
    			
        if (!MyCalendarActivity.mFacebook.isSessionValid()) {
            String savedAppId = MyCalendarActivity.getPreferenceString(MyCalendarActivity.PREFS_FB_APP_ID, null);
            String access_token = MyCalendarActivity.getPreferenceString(MyCalendarActivity.PREFS_FB_ACCESS_TOKEN, null);
            long expires = MyCalendarActivity.getPreferenceLong(MyCalendarActivity.PREFS_FB_ACCESS_EXPIRES, 0);
            
            // An expiry of 0 means none was stored and is not applied.
            if (savedAppId != null && savedAppId.equals(MyCalendarActivity.getFBAppId())) {
	            if (access_token != null) MyCalendarActivity.mFacebook.setAccessToken(access_token);
	            if (expires != 0) MyCalendarActivity.mFacebook.setAccessExpires(expires);
            }
        }
        
        return MyCalendarActivity.mFacebook;
    }
    
    /**
     * Stored credentials are removed first (and the change is synced to the account); the remote
     * logout then runs in an AsyncTask because the Facebook logout call does network I/O and must
     * stay off the UI thread.
     */
    public static void logoutFacebook() {
    	SharedPreferences.Editor editor = MyCalendarActivity.getSharedPreferences().edit();
		editor.remove(MyCalendarActivity.PREFS_FB_APP_ID);
		editor.remove(MyCalendarActivity.PREFS_FB_ACCESS_TOKEN);
		editor.remove(MyCalendarActivity.PREFS_FB_ACCESS_EXPIRES);
		MyCalendarActivity.commitSharedPreferences(editor);
    	
    	// The in-memory session can still be valid here even though the stored token is gone,
    	// because getFacebook only reloads from preferences when the session is invalid.
    	if (MyCalendarActivity.getFacebook().isSessionValid()) {
	        AsyncTask<Void, Void, Void> logoutThread = new AsyncTask<Void, Void, Void>() {
	            @Override
	            protected Void doInBackground(Void... params) {
	            	try {
						MyCalendarActivity.getFacebook().logout(MyCalendarActivity.getContext());
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
	            	return null;
	            }
	        };
	        logoutThread.execute();
    	}
    }
    
    // Set true when making screenshots only (free features, no ads)
    public static boolean screenShotMode() { return false; }
    
    /**
     * Free versus paid is derived from the package name: a name ending in .mycalendarplus is the
     * paid build, any other name or a null name is free. Screenshot mode always reports paid so no
     * free-only features appear.
     */
    public static boolean isFree() {
    	boolean isFree = false;
    	
    	if (!MyCalendarActivity.screenShotMode()) {
	    	String pName = MyCalendarActivity.getContext().getPackageName();
	    	if (pName != null) {
	    		if (pName.endsWith(".mycalendarplus")) isFree = false;
				else isFree = true;
	    	} else {
	    		isFree = true;
	    	}
    	}
    	
    	return isFree;
    }
    
    public static boolean isPaid() {
    	return !MyCalendarActivity.isFree();
    }
    
    /**
     * Returns the package's versionName, or null when it is missing or the package lookup fails.
     */
    public static String getAppVersion() {
    	try {
    		PackageInfo pInfo = MyCalendarActivity.getContext().getPackageManager().getPackageInfo(MyCalendarActivity.getContext().getPackageName(), 0);
    	    String versionName = pInfo.versionName;
    	    if (versionName != null) return versionName;
    	} catch (NameNotFoundException e) { }
    	return null;
    }
    
    // Home URL: the system property mycalendar.home points the app at another server
    public static String getHomeUrl() { return System.getProperty("mycalendar.home", "https://app-home.example/m"); }
    
    // Facebook App ID and Permissions
    public static String getFBAppId() { return "YOUR_FACEBOOK_APP_ID"; }
    /**
     * Permissions come from the server config when it lists them, and otherwise from Config's
     * built-in default list.
     */
    public static String[] getFBPermissions() { return MyCalendarActivity.getConfig().getFBPermissions(); }
    
    // Emails
    public static String getEmail() { return "support@app-support.example"; }
    
    public static String getPrivacyPolicyUrl() { return "http://www.app-site.example/privacy.php"; }
    public static String getTermsOfServiceUrl() { return "http://www.app-site.example/terms.php"; }
    
    // Phone Contact Mapping
    protected static String ownerPhoneNumber = null;
    /**
     * Owner values cached in memory for the process lifetime; a cache that is still null is looked
     * up again on the next call.
     */
    protected static String ownerName = null;
    protected static String ownerEmail = null;
    protected static String ownerEmailType = null;
    /**
     * Both maps are keyed by SMSSender.getPhoneHash of a phone number: one maps to the contact's
     * display name, the other to the number as stored in the contact.
     */
    protected static HashMap<String,String> phoneNameMapping = null;
    protected static HashMap<String,String> phoneNumberMapping = null;
    
    /**
     * Builds both maps once, from all contacts that have a non-empty name and at least one phone
     * number; later calls return immediately while both maps exist. It runs synchronous
     * content-provider queries, one per contact, on the calling thread.
     */
    public static void loadPhoneMappings() {
    	if (MyCalendarActivity.phoneNameMapping == null || MyCalendarActivity.phoneNumberMapping == null) {
    		if (MyCalendarActivity.phoneNameMapping == null) MyCalendarActivity.phoneNameMapping = new HashMap<String, String>();
    		if (MyCalendarActivity.phoneNumberMapping == null) MyCalendarActivity.phoneNumberMapping = new HashMap<String, String>();
    		
    		ContentResolver cr = MyCalendarActivity.getContext().getContentResolver();

    	    // The selection excludes contacts with a null or empty display name and those flagged
    	    // as having no phone number.
    	    String select = "((" + ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND (" 
    	            + ContactsContract.Contacts.DISPLAY_NAME + " != '' ) AND ("
    	            + ContactsContract.Contacts.HAS_PHONE_NUMBER + " = '1'))"; 
    	    
    	    Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER }, select, null, null);

    	    while (cur.moveToNext()) { 
    	        // HAS_PHONE_NUMBER is checked again per row, and the name is re-checked below,
    	        // before querying that contact's phone rows.
    	        if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
    	            String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
    	            String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
    	            if (name != null && name.length() > 0) {
	    	            
	    	            Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ ContactsContract.CommonDataKinds.Phone.NUMBER,  ContactsContract.CommonDataKinds.Phone.TYPE}, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
	    	           
	    	            while (pCur.moveToNext()) {
	    	                String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
	    	                String pHash = SMSSender.getPhoneHash(phoneNo);
	    	                
	    	                // The first contact seen for a given hash wins; later contacts with a
	    	                // number that hashes the same do not overwrite it.
	    	                if (!MyCalendarActivity.phoneNameMapping.containsKey(pHash)) MyCalendarActivity.phoneNameMapping.put(pHash, name);
	    	                if (!MyCalendarActivity.phoneNumberMapping.containsKey(pHash)) MyCalendarActivity.phoneNumberMapping.put(pHash, phoneNo);
	    	            }
	    	            pCur.close();
    	            }
    	        }
    	    }
    	    cur.close();
    	    
    	}
    }
    
    /**
     * Loads the mappings on first use; returns null for a hash that no contact produced.
     */
    public static String getNameFromPhoneHash(String phoneHash) { 
    	MyCalendarActivity.loadPhoneMappings();
    	return MyCalendarActivity.phoneNameMapping.get(phoneHash);
    }
    
    public static String getPhoneFromPhoneHash(String phoneHash) { 
    	MyCalendarActivity.loadPhoneMappings();
    	return MyCalendarActivity.phoneNumberMapping.get(phoneHash);
    }

    /**
     * Asks Facebook for the owner's own profile and fills gender, birth date and Facebook email,
     * each only if it is still unset, so values the user entered are never replaced. The response
     * arrives on a background thread and errors are ignored.
     */
    protected static void populateOwnerProperties() {
    	Bundle params = new Bundle();
		params.putString("fields", "name,first_name,last_name,birthday,gender,email");
		
		MyCalendarActivity.getFacebookRunner().request("me", params, new RequestListener() {
		    public void onComplete(String response, Object state) {
		        // process the response here: (executed in background thread)
		    	Log.i("response", response);
		    	
		    	JSONObject json = null;
				try {
					json = new JSONObject(response);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if (json != null) {
					// Populate Gender
					if (MyCalendarActivity.getOwnerGender() == null) {
						// Only the two recognised gender strings are stored; any other value
						// leaves gender unset.
						final String gender = json.optString("gender", null);
						if (gender != null && (gender.equals(MyCalendarActivity.GENDER_MALE) || gender.equals(MyCalendarActivity.GENDER_FEMALE))) {
							MyCalendarActivity.setOwnerGender(gender);
						}
					}
					
					// Populate Birth Date
					if (MyCalendarActivity.getOwnerBirthDate() == null) {
						// The birthday is expected as month/day with an optional /year. For
						// example "07/14" gives month 7, day 14 and no year, so the current year
						// is used and setOwnerBirthDate receives the zero-based month 6.
						String birth_string = json.optString("birthday", null);
						if (birth_string != null) {
							int birth_month = -1;
							int birth_day = -1;
							int birth_year = -1;
							String[] parts = birth_string.split("/");
							
							if (parts.length >= 2) {
								birth_month = (int)Float.parseFloat(parts[0]);
								birth_day = (int)Float.parseFloat(parts[1]);
								
								if (parts.length >= 3) birth_year = (int)Float.parseFloat(parts[2]);
								// A missing or non-positive year falls back to the current year,
								// because getOwnerBirthDate treats a date without a positive year
								// as unset.
								if (birth_year <= 0) birth_year = (new GregorianCalendar()).get(GregorianCalendar.YEAR);
								MyCalendarActivity.setOwnerBirthDate(birth_year, birth_month - 1 + GregorianCalendar.JANUARY, birth_day);
							}
						}
					}
					
					// Facebook Email
					if (MyCalendarActivity.getOwnerFacebookEmail() == null) {
						// The email is stored only when the profile contains one.
						String email = json.optString("email", null);
						if (email != null) MyCalendarActivity.setOwnerFacebookEmail(email);
					}
				}
		    }
		    public void onIOException(IOException e, Object state) { }
		    public void onFileNotFoundException(FileNotFoundException e, Object state) { }
		    public void onMalformedURLException(MalformedURLException e, Object state) { }
		    public void onFacebookError(FacebookError e, Object state) { }
		});
    }
    
    public static String getOwnerFacebookEmail() {
    	return MyCalendarActivity.getPreferenceString(MyCalendarActivity.PREFS_FACEBOOK_API_EMAIL, null);
    }
    /**
     * A null email still commits (with account sync) but writes nothing.
     */
    public static void setOwnerFacebookEmail(String fbEmail) {
    	SharedPreferences.Editor editor = MyCalendarActivity.getSharedPreferences().edit();
		if (fbEmail != null) editor.putString(MyCalendarActivity.PREFS_FACEBOOK_API_EMAIL, fbEmail);
		MyCalendarActivity.commitSharedPreferences(editor);
    }
    
    /**
     * Does nothing when both names are null; when only one is null that key is removed, so the
     * stored pair always reflects the latest call. The write is not synced to the account here.
     */
    protected static void setOwnerSpouseName(String first_name, String last_name) {
    	if (first_name != null || last_name != null) {
			SharedPreferences.Editor editor = MyCalendarActivity.getSharedPreferences().edit();
			if (first_name != null) {
				editor.putString(MyCalendarActivity.PREFS_SPOUSE_FIRSTNAME, first_name);
			} else {
				editor.remove(MyCalendarActivity.PREFS_SPOUSE_FIRSTNAME);
			}
			
			if (last_name != null) {
				editor.putString(MyCalendarActivity.PREFS_SPOUSE_LASTNAME, last_name);
			} else {
				editor.remove(MyCalendarActivity.PREFS_SPOUSE_LASTNAME);
			}
			
			MyCalendarActivity.commitSharedPreferences(editor, false);
    	}
    }
    
    public static String getOwnerSpouseLastName() {
    	return MyCalendarActivity.getPreferenceString(MyCalendarActivity.PREFS_SPOUSE_LASTNAME, null);
    }
    public static String getOwnerSpouseFirstName() {
    	return MyCalendarActivity.getPreferenceString(MyCalendarActivity.PREFS_SPOUSE_FIRSTNAME, null);
    }
    
    /**
     * monthOfYear is zero-based as in GregorianCalendar and DatePicker; it is stored one-based, so
     * a zero-based 11 is stored as 12.
     */
    protected static void setOwnerAnniversary(int year, int monthOfYear, int dayOfMonth) {
    	SharedPreferences.Editor editor = MyCalendarActivity.getSharedPreferences().edit();
        editor.putInt(MyCalendarActivity.PREFS_ANNIVERSARY_MONTH, monthOfYear + 1 + GregorianCalendar.JANUARY);
        editor.putInt(MyCalendarActivity.PREFS_ANNIVERSARY_DAY, dayOfMonth);
        editor.putInt(MyCalendarActivity.PREFS_ANNIVERSARY_YEAR, year);
        MyCalendarActivity.commitSharedPreferences(editor);
    }
    
    /**
     * Returns null unless month, day and year are all stored and positive. The calendar is created
     * from the current time and only year, month and day are set, so the returned Date keeps the
     * current time of day.
     */
    public static Date getOwnerAnniversary() {
    	int anniversary_month = MyCalendarActivity.getPreferenceInt(MyCalendarActivity.PREFS_ANNIVERSARY_MONTH, -1);
		int anniversary_day = MyCalendarActivity.getPreferenceInt(MyCalendarActivity.PREFS_ANNIVERSARY_DAY, -1);
		int anniversary_year = MyCalendarActivity.getPreferenceInt(MyCalendarActivity.PREFS_ANNIVERSARY_YEAR, -1);
		
		Date time = null;
		if (anniversary_month > 0 && anniversary_day > 0 && anniversary_year > 0) {
			GregorianCalendar calendar = new GregorianCalendar();
			// The stored one-based month is converted back to the zero-based calendar month.
			calendar.set(anniversary_year, anniversary_month - 1 + GregorianCalendar.JANUARY, anniversary_day);
			time = calendar.getTime();
		}
		
    	return time;
    }
    
    public static String getOwnerGender() {
    	return MyCalendarActivity.getPreferenceString(MyCalendarActivity.PREFS_GENDER, null);
    }
    
    /**
     * Passing null removes the stored gender; either way the change is synced to the account.
     */
    public static void setOwnerGender(String gender) {
    	SharedPreferences.Editor editor = MyCalendarActivity.getSharedPreferences().edit();
    	if (gender == null) editor.remove(MyCalendarActivity.PREFS_GENDER);
    	else editor.putString(MyCalendarActivity.PREFS_GENDER, gender);
		MyCalendarActivity.commitSharedPreferences(editor);
    }
    
    /**
     * Same encoding as setOwnerAnniversary: the zero-based month is stored one-based, so March (2)
     * is stored as 3.
     */
    protected static void setOwnerBirthDate(int year, int monthOfYear, int dayOfMonth) {
    	SharedPreferences.Editor editor = MyCalendarActivity.getSharedPreferences().edit();
        editor.putInt(MyCalendarActivity.PREFS_BIRTH_MONTH, monthOfYear + 1 + GregorianCalendar.JANUARY);
        editor.putInt(MyCalendarActivity.PREFS_BIRTH_DAY, dayOfMonth);
        editor.putInt(MyCalendarActivity.PREFS_BIRTH_YEAR, year);
        MyCalendarActivity.commitSharedPreferences(editor);
    }
    
    /**
     * Returns null unless all three stored parts are positive; the time of day comes from the
     * moment of the call.
     */
    public static Date getOwnerBirthDate() {
    	int birth_month = MyCalendarActivity.getPreferenceInt(MyCalendarActivity.PREFS_BIRTH_MONTH, -1);
		int birth_day = MyCalendarActivity.getPreferenceInt(MyCalendarActivity.PREFS_BIRTH_DAY, -1);
		int birth_year = MyCalendarActivity.getPreferenceInt(MyCalendarActivity.PREFS_BIRTH_YEAR, -1);
		
		Date time = null;
		if (birth_month > 0 && birth_day > 0 && birth_year > 0) {
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.set(birth_year, birth_month - 1 + GregorianCalendar.JANUARY, birth_day);
			time = calendar.getTime();
		}
		
    	return time;
    }
    
    public static boolean isOwnerBirthYearPrivate() {
    	return MyCalendarActivity.getPreferenceBoolean(MyCalendarActivity.PREFS_BIRTH_YEAR_PRIVATE, false);
    }
    
    public static void setOwnerBirthYearPrivate(boolean priv) {
    	SharedPreferences.Editor editor = MyCalendarActivity.getSharedPreferences().edit();
    	editor.putBoolean(MyCalendarActivity.PREFS_BIRTH_YEAR_PRIVATE, priv);
    	MyCalendarActivity.commitSharedPreferences(editor, false);
    }
    
    /**
     * Reads the SIM line number through TelephonyManager once; a null result is not cached, so the
     * lookup is repeated on the next call.
     */
    public static String getOwnerPhoneNumber() {
    	if (MyCalendarActivity.ownerPhoneNumber == null) {
	    	TelephonyManager tm = (TelephonyManager)MyCalendarActivity.getContext().getSystemService(Context.TELEPHONY_SERVICE);
	    	MyCalendarActivity.ownerPhoneNumber = tm.getLine1Number();
    	}
    	return MyCalendarActivity.ownerPhoneNumber;
    }
    
    /**
     * The account's login email is taken from the stored account JSON, and only when an account id
     * is present.
     */
    public static String getAccountEmail() { 
    	String email = null;
    	if (MyCalendarActivity.getMobileAccountId() != null) email = MyCalendarActivity.getMobileAccountDetails().optString("login_email", null);
    	return email;
    }
    
    /**
     * Ranks Facebook accounts ahead of Google accounts and drops repeated names, keeping the first
     * occurrence, so each email appears once in ranked order.
     */
    public static ArrayList<String> getSelectableEmails() {
    	ArrayList<Account> accounts = MyCalendarActivity.getOwnerEmailAccounts(new String[] { MyCalendarActivity.ACCOUNT_TYPE_FACEBOOK, MyCalendarActivity.ACCOUNT_TYPE_GOOGLE });
    	ArrayList<String> selectable = new ArrayList<String>();
    	HashMap<String,Boolean> listedEmails = new HashMap<String,Boolean>();
    	
    	for (int i = 0; i < accounts.size(); i++) {
    		String email = accounts.get(i).name;
    		
    		if (email != null && !listedEmails.containsKey(email)) {
    			listedEmails.put(email, true);
    			selectable.add(email);
    		}
    	}
    	
    	return selectable;
    }
    
    /**
     * With no type the cached default owner email is returned; with a type, the first matching
     * account in default ranking order, or null when none match.
     */
    public static String getOwnerEmail(String limitType) {
    	String ownerEmail;
    	
    	if (limitType == null) {
    		ownerEmail = MyCalendarActivity.getOwnerEmail();
    	} else {
    		ArrayList<String> emails = MyCalendarActivity.getOwnerEmails(limitType);
    		ownerEmail = emails.size() > 0 ? emails.get(0) : null;
    	}
    	
    	return ownerEmail;
    }
    
    /**
     * Caches the first account in default ranking (Google first) and records its type at the same
     * time, so getOwnerEmailType stays consistent with it.
     */
    public static String getOwnerEmail() {
    	if (MyCalendarActivity.ownerEmail == null) {
    		ArrayList<Account> accounts = MyCalendarActivity.getOwnerEmailAccounts();
    		if (accounts.size() > 0) {
    			Account account = accounts.get(0);
    			MyCalendarActivity.ownerEmail = account.name;
    			MyCalendarActivity.ownerEmailType = account.type;
    		}
    	}
    	return MyCalendarActivity.ownerEmail;
    }
    
    /**
     * Calls getOwnerEmail only to make sure the type has been cached.
     */
    public static String getOwnerEmailType() {
        MyCalendarActivity.getOwnerEmail();
        return MyCalendarActivity.ownerEmailType;
    }
    
    public static ArrayList<String> getOwnerEmails() { return MyCalendarActivity.getOwnerEmails(null); }
    /**
     * A null accountType returns every email-like account name in default ranking order.
     */
    public static ArrayList<String> getOwnerEmails(String accountType) {
    	ArrayList<String> emails = new ArrayList<String>();
    	ArrayList<Account> accounts = MyCalendarActivity.getOwnerEmailAccounts();
    	for (int i = 0; i < accounts.size(); i++) {
    		Account account = accounts.get(i);
    		if (account != null && (accountType == null || (account.type != null && account.type.equals(accountType)))) emails.add(account.name);
    	}
    	return emails;
    }
    
    public static ArrayList<Account> getOwnerEmailAccounts() { return MyCalendarActivity.getOwnerEmailAccounts(new String[] { MyCalendarActivity.ACCOUNT_TYPE_GOOGLE, MyCalendarActivity.ACCOUNT_TYPE_FACEBOOK }); }
    /**
     * Keeps only device accounts whose name matches the email pattern, then orders them by
     * typePriorities.
     */
    public static ArrayList<Account> getOwnerEmailAccounts(String[] typePriorities) {
    	AccountManager am = AccountManager.get(MyCalendarActivity.getContext());
    	
    	Account[] accounts = am.getAccounts();
    	ArrayList<Account> emailAccounts = new ArrayList<Account>();
		
		for (int i = 0; i < accounts.length; i++) {
	    	String email = accounts[i].name;
			Pattern pattern = MyCalendarActivity.getEmailPattern();
			Matcher matcher = pattern.matcher(email);
			
	    	if (matcher.find()) {
	    		emailAccounts.add(accounts[i]);
	    	}
		}
		
		MyCalendarActivity.sortAccountTypes(emailAccounts, typePriorities);
		
		return emailAccounts;
    }
    
    /**
     * Earlier entries in typePriorities get higher ranks: with {google, facebook}, Google accounts
     * rank 2, Facebook accounts 1 and any other type -1, and the comparator sorts by rank
     * descending. Collections.sort is stable, so accounts of equal rank keep the order
     * AccountManager gave them.
     */
    protected static void sortAccountTypes(List<Account> accounts, final String[] typePriorities) {
    	Collections.sort(accounts, new Comparator<Account>() {
	        @Override
	        public int compare(Account account1, Account account2) {
	        	Integer account1EffectiveType = -1, account2EffectiveType = -1;
	        
	            for (int i = 0; i < typePriorities.length; i++) {
	            	String type = typePriorities[i];	
	            	// The < 0 check keeps the first matching priority for each account.
	            	if (account1EffectiveType < 0 && account1.type != null && account1.type.equals(type)) account1EffectiveType = typePriorities.length - i;
	            	if (account2EffectiveType < 0 && account2.type != null && account2.type.equals(type)) account2EffectiveType = typePriorities.length - i;
	            }
	            return account2EffectiveType.compareTo(account1EffectiveType);
	        }
    	});
    }
    
    /**
     * Uses the local part of an owner email as the name, taking the first email whose local part
     * is not blank; the result is cached once set.
     */
    public static String getOwnerName() {
    	if (MyCalendarActivity.ownerName == null) {
	    	ArrayList<String> ownerEmails = MyCalendarActivity.getOwnerEmails();
	    	
	    	for (int i = 0; i < ownerEmails.size(); i++) {
	    		String email = ownerEmails.get(i);
		    	if (email != null) {
			    	Pattern pattern = MyCalendarActivity.getEmailPattern();
			    	Matcher matcher = pattern.matcher(email);
			    	if (matcher.find()) {
			    		// The pattern defines two groups, so group 1 (the local part) is available
			    		// whenever the email matches.
			    		if (matcher.groupCount() > 1) {
			    			MyCalendarActivity.ownerName = matcher.group(1);
			    			if (MyCalendarActivity.ownerName != null && MyCalendarActivity.ownerName.trim().length() > 0) break;
			    		}
			    	}
		    	}
	    	}
    	}
    	return MyCalendarActivity.ownerName;
    }
    
    public void setFileContents(String path, String contents) { this.setFileContents(this.getApplicationContext(), path, contents); }
    /**
     * MODE_PRIVATE replaces any existing file. The string is written with the platform default
     * charset; IO errors are printed and otherwise ignored, leaving the caller unaware of the
     * failure.
     */
    public static void setFileContents(Context context, String path, String contents) {
    	try {
			FileOutputStream fos;
			fos = context.openFileOutput(path, Context.MODE_PRIVATE);
			try {
				fos.write(contents.getBytes());
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    public String getFileContents(String path) { return getFileContents(this.getApplicationContext(), path); }
    /**
     * Returns null when the file does not exist or cannot be read; otherwise it reads the whole
     * file in 1024-byte chunks into memory and decodes it with the platform default charset.
     */
    public static String getFileContents(File file) {
    	String fileContent = null;
    	
    	if (file.exists()) {
    		try {
				FileInputStream fis = new FileInputStream(file);
				InputStream is = new BufferedInputStream(fis, 1024);
				if (is != null) {
					byte[] dataArray = new byte[1024];
					ByteArrayOutputStream fileBytes = new ByteArrayOutputStream();
					while (true) {
						int bytesRead = is.read(dataArray, 0, 1024);
						if (bytesRead == -1) {
							break;
						}
						
						fileBytes.write(dataArray, 0, bytesRead);
					}
					// decoded once, so a character split between two reads stays whole
					fileContent = new String(fileBytes.toByteArray());
					
					fis.close();
				}
			} catch (FileNotFoundException e1) {} catch (IOException e) {}
    	}
    	
    	return fileContent;
    }
    
    /**
     * Resolves the name inside the app's private files directory, the same place setFileContents
     * writes to.
     */
    public static String getFileContents(Context context, String path) { return MyCalendarActivity.getFileContents(context.getFileStreamPath(path)); }
    
    public static void resetUserState() { MyCalendarActivity.resetUserState(true); }
    /**
     * Clears the mobile id and account details (in memory and on disk) and marks the user
     * unidentified. With startLoginCheck true and the activity present, the login check restarts
     * on the UI thread so the user is identified again.
     */
    public static void resetUserState(boolean startLoginCheck) {
    	MyCalendarActivity.setMobileUserId(null);
    	MyCalendarActivity.setMobileAccountDetails(null);
    	
    	MyCalendarActivity.setUserIdentified(false);
    	if (startLoginCheck && MyCalendarActivity.getMyCalendar() != null) {
    		MyCalendarActivity.getMyCalendar().runOnUiThread(
    			new Runnable() {
    				@Override
					public void run() {
						MyCalendarActivity.getMyCalendar().startLoginCheck();
					}
				}
    		);
    	}
    }
    
    /**
     * Wipes all local data: every stored contact is removed and saved, all preferences are cleared
     * without syncing, and the user state is reset.
     */
    public static void resetAccount() {
    	CalendarLoader.removeContacts(MyCalendarActivity.getContext(), CalendarLoader.getAll(MyCalendarActivity.getContext()), false);
		CalendarLoader.save(MyCalendarActivity.getContext());
		
		SharedPreferences.Editor editor = MyCalendarActivity.getSharedPreferences().edit();
		// Clearing happens before forceUserUnidentified so that the forced flag written next
		// survives the wipe.
		editor.clear();
		MyCalendarActivity.commitSharedPreferences(editor, false);
		
		// Since we aren't logged in to an account and are now reset go back to not logged in
		MyCalendarActivity.forceUserUnidentified();
		
		MyCalendarActivity.resetUserState();
    }
    
    public static void updateConfig() { MyCalendarActivity.homeRequest("config", null, null); }
    private static Config config = null;
    /**
     * Loads the config file lazily on first use; a missing or unparsable file leaves a Config with
     * no data, which answers with the built-in defaults.
     */
    public static Config getConfig() {
    	if (MyCalendarActivity.config == null) {
    		MyCalendarActivity.config = new Config();
    		String configData = MyCalendarActivity.getFileContents(MyCalendarActivity.getContext(), MyCalendarActivity.FILE_CONFIG);
    		if (configData != null) {
    			try {
					JSONObject json = new JSONObject(configData);
					MyCalendarActivity.config.update(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
    		}
    	}
    	
    	return MyCalendarActivity.config;
    }
    /**
     * A non-null config is written to the config file; null deletes the file. The in-memory Config
     * is updated in both cases, so null restores the defaults right away.
     */
    public static void setConfig(JSONObject configData) {
    	if (configData != null) {
	    	try {
	    		FileOutputStream fos;
				fos = MyCalendarActivity.getContext().openFileOutput(MyCalendarActivity.FILE_CONFIG, Context.MODE_PRIVATE);
				fos.write(configData.toString().getBytes());
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	} else {
        	File f = MyCalendarActivity.getContext().getFileStreamPath(MyCalendarActivity.FILE_CONFIG);
        	if (f.exists()) f.delete();
    	}
    	
    	MyCalendarActivity.getConfig().update(configData);
    }
    
    /**
     * Read-only view of the server config JSON; every getter falls back to a fixed default when
     * the data or the key is missing.
     */
    public static class Config {
    	private JSONObject data;
    	
    	public Config() { }
    	
    	public void update(JSONObject config) { this.data = config; }
    	
    	/**
    	 * A permissions array in the config replaces the default list entirely; entries that are
    	 * not strings become null.
    	 */
    	public String[] getFBPermissions() {
    		String[] result;
    		
    		if (data != null && data.has("permissions")) {
    			JSONArray perms = data.optJSONArray("permissions");
    			if (perms != null) {
    				result = new String[perms.length()];
    				for (int i = 0; i < perms.length(); i++) result[i] = perms.optString(i, null);
    				return result;
    			}
    		}
    		result = new String[] { "user_birthday", "friends_birthday", "email", "publish_actions" };    		
    		return result;
    	}
    	
    	/**
    	 * Uses the config's request_text when present, otherwise the translated default message.
    	 */
    	public String getRequestText() {
    		String message = null;
    		if (data != null && data.has("request_text")) {
    			message = data.optString("request_text", null);
    		}
    		if (message == null) message = MyCalendarActivity.translate(R.string.want_to_add_your_birthday);
    		try {
				message = new String(message.getBytes("UTF-8"), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
    		return message;
    	}
    	
    	/**
    	 * Defaults to true when the config has no checklist key, so promptFBImport uses the
    	 * checklist dialog unless the server turns it off.
    	 */
    	public boolean checklistFlow() {
    		return data != null && data.has("checklist") ? data.optBoolean("checklist", false) : true;
    	}
    	
    	public boolean checklistUsesInviter() {
    		return data != null && data.has("checklist_inviter") ? data.optBoolean("checklist_inviter", false) : false;
    	}
    	
    	public boolean inviterIncludesEmail() {
    		return data != null && data.has("email_inviter") ? data.optBoolean("email_inviter", false) : false;
    	}
    	
    	public boolean runContactStats() {
    		return data != null && data.has("contact_stats") ? data.optBoolean("contact_stats", false) : false;
    	}
    }
    
    /**
     * Cached copies of the id and account files; both are loaded lazily and replaced through their
     * setters.
     */
    private static String mobileUserId = null;
    private static JSONObject mobileAccountDetails = null;
    
    /**
     * Reads the id file once; a missing file leaves the cache null, so the file is read again on
     * the next call.
     */
    public static String getMobileUserId() {
    	if (MyCalendarActivity.mobileUserId == null) {
    		MyCalendarActivity.mobileUserId = MyCalendarActivity.getFileContents(MyCalendarActivity.getContext(), MyCalendarActivity.FILE_ID);
    	}
    	return MyCalendarActivity.mobileUserId;
    }
    /**
     * Writes only when the id actually changes; a null id deletes the file. Write errors are
     * printed and the in-memory id is kept anyway.
     */
    protected static void setMobileUserId(String id) {
    	if (MyCalendarActivity.mobileUserId == null || id == null || !id.equals(MyCalendarActivity.mobileUserId)) {
    		MyCalendarActivity.mobileUserId = id;
    		
    		if (MyCalendarActivity.mobileUserId != null) {
		    	try {
		    		FileOutputStream fos;
					fos = MyCalendarActivity.getContext().openFileOutput(MyCalendarActivity.FILE_ID, Context.MODE_PRIVATE);
					fos.write(MyCalendarActivity.mobileUserId.getBytes());
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	} else {
	        	File f = MyCalendarActivity.getContext().getFileStreamPath(MyCalendarActivity.FILE_ID);
	        	if (f.exists()) f.delete();
	    	}
    	}
    }
    
    /**
     * The identified flag defaults to true, so a user with a mobile id counts as identified until
     * the flag is explicitly set to false.
     */
    public static boolean isUserIdentified() {
    	return MyCalendarActivity.getMobileUserId() != null && MyCalendarActivity.getPreferenceBoolean(MyCalendarActivity.PREFS_USER_IDENTIFIED, true);
    }
    
    /**
     * Setting true also clears the forced-unidentified flag so the next login check may identify
     * the user automatically again.
     */
    public static void setUserIdentified(boolean ident) {
    	SharedPreferences.Editor editor = MyCalendarActivity.getSharedPreferences().edit();
        editor.putBoolean(MyCalendarActivity.PREFS_USER_IDENTIFIED, ident);
        if (ident && MyCalendarActivity.isUserForceUnidentified()) editor.putBoolean(MyCalendarActivity.PREFS_FORCE_USER_UNIDENTIFIED, false);
        MyCalendarActivity.commitSharedPreferences(editor, false);
    }
    
    /**
     * Stops startLoginCheck from auto-identifying the user from device Google accounts until
     * setUserIdentified(true) clears it.
     */
    public static void forceUserUnidentified() {
    	SharedPreferences.Editor editor = MyCalendarActivity.getSharedPreferences().edit();
        editor.putBoolean(MyCalendarActivity.PREFS_FORCE_USER_UNIDENTIFIED, true);
        MyCalendarActivity.commitSharedPreferences(editor, false);
    }
    
    public static boolean isUserForceUnidentified() { return MyCalendarActivity.getPreferenceBoolean(MyCalendarActivity.PREFS_FORCE_USER_UNIDENTIFIED, false); }
    
    /**
     * Parses the account file once; a missing or unreadable file leaves the cache null and the
     * file is read again on the next call.
     */
    public static JSONObject getMobileAccountDetails() {	
    	if (MyCalendarActivity.mobileAccountDetails == null) {
    		String fileContents = MyCalendarActivity.getFileContents(MyCalendarActivity.getContext(), MyCalendarActivity.FILE_ACCOUNT);
    		if (fileContents != null) {
    			try {
					MyCalendarActivity.mobileAccountDetails = new JSONObject(fileContents);
				} catch (JSONException e) {
					e.printStackTrace();
				}
    		}
    	}
    	return MyCalendarActivity.mobileAccountDetails;
    }
    /**
     * Keeps memory, the account file and the settings screen's account buttons in step; null
     * deletes the file.
     */
    protected static void setMobileAccountDetails(JSONObject details) {
    	MyCalendarActivity.mobileAccountDetails = details;
    	
    	if (details != null) {
	        MyCalendarActivity.setFileContents(MyCalendarActivity.getContext(), MyCalendarActivity.FILE_ACCOUNT, MyCalendarActivity.mobileAccountDetails.toString());
    	} else {
        	File f = MyCalendarActivity.getContext().getFileStreamPath(MyCalendarActivity.FILE_ACCOUNT);
        	if (f.exists()) f.delete();
    	}
    	if (MyCalendarActivity.getMyCalendar() != null) SettingsActivity.setAccountButtonsShown(MyCalendarActivity.getMyCalendar());
    }
    
    public static String getMobileAccountId() {
    	JSONObject details = MyCalendarActivity.getMobileAccountDetails();
    	return details != null ? details.optString("id", null) : null;
    }
    
    /**
     * True only with an account id and an email_confirmed flag set to true in the account JSON.
     */
    public static boolean isMobileAccountConfirmed() {
		if (MyCalendarActivity.getMobileAccountId() != null) {
			if (MyCalendarActivity.getMobileAccountDetails().optBoolean("email_confirmed", false)) return true;
		}
		return false;
	}
    
    public static boolean isMobileAccountUnconfirmed() {
    	return (MyCalendarActivity.getMobileAccountId() != null && !MyCalendarActivity.isMobileAccountConfirmed());
    }
    
    /**
     * Sends the device's Google account emails with the detect action so the server can look up
     * this user.
     */
    public void getMobileUserDetails(HttpListener listener) {
    	HashMap<String, String> params = new HashMap<String, String>();
		params.put("emails", (new JSONArray(this.getOwnerEmails("com.google"))).toString());
		
		MyCalendarActivity.homeRequest("detect", params, listener);
    }
    
    /**
     * Debounce delay for accountSaveSettings in milliseconds.
     */
    public static final long SETTINGS_TIMER_DELAY = 2000;
    private static Timer settingsSaveTimer = null;
    
    /**
     * Two serial queues: home actions wait in homeRequestQueue, and each active action is turned
     * into an HTTP post queued in requestQueue. At most one entry of each is active at a time.
     */
    private static ArrayList<ServerRequest> requestQueue = new ArrayList<ServerRequest>();
    private static ServerRequest activeRequest = null;
    private static ArrayList<HomeRequest> homeRequestQueue = new ArrayList<HomeRequest>();
    private static HomeRequest activeHomeRequest = null;
    
    /**
     * Queue entry for one HTTP post: target URL, form parameters, listener and optional headers.
     */
    public static class ServerRequest {
    	private String _url;
    	private HashMap<String, String> _params;
    	private HttpListener _listener;
    	private HashMap<String, String> _headers;
    	
    	public ServerRequest(String url, HashMap<String, String> params, HttpListener listener, HashMap<String, String> headers) {
    		_url = url;
	    	_params = params;
	    	_listener = listener;
	    	_headers = headers;
	    }
	    	
    	public String getUrl() { return _url; }
    	public HashMap<String, String> getParams() { return _params; }
    	public HttpListener getHTTPListener() { return _listener; }
    	public HashMap<String, String> getHeaders() { return _headers; }
    }
    
    /**
     * Queue entry for one home-server action; the parameters are completed only when it is
     * dequeued.
     */
    public static class HomeRequest {
    	private String _action;
    	private HashMap<String, String> _params;
    	private HttpListener _listener;
    	
    	public HomeRequest(String action, HashMap<String, String> params, HttpListener listener) {
	    	_action = action;
	    	_params = params;
	    	_listener = listener;
	    }
	    	
    	public String getAction() { return _action; }
    	public HashMap<String, String> getParams() { return _params; }
    	public HttpListener getHTTPListener() { return _listener; }
    }
    
    /**
     * Starts the next home action when none is active. The wrapping listener always clears the
     * active slot and pulls the next entry, even when the caller's listener throws, so one failing
     * callback cannot stall the queue. For example, three quick homeRequest calls run one after
     * another, each starting when the previous one's listener returns.
     */
    protected static synchronized void checkHomeRequestQueue() {
    	if (MyCalendarActivity.activeHomeRequest == null && MyCalendarActivity.homeRequestQueue.size() > 0) {
    		HomeRequest request = MyCalendarActivity.homeRequestQueue.remove(0);
    		if (request != null) {
    			MyCalendarActivity.activeHomeRequest = request;
    			final HttpListener finalListener = request.getHTTPListener();

    			// The wrapper sees the response only after _homeRequest's own listener has
    			// processed it, so queued actions start with the state from earlier responses
    			// already saved.
    			HttpListener queueListener = new HttpListener() {
					@Override
					public void onSuccess(String response) {
						try {
							if (finalListener != null) finalListener.onSuccess(response);
						} catch (Exception e) { e.printStackTrace(); }
						MyCalendarActivity.activeHomeRequest = null;
						MyCalendarActivity.checkHomeRequestQueue();
					}
					
					@Override
					public void onError() {
						try {
							if (finalListener != null) finalListener.onError();
						} catch (Exception e) { e.printStackTrace(); }
						MyCalendarActivity.activeHomeRequest = null;
						MyCalendarActivity.checkHomeRequestQueue();
					}
				};
				
				MyCalendarActivity._homeRequest(request.getAction(), request.getParams(), queueListener);
    		} else {
    			MyCalendarActivity.checkHomeRequestQueue();
    		}
    	}
    }
    
    /**
     * Same serial scheme as the home queue, for raw HTTP posts: the next post is sent only after
     * the previous one's listener returns.
     */
    protected static void checkRequestQueue() {
    	if (MyCalendarActivity.activeRequest == null && MyCalendarActivity.requestQueue.size() > 0) {
    		ServerRequest request = MyCalendarActivity.requestQueue.remove(0);
    		if (request != null) {
    			MyCalendarActivity.activeRequest = request;
    			final HttpListener finalListener = request.getHTTPListener();

    			HttpListener queueListener = new HttpListener() {
					@Override
					public void onSuccess(String response) {
						try {
							if (finalListener != null) finalListener.onSuccess(response);
						} catch (Exception e) { e.printStackTrace(); }
						MyCalendarActivity.activeRequest = null;
						MyCalendarActivity.checkRequestQueue();
					}
					
					@Override
					public void onError() {
						try {
							if (finalListener != null) finalListener.onError();
						} catch (Exception e) { e.printStackTrace(); }
						MyCalendarActivity.activeRequest = null;
						MyCalendarActivity.checkRequestQueue();
					}
				};
				
				MyCalendarActivity.serverRequest(request.getUrl(), request.getParams(), queueListener, request.getHeaders());
    		} else {
    			MyCalendarActivity.checkRequestQueue();
    		}
    	}
    }
    
    /**
     * Entry point for every server action; safe to call from any thread because it and
     * checkHomeRequestQueue synchronize on the class.
     */
    public static synchronized void homeRequest(String action, HashMap<String, String> params, HttpListener listener) {
    	MyCalendarActivity.homeRequestQueue.add(new HomeRequest(action, params, listener));
    	MyCalendarActivity.checkHomeRequestQueue();
    }
    
    /**
     * Called when the action is dequeued, so addServerParams reads the mobile id, account and
     * session as they are then, not when the action was queued. For example, after the first
     * tracking call stores an id, the next action already sends it.
     */
    private static void _homeRequest(String action, HashMap<String, String> params, HttpListener listener) {
    	if (params == null) params = new HashMap<String, String>();
    	
    	params.put("action", action);
    	// Adds device, owner and session fields and the signature; any parameter the caller set
    	// with the same name is overwritten.
    	params = MyCalendarActivity.addServerParams(params);
    	
    	String url = MyCalendarActivity.getHomeUrl() + "/ajax/mobile.php";
    	
    	final HttpListener finalListener = listener;
    	HttpListener fullListener = new HttpListener() {
			@Override
			public void onSuccess(String response) {
				// The response is applied to local state before the caller's listener runs, which
				// is why listeners such as createAccount's can read the new account id.
				MyCalendarActivity.processHomeResponse(response);
				if (finalListener != null) finalListener.onSuccess(response);
			}
			
			@Override
			public void onError() { if (finalListener != null) finalListener.onError(); }
		};
		
    	// Posts go through the request queue; no custom headers are sent for home actions.
    	MyCalendarActivity.requestQueue.add(new ServerRequest(url, params, fullListener, null));
		MyCalendarActivity.checkRequestQueue();
    }
    
    /**
     * Applies a home response to local state, section by section, each only when present: config,
     * mobile id, account details, downloaded calendar contacts, login result, synced settings,
     * rating and update prompts, and reminder flags. A response that is not JSON is logged and
     * otherwise ignored. It runs on whichever thread delivered the response.
     */
    public static void processHomeResponse(String response) {
    	Log.i("home response", response);
    	
    	JSONObject json = null;
		try {
			json = new JSONObject(response);
		} catch (JSONException e) { }
		
		if (json != null) {
			// Save Config
			final JSONObject configData = json.optJSONObject("config");
			// The config is persisted and takes effect at once through setConfig.
			if (configData != null) MyCalendarActivity.setConfig(configData);
			
			String mid = json.optString("id", null);
			if (mid != null) MyCalendarActivity.setMobileUserId(mid);
			
			// The confirmation state must be read before the new account details replace it, so a
			// change from unconfirmed to confirmed can be detected and shown once.
			boolean wasUnconfirmed = MyCalendarActivity.isMobileAccountUnconfirmed();
			JSONObject accountInfo = json.optJSONObject("account");
			if (accountInfo != null) {
				MyCalendarActivity.setMobileAccountDetails(accountInfo);
				
				if (wasUnconfirmed && !MyCalendarActivity.isMobileAccountUnconfirmed()) {
					MyCalendarActivity activity = MyCalendarActivity.getMyCalendar();
					if (activity != null) SettingsActivity.setResendConfirmationShown(activity, false);
					MyCalendarActivity.showEmailConfirmResult(true);
				}
			}	
			
			// Downloaded contacts are added to the local store and saved only when at least one
			// entry parsed into a contact.
			JSONArray accountCalendar = json.optJSONArray("account_calendar");
			if (accountCalendar != null) {
				ArrayList<CalendarContact> downloadedContacts = new ArrayList<CalendarContact>();
				
				for (int i = 0; i < accountCalendar.length(); i++) {
					JSONObject calJson = accountCalendar.optJSONObject(i); 
					if (calJson != null) {
						CalendarContact contact = CalendarContact.createFromJSON(calJson);
						if (contact != null) downloadedContacts.add(contact);
					}
				}
				
				if (downloadedContacts.size() > 0) {
					CalendarLoader.addContacts(MyCalendarActivity.getContext(), downloadedContacts, false);
					CalendarLoader.save(MyCalendarActivity.getContext());
				}
			}
			
			JSONObject accountLogin = json.optJSONObject("account_login");
			if (accountLogin != null) {
				// A successful login unlocks the app, marks the user identified and requests the
				// account's calendar, whose response arrives as account_calendar above.
				if (accountLogin.optBoolean("success", false)) {
					MyCalendarActivity.setLocked(false);
					MyCalendarActivity.setUserIdentified(true);
					
					MyCalendarActivity.accountGetContacts();
				}
			}
			
			JSONObject accountSettings = json.optJSONObject("account_settings");
			if (accountSettings != null) {
				// Server settings are written straight into the shared store without triggering
				// another upload, since they came from the account.
				SharedPreferences.Editor editor = MyCalendarActivity.prefs.edit();
				Iterator<String> it = accountSettings.keys();
				while (it.hasNext()) {
					String key = it.next();
					Object value = accountSettings.opt(key);
					// Each value is stored with the matching preference type; doubles are stored
					// as floats, and values of any other type, such as nested objects, are
					// skipped.
					if (value != null) {
						if (value instanceof String) editor.putString(key, (String)value);
						else if (value instanceof Boolean) editor.putBoolean(key, (Boolean)value);
						else if (value instanceof Float) editor.putFloat(key, (Float)value);
						else if (value instanceof Integer) editor.putInt(key, (Integer)value);
						else if (value instanceof Long) editor.putLong(key, (Long)value);
						else if (value instanceof Double) editor.putFloat(key, ((Double)value).floatValue());
					}
				}
				MyCalendarActivity.commitSharedPreferences(editor, false);
			}
			
			// Only the presence of the key matters; its value is not read.
			if (json.optString("prompt_to_rate", null) != null && MyCalendarActivity.getMyCalendar() != null) {
				MyCalendarActivity.getMyCalendar().showRatingPrompt();
			}
			
			if (json.optString("new_version", null) != null && MyCalendarActivity.getMyCalendar() != null) {
				MyCalendarActivity.getMyCalendar().showUpdatePrompt();
			}
			
			SharedPreferences prefs = MyCalendarActivity.getSharedPreferences();
			if (json.has("contacts_invited")) {
				int contacts_invited = json.optInt("contacts_invited", 0); 
				// The reminder flag is set to true only when the server reports 0 invites and no
				// flag is stored yet; any positive count turns it off. For example, stored false
				// and server 0 leaves false; server 3 always stores false. The Facebook import
				// flag below follows the same rule.
				if (!prefs.contains(MyCalendarActivity.PREFS_REMIND_CONTACTS) || contacts_invited > 0) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean(MyCalendarActivity.PREFS_REMIND_CONTACTS, contacts_invited == 0);
					MyCalendarActivity.commitSharedPreferences(editor, false);
				}
			}
			if (json.has("fb_imported")) {
				int fb_imported = json.optInt("fb_imported", 0);
				if (!prefs.contains(MyCalendarActivity.PREFS_REMIND_FACEBOOK) || fb_imported > 0) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean(MyCalendarActivity.PREFS_REMIND_FACEBOOK, fb_imported == 0);
					MyCalendarActivity.commitSharedPreferences(editor, false);
				}
			}
		}
    }
	
    public static void serverRequest(String url, HashMap<String, String> params, HttpListener listener) { MyCalendarActivity.serverRequest(url, params, listener, null); }
    /**
     * Builds a UTF-8 form-encoded POST, adds the headers and hands it to AsyncHTTP, which runs it
     * in the background and reports to the listener. Only encoding errors while building the
     * entity reach the catch block, which reports onError at once.
     */
    public static void serverRequest(String url, HashMap<String, String> params, HttpListener listener, HashMap<String, String> headers) {    	
    	HttpPost httppost = new HttpPost(url);
    	
    	if (params == null) params = new HashMap<String, String>();
    	
    	try {
			ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
	    	Iterator<Entry<String, String>> it = params.entrySet().iterator();
	        while (it.hasNext()) {
	            Map.Entry<String, String> entry = it.next();
	            nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
	        }
	        // Parameters are copied into the entity here; changes to params or nameValuePairs
	        // after this line do not alter the request body.
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
	        
	        if (headers != null) {
	        	it = headers.entrySet().iterator();
		        while (it.hasNext()) {
		            Map.Entry<String, String> entry = it.next();
		            httppost.addHeader(entry.getKey(), entry.getValue());
		            nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			    }
	        }
	        
	        AsyncHTTP requestThread = new AsyncHTTP();
	        requestThread.execute(new HttpRequestAndListener(httppost, listener));
	        
		} catch (IOException e) {
			e.printStackTrace();
			if (listener != null) listener.onError();
		}
    }
    
    /**
     * Adds the standard fields to every home request and signs the result; the signature must be
     * computed last so it covers every other field.
     */
    public static HashMap<String, String> addServerParams(HashMap<String, String> params) {
    	if (params == null) params = new HashMap<String, String>();
		
		// Marks requests made while the main activity is missing or paused as background requests.
		if (MyCalendarActivity.getMyCalendar() == null || !MyCalendarActivity.getMyCalendar().resumed) params.put("background", "1");
		
		String mid = MyCalendarActivity.getMobileUserId();
		if (mid != null) params.put("id", mid);
		
		String accountId = MyCalendarActivity.getMobileAccountId();
		if (accountId != null) params.put("account", accountId);
		
    	Date birthDate = MyCalendarActivity.getOwnerBirthDate();
		if (birthDate != null) {
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTime(birthDate);
			// Birthday is sent as month/day/year with a one-based month, e.g. a stored date in
			// March 1990 on the 5th becomes "3/5/1990".
			int birth_month = calendar.get(GregorianCalendar.MONTH) + GregorianCalendar.JANUARY + 1;
			int birth_day = calendar.get(GregorianCalendar.DAY_OF_MONTH);
			int birth_year = calendar.get(GregorianCalendar.YEAR);
			
			params.put("birthday", birth_month + "/" + birth_day + "/" + birth_year);
		}
		
		String gender = MyCalendarActivity.getOwnerGender();
		if (gender != null) params.put("gender", gender);
		
		if (MyCalendarActivity.lastSource != null) params.put("last_source", MyCalendarActivity.lastSource);
		
		if (MyCalendarActivity.getFacebook().isSessionValid()) {
			params.put("access_token", MyCalendarActivity.getFacebook().getAccessToken());
			// expires_in is the remaining session lifetime in milliseconds, computed from the
			// stored absolute expiry minus the current time.
			params.put("expires_in", Long.toString(MyCalendarActivity.getFacebook().getAccessExpires() - (new Date()).getTime()));
			
			final JSONObject fbme = MyCalendarActivity.getFBMe();
			if (fbme != null) params.put("fb_me", fbme.toString());
		}
		
		String device_version = android.os.Build.VERSION.RELEASE;
		if (device_version != null) params.put("device_version", device_version);
		params.put("device_name", "Android");
		
		String device_lang = Locale.getDefault().getLanguage();
		if (device_lang != null) params.put("device_lang", device_lang);
		
		String version = MyCalendarActivity.getAppVersion();
		if (version != null) params.put("v", version);
		
		if (MyCalendarActivity.isFree()) params.put("free", "1");
		
		String phoneNumber = MyCalendarActivity.getOwnerPhoneNumber();
		if (phoneNumber != null) {
			params.put("phone_hash", SMSSender.getPhoneHash(phoneNumber));
			params.put("phone_number", phoneNumber);
		}
		
		String email = MyCalendarActivity.getOwnerEmail();
		if (email != null) {
			params.put("email", email);
			String emailType = MyCalendarActivity.getOwnerEmailType();
			if (emailType != null) params.put("email_type", emailType);
		}
		
		String name = MyCalendarActivity.getOwnerName();
		if (name != null) params.put("name", name);
		
    	// Generate Signature
    	if (params.containsKey("s")) params.remove("s");
    	// A leftover s from the caller is removed first so the signature is never computed over an
    	// older signature.
    	params.put("s", MyCalendarActivity.generateSignature(params));
    	
    	return params;
    }
    
    // Signature: first 4 hex digits of the md5 over the sorted key=value pairs, as a decimal string
    public static String generateSignature(HashMap<String, String> params) {
    	if (params == null) params = new HashMap<String, String>();
    	
    	// Keys are sorted so the signature does not depend on HashMap iteration order.
    	ArrayList<String> keys = new ArrayList<String>(); keys.addAll(params.keySet());
    	Collections.sort(keys);
    	
    	String raw = "";
    	for (int i = 0; i < keys.size(); i++) {
    		String key = keys.get(i);
    		String value = params.get(key);
    		// Each pair is appended as key=value followed by three dots; e.g. {b=2, a=1} gives
    		// "a=1...b=2...".
    		raw += key + "=" + value + "...";
    	}
    	
    	// The first four hex digits of the MD5 are read as a base-16 number and returned in
    	// decimal, so the signature lies between 0 and 65535; a digest starting with 1a2b gives
    	// "6699".
    	return String.valueOf(Integer.parseInt(MyCalendarActivity.md5(raw).substring(0, 4), 16));
    }
    
    /**
     * Joins URL-encoded key=value pairs with &, in HashMap iteration order; a pair whose encoding
     * fails is left out.
     */
    public static String httpBuildQuery(HashMap<String, String> params) {
    	String query = "";
    	
    	Iterator<Entry<String, String>> it = params.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            if (query.length() > 0) query += "&";
            String charsetName = "UTF-8";
            try {
				query += URLEncoder.encode(entry.getKey(), charsetName) + "=" + URLEncoder.encode(entry.getValue(), charsetName);
			} catch (UnsupportedEncodingException e) { }
        }
    	
    	return query;
    }
    
    /**
     * Returns the MD5 of the string's UTF-8 bytes as lowercase hex, or an empty string if MD5 or
     * UTF-8 is unavailable.
     */
    public static String md5(String string) {
    	byte[] hash = null;
    	try {
    		hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) { 
        } catch (UnsupportedEncodingException e) { }

    	if (hash != null) {
    		StringBuilder hex = new StringBuilder(hash.length * 2);
    		for (byte b : hash) {
    			// Pads bytes below 0x10 with a leading zero so every byte takes two hex digits,
    			// e.g. 0x0a becomes "0a".
    			if ((b & 0xFF) < 0x10) hex.append("0");
    			hex.append(Integer.toHexString(b & 0xFF));
    		}
    		return hex.toString();
    	}
    	return "";
    }
    
    /*
     * Login, account creation, unlock
     */
    
    public static boolean isLocked() {
    	// Locked is the default, so a fresh install stays locked until a login or account creation
    	// clears it.
    	return MyCalendarActivity.getPreferenceBoolean(MyCalendarActivity.PREFS_LOCKED, true);
    }
    
    public static void setLocked(boolean locked) {
    	SharedPreferences.Editor editor = MyCalendarActivity.getSharedPreferences().edit();
        editor.putBoolean(MyCalendarActivity.PREFS_LOCKED, locked);
        MyCalendarActivity.commitSharedPreferences(editor, false);
    }
    
    /**
     * Locks the app and, when the activity exists, shows the login dialog and marks a login check
     * as running, so onNewIntent holds new intents until endLoginCheck.
     */
    public static void logout() {
    	MyCalendarActivity.setLocked(true);
    	if (MyCalendarActivity.getMyCalendar() != null) {
    		MyCalendarActivity.getMyCalendar().inLoginCheck = true;
    		MyCalendarActivity.getMyCalendar().promptLogin();
    	}
    }
    
    /**
     * Launch source of the latest intent, recorded by processIntent and sent as last_source with
     * every home request.
     */
    private static String lastSource = null;
    
    /**
     * Sends the step only when an account exists; otherwise nothing is sent and the listener is
     * never called.
     */
    public void updateAccountStep(int step, HttpListener listener) {
    	if (MyCalendarActivity.getMobileAccountId() != null) {
    		HashMap<String, String> params = new HashMap<String, String>();
    		params.put("step", String.valueOf(step));
    		MyCalendarActivity.homeRequest("account_step", params, listener);
    	}
    }
    
    public static boolean isAccountCreationSkipped() { return MyCalendarActivity.isAccountCreationSkipped(null, null); }
    /**
     * Returns true whenever a skip time is stored, and false (running neither callback) otherwise.
     * When callbacks are given and a skip is stored, it prompts once a full day has passed and
     * runs promptAndRunIfNot right away before that. For example, a skip 10 hours ago runs
     * promptAndRunIfNot; one 25 hours ago shows the finish-account prompt.
     */
    public static boolean isAccountCreationSkipped(Runnable promptAndRunIfOkay, Runnable promptAndRunIfNot) {
    	boolean hasSkipped = true;
    	
    	if (MyCalendarActivity.hasPreference(MyCalendarActivity.PREFS_ACCOUNT_CREATE_SKIPTIME)) {
    		if (promptAndRunIfOkay != null || promptAndRunIfNot != null) {
    			long skipTime = MyCalendarActivity.getPreferenceLong(MyCalendarActivity.PREFS_ACCOUNT_CREATE_SKIPTIME, 0);
    			long nowTime = (new Date()).getTime();
    			
    			// The prompt's positive button runs promptAndRunIfOkay and its negative button,
    			// labelled remind me later, runs promptAndRunIfNot.
    			if ((nowTime - skipTime) >= MyCalendarActivity.ACCOUNT_CREATE_SKIPTIME) {
	    			MyCalendarActivity.getMyCalendar().showAlert(null, MyCalendarActivity.translate(R.string.create_account), MyCalendarActivity.translate(R.string.would_finish_create_account) + "\n\n" + MyCalendarActivity.translate(R.string.no_account_description), true, promptAndRunIfOkay, promptAndRunIfNot, MyCalendarActivity.translate(R.string.finish_account), MyCalendarActivity.translate(R.string.remind_me_later));
    			} else {
    				if (promptAndRunIfNot != null) promptAndRunIfNot.run();
    			}
    		}
		} else {
    		hasSkipped = false;
    	}
    	return hasSkipped;
    }
    
    public static void resumeAccountCreation() {
    	SharedPreferences.Editor editor = MyCalendarActivity.getSharedPreferences().edit();
        editor.remove(MyCalendarActivity.PREFS_ACCOUNT_CREATE_SKIPTIME);
        MyCalendarActivity.commitSharedPreferences(editor, false);
    }
    
    /**
     * Stores the current time as the skip time and makes the settings screen show its account
     * buttons.
     */
    public static void skipAccountCreation() {
    	SharedPreferences.Editor editor = MyCalendarActivity.getSharedPreferences().edit();
        editor.putLong(MyCalendarActivity.PREFS_ACCOUNT_CREATE_SKIPTIME, (new Date()).getTime());
        MyCalendarActivity.commitSharedPreferences(editor, false);
        
        // Make sure buttons are showing
        MyCalendarActivity activity = MyCalendarActivity.getMyCalendar();
        if (activity != null) SettingsActivity.setAccountSkipButtonsShown(activity, true);
    }
    
    /**
     * getFacebook also restores a saved token, so a stored unexpired session counts as valid here.
     */
    public static boolean hasFBSession() { return MyCalendarActivity.getFacebook().isSessionValid(); }
	/**
	 * With a valid session the listener is completed on the UI thread with null values. Otherwise
	 * the Facebook authorize flow starts; the wrapper saves the new token, expiry and app id
	 * before passing the result on, then refreshes the cached profile.
	 */
	public void requireFBLogin(final DialogListener listener) {
		if (MyCalendarActivity.getFacebook().isSessionValid()) {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listener.onComplete(null);
				}
			});
		} else {
			DialogListener fullListener = new DialogListener() {
				@Override
				public void onComplete(Bundle values) {
					// The flag is cleared in every outcome so later activity results are not
					// forwarded to Facebook.
					MyCalendarActivity.this.runFacebookAuthorize = false;
					
					SharedPreferences.Editor editor = MyCalendarActivity.getSharedPreferences().edit();
		    		editor.putString(MyCalendarActivity.PREFS_FB_APP_ID, MyCalendarActivity.getFBAppId());
					editor.putString(MyCalendarActivity.PREFS_FB_ACCESS_TOKEN, MyCalendarActivity.getFacebook().getAccessToken());
			        editor.putLong(MyCalendarActivity.PREFS_FB_ACCESS_EXPIRES, MyCalendarActivity.getFacebook().getAccessExpires());
			        
			        MyCalendarActivity.commitSharedPreferences(editor);
			        
			        if (listener != null) listener.onComplete(values);
			        
			        // Update the stored me data
			        MyCalendarActivity.updateFBMe();
				}
				@Override
				public void onFacebookError(FacebookError e) {
					MyCalendarActivity.this.runFacebookAuthorize = false;
					if (listener != null) listener.onFacebookError(e);
				}
				@Override
				public void onError(DialogError e) {
					MyCalendarActivity.this.runFacebookAuthorize = false;
					if (listener != null) listener.onError(e);
				}
				@Override
				public void onCancel() {
					MyCalendarActivity.this.runFacebookAuthorize = false;
					if (listener != null) listener.onCancel();
				}
			};
			// Set before authorize because the SDK may return through onActivityResult, which only
			// forwards results while this flag is true.
			MyCalendarActivity.this.runFacebookAuthorize = true;
			MyCalendarActivity.getFacebook().authorize(this, MyCalendarActivity.getFBPermissions(), fullListener);
		}
		
	}
    
    /*
     * Showing update and rating prompts
     */
	public void showUpdatePrompt() {
		// Opens the store app's page for this package when a handler for that link exists, and
		// otherwise the store's web page in a browser; the rating prompt below does the same.
		this.showAlert(null, MyCalendarActivity.translate(R.string.new_version_available), MyCalendarActivity.translate(R.string.new_version_app), false, new Runnable() {
			@Override
		    public void run() {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(Uri.parse("market://details?id=" + MyCalendarActivity.this.getApplicationContext().getPackageName()));
				// resolveActivity returns null when no installed app can handle the store link.
				if (MyCalendarActivity.this.getPackageManager().resolveActivity(intent, 0) != null) {
					MyCalendarActivity.this.getBaseContext().startActivity(intent);
				} else {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + MyCalendarActivity.this.getApplicationContext().getPackageName()));
					browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					MyCalendarActivity.this.getBaseContext().startActivity(browserIntent);
			    }
			}
		});
	}
    
	public void showRatingPrompt() {
		// Unlike the update prompt this is a choice dialog, so the user can decline without
		// leaving the app.
		this.showAlert(null, MyCalendarActivity.translate(R.string.give_5_star_review) + "!", MyCalendarActivity.translate(R.string.give_5_star_review_support), true, new Runnable() {
			@Override
		    public void run() {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(Uri.parse("market://details?id=" + MyCalendarActivity.this.getApplicationContext().getPackageName()));
				if (MyCalendarActivity.this.getPackageManager().resolveActivity(intent, 0) != null) {
					MyCalendarActivity.this.getBaseContext().startActivity(intent);
				} else {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + MyCalendarActivity.this.getApplicationContext().getPackageName()));
					browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					MyCalendarActivity.this.getBaseContext().startActivity(browserIntent);
			    }
			}
		});
	}
	
	/**
	 * The stored flag means a launch has already happened, so a missing flag means first launch.
	 * With updateIfNeeded the flag is written and both import reminders are switched on, so only
	 * the first such call reports true.
	 */
	public static boolean isFirstLaunch(boolean updateIfNeeded) {
		boolean isFirst = false;
		if (!MyCalendarActivity.getPreferenceBoolean(MyCalendarActivity.PREFS_FIRST_LAUNCH, false)) isFirst = true;
		
		if (isFirst && updateIfNeeded) {
			SharedPreferences.Editor editor = MyCalendarActivity.getSharedPreferences().edit();
	        editor.putBoolean(MyCalendarActivity.PREFS_FIRST_LAUNCH, true);
	        editor.putBoolean(MyCalendarActivity.PREFS_REMIND_CONTACTS, true);
	        editor.putBoolean(MyCalendarActivity.PREFS_REMIND_FACEBOOK, true);
	        MyCalendarActivity.commitSharedPreferences(editor);
		}
		
		return isFirst;
    }
	
	/**
	 * On accept, a birthday request is sent to the hash of the given number. On decline, an
	 * are-you-sure dialog follows whose continue button reopens this prompt and whose skip button
	 * ends the flow.
	 */
	public void promptJustJoined(final String name, final String phoneNumber) {
		this.showAlert(null, String.format(MyCalendarActivity.translate(R.string.name_just_joined), name), String.format(MyCalendarActivity.translate(R.string.prompt_add_name), name), true, new Runnable() {
			@Override
		    public void run() {
				String phoneHash = SMSSender.getPhoneHash(phoneNumber);
				MyCalendarActivity.this.requestBirthday(phoneHash);
			}
		}, new Runnable() {
			@Override
		    public void run() {
				MyCalendarActivity.this.showAlert(null, MyCalendarActivity.translate(R.string.are_you_sure), String.format(MyCalendarActivity.translate(R.string.no_reminders_name), name), true, new Runnable() {
					@Override
					public void run() {
						MyCalendarActivity.this.promptJustJoined(name, phoneNumber);
					}
				}, null, MyCalendarActivity.translate(R.string.continue_text), MyCalendarActivity.translate(R.string.skip));
			}
		}, MyCalendarActivity.translate(R.string.send_request), MyCalendarActivity.translate(R.string.cancel));
	}
    
    /*
     * Support API
     */
	public void trackLoad() {
		// A missing mobile id means the server has not seen this device yet, so the action becomes
		// first instead of load.
		String mid = MyCalendarActivity.getMobileUserId();
		String action = "load";

		if (mid == null) action = "first";
		
		MyCalendarActivity.homeRequest(action, null, null);
	}
	
	public void trackContactsStats(JSONObject stats) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("cd", stats.toString());
		MyCalendarActivity.homeRequest("cstats2", params, null);
	}
	
	/**
	 * Nothing is sent when all four counts are zero; any successful invite also turns off the
	 * contacts reminder.
	 */
	public void trackContactsInvited(int contacts_selected, int contacts_attempted, int contacts_invited, int contacts_blocked) {
		if (contacts_selected > 0 || contacts_attempted > 0 || contacts_invited > 0 || contacts_blocked > 0) {
			if (contacts_invited > 0) {	
				SharedPreferences.Editor editor = MyCalendarActivity.getSharedPreferences().edit();
				editor.putBoolean(MyCalendarActivity.PREFS_REMIND_CONTACTS, false);
				MyCalendarActivity.commitSharedPreferences(editor);
			}
			
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("nsel", String.valueOf(contacts_selected));
			params.put("natt", String.valueOf(contacts_attempted));
			params.put("ninv", String.valueOf(contacts_invited));
			params.put("nblo", String.valueOf(contacts_blocked));
			MyCalendarActivity.homeRequest("cinviteresult", params, null);
		}
	}
	
	public static boolean needsContactsReminder() {
		return MyCalendarActivity.getPreferenceBoolean(MyCalendarActivity.PREFS_REMIND_CONTACTS, false);
	}
	
	public static boolean needsFacebookReminder() {
		return MyCalendarActivity.getPreferenceBoolean(MyCalendarActivity.PREFS_REMIND_FACEBOOK, false);
	}
	
	/**
	 * Due when no reminder time is stored, or when at least 6.5 days have passed: 6.5 × 86,400,000
	 * = 561,600,000 ms.
	 */
	public static boolean needsFacebookInviteReminder() {
		if (!MyCalendarActivity.hasPreference(MyCalendarActivity.PREFS_LAST_FACEBOOK_INVITE_REMINDER)) return true;
		long lastTime = MyCalendarActivity.getPreferenceLong(MyCalendarActivity.PREFS_LAST_FACEBOOK_INVITE_REMINDER, 0);
		return ((new Date()).getTime() - lastTime) >= (DateUtils.DAY_IN_MILLIS * 6.5); // every 6.5 days
	}
	
	public static boolean remindersEnabled() {
		return MyCalendarActivity.getPreferenceBoolean(MyCalendarActivity.PREFS_REMINDERS_ENABLED, true);
	}
	
	public static void setRemindersEnabled(boolean en) {
		SharedPreferences.Editor editor = MyCalendarActivity.getSharedPreferences().edit();
        editor.putBoolean(MyCalendarActivity.PREFS_REMINDERS_ENABLED, en);
        MyCalendarActivity.commitSharedPreferences(editor);
	}
	
	/**
	 * Default of 36000 when the user has not chosen a time; the setter reschedules birthday alarms
	 * right after storing.
	 */
	public static int remindersTimeOfDay() {
		return MyCalendarActivity.getPreferenceInt(MyCalendarActivity.PREFS_REMINDERS_TIME_OF_DAY, 36000);
	}
	
	public static void setRemindersTimeOfDay(int time) {
		SharedPreferences.Editor editor = MyCalendarActivity.getSharedPreferences().edit();
        editor.putInt(MyCalendarActivity.PREFS_REMINDERS_TIME_OF_DAY, time);
        MyCalendarActivity.commitSharedPreferences(editor);
        
        // Alarms depend on the stored time, so they are reset after every change.
        NotificationUpdater.BirthdayNotifications.setAlarms(MyCalendarActivity.getContext());
	}
	
	public static int remindersDaysBefore() {
		return MyCalendarActivity.getPreferenceInt(MyCalendarActivity.PREFS_REMINDERS_DAYS_BEFORE, 3);
	}
	
	public static void setRemindersDaysBefore(int before) {
		SharedPreferences.Editor editor = MyCalendarActivity.getSharedPreferences().edit();
        editor.putInt(MyCalendarActivity.PREFS_REMINDERS_DAYS_BEFORE, before);
        MyCalendarActivity.commitSharedPreferences(editor);
	}
	
	public static boolean remindersDayOf() {
		return MyCalendarActivity.getPreferenceBoolean(MyCalendarActivity.PREFS_REMINDERS_DAY_OF, true);
	}
	
	public static void setRemindersDayOf(boolean en) {
		SharedPreferences.Editor editor = MyCalendarActivity.getSharedPreferences().edit();
        editor.putBoolean(MyCalendarActivity.PREFS_REMINDERS_DAY_OF, en);
        MyCalendarActivity.commitSharedPreferences(editor);
	}
	
	public void trackFBImportAttempt() {
		MyCalendarActivity.homeRequest("fbimportattempt", null, null);
	}
	
	/**
	 * Turns off the Facebook reminder before reporting the count to the server.
	 */
	public void trackFBImported(int num_imported) {
		SharedPreferences.Editor editor = MyCalendarActivity.getSharedPreferences().edit();
		editor.putBoolean(MyCalendarActivity.PREFS_REMIND_FACEBOOK, false);
		MyCalendarActivity.commitSharedPreferences(editor);
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("num", String.valueOf(num_imported));
		MyCalendarActivity.homeRequest("fbimportresult", params, null);
	}
	
	/*
	 * Invite contacts or email
	 */
	public void filterSMS(JSONArray phoneHashes, HttpListener listener) {
    	HashMap<String, String> params = new HashMap<String, String>();
		params.put("hashes", phoneHashes.toString());
		
		String messageFormat = MyCalendarActivity.translate(R.string.sms_birthday_request);
		if (SMSSender.messageFormat != null) messageFormat = SMSSender.messageFormat;
		
		// The message template is filled with an empty string in place of its placeholder, and the
		// configured SMS template takes precedence over the translated default.
		params.put("message", String.format(messageFormat, ""));
		
		// A generic sender title is added only when no owner name can be derived from the device's
		// emails.
		if (MyCalendarActivity.getOwnerName() == null) params.put("title", MyCalendarActivity.translate(R.string.your_friend));
		
		MyCalendarActivity.homeRequest("attempt_sms", params, listener);
	}
	
	public void filterEmail(JSONArray emailhashes, HttpListener listener) {
    	HashMap<String, String> params = new HashMap<String, String>();
		params.put("hashes", emailhashes.toString());
		
		String messageFormat = MyCalendarActivity.translate(R.string.sms_birthday_request);
		if (SMSSender.messageFormat != null) messageFormat = SMSSender.messageFormat;
		
		params.put("message", String.format(messageFormat, ""));
		
		if (MyCalendarActivity.getOwnerName() == null) params.put("title", MyCalendarActivity.translate(R.string.your_friend));
		
		MyCalendarActivity.homeRequest("attempt_emails", params, listener);
	}
	
	/**
	 * Wraps a single hash in an array and sends it through the same attempt_sms action as a batch.
	 */
	public void requestBirthday(String phoneHash) {
		JSONArray hashes = new JSONArray();
		hashes.put(phoneHash);
		this.requestBirthdays(hashes);
	}
	
	public void requestBirthdays(JSONArray phoneHashes) {
		this.filterSMS(phoneHashes, null);
	}
	
	/**
	 * Reports which hashes were messaged; error=1 is added only when sending failed.
	 */
	public void sentSMS(JSONArray phoneHashes, boolean hadError) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("hashes", phoneHashes.toString());
		if (hadError) params.put("error", "1");
		
		MyCalendarActivity.homeRequest("sent_sms", params, null);
	}
	
	public void sentEmail(JSONArray emailHashes, boolean hadError) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("hashes", emailHashes.toString());
		if (hadError) params.put("error", "1");
		
		MyCalendarActivity.homeRequest("sent_emails", params, null);
	}
	
	/*
	 * Facebook stuff
	 */
	public void processFBRequest(String request_id, boolean accept) {
		ArrayList<String> req_ids = new ArrayList<String>();
		req_ids.add(request_id);
		this.processFBRequests(req_ids, accept);
	}
	
	/**
	 * accept is sent as 1 or 0 with the request ids as a JSON array.
	 */
	public void processFBRequests(ArrayList<String> request_ids, boolean accept) {
		JSONArray req_ids = new JSONArray(request_ids);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("reqs", req_ids.toString());
		params.put("accept", accept ? "1" : "0");
			
		MyCalendarActivity.homeRequest("fbreq", params, null);
	}
	
	public void sentFBRequests(ArrayList<String> request_ids) {
		JSONArray req_ids = new JSONArray(request_ids);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("req_ids", req_ids.toString());
		
		MyCalendarActivity.homeRequest("fbreq_sent", params, null);
	}
	
	/**
	 * Counts as completed when the step flag is set or the first-launch flag has been written, so
	 * once any first launch is recorded the Facebook prompt is not shown again at startup.
	 */
	public static boolean isFacebookStepCompleted() { return MyCalendarActivity.getPreferenceBoolean(MyCalendarActivity.PREFS_FACEBOOK_STEP, false) || !MyCalendarActivity.isFirstLaunch(false); }
	public static void setFacebookStepCompleted(boolean completed) {
		SharedPreferences.Editor editor = MyCalendarActivity.getSharedPreferences().edit();
        editor.putBoolean(MyCalendarActivity.PREFS_FACEBOOK_STEP, completed);
        MyCalendarActivity.commitSharedPreferences(editor);
	}
	
	public void viewedUpcomingContacts(ArrayList<CalendarContact> contacts) {
		HashMap<String, String> params = new HashMap<String, String>();
		
		JSONArray details = new JSONArray();
		for (int i = 0; i < contacts.size(); i++) {
			CalendarContact contact = contacts.get(i);
			if (contact != null) {
				JSONObject info = new JSONObject();
				// putOpt skips null values, so contacts without a Facebook uid or birth year are
				// sent without those fields.
				try { info.putOpt("name", contact.getName()); } catch (JSONException e) { e.printStackTrace(); }
				try { info.putOpt("uid", contact.fb_uid); } catch (JSONException e) { e.printStackTrace(); }
				try { info.putOpt("birth_month", contact.birth_month); } catch (JSONException e) { e.printStackTrace(); }
				try { info.putOpt("birth_day", contact.birth_day); } catch (JSONException e) { e.printStackTrace(); }
				try { info.putOpt("birth_year", contact.birth_year); } catch (JSONException e) { e.printStackTrace(); }
				
				details.put(info);
			}
		}
		params.put("contacts", details.toString());
		
		MyCalendarActivity.homeRequest("upcoming_viewed", params, null);
	}
	
	/*
	 * Account stuff
	 */
	public static void accountGetContacts() {
		// The account calendar is only requested when an account exists; the contacts arrive
		// through processHomeResponse.
		if (MyCalendarActivity.getMobileAccountId() != null) {
	    	MyCalendarActivity.homeRequest("account_calendar_get", null, null);
		}
    }
    /**
     * Adding and removing account contacts goes through CalendarSync rather than a direct home
     * request.
     */
    public static void accountAddContacts(ArrayList<CalendarContact> contacts) {
    	CalendarSync.syncAdd(MyCalendarActivity.getContext(), contacts);
    }
    public static void accountRemoveContacts(ArrayList<CalendarContact> contacts) {
    	CalendarSync.syncDel(MyCalendarActivity.getContext(), contacts);
    }
    
    public static void accountGetSettings() {
    	MyCalendarActivity.homeRequest("account_settings_get", null, null);
    }
	
    /**
     * Debounces uploads: each call cancels a pending upload and schedules a new one 2000 ms later,
     * so several commits within two seconds produce one account_settings_save. The task runs on
     * the Timer's thread and uploads only the SYNCED_PREFERENCES keys that are present.
     */
    public static void accountSaveSettings() {
    	if (MyCalendarActivity.settingsSaveTimer != null) {
    		MyCalendarActivity.settingsSaveTimer.cancel();
			MyCalendarActivity.settingsSaveTimer = null;
    	}
    	
		MyCalendarActivity.settingsSaveTimer = new Timer();
		MyCalendarActivity.settingsSaveTimer.schedule(new TimerTask() {
		    @Override
		    public void run() { 
		    	SharedPreferences sprefs = MyCalendarActivity.getSharedPreferences();
		    	// A snapshot of the stored values is taken when the timer fires, so the upload
		    	// reflects every change made during the delay.
		    	Map<String, ?> prefsMap = sprefs.getAll();
		    	HashMap<String, Object> saved = new HashMap<String,Object>();
		    	for (int i = 0; i < MyCalendarActivity.SYNCED_PREFERENCES.length; i++) {
		    		String key = MyCalendarActivity.SYNCED_PREFERENCES[i];
		    		if (prefsMap.containsKey(key)) saved.put(key, prefsMap.get(key));
		    	}
		    	JSONObject allPrefs = new JSONObject(saved);
		    	
		    	HashMap<String, String> params = new HashMap<String, String>();
		    	params.put("settings", allPrefs.toString());
		    	
		    	MyCalendarActivity.homeRequest("account_settings_save", params, null);
		    	
		    	// The finished timer is cancelled so its thread ends and the next call starts from
		    	// a clean state.
		    	if (MyCalendarActivity.settingsSaveTimer != null) {
					MyCalendarActivity.settingsSaveTimer.cancel();
					MyCalendarActivity.settingsSaveTimer = null;
				}
		    }
		}, MyCalendarActivity.SETTINGS_TIMER_DELAY); // Delay in milliseconds
    }
    
    /**
     * Asks the server for the account's confirmation state; the answer updates the stored account
     * details through processHomeResponse.
     */
    public void accountCheckConfirmation(HttpListener listener) { MyCalendarActivity.homeRequest("account_check_confirmation", null, listener); }
    
    public void updateCreateAccountStatus() { this.updateCreateAccountStatus(MyCalendarActivity.CREATE_ACCOUNT_STEP_APPLAUNCH); }
    /**
     * Only sent once the device has a mobile id; the default step is
     * CREATE_ACCOUNT_STEP_APPLAUNCH.
     */
    public void updateCreateAccountStatus(int step) {
    	if (MyCalendarActivity.getMobileUserId() != null) {
	    	HashMap<String, String> params = new HashMap<String, String>();
	    	params.put("step", String.valueOf(step));
			
			MyCalendarActivity.homeRequest("create_account_status", params, null);
		}
    }
    
    public void createAccount(String email, String password, final HttpListener listener) {
    	// Captured before the request because the response replaces the account details before the
    	// listener runs.
    	final boolean alreadyHadAccount = MyCalendarActivity.getMobileAccountId() != null;
    	
    	HashMap<String, String> params = new HashMap<String, String>();
		params.put("password", password);
		if (email != null) params.put("account_email", email);
		
		params.put("emails", (new JSONArray(MyCalendarActivity.getSelectableEmails())).toString());
		
		params.put("birth_year_private", MyCalendarActivity.isOwnerBirthYearPrivate() ? "1" : "0");
		
		HttpListener lockListener = new HttpListener() {
			@Override
			public void onSuccess(String response) {
				// If logged in, clear lock
				if (MyCalendarActivity.getMobileAccountId() != null) {
					// Only a newly created account gets the local calendar uploaded; an existing
					// account keeps its server-side contacts.
					MyCalendarActivity.setLocked(false);
					if (!alreadyHadAccount) MyCalendarActivity.accountAddContacts(CalendarLoader.load(MyCalendarActivity.this));
				}
				if (listener != null) listener.onSuccess(response);
			}
			@Override
			public void onError() { if (listener != null) listener.onError(); }
		};
		
		MyCalendarActivity.homeRequest("create_account", params, lockListener);
    }
    
    public void attemptLogin(String email, String password, HttpListener listener) {
    	HashMap<String, String> params = new HashMap<String, String>();
		params.put("password", password);
		params.put("account_email", email);
		
		MyCalendarActivity.homeRequest("account_login", params, listener);
    }
    
    public void updateAccountAnniversary(Date anniversary, String spouseFirstName, String spouseLastName, int updateStep, HttpListener listener) {
    	HashMap<String, String> params = new HashMap<String, String>();
    	
    	if (anniversary != null) {
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTime(anniversary);
			int month = calendar.get(GregorianCalendar.MONTH) + GregorianCalendar.JANUARY + 1;
			int day = calendar.get(GregorianCalendar.DAY_OF_MONTH);
			int year = calendar.get(GregorianCalendar.YEAR);
			
			params.put("anniversary", month + "/" + day + "/" + year);
		}
		
		if (spouseFirstName != null) params.put("spouse_first_name", spouseFirstName);
		if (spouseLastName != null) params.put("spouse_last_name", spouseLastName);
		// The step is sent only for values 0 to CREATE_ACCOUNT_STEP_EMAILACQUIRED; any other value
		// leaves the step out.
		if (updateStep >= 0 && updateStep <= CREATE_ACCOUNT_STEP_EMAILACQUIRED) params.put("step", String.valueOf(updateStep));
			
		MyCalendarActivity.homeRequest("account_anniversary", params, listener);
    }
    
    public void accountForgotPassword(String email, HttpListener listener) {
    	HashMap<String, String> params = new HashMap<String, String>();
		params.put("account_email", email);
		
		MyCalendarActivity.homeRequest("account_forgot_password", params, listener);
    }
    
    /**
     * Fails immediately through onError when there is no account or it is already confirmed,
     * without contacting the server.
     */
    public void accountResendConfirmation(HttpListener listener) {
    	if (MyCalendarActivity.getMobileAccountId() != null && !MyCalendarActivity.isMobileAccountConfirmed()) {
			MyCalendarActivity.homeRequest("account_resend_confirmation", null, listener);
		} else {
			if (listener != null) listener.onError();
		}
    }

    /**
     * Without an account nothing is sent and the listener is never called; unlink and change-email
     * below behave the same way.
     */
    public void accountReset(HttpListener listener) {
    	if (MyCalendarActivity.getMobileAccountId() != null) {
			MyCalendarActivity.homeRequest("account_reset", null, listener);
		}
    }
    
    public void accountUnlink(HttpListener listener) {
    	if (MyCalendarActivity.getMobileAccountId() != null) {
	    	HashMap<String, String> params = new HashMap<String, String>();
			params.put("emails", (new JSONArray(MyCalendarActivity.getOwnerEmails("com.google"))).toString());
			
			MyCalendarActivity.homeRequest("account_unlink", params, listener);
		}
    }
    
    public void accountChangeEmail(String email, String password, HttpListener listener) {
    	if (MyCalendarActivity.getMobileAccountId() != null) {
	    	HashMap<String, String> params = new HashMap<String, String>();
			params.put("account_email", email);
			params.put("password", password);
			
			params.put("emails", (new JSONArray(MyCalendarActivity.getSelectableEmails())).toString());
			
			MyCalendarActivity.homeRequest("account_change_email", params, listener);
		}
    }
    
    /*
     * Sync Account Profile
     */
    public void syncAccountProfile(HashMap<String, String> params, HttpListener listener) {
    	// Without an account the listener gets onError straight away.
    	if (MyCalendarActivity.getMobileAccountId() != null) {
    		if (params == null) params = new HashMap<String, String>();
        	
    		params.put("birth_year_private", MyCalendarActivity.isOwnerBirthYearPrivate() ? "1" : "0");
    		
        	Date anniversary = MyCalendarActivity.getOwnerAnniversary();
    		String spouseFirstName = MyCalendarActivity.getOwnerSpouseFirstName();
    		String spouseLastName = MyCalendarActivity.getOwnerSpouseLastName();
			
			if (anniversary != null) {
				GregorianCalendar calendar = new GregorianCalendar();
				calendar.setTime(anniversary);
				int month = calendar.get(GregorianCalendar.MONTH) + GregorianCalendar.JANUARY + 1;
				int day = calendar.get(GregorianCalendar.DAY_OF_MONTH);
				int year = calendar.get(GregorianCalendar.YEAR);
				
				params.put("anniversary", month + "/" + day + "/" + year);
			}
			
			if (spouseFirstName != null) params.put("spouse_first_name", spouseFirstName);
			if (spouseLastName != null) params.put("spouse_last_name", spouseLastName);
    		
			MyCalendarActivity.homeRequest("account_profile", params, listener);
			// The profile request is followed by a debounced settings upload so synced preferences
			// reach the account too.
			MyCalendarActivity.accountSaveSettings();
		} else {
			if (listener != null) listener.onError();
		}
    }
	
	// Status values
	public static final int CREATE_ACCOUNT_STEP_APPLAUNCH = 1;
	/**
	 * Account-creation progress steps reported to the server; checkAccount treats any stored step
	 * below CREATE_ACCOUNT_STEP_EMAILACQUIRED as creation still in progress.
	 */
	public static final int CREATE_ACCOUNT_STEP_EMAILACQUIRED = 2;
	public static final int CREATE_ACCOUNT_STEP_FBATTEMPTED = 3;
	public static final int CREATE_ACCOUNT_STEP_FBINVITEPAGESHOWN = 4;
	public static final int CREATE_ACCOUNT_STEP_FBINVITEFINISHED = 5;
	public static final int CREATE_ACCOUNT_STEP_CREATEACCOUNTSHOWN = 6;
	public static final int CREATE_ACCOUNT_STEP_CREATEACCOUNTSKIPPED = 7;
	public static final int CREATE_ACCOUNT_STEP_CREATEANNIVERSARYSHOWN = 8;
	public static final int CREATE_ACCOUNT_STEP_CREATEANNIVERSARYFINISHED = 9;
	public static final int CREATE_ACCOUNT_CLOSED = 9;
	
	/*
	 * Activity UI Stuff
	 */
	
	protected Intent processIntentOnResume = null;
	/**
	 * True between onResume and onPause; decides whether intents and queued runnables run now or
	 * wait for the next resume.
	 */
	protected boolean resumed = false;
    
	/**
	 * Fallback preference store from getPreferences, opened lazily by getSharedPreferencesReader.
	 */
	private SharedPreferences mPrefs;
	
    /**
     * True while startLoginCheck's sequence runs; new intents are held in lastIntent and processed
     * by endLoginCheck.
     */
    protected boolean inLoginCheck = false;
    protected Intent lastIntent = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so statics such as translate and getSharedPreferences work
        // during the rest of creation.
        _instance = this;
    	super.onCreate(savedInstanceState);
       
        setTheme(R.style.Theme_MyCalendar);
        setContentView(R.layout.fragment_tabs_pager);
        
        //Initialize Facebook
        MyCalendarActivity.getFacebook();

		// Switches the action bar to the custom title bar, which the title and direction-button
		// helpers look up by id.
		ActionBar ab = getSupportActionBar();		
		ab.setCustomView(R.layout.title_bar);
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
        
        mTabHost = (TabHost)findViewById(android.R.id.tabhost);
        // TabHost.setup must run before tabs are added when the TabHost is found by id rather than
        // hosted by a TabActivity.
        mTabHost.setup();

        mViewPager = (ViewPager)findViewById(R.id.pager);
        
        mTabsAdapter = new TabsAdapter(this, mTabHost, mViewPager);

        // Tabs are added in display order, so their indices are calendar 0, upcoming 1, import 2,
        // alerts 3 and settings 4 across the TabHost, pager and action bar.
        mTabsAdapter.addTab(
        		MyCalendarActivity.translate(R.string.calendar), 
        		MyCalendarActivity.translate(R.string.app_name),
        		R.drawable.icon_calendar,
        		mTabHost.newTabSpec("calendar"), 
        		CalendarViewActivity.class, 
        		null
        );
        
        mTabsAdapter.addTab(
        		MyCalendarActivity.translate(R.string.upcoming), 
        		MyCalendarActivity.translate(R.string.upcoming_birthdays),
        		R.drawable.icon_upcoming,
        		mTabHost.newTabSpec("upcoming"), 
        		UpcomingActivity.class, 
        		null
        );
        
        mTabsAdapter.addTab(
        		MyCalendarActivity.translate(R.string.add), 
        		MyCalendarActivity.translate(R.string.add_birthdays),
        		R.drawable.icon_add,
        		mTabHost.newTabSpec("import"), 
        		ImportActivity.class, 
        		null
        );
        
        mTabsAdapter.addTab(
        		MyCalendarActivity.translate(R.string.alerts), 
        		MyCalendarActivity.translate(R.string.alerts),
        		R.drawable.icon_alerts,
        		mTabHost.newTabSpec("alerts"), 
        		AlertsActivity.class, 
        		null
        );
        
        mTabsAdapter.addTab(
        		MyCalendarActivity.translate(R.string.settings), 
        		MyCalendarActivity.translate(R.string.settings),
        		R.drawable.icon_settings,
        		mTabHost.newTabSpec("settings"), 
        		SettingsActivity.class, 
        		null
        );

        // Restores the tab saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            mTabsAdapter.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }
        
		this.initAds();
		
		this.syncReminders();
		
		// The launch intent is only tracked here; its launch type is acted on by endLoginCheck
		// through lastIntent once the login check finishes.
		this.processIntent(this.getIntent(), true);
		this.lastIntent = this.getIntent();
		
		// The splash stays up until endLoginCheck dismisses it.
		this.setSplashShown(true);
    }
    
    /**
     * Drops a stored notification time once it has passed, then re-registers reminders and both
     * alarm sets on every create and new intent.
     */
    protected void syncReminders() {
    	if (MyCalendarActivity.hasPreference(MyCalendarActivity.PREFS_NOTIFICATION_TIME)) {
    		long notificationTime = MyCalendarActivity.getPreferenceLong(MyCalendarActivity.PREFS_NOTIFICATION_TIME, 0);
    		if ((new Date()).getTime() >= notificationTime) {
		        SharedPreferences.Editor editor = MyCalendarActivity.getSharedPreferences().edit();
				editor.remove(MyCalendarActivity.PREFS_NOTIFICATION_TIME);
				MyCalendarActivity.commitSharedPreferences(editor);
    		}
    	}
    	
    	NotificationUpdater.setReminders(this.getApplicationContext());
    	NotificationUpdater.BirthdayNotifications.setAlarms(this.getApplicationContext());
    	NotificationUpdater.PollingNotifications.setAlarms(this.getApplicationContext());
    }
    
    /**
     * Clears the stored next launch type when it equals this one, then dispatches: birthday opens
     * upcoming, contacts reminder opens the contacts importer, Facebook reminder asks to import,
     * invite reminder opens the quick inviter, and notification reads tab and import options from
     * its data.
     */
    protected void performLaunchType(String launchType, Bundle intentExtras) {
    	if (launchType != null) {
    		String nextLaunchType = MyCalendarActivity.getPreferenceString(MyCalendarActivity.PREFS_NEXT_LAUNCH_TYPE, "");
    		if (nextLaunchType.equals(launchType)) {
    			SharedPreferences.Editor editor = MyCalendarActivity.getSharedPreferences().edit();
    	        editor.remove(MyCalendarActivity.PREFS_NEXT_LAUNCH_TYPE);
    	        MyCalendarActivity.commitSharedPreferences(editor);
    		}
			
			if (launchType.equals(MyCalendarActivity.INTENT_LAUNCH_BIRTHDAY)) {
				this.showUpcoming();
			} else if (launchType.equals(MyCalendarActivity.INTENT_LAUNCH_CONTACTS_REMINDER)) {
				this.showImporter();
				
				Bundle extras = new Bundle();
				extras.putBoolean(MyCalendarActivity.PREFS_REMIND_CONTACTS, true);
				this.importContacts(extras);
			} else if (launchType.equals(MyCalendarActivity.INTENT_LAUNCH_FACEBOOK_REMINDER)) {
				this.showImporter();
				this.showAlert(null, MyCalendarActivity.translate(R.string.import_birthdays), MyCalendarActivity.translate(R.string.havent_imported_fb), true, new Runnable() {
					@Override
				    public void run() {
						MyCalendarActivity.this.importFacebook(MyCalendarActivity.this);
					}
				}, null, MyCalendarActivity.translate(R.string.import_birthdays), MyCalendarActivity.translate(R.string.remind_me_later));
			} else if (launchType.equals(MyCalendarActivity.INTENT_LAUNCH_FACEBOOK_INVITE_REMINDER)) {
				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MyCalendarActivity.this.importFacebook(MyCalendarActivity.this, null, true);
					}
				});

				// The pending invite-reminder flag is cleared so onResume does not start the
				// inviter again, and its notification is removed.
				SharedPreferences.Editor editor = MyCalendarActivity.getSharedPreferences().edit();
				editor.putBoolean(MyCalendarActivity.PREFS_LAUNCH_FACEBOOK_INVITE_REMINDER, false);
		        MyCalendarActivity.commitSharedPreferences(editor, false);
				
				try {
					NotificationManager nManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		    		nManager.cancel(NotificationUpdater.REMINDER_ID);
				} catch (Exception e) { e.printStackTrace(); }
			} else if (launchType.equals(MyCalendarActivity.INTENT_LAUNCH_NOTIFICATION)) {
				// intentExtras is expected here; onResume calls this method with null extras only
				// for the invite-reminder type, which never reaches this branch.
				String data_raw = intentExtras.getString("notificationData");
				JSONObject notificationData = null;
				if (data_raw != null) {
					try {
						notificationData = new JSONObject(data_raw);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (notificationData != null) {
					final String tabTag = notificationData.optString("tab", null);
					if (tabTag != null) {
						this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								MyCalendarActivity.this.mTabsAdapter.setCurrentTabByTag(tabTag);
							}
						});
					}
					if (notificationData.optBoolean("importContacts", false)) {
						this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								MyCalendarActivity.this.importContacts();
							}
						});
					}
				}
			}
		}
    }
    
    /**
     * With trackingOnly the intent is only reported: the source is recorded and load and account
     * status are sent, even while paused. Otherwise its launch type is performed when resumed, or
     * stored for onResume to process.
     */
    protected void processIntent(Intent intent, boolean trackingOnly) {
    	String source = "";
		if (intent != null) {
			// Tracking calls pass even when paused; action calls are deferred until the activity
			// is resumed.
			if (this.resumed || trackingOnly) {
				Bundle extras = intent.getExtras();
				if (extras != null) { 
					if (extras.containsKey(MyCalendarActivity.INTENT_LAUNCH_TYPE)) {
						source = extras.getString(MyCalendarActivity.INTENT_LAUNCH_TYPE);
						if (!trackingOnly) this.performLaunchType(extras.getString(MyCalendarActivity.INTENT_LAUNCH_TYPE), extras);
					}
				}
				
				// The source is recorded before trackLoad so the load request carries this
				// launch's last_source.
				if (trackingOnly) {
					MyCalendarActivity.lastSource = source;
					if (MyCalendarActivity.getMobileUserId() != null) this.trackLoad();
					this.updateCreateAccountStatus();
				}
			} else {
				this.processIntentOnResume = intent;
			}
		}
    }
    
    @Override
    protected void onNewIntent (Intent intent) {
    	// Every new intent is tracked; it is acted on now only when no login check is running, and
    	// otherwise kept in lastIntent, replacing any intent held earlier.
    	super.onNewIntent(intent);
    	this.processIntent(intent, true);
		
		if (!this.inLoginCheck) this.processIntent(intent, false);
			else this.lastIntent = intent;
		
		this.syncReminders();
    }
    
    /**
     * The free build initializes the AppLovin SDK and its ad service; the paid build hides the ad
     * view if the layout has one.
     */
    protected void initAds() {		
    	AppLovinAdView adView = (AppLovinAdView) findViewById(R.id.adview);
		if (MyCalendarActivity.isFree()) {
			AppLovinSdk sdk = AppLovinSdk.getInstance(this);
			sdk.getAdService();
		} else {
			if (adView != null) adView.setVisibility(View.GONE);
		}	
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current tab tag for onCreate to restore.
        outState.putString("tab", mTabHost.getCurrentTabTag());
    }

    /**
     * Builds a full-screen, untitled, non-cancelable dialog from a layout; used for the splash
     * screen.
     */
    protected Dialog modalDialog(int layout) {
    	Dialog dialog = new Dialog(this, R.style.MyCalendar_FullScreenDialog);
    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	dialog.setContentView(layout);
    	dialog.setCancelable(false);
    	
    	return dialog;
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results that arrive while Facebook authorization is pending are forwarded; any
        // exception from the SDK callback is discarded.
        if (this.runFacebookAuthorize) {
        	this.runFacebookAuthorize = false;
        	try { MyCalendarActivity.getFacebook().authorizeCallback(requestCode, resultCode, data); } catch (Exception e) { }
        }
    }
    
    /**
     * Offers the Facebook import first unless that step is completed; both paths end in
     * checkAccount.
     */
    protected void checkLaunchSteps() {
    	boolean importFB = true;
    	if (MyCalendarActivity.isFacebookStepCompleted()) importFB = false;
    	
    	if (importFB) this.promptFBImport();
    		else this.checkAccount();
    }
    
    protected void checkAccount() { this.checkAccount(false); }
    /**
     * With an account, confirmation is first refreshed from the server (unless skipped), then the
     * stored step decides between continuing account creation and the lock check. A failed refresh
     * shows a retry alert that repeats the same call. Without an account, account creation is
     * offered.
     */
    protected void checkAccount(final boolean skipConfirmationCheck) {
    	boolean stillCreating = false;
    	
    	if (MyCalendarActivity.getMobileAccountId() != null) {
    		// The refresh response updates the account details before checkAccount(true) reads the
    		// step from them.
    		if (!skipConfirmationCheck && !MyCalendarActivity.isMobileAccountConfirmed()) {
    			accountCheckConfirmation(new HttpListener() {
					@Override
					public void onSuccess(String response) { MyCalendarActivity.this.checkAccount(true); }

					@Override
					public void onError() {
						MyCalendarActivity.this.showAlert(null, MyCalendarActivity.translate(R.string.connection_error), MyCalendarActivity.translate(R.string.connect_to_internet), false, new Runnable() {
							@Override
							public void run() { MyCalendarActivity.this.checkAccount(skipConfirmationCheck); }
						}, null, MyCalendarActivity.translate(R.string.try_again));
					}
				});
    		} else {
    			// A missing step counts as 0, so an account without one resumes creation from the
    			// start.
    			int createStep = MyCalendarActivity.getMobileAccountDetails().optInt("step", 0);
        		if (createStep < MyCalendarActivity.CREATE_ACCOUNT_STEP_EMAILACQUIRED) stillCreating = true; 
    			
        		if (stillCreating) this.promptCreateAccount(createStep);
    				else this.lockCheck();
    		}
    	} else {	
        	this.promptCreateAccount();
    	}
    }
    
    /**
     * When no skip is stored, creation starts immediately from step 0. When a skip is stored, the
     * day-based prompt decides: accepting clears the skip and starts from step 0, deferring
     * re-stamps the skip time with the current time and moves on to the lock check.
     */
    protected void promptCreateAccount() {
    	final Runnable success = new Runnable() {
    		@Override
    		public void run() {
    			MyCalendarActivity.resumeAccountCreation();
    			final int createStep = 0;
    			MyCalendarActivity.this.promptCreateAccount(createStep);
    		}
    	};
    	
    	final Runnable failure = new Runnable() {
    		@Override
    		public void run() {
    			MyCalendarActivity.skipAccountCreation();
    			MyCalendarActivity.this.lockCheck();
    		}
    	};
    	
		// isAccountCreationSkipped runs success or failure itself when a skip is stored; only when
		// none is stored does this line start creation.
		if (!MyCalendarActivity.isAccountCreationSkipped(success, failure)) success.run();
    }

    /**
     * Shows the account dialog only when the next showable step is below
     * CREATE_ACCOUNT_STEP_EMAILACQUIRED; otherwise creation counts as done and the lock check
     * follows.
     */
    protected void promptCreateAccount(final int step) {
    	final int nextStep = AccountCreationDialog.getNextShowableStep(step);
    	if (nextStep >= 0 && nextStep < CREATE_ACCOUNT_STEP_EMAILACQUIRED) {
	    	this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new AccountCreationDialog(MyCalendarActivity.this, nextStep).show();
					// The skip buttons on the settings screen are hidden while the creation dialog
					// is open.
					SettingsActivity.setAccountSkipButtonsShown(MyCalendarActivity.this, false);
				}
	    	});
    	} else {
    		this.lockCheck();
    	}
    }
    
    /**
     * Shows the login dialog only when the app is locked and account creation has not been
     * skipped; otherwise the login check ends.
     */
    protected void lockCheck() {
    	if (MyCalendarActivity.isLocked() && !MyCalendarActivity.isAccountCreationSkipped()) {
    		this.runOnUiThread(new Runnable() {
    			@Override
    			public void run() { MyCalendarActivity.this.promptLogin(); }
    		});
    	} else {
    		this.endLoginCheck();
    	}
    }
    
    public void startLoginCheck() { this.startLoginCheck(false); }
    /**
     * Shows the splash and marks the check as running. A user already identified goes straight to
     * the launch steps. Otherwise identification is recomputed: forceMidRetrieval, or the device
     * having a Google account while not forced unidentified, counts as identified. Without a
     * mobile id the server is asked first with detect, and a connection error offers a retry of
     * the whole check.
     */
    public void startLoginCheck(final boolean forceMidRetrieval) {
    	this.setSplashShown(true);
    	
    	this.inLoginCheck = true;
    	
    	if (MyCalendarActivity.isUserIdentified()) {
    		this.checkLaunchSteps();
    	} else {
    		// The flag is reset before the server call so a failed or pending detect leaves the
    		// user unidentified.
    		MyCalendarActivity.setUserIdentified(false);
    		
    		final boolean identified = forceMidRetrieval || (!MyCalendarActivity.isUserForceUnidentified() && MyCalendarActivity.getOwnerEmails("com.google").size() > 0);
    		
    		// After identification, an identified user continues with the launch steps and anyone
    		// else gets the identification dialog.
    		final Runnable nextStep = new Runnable() {
    			@Override
				public void run() {
					if (MyCalendarActivity.isUserIdentified()) {
						MyCalendarActivity.this.checkLaunchSteps();
					} else {
						MyCalendarActivity.this.promptLogin(true);
					}
				}
    		};
    		
    		// The detect response stores the new mobile id through processHomeResponse before this
    		// listener runs, so isUserIdentified can be true in nextStep.
    		if (MyCalendarActivity.getMobileUserId() == null) {
    			this.getMobileUserDetails(new HttpListener() {
	    			@Override
					public void onSuccess(String response) {
	    				MyCalendarActivity.setUserIdentified(identified);
	    				MyCalendarActivity.this.runOnUiThread(nextStep);
					}
					@Override
					public void onError() {
						MyCalendarActivity.this.showAlert(null, MyCalendarActivity.translate(R.string.connection_error), MyCalendarActivity.translate(R.string.connect_to_internet), false, new Runnable() {
							@Override
							public void run() { MyCalendarActivity.this.startLoginCheck(forceMidRetrieval); }
						}, null, MyCalendarActivity.translate(R.string.try_again));
					}
    			});
    		} else {
    			MyCalendarActivity.setUserIdentified(identified);
    			nextStep.run();
    		}
    	}
    }
    
    protected void promptLogin() { this.promptLogin(false); }
    /**
     * The identification step uses IdentifierDialog; otherwise the plain login dialog is shown.
     */
    protected void promptLogin(boolean identificationStep) { 
    	if (identificationStep) new LoginDialog.IdentifierDialog(this).show();
    		else new LoginDialog(this, identificationStep).show();
    }
    
    /**
     * Runs only once per login check: it clears the flag, dismisses the splash on the UI thread
     * and then acts on the intent held since the check started.
     */
    protected void endLoginCheck() {
    	if (this.inLoginCheck) {
    		this.inLoginCheck = false;
    		this.runOnUiThread(new Runnable() {
    			@Override
    			public void run() { MyCalendarActivity.this.setSplashShown(false); }
    		});
    		
	        // The held intent is cleared before processing so a nested call cannot process it
	        // twice.
	        if (this.lastIntent != null) {
	    		Intent intent = this.lastIntent;
	    		this.lastIntent = null;

	    		this.processIntent(intent, false);
	    	}
    	}
    }
    
    /**
     * Showing is idempotent because an existing dialog is reused; hiding clears the field so the
     * next check creates a fresh dialog.
     */
    public void setSplashShown(boolean shown) {
    	if (shown) {
    		if (this.splashScreenDialog == null) {
    			this.splashScreenDialog = this.modalDialog(R.layout.splash);
		        this.splashScreenDialog.show();
    		}
    	} else {
    		if (this.splashScreenDialog != null) {
	            this.splashScreenDialog.dismiss();
	            this.splashScreenDialog = null;
    		}
    	}
    }
    
    @Override
    public void onPause() {
        super.onPause();
    	// Cleared so processIntent and runOnResume defer their work until the next resume.
    	this.resumed = false;
    }
    
    protected ArrayList<Runnable> onResumeRunnables = null;
    
    @Override
    public void onResume() {
        super.onResume();
    	// Set first so code later in this method and queued work see the activity as resumed and
    	// addServerParams stops marking requests as background.
    	this.resumed = true;
    	MyCalendarActivity.setDisplayedActivity(this);
    	
    	// Refreshes the server config on every resume; the request is queued like any other home
    	// action.
    	MyCalendarActivity.updateConfig();
    	
    	// A new login check starts only when none is running, so returning from dialogs or other
    	// activities during a check does not restart it.
    	if (!this.inLoginCheck) this.startLoginCheck();
        
        CalendarSync.sync(this);
        
        // When Alert.init() returns false the alerts tab is refreshed and checked again.
        if (!Alert.init()) {
        	Alert.updateTab();
        	Alert.reCheck();
        }
		
		// An intent stored while paused is processed now and cleared so it runs only once.
		if (this.processIntentOnResume != null) {
			Intent toProcess = this.processIntentOnResume;
			this.processIntentOnResume = null;
			this.processIntent(toProcess, false);
		}
       
		// Extends the Facebook token if the SDK decides it is needed; a new token and expiry are
		// saved to preferences and synced to the account, and errors are ignored.
		this.getFacebook().extendAccessTokenIfNeeded(this, new ServiceListener() {
			@Override
			public void onFacebookError(FacebookError e) { }
			@Override
			public void onError(Error e) { }
			@Override
			public void onComplete(Bundle values) {
				// update the saved access token and expiration timestamp
				SharedPreferences.Editor editor = MyCalendarActivity.getSharedPreferences().edit();
				editor.putString(MyCalendarActivity.PREFS_FB_ACCESS_TOKEN, MyCalendarActivity.getFacebook().getAccessToken());
				editor.putLong(MyCalendarActivity.PREFS_FB_ACCESS_EXPIRES, MyCalendarActivity.getFacebook().getAccessExpires());
				
				MyCalendarActivity.commitSharedPreferences(editor);
			}
		});
		
		// Queued runnables run in the order they were added, each removed before it runs.
		if (this.onResumeRunnables != null) {
			while (this.onResumeRunnables.size() > 0) {
				Runnable toRun = this.onResumeRunnables.remove(0);
				toRun.run();
			}
		}
		
		// Shows a pending email-confirmed message that arrived while the activity was not resumed.
		MyCalendarActivity.this.showEmailConfirmResult(false);
		
		// A stored invite-reminder flag opens the quick inviter once; performLaunchType clears the
		// flag.
		if (MyCalendarActivity.getPreferenceBoolean(MyCalendarActivity.PREFS_LAUNCH_FACEBOOK_INVITE_REMINDER, false)) {
			this.performLaunchType(MyCalendarActivity.INTENT_LAUNCH_FACEBOOK_INVITE_REMINDER, null);
		}
		
		MyCalendarActivity.updateFBMe();
    }
    
    /**
     * Runs immediately while resumed; otherwise keeps the runnable for the next onResume.
     */
    public void runOnResume(Runnable toRun) {
    	if (this.resumed) {
    		toRun.run();
    	} else {
    		if (this.onResumeRunnables == null) this.onResumeRunnables = new ArrayList<Runnable>();
    		this.onResumeRunnables.add(toRun);
    	}
    }
    
    /**
     * Shows the email-confirmed alert when forced or when a pending flag is stored. If the
     * activity is not resumed the flag is set instead, and onResume calls this again with false to
     * show it later; after showing, a stored flag is reset to false.
     */
    public static void showEmailConfirmResult(boolean forceShow) {
    	MyCalendarActivity activity = MyCalendarActivity.getMyCalendar();
    	
		boolean shouldShow = (forceShow || MyCalendarActivity.getPreferenceBoolean(MyCalendarActivity.PREFS_SHOW_CONFIRMATION_SUCCESS, false));
		if (shouldShow) {
			// The alert needs a resumed activity, so a confirmation processed in the background is
			// kept for later.
			if (activity != null && activity.resumed) {
				activity.showAlert(activity, MyCalendarActivity.translate(R.string.success), MyCalendarActivity.translate(R.string.email_confirmed));
				if (MyCalendarActivity.hasPreference(MyCalendarActivity.PREFS_SHOW_CONFIRMATION_SUCCESS)) {
					SharedPreferences.Editor editor = MyCalendarActivity.getSharedPreferences().edit();
					editor.putBoolean(MyCalendarActivity.PREFS_SHOW_CONFIRMATION_SUCCESS, false);
					MyCalendarActivity.commitSharedPreferences(editor, false);
				}
			} else {
				SharedPreferences.Editor editor = MyCalendarActivity.getSharedPreferences().edit();
				editor.putBoolean(MyCalendarActivity.PREFS_SHOW_CONFIRMATION_SUCCESS, true);
				MyCalendarActivity.commitSharedPreferences(editor, false);
			}
		}    	
    }
    
    
    // ADDITIONAL FUNCTIONS
    
    public ActionBar.Tab getTab(String tag) { return this.mTabsAdapter.getTabByTag(tag); }
    /**
     * Badges are set on the TabHost indicator view; an unknown tag is ignored.
     */
    public void setTabBadge(String tag, String badge) {
    	TabView tv = this.mTabsAdapter.getTabViewByTag(tag);
    	if (tv != null) tv.setBadge(badge);
    }
}
