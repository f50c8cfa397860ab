/*
 * Schedules and shows the app's birthday, reminder and server notifications through AlarmManager
 * alarms and broadcast receivers. The AsyncTask arms one alarm per birthday day. setReminders arms
 * a single reminder at a stored time. BirthdayNotifications keeps five daily alarms whose receiver
 * builds today's and upcoming-birthday notifications. PollingNotifications keeps five alarms six
 * hours apart whose receiver fetches notifications from the server. Each alarm's action string
 * carries a day number, an offset index or an id, so arming again with the same action replaces
 * the earlier alarm. After boot, BootUpReceiver starts BootUpService, which re-arms the reminder,
 * birthday and polling alarms off the main thread.
 */
package com.syrozo.mycalendarplus;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Schedules a birthday alarm for each upcoming birthday of the given contacts
 */
public class NotificationUpdater extends AsyncTask<ArrayList<CalendarContact>, Integer, Integer> {
    /**
     * Assigned in onPreExecute, so the task must be started with execute(), which runs
     * onPreExecute on the calling thread before doInBackground uses am.
     */
    AlarmManager am;
    Context context;
    /**
     * Shared by every loop pass in doInBackground and reset with setTime for each contact, so it
     * only holds the date of the contact being handled.
     */
    GregorianCalendar calendar;
    
    /**
     * A fixed notification id, so each reminder shown by ReminderReceiver replaces the one before
     * it.
     */
    public static final int REMINDER_ID = 12;

    public NotificationUpdater(Context ctxt) {
        context=ctxt;
    }

    @Override
    protected Integer doInBackground(ArrayList<CalendarContact>... _contacts) {
        // Captured once, so every contact is compared against the same instant.
        Date current_time=new Date();
        int added = 0;
        // Maps a day number to how many contacts have a birthday on that day. It lets the message
        // state the running count for that day.
        HashMap<Integer,Integer> alarms = new HashMap<Integer,Integer>();
        for (int i=0;i<_contacts.length;i++) {
            ArrayList<CalendarContact> contacts=_contacts[i];
            for (int j=0;j<contacts.size();j++) {
                CalendarContact contact=contacts.get(j);
                Date birth_date=contact.getUpcomingDate();
                // Contacts without an upcoming date are skipped. Past dates are skipped only while
                // MyCalendarActivity.getMyCalendar() is non-null. Otherwise they are still
                // scheduled, and AlarmManager fires an alarm with a past trigger time at once.
                if (birth_date!=null && (MyCalendarActivity.getMyCalendar()==null || birth_date.getTime()>current_time.getTime())) {
                    calendar.setTime(birth_date);
                    // Whole days since the epoch in UTC. For example, 1,000,000,000,000 ms divided
                    // by 86,400,000 gives 11574. This number is the grouping key, the action
                    // suffix and the notification id.
                    Integer timeInt = (int) (calendar.getTimeInMillis()/(1000*60*60*24));
                    int value = 1;
                    // A second contact on day 11574 raises value to 2 and a third to 3, so the
                    // last contact on a day sets the count shown.
                    if (alarms.containsKey(timeInt)) value+=alarms.get(timeInt);
                    alarms.put(timeInt, value);

                    Intent intent = new Intent(context, NotificationReceiver.class);
                    // The action is the only part that differs between days. Requests for the same
                    // day therefore match one PendingIntent, and FLAG_UPDATE_CURRENT replaces its
                    // extras with the latest count.
                    intent.setAction("birthday_"+timeInt);
                    intent.putExtra("alarm_title", MyCalendarActivity.translate(R.string.view)+" "+MyCalendarActivity.translate(R.string.upcoming_birthdays));
                    intent.putExtra("alarm_message", String.format(MyCalendarActivity.translate(R.string.have_birthdays_today),value));
                    intent.putExtra("alarm_id", timeInt);

                    PendingIntent pendingIntent=PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // Setting an alarm with a PendingIntent that is already scheduled replaces
                    // that alarm. Each birthday day ends with a single alarm carrying the final
                    // count.
                    am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                }
            }
        }
        return added;
    }

    @Override
    protected void onProgressUpdate(Integer... count) {

    }

    @Override
    protected void onPreExecute() {
        // Runs before doInBackground, which depends on both the alarm service and the shared
        // calendar created here.
        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        calendar = new GregorianCalendar();
    }

    @Override
    protected void onPostExecute(Integer result) {
    }

    /**
     * Broadcast receiver that shows the notification described by the alarm's extras
     */
    public static class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle bundle = intent.getExtras();
                String title = bundle.getString("alarm_title");
                String message = bundle.getString("alarm_message");
				// Bundle.getInt returns 0 when the extra is absent. Alarms from doInBackground
				// always carry the day number, so notifications for different days stay separate,
				// while a repeat for the same day replaces its notification.
				Integer id = bundle.getInt("alarm_id");

                Intent notificationIntent = new Intent(context, MyCalendarActivity.class);
                // MyCalendarActivity reads this extra to tell that it was opened from a birthday
                // notification.
                notificationIntent.putExtra("MyCalendarLaunchIntent", "birthday");
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                        notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationManager nm = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

                builder
                        .setContentIntent(contentIntent)
                        .setSmallIcon(R.drawable.ic_appicon)
                        .setTicker(message)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setContentTitle(title)
                        .setContentText(message);

                // Builds the notification. setAutoCancel above removes it from the shade once the
                // user taps it.
                Notification n = builder.getNotification();

                nm.notify(id, n);
            } catch (Exception e) {}
        }
    }

    public static void setReminders(Context ctxt) {
        int debug_seconds=0;

        AlarmManager amm = (AlarmManager) ctxt.getSystemService(Context.ALARM_SERVICE);

        GregorianCalendar calendar = new GregorianCalendar();

        Date d = null;

        // A stored time is reused as-is, so repeated calls re-arm the same instant rather than
        // moving it. If that instant has already passed, the alarm fires at once.
        if (MyCalendarActivity.hasPreference("notificationTime")) {
            d = new Date(MyCalendarActivity.getPreferenceLong("notificationTime", 0));
        }

        // without a stored time, the reminder is scheduled for tomorrow morning
        if (d==null) {
            d = new Date();

            calendar.setTime(d);
            if (debug_seconds==0) {
                // Goes to 09:00:00.000 of the current day and then forward one day. A call at
                // 22:15 therefore targets 09:00 the next morning.
                calendar.set(Calendar.HOUR_OF_DAY, 9);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                calendar.add(Calendar.DATE, 1);
            } else {
                calendar.add(Calendar.SECOND, debug_seconds);
            }

            if (debug_seconds==0) {
                Random r = new Random();
                // Adds 0 to 1799 seconds, spreading reminders over the half hour after 09:00. For
                // example, 754 seconds gives 09:12:34.
                int seconds = r.nextInt(1 * 30 * 60);
                if (seconds>0) calendar.add(Calendar.SECOND, seconds);
            }

            d.setTime(calendar.getTimeInMillis());
        }

        SharedPreferences.Editor editor=MyCalendarActivity.getSharedPreferences().edit();
        // Persists the chosen instant so the next call takes the stored-time path at 147 instead
        // of picking a new random time.
        editor.putLong("notificationTime", d.getTime());
        MyCalendarActivity.commitSharedPreferences(editor,false);

        calendar.setTime(d);

        Intent intent = new Intent(ctxt, ReminderReceiver.class);
        // Class.toString() yields "class " followed by the class name, so the action is fixed.
        // Each call therefore replaces the single pending reminder alarm rather than adding
        // another.
        intent.setAction(ReminderReceiver.class.toString());
        // The trigger time travels in the extras so ReminderReceiver can compare it with the last
        // Facebook reminder time.
        intent.putExtra("notificationTime", calendar.getTimeInMillis());
        PendingIntent pending_intent = PendingIntent.getBroadcast(ctxt, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        amm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending_intent);

        Log.i("reminders","reminder should be set to "+d.toString());
    }

    public static class ReminderReceiver extends BroadcastReceiver {
        public static final String INTENT_ACTION = "reminderAction";

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("reminders","reminder received");
            // Runs before any MyCalendarActivity preference or translation helper below is used.
            MyCalendarActivity.setBackupContext(context);
            try {
                String notification_message=null;

                Bundle bundle = intent.getExtras();
                // Bundle.getLong returns 0 when the extra is missing, which would make the 12-hour
                // comparison below pass against any positive stored time.
                long notification_time = bundle.getLong("notificationTime");

                Intent notification_intent = new Intent(context, MyCalendarActivity.class);
                // Adding the trigger time to the action gives each reminder its own activity
                // PendingIntent, so an older notification's launch intent is not overwritten.
                notification_intent.setAction(INTENT_ACTION+notification_time);

                // The Facebook reminder is chosen when it is needed and one of three holds: none
                // was ever sent, the last was at least 12 hours before this trigger, or the
                // previous pick was already facebookReminder. For example, a last reminder at
                // 09:00 and a trigger at 21:00 differ by exactly 43,200,000 ms and pass.
                if (MyCalendarActivity.needsFacebookReminder() && (!MyCalendarActivity.hasPreference("lastFacebookReminder") || MyCalendarActivity.getPreferenceLong("lastFacebookReminder",0)<=notification_time-(1000*60*60*12) || MyCalendarActivity.getPreferenceString("nextLaunchType","").equals("facebookReminder"))) {
                    SharedPreferences.Editor editor=MyCalendarActivity.getSharedPreferences().edit();
                    editor.putLong("lastFacebookReminder",notification_time);
                    // Recording nextLaunchType makes the same kind win the next time, as long as
                    // needsFacebookReminder still returns true.
                    editor.putString("nextLaunchType","facebookReminder");
                    MyCalendarActivity.commitSharedPreferences(editor,false);

                    notification_intent.putExtra("MyCalendarLaunchIntent","facebookReminder");

                    notification_message = MyCalendarActivity.translate(R.string.dont_miss_friends_birthdays);
                } else if (MyCalendarActivity.needsFacebookInviteReminder() || MyCalendarActivity.getPreferenceString("nextLaunchType","").equals("facebookInviteReminder")) {
                    SharedPreferences.Editor editor=MyCalendarActivity.getSharedPreferences().edit();
                    editor.putLong("lastFacebookInviteReminder", notification_time);
                    editor.putString("nextLaunchType","facebookInviteReminder");
                    editor.putBoolean("launchFacebookInviteReminder",true);
                    MyCalendarActivity.commitSharedPreferences(editor,false);

                    notification_intent.putExtra("MyCalendarLaunchIntent","facebookInviteReminder");

                    notification_message = MyCalendarActivity.translate(R.string.remind_your_friends);
                }

                // When neither branch applied, the message stays null and no notification is
                // posted for this alarm.
                if (notification_message!=null) {
                    String ticker_text = notification_message;
                    String content_title = notification_message;

                    PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                            notification_intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationManager nm = (NotificationManager) context
                            .getSystemService(Context.NOTIFICATION_SERVICE);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

                    builder
                            .setContentIntent(contentIntent)
                            .setSmallIcon(R.drawable.ic_appicon)
                            .setTicker(ticker_text)
                            .setWhen(System.currentTimeMillis())
                            .setAutoCancel(true)
                            .setContentTitle(content_title);

                    // The custom layout replaces the default content view, so only the icon and
                    // the message from these two calls are drawn.
                    RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.custom_notification);
                    contentView.setImageViewResource(R.id.image, R.drawable.ic_appicon);
                    contentView.setTextViewText(R.id.title, notification_message);

                    builder.setContent(contentView);

                    Notification n = builder.getNotification();

                    nm.notify(REMINDER_ID, n);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static class BirthdayNotifications {
        /**
         * Prefix of the alarm action. The suffix is the day offset 0 to 4 used by setAlarms and
         * clearAlarms.
         */
        public static final String INTENT_ACTION = "birthdayAlarm";

        /**
         * Number of consecutive days, starting today, that setAlarms tries to arm.
         */
        public static final int ALARMS = 5;

        /**
         * Upcoming dates within 12 hours of a target midnight count as that day, which absorbs
         * time-of-day and time-zone offsets in stored dates.
         */
        public static final int ERROR_MARGIN = 12*60*60*1000; // 12 hours in milliseconds

        /**
         * Set to today's day number each time Receiver runs. It is held in memory only.
         */
        public static int lastNotificationId = 0;

        /**
         * Grabs and returns the Date that represents today (not including time)
         */
        public static Date getTodayDate() {
            GregorianCalendar calendar = new GregorianCalendar();
            Date today = new Date();
            calendar.setTime(today);

            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            return calendar.getTime();
        }

        public static int getAlarmIdFromTime(long t) {
            // Integer days since the epoch in UTC. Because callers pass local midnight, a zone
            // east of UTC maps it to the previous UTC day, but the same local day always yields
            // the same number.
            return (int)(t/(1000*60*60*24));
        }

        public static int getAlarmIdFromTime(Date date) {
            return getAlarmIdFromTime(date.getTime());
        }
        
        /**
         * Set all the alarms (both now and upcoming)
         */
        public static void setAlarms(Context context) {
            GregorianCalendar calendar = new GregorianCalendar();
            Date today = getTodayDate();
            Date current_time = new Date();
            int daysbefore;

            // Seconds after midnight. For example, 32400 places each alarm at 09:00.
            int time_in_seconds = MyCalendarActivity.remindersTimeOfDay();

            for (daysbefore=0;daysbefore<ALARMS;daysbefore++) {
                calendar.setTime(today);
                // Moves midnight forward daysbefore days, then adds the configured seconds. Offset
                // 2 with 32400 gives 09:00 two days from today.
                calendar.add(Calendar.DAY_OF_MONTH, daysbefore);
                calendar.getTime();
                // move to the configured time of day
                calendar.add(Calendar.SECOND, time_in_seconds);

                // notification has been triggered, no use in re-setting it
                if (calendar.getTimeInMillis()<current_time.getTime()) continue;

                Integer notification_id = daysbefore;

                Intent intent = new Intent(context, Receiver.class);
                // The action depends only on the offset, so calling setAlarms again the next day
                // replaces the five alarms rather than adding more.
                intent.setAction(INTENT_ACTION+"_"+notification_id);
                PendingIntent pending_intent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending_intent);

                Log.i("bday","alarm set for "+calendar.getTime().toString());
            }
        }

        /**
         * Rebuilds the same five intents with the same action format as setAlarms. PendingIntent
         * matching uses the action and target class, so the cancel only reaches the alarms if both
         * methods build identical intents.
         */
        public static void clearAlarms(Context context) {
            for (int daysbefore=0;daysbefore<ALARMS;daysbefore++) {
                Integer notification_id = daysbefore;
                Intent intent = new Intent(context, Receiver.class);
                intent.setAction(INTENT_ACTION+"_"+notification_id);
                PendingIntent pending_intent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                am.cancel(pending_intent);
            }
        }

        /**
         * Broadcast receiver that shows today's and upcoming birthday notifications and re-sets the alarms
         */
        public static class Receiver extends BroadcastReceiver {
            public static final String TODAY_INTENT_ACTION = "birthdayNotificationToday";
            public static final String UPCOMING_INTENT_ACTION = "birthdayNotificationUpcoming";

            @Override
            public void onReceive(Context context, Intent intent) {
                MyCalendarActivity.setBackupContext(context);

                GregorianCalendar calendar = new GregorianCalendar();
                Date today = new Date();
                calendar.setTime(today);

                // Truncates to local midnight, which is the reference point for both the day-of
                // and days-before windows below.
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                today = calendar.getTime();

                if (MyCalendarActivity.remindersEnabled()) {
                    try {
                        ArrayList<CalendarContact> all_contacts = CalendarLoader.load(context);

                        ArrayList<CalendarContact> todays_reminder_contacts=new ArrayList<CalendarContact>();
                        ArrayList<CalendarContact> upcoming_reminder_contacts=new ArrayList<CalendarContact>();

                        // The loop below stops at the first contact beyond the furthest window, so
                        // it relies on this sort putting contacts in order of upcoming date.
                        CalendarLoader.sortContacts(all_contacts);

                        int days_before = MyCalendarActivity.remindersDaysBefore();
                        boolean day_of = MyCalendarActivity.remindersDayOf();

                        int i;

                        for (i=0;i<all_contacts.size();i++) {
                            CalendarContact contact = all_contacts.get(i);

                            Date upcoming_date = contact.getUpcomingDate();

                            // if we're today on the day of the birthday (with a 12 hour margin of error) and we have that on, add them to the array
                            if ((day_of || days_before==0) && Math.abs(upcoming_date.getTime()-today.getTime())<=BirthdayNotifications.ERROR_MARGIN) {
                                todays_reminder_contacts.add(contact);
                            }

                            // if we are in range of one of the upcoming dates
                            if (days_before>0 && Math.abs(upcoming_date.getTime()-(today.getTime()+(1000*60*60*24)*days_before))<=BirthdayNotifications.ERROR_MARGIN) {
                                upcoming_reminder_contacts.add(contact);
                            }

                            // if we're beyond our furthest reminder date, then break out of the array
                            if (upcoming_date.getTime()>(today.getTime()+(1000*60*60*24)*days_before+BirthdayNotifications.ERROR_MARGIN)) break;
                        }

                        Random r = new Random();
                        // 0 to 599,999 ms added to the displayed timestamp of both notifications,
                        // so it shows up to ten minutes after the actual post time.
                        int random_millis = r.nextInt(10 * 60 * 1000);
                        
                        FileCache cache = new FileCache(context);

                        if (todays_reminder_contacts.size()>0) {
                            String title = MyCalendarActivity.translate(R.string.view) + " " + MyCalendarActivity.translate(R.string.upcoming_birthdays);
                            String message = String.format(MyCalendarActivity.translate(R.string.have_birthdays_today), todays_reminder_contacts.size());

                            String pic_url = null;
                            boolean has_pic = false;
                            // Finds the index of the first of today's contacts with a picture. If
                            // none has one, i ends equal to the list size.
                            for (i=0;i<todays_reminder_contacts.size() && todays_reminder_contacts.get(i).getString("picture")==null;i++) {}
                            if (i<todays_reminder_contacts.size()) { has_pic = true; pic_url = todays_reminder_contacts.get(i).getString("picture"); }

                            // Today's day number as the id, so a second run on the same day
                            // replaces this notification instead of stacking another.
                            Integer id = getAlarmIdFromTime(today);
                            Intent notification_intent = new Intent(context, MyCalendarActivity.class);
                            // The day's midnight in the action keeps each day's activity
                            // PendingIntent distinct from earlier days' notifications.
                            notification_intent.setAction(TODAY_INTENT_ACTION + String.valueOf(today.getTime()));
                            notification_intent.putExtra("MyCalendarLaunchIntent", "birthday");
                            PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                                    notification_intent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);

                            NotificationManager nm = (NotificationManager) context
                                    .getSystemService(Context.NOTIFICATION_SERVICE);

                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

                            builder
                                    .setContentIntent(contentIntent)
                                    .setSmallIcon(R.drawable.ic_appicon)
                                    .setTicker(message)
                                    .setWhen(System.currentTimeMillis()+random_millis)
                                    .setAutoCancel(true)
                                    .setContentTitle(title)
                                    .setContentText(message);

                            Bitmap bitmap = null;

                            if (has_pic) {
                                // Looks for an already cached copy of the picture first and falls
                                // back to fetching the URL stream. A fetched image is decoded
                                // directly and is not written back to the cache here.
                                File file = cache.getUrlFile(pic_url);

                                // image has already been downloaded, so load it
                                if (file.exists()) {
                                    try {
                                        bitmap = BitmapFactory.decodeStream(new FileInputStream(file));
                                    } catch (Exception e) {}
                                }

                                // no bitmap yet, so try to download it
                                if (bitmap==null) {
                                    InputStream is = ImageLoaderView.getUrlStream(pic_url);
                                    if (is!=null) {
                                        try {
                                            bitmap = BitmapFactory.decodeStream(is);
                                        } catch (Exception e) {}
                                        is.close();
                                    }
                                }
                            }

                            // Without a decoded image the notification keeps only the small icon.
                            if (bitmap!=null) {
                                builder.setLargeIcon(bitmap);
                            }

                            Notification n = builder.getNotification();

                            nm.notify(id, n);
                        }

                        if (upcoming_reminder_contacts.size()>0) {
                            String title = MyCalendarActivity.translate(R.string.view)+" "+MyCalendarActivity.translate(R.string.upcoming_birthdays);
                            // The format receives the contact count first and the number of days
                            // ahead second.
                            String message = String.format(MyCalendarActivity.translate(R.string.have_birthdays_coming), upcoming_reminder_contacts.size(), days_before);

                            // Adding 1 keeps the upcoming notification apart from today's
                            // notification posted by the same run.
                            Integer id = getAlarmIdFromTime(today) + 1;
                            Intent notification_intent = new Intent(context, MyCalendarActivity.class);
                            notification_intent.setAction(UPCOMING_INTENT_ACTION + String.valueOf(today.getTime()));
                            notification_intent.putExtra("MyCalendarLaunchIntent", "birthday");
                            PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                                    notification_intent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);

                            NotificationManager nm = (NotificationManager) context
                                    .getSystemService(Context.NOTIFICATION_SERVICE);

                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

                            builder
                                    .setContentIntent(contentIntent)
                                    .setSmallIcon(R.drawable.ic_appicon)
                                    .setTicker(message)
                                    .setWhen(System.currentTimeMillis()+random_millis)
                                    .setAutoCancel(true)
                                    .setContentTitle(title)
                                    .setContentText(message);

                            Notification n = builder.getNotification();

                            nm.notify(id, n);
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }

                // Runs even when reminders are disabled or loading failed, because it is outside
                // the try and the enabled check.
                lastNotificationId = getAlarmIdFromTime(today);

                // Re-arms the five daily alarms every time this receiver fires, which keeps the
                // chain going. Offsets whose time has passed are skipped.
                setAlarms(context);
            }
        }
    }

    public static class PollingNotifications {

        public static final String INTENT_ACTION = "pollForNotifications";

        /**
         * Extra key under which the server notification's data object is passed as a JSON string
         * to MyCalendarActivity.
         */
        public static final String EXTRA_NOTIFICATION_DATA = "notificationData";

        /**
         * Six hours in milliseconds. It is both the spacing between polls and the grid that the
         * first poll is aligned to.
         */
        public static final long INTERVAL = 6*60*60*1000; // every 6 hours

        public static final int ALARMS = 5;

        public static final String TYPE = "type";
        public static final String TIME = "time";

        public static final String TYPE_IMPORT_REQUEST = "importRequest";
        public static final String TYPE_MESSAGE = "message";

        public static final String TAB = "tab";
        public static final String IMPORT_CONTACTS = "importContacts";

        /**
         * Groups the notifications shown during one poll by type. poll clears it, so grouping only
         * combines notifications from the same server response.
         */
        public static HashMap<String,ArrayList<JSONObject>> notificationsByType;

        /**
         * Set all the alarms (both now and upcoming)
         */
        public static void setAlarms(Context context) {
            GregorianCalendar calendar = new GregorianCalendar();

            Date current_time = new Date();

            // A stored value of 0 means no offset was chosen yet.
            long time_of_day = MyCalendarActivity.getPreferenceLong("pollingStartTime", 0); // get the millisecond offset we should ping at, or 0
            if (time_of_day==0) {
                Random r = new Random();
                int time_in_seconds = r.nextInt(4 * 60 * 60); // spread out over 4 hours
                // Gives 1 to 14,399,001 ms. The +1 keeps a random draw of 0 from being stored as 0
                // and drawn again on the next call.
                time_of_day=(time_in_seconds*1000)+1; // convert to millis

                SharedPreferences.Editor editor=MyCalendarActivity.getSharedPreferences().edit();
                editor.putLong("pollingStartTime",time_of_day);
                MyCalendarActivity.commitSharedPreferences(editor,false);
            }

            // Rounds up to the next multiple of six hours since the epoch in UTC. For example,
            // 13:20 UTC becomes 18:00 UTC, and a time exactly on a multiple stays as it is.
            long start_time = (long)(Math.ceil(current_time.getTime()/(double)INTERVAL)*INTERVAL); // compute the start time to be the next multiple of the interval

            // With 18:00 and a one-hour offset, the five alarms fall at 19:00, 01:00, 07:00, 13:00
            // and 19:00 again.
            long initialization_time = start_time+time_of_day;

            for (int i=0;i<ALARMS;i++) {
                calendar.setTimeInMillis(initialization_time+(i*INTERVAL));
                if (calendar.getTimeInMillis()>current_time.getTime()) {
                    Log.i("poll date",calendar.getTime().toString());
                    Integer alarm_id = i;
                    Intent intent = new Intent(context, Receiver.class);
                    // One action per index 0 to 4, so calling setAlarms again replaces the same
                    // five alarms.
                    intent.setAction(INTENT_ACTION+"_"+alarm_id);

                    PendingIntent pending_intent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending_intent);
                }
            }
        }

        public static void poll(final Context context) {
            // Without a mobile user id nothing is requested and the grouping map is left
            // unchanged.
            if (MyCalendarActivity.getMobileUserId()==null) return;

            // Clears earlier groups so that import requests from a previous poll are not merged
            // into this poll's notifications.
            if (notificationsByType!=null) notificationsByType.clear();

            // The request completes asynchronously, so poll returns before any notification is
            // shown.
            MyCalendarActivity.homeRequest("notifications",null,new AsyncHTTP.HttpListener() {
                @Override
                public void onSuccess(String data) {
                    JSONObject reader = null;
                    try {
                        reader = new JSONObject(data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A response that fails to parse or has no notifications object shows nothing
                    // and reports nothing as processed.
                    if (reader!=null) {
                        JSONObject notifications = reader.optJSONObject("notifications");
                        if (notifications!=null) {
                            ArrayList<String> notification_keys = new ArrayList<String>();
                            Iterator<String> keys = notifications.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                notification_keys.add(key);
                                JSONObject notification = notifications.optJSONObject(key);
                                // Each notification is shown as soon as its key is read. Grouped
                                // import requests therefore update the same notification id as the
                                // loop goes on.
                                showNotificationFor(context,notification);
                            }

                            if (notification_keys.size()>0) {
                                HashMap<String,String> params = new HashMap<String, String>();
                                // Reports the keys of all notifications just shown,
                                // comma-separated, in one notifications_processed request with no
                                // listener.
                                params.put("notifications",TextUtils.join(",",notification_keys));
                                MyCalendarActivity.homeRequest("notifications_processed",params,null);
                            }
                        }
                    }
                }
            });
        }

        public static void showNotificationFor(final Context context, JSONObject notification) {
            // Created lazily, because showNotificationFor can be reached before poll has run.
            if (notificationsByType==null) notificationsByType = new HashMap<String,ArrayList<JSONObject>>();

            String ticker_text = notification.optString("message", "");
            String content_title = notification.optString("title","");
            String content_text = ticker_text;

            // Notifications whose data has no type are treated as import requests and grouped.
            String notification_type = TYPE_IMPORT_REQUEST;

            Intent notification_intent = new Intent(context, MyCalendarActivity.class);
            notification_intent.putExtra("MyCalendarLaunchIntent","notification");

            JSONObject data = notification.optJSONObject("data");
            if (data!=null) {
                String title_phone_hash = data.optString("title_phone_hash",null);
                if (title_phone_hash!=null && title_phone_hash.length()>0) {
                    // if we have a title phone hash for contact
                    String cname = MyCalendarActivity.getNameFromPhoneHash(title_phone_hash);

                    if (cname != null) {
                        // if the person is in our phone's database, use their name as the title that is displayed in the notification
                        content_title = cname;
                        try {
                            // Writes the contact's name back into the JSON, so later grouping at
                            // 660 uses the name from the phone rather than the server title.
                            notification.put("title", content_title);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (data.optString("type",null)!=null) notification_type=data.optString("type",null);

                notification_intent.putExtra(EXTRA_NOTIFICATION_DATA, data.toString());
            }

            try {
                // Stamps the time at which the app handled this notification under the TIME key.
                notification.put(TIME,(new Date()).getTime());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (!notificationsByType.containsKey(notification_type)) notificationsByType.put(notification_type,new ArrayList<JSONObject>());
            notificationsByType.get(notification_type).add(notification);

            // The id may arrive as a decimal string. For example, "42.0" parses to 42, and a
            // missing id gives 0.
            int id = (int)Float.parseFloat(notification.optString("id","0"));

            if (notification_type.equals(TYPE_IMPORT_REQUEST)) {
                // From the second import request onward, the first request's id is reused, so each
                // new one replaces the combined notification rather than adding another.
                if (notificationsByType.get(notification_type).size()>1) {
                    JSONObject first_notification = notificationsByType.get(notification_type).get(0);

                    id = (int)Float.parseFloat(first_notification.optString("id","0"));

                    ArrayList<String> titles = new ArrayList<String>();
                    for (int i=0;i<notificationsByType.get(notification_type).size();i++) {
                        String title = notificationsByType.get(notification_type).get(i).optString("title",null);
                        if (title==null) continue;
                        titles.add(title);
                    }

                    // Two titles give "A & B". Three titles give A followed by "& 2" and the
                    // translated word for others. Titles missing from the JSON are not counted.
                    if (titles.size()==2) {
                        content_title = TextUtils.join(" & ",titles);
                    } else if (titles.size()>2) {
                        content_title = titles.get(0)+" & "+(titles.size()-1)+" "+MyCalendarActivity.translate(R.string.others);
                    }

                    content_text = MyCalendarActivity.translate(R.string.want_to_add_birthday);

                    ticker_text = content_text;
                }

                // A single import request with an empty or blank message falls back to the same
                // add-birthday prompt.
                if (content_text==null || content_text.trim().length()==0) {
                    content_text = MyCalendarActivity.translate(R.string.want_to_add_birthday);

                    ticker_text = content_text;
                }
            }

            // Adding the id to the action keeps one activity PendingIntent per notification id, so
            // different ids keep their own data extras.
            notification_intent.setAction(INTENT_ACTION+"_"+id);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                    notification_intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager nm = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            builder
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.ic_appicon)
                    .setTicker(ticker_text)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentTitle(content_title)
                    .setContentText(content_text);

            Notification n = builder.getNotification();

            // Posting under an id already shown replaces that notification. This is how grouped
            // import requests collapse into one.
            nm.notify(id, n);
        }

        /**
         * Broadcast receiver that polls the server for notifications and re-sets the polling alarms
         */
        public static class Receiver extends BroadcastReceiver {


            @Override
            public void onReceive(Context context, Intent intent) {
                MyCalendarActivity.setBackupContext(context);

                try {
                    // Errors thrown while starting the poll are caught so the re-arming below
                    // still runs.
                    PollingNotifications.poll(context);
                } catch(Exception e) {
                    e.printStackTrace();
                }

                // Runs right after the request is started, not after the response, and keeps five
                // future polling alarms in place.
                PollingNotifications.setAlarms(context);
            }
        }
    }

    public static class BootUpReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            MyCalendarActivity.setBackupContext(context);

            // Hands the re-arming work to BootUpService instead of doing it in the receiver.
            context.startService(new Intent(context,BootUpService.class));
        }
    }

    public static class BootUpService extends Service {
        private final IBinder mBinder = new BootUpBinder();

        private AsyncTask<Void,Integer,Integer> asyncTask;

        @Override
        public void onCreate() {
            // Created once per service instance. It re-arms the reminder, the birthday alarms and
            // the polling alarms in that order, off the main thread.
            asyncTask = new AsyncTask<Void,Integer,Integer>() {
                @Override
                protected Integer doInBackground(Void... nothings) {
                    try {
                        setReminders(getApplicationContext());
                        BirthdayNotifications.setAlarms(getApplicationContext());
                        PollingNotifications.setAlarms(getApplicationContext());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            };
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            asyncTask.execute();
            // START_REDELIVER_INTENT asks the system to restart the service and deliver the last
            // intent again if the process is killed before the service stops.
            return Service.START_REDELIVER_INTENT;
        }

        @Override
        public void onDestroy() {

        }

        /**
         * Binder handed to clients that bind to this service
         */
        public class BootUpBinder extends Binder {
            BootUpBinder getService() {
                return this;
            }
        }

        @Override
        public IBinder onBind(Intent intent) {
            // Returns the single binder created with the service instance.
            return mBinder;
        }
    }
}
