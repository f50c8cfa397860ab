/*
 * Models one birthday contact that can be built from social-network friend data, from an invite
 * request entry, from its own saved JSON, or as random demo data, and can be written back out with
 * toJSON. Birthdays are held as separate month, day and year ints, with -1 meaning unknown. Each
 * date method works from those ints: the next occurrence is cached and then formatted, or counted
 * as days from today. getValue maps the string key constants to getters so callers can read
 * display fields by name. Ids are derived on first use from whichever source id is set.
 */
package com.syrozo.mycalendarplus;

import android.os.Bundle;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarContact{
	public static final String ALLOW_SELECTION = "allowSelect";
	public static final int SELECTION_STATUS_NONE = 0;
	public static final int SELECTION_STATUS_PENDING = 1;
	public static final String SELECTION_STATUS_TEXT = "selectionStatusText";
	public static final String FB_DEVICE_OS_ANDROID = "Android";
	public static final String FB_DEVICE_OS_IOS = "iOS";
	public static final String ID_PREFIX_FACEBOOK = "fb_";
	public static final String ID_PREFIX_INVITED = "iv_";
	public static final String ID_PREFIX_ADDRESSBOOK = "ab_";
	public static final String ID_PREFIX_CUSTOM = "cu_";
	public static final String NAME = "name";
	public static final String DATE_STRING = "dateString";
	public static final String DATE_STRING_YEAR = "dateStringWYear";
	public static final String DATE_STRING_RELATIVE = "dateStringRelative";
	public static final String PICTURE = "picture";
	public static final String SMS_PHONE_NUMBER = "smsPhone";
	/**
	 * Pools for randomContacts; entries are removed as they are used, so the 20 first names cap
	 * how many demo contacts one call can return.
	 */
	private static final String [] _commonLastNames = {
		"Smith","Johnson","Williams","Brown","Jones","Miller","Davis","García","Rodríguez","Wilson","Martínez","Anderson","Taylor","Thomas","Hernández","Moore","Martin","Jackson","Thompson","White","López","Lee","González","Harris","Clark","Lewis","Robinson","Walker","Pérez","Hall","Young","Allen","Sánchez","Wright","King","Scott","Green","Baker","Adams","Nelson","Hill","Ramírez","Campbell","Mitchell","Roberts","Carter","Phillips","Evans","Turner","Torres","Parker","Collins","Edwards","Stewart","Flores","Morris","Nguyen","Murphy","Rivera","Cook","Rogers","Morgan","Peterson","Cooper","Reed","Bailey","Bell","Gómez","Kelly","Howard","Ward","Cox","Díaz","Richardson","Wood","Watson","Brooks","Bennett","Gray","James","Reyes","Cruz","Hughes","Price","Myers","Long","Foster","Sanders","Ross","Morales","Powell","Sullivan","Russell","Ortiz","Jenkins","Gutiérrez","Perry","Butler","Barnes","Fisher"
	};
	private static final String [] _commonFirstNames = {
		"Jacob","Mason","William","Jayden","Noah","Michael","Ethan","Alexander","Aiden","Daniel","Sophia","Isabella","Emma","Olivia","Ava","Emily","Abigail","Madison","Mia","Chloe"
	};
	
	// Builds demo contacts with unique random names, random birthdays and a placeholder phone number
	public static ArrayList<CalendarContact> randomContacts(int amount){
		ArrayList<CalendarContact> contacts = new ArrayList<CalendarContact>();
		ArrayList<String> fNames = new ArrayList<String>();
		java.util.Collections.addAll(fNames, _commonFirstNames);
		ArrayList<String> lNames = new ArrayList<String>();
		java.util.Collections.addAll(lNames, _commonLastNames);
		Random r = new Random();
		// A negative amount means "as many as possible", so the loop runs until a name pool is
		// empty. Because first and last names are removed once drawn, names never repeat within
		// one call.
		while ((contacts.size() < amount || amount < 0) && fNames.size() > 0 && lNames.size() > 0){
			CalendarContact c = new CalendarContact();
			int fIdx = r.nextInt(fNames.size());
			int lIdx = r.nextInt(lNames.size());
			c.setFirstName(fNames.remove(fIdx));
			c.setLastName(lNames.remove(lIdx));
			c.setName(c.getFirstName() + " " + c.getLastName());
			Date bdate = new Date();
			// The birth date is at least 19750 days before now and up to 18249 more days earlier,
			// since nextInt(365*50) yields 0 to 18249.
			long topTime = bdate.getTime() - 19750*DateUtils.DAY_IN_MILLIS;
			int daysRange = 365*50;
			bdate.setTime(topTime - r.nextInt(daysRange)*DateUtils.DAY_IN_MILLIS);
			c.setBirthday(bdate);
			c.addPhoneNumber("555-555-5555");
			contacts.add(c);
		}
		return contacts;
	}
			
	public static CalendarContact createFromFBData(JSONObject data){ return createFromFBData(data, false); }
	/**
	 * Reads a friend record; skipValidityCheck lets a contact with no usable birthday through,
	 * otherwise such a record yields null.
	 */
	public static CalendarContact createFromFBData(JSONObject data, boolean skipValidityCheck){
		if (data != null){
			CalendarContact contact = new CalendarContact();
			contact.fb_uid = data.optString("id", null);
			contact.name = data.optString("name", null);
			contact.first_name = data.optString("first_name", null);
			contact.last_name = data.optString("last_name", null);
			// A missing full name is rebuilt from first and last names, e.g. "Ann" and "Lee" give
			// "Ann Lee"; a lone last name is not used.
			if (contact.name == null && contact.first_name != null){
				contact.name = contact.first_name;
				if (contact.last_name != null)
					contact.name += " " + contact.last_name;
			}
			String birth_string = data.optString("birthday", null);
			if (birth_string != null){
				// Birthday text is month/day with an optional year, e.g. "12/25/1980" gives month
				// 12, day 25, year 1980, while "12/25" leaves the year at -1. Non-numeric parts
				// make parseFloat throw NumberFormatException out of this method.
				String [] parts = birth_string.split("/");
				if (parts.length >= 2){
					contact.birth_month = (int) Float.parseFloat(parts[0]);
					contact.birth_day = (int) Float.parseFloat(parts[1]);
					if (parts.length >= 3)
						contact.birth_year = (int) Float.parseFloat(parts[2]);
				}
			}
			JSONArray devices = data.optJSONArray("devices");
			if (devices != null){
				for (int i = 0; i < devices.length(); i++){
					JSONObject device = devices.optJSONObject(i);
					if (device != null){
						String os = device.optString("os", null);
						if (os != null)
							contact.devices.add(os);
					}
				}
			}
			if (skipValidityCheck || contact.isValid())
				return contact;
		}
		return null;
	}
	
	/**
	 * The entry's own id becomes invited_id, so getId later yields an "iv_" id unless the nested
	 * data carries an fb_uid.
	 */
	public static CalendarContact createFromRequestEntry(JSONObject entry){
		if (entry != null){
			CalendarContact contact = new CalendarContact();
			contact.invited_id = entry.optString("id", null);
			JSONObject data = entry.optJSONObject("data");
			contact.fb_uid = (data != null ? data.optString("fb_uid", null) : null);
			if (data != null){
				contact.name = data.optString("name", null);
				contact.first_name = data.optString("first_name", null);
				contact.last_name = data.optString("last_name", null);
				if (contact.name == null && contact.first_name != null){
					contact.name = contact.first_name;
					if (contact.last_name != null)
						contact.name += " " + contact.last_name;
				}
				String birth_string = data.optString("birthday_date", null);
				if (birth_string != null){
					String [] parts = birth_string.split("/");
					if (parts.length >= 2){
						contact.birth_month = (int) Float.parseFloat(parts[0]);
						contact.birth_day = (int) Float.parseFloat(parts[1]);
						if (parts.length >= 3)
							contact.birth_year = (int) Float.parseFloat(parts[2]);
					}
				}
				String phoneHash = data.optString("phone_hash", null);
				if (phoneHash != null){
					contact.addPhoneHash(phoneHash);
					// A name known for this phone hash replaces the name sent in the entry, and a
					// known number is added, which adds its hash again; addPhoneHash drops the
					// duplicate.
					String phoneHashName = MyCalendarActivity.getNameFromPhoneHash(phoneHash);
					if (phoneHashName != null)
						contact.name = phoneHashName;
					String phoneNo = MyCalendarActivity.getPhoneFromPhoneHash(phoneHash);
					if (phoneNo != null)
						contact.addPhoneNumber(phoneNo);
				}
				// Runs after the phone-hash lookup so a contact left nameless still gets the
				// translated generic label; the contact is returned only if it also has a
				// birthday.
				if (contact.name == null || contact.name.length() == 0)
					contact.name = MyCalendarActivity.translate(R.string.your_friend);
			}
			if (contact.isValid())
				return contact;
		}
		return null;
	}
	
	/**
	 * Reverses toJSON; absent ints come back as -1 and absent arrays as empty lists, so a round
	 * trip keeps unknown values unknown.
	 */
	public static CalendarContact createFromJSON(JSONObject data){
		if (data != null){
			CalendarContact contact = new CalendarContact();
			contact.id = data.optString("id", null);
			contact.fb_uid = data.optString("fb_uid", null);
			contact.name = data.optString("name", null);
			contact.first_name = data.optString("first_name", null);
			contact.last_name = data.optString("last_name", null);
			contact.birth_month = data.optInt("birth_month", -1);
			contact.birth_day = data.optInt("birth_day", -1);
			contact.birth_year = data.optInt("birth_year", -1);
			contact.invited_id = data.optString("invited_id", null);
			contact.phoneNumbers = jsonArrayToStringList(data.optJSONArray("phone_numbers"));
			contact.phoneHashes = jsonArrayToStringList(data.optJSONArray("phone_hashes"));
			contact.emails = jsonArrayToStringList(data.optJSONArray("emails"));
			contact.emailHashes = jsonArrayToStringList(data.optJSONArray("email_hashes"));
			if (contact.isValid())
				return contact;
		}
		return null;
	}
	
	/**
	 * Always returns a list, empty for a null array, and skips entries for which optString gives
	 * null.
	 */
	private static ArrayList<String> jsonArrayToStringList(JSONArray list){
		ArrayList<String> contents = new ArrayList<String>();
		if (list != null){
			for (int i = 0; i < list.length(); i++){
				String entry = list.optString(i, null);
				if (entry != null)
					contents.add(entry); 
			}
		}
		return contents;
	}
	
	/**
	 * Each key is put in its own try so one failure does not drop the keys after it. putOpt leaves
	 * out null values, so unset ids and names are simply absent, while the birth ints are always
	 * written, -1 included. Calling getId here can fix a derived id on the object.
	 */
	public JSONObject toJSON(){
		JSONObject json = new JSONObject();
		try {
			json.putOpt("id", getId());
		} catch (JSONException e) {}
		try {
			json.putOpt("fb_uid", fb_uid);
		} catch (JSONException e) {}
		try {
			json.putOpt("name", name);
		} catch (JSONException e) {}
		try {
			json.putOpt("first_name", first_name);
		} catch (JSONException e) {}
		try {
			json.putOpt("last_name", last_name);
		} catch (JSONException e) {}
		try {
			json.putOpt("birth_month", birth_month);
		} catch (JSONException e) {}
		try {
			json.putOpt("birth_day", birth_day);
		} catch (JSONException e) {}
		try {
			json.putOpt("birth_year", birth_year);
		} catch (JSONException e) {}
		try {
			json.putOpt("invited_id", invited_id);
		} catch (JSONException e) {}
		try {
			json.putOpt("phone_numbers", new JSONArray(phoneNumbers));
		} catch (JSONException e) {}
		try {
			json.putOpt("phone_hashes", new JSONArray(phoneHashes));
		} catch (JSONException e) {}
		try {
			json.putOpt("emails", new JSONArray(emails));
		} catch (JSONException e) {}
		try {
			json.putOpt("email_hashes", new JSONArray(emailHashes));
		} catch (JSONException e) {}
		return json;
	}
	
	protected String id = null;
	/**
	 * Defaults to empty rather than null, so a new contact passes the name part of isValid.
	 */
	protected String name = "";
	protected String first_name = null;
	protected String last_name = null;
	protected ArrayList<String> phoneNumbers = new ArrayList<String>();
	/**
	 * Month is 1 to 12 here, unlike Calendar's 0-based months; -1 marks the month, day or year as
	 * unknown.
	 */
	protected int birth_month = -1;
	protected int birth_day = -1;
	protected int birth_year = -1;
	protected String fb_uid = null;
	protected String invited_id = null;
	protected ArrayList<String> phoneHashes = new ArrayList<String>();
	protected ArrayList<String> emails = new ArrayList<String>();
	protected ArrayList<String> emailHashes = new ArrayList<String>();
	protected ArrayList<String> devices = new ArrayList<String>();
	/**
	 * Either SELECTION_STATUS_NONE or SELECTION_STATUS_PENDING; only PENDING produces status text.
	 */
	protected int selectionStatus = SELECTION_STATUS_NONE;
	protected Bundle extras = null;
	
	/**
	 * The year is not required, because the upcoming date needs only month and day.
	 */
	public boolean isValid(){
		return (this.name != null && this.birth_month > 0 &&
				this.birth_day > 0);
	}
	
	public void setId(String i){
		this.id = i;
	}
	
	/**
	 * An explicitly set id wins; otherwise the id is derived once, with fb_uid taking priority
	 * over invited_id, e.g. fb_uid "123" gives "fb_123", and then cached. Later changes to fb_uid
	 * or invited_id do not alter a cached id, and with neither set this returns null.
	 */
	public String getId(){
		if (this.id != null)
			return this.id;
		if (this.fb_uid != null)
			this.id = ID_PREFIX_FACEBOOK + this.fb_uid;
        else if (this.invited_id != null)
            this.id = ID_PREFIX_INVITED + this.invited_id;
		return this.id;
	}
	
	public boolean isCustomId(){
		String cId = this.getId();
		return (cId != null ? cId.startsWith(ID_PREFIX_CUSTOM) : false);
	}

	public int getCustomId(){
		// Parses the digits after the prefix, e.g. "cu_42" gives 42; a non-numeric suffix throws
		// NumberFormatException, and a non-custom id gives -1.
		return (isCustomId() ? Integer.parseInt(getId().substring(ID_PREFIX_CUSTOM.length())) : -1);
	}
	
	public int getSelectionStatus(){
		return selectionStatus;
	}
	
	public void setSelectionStatus(int status){
		this.selectionStatus = status;
	}
	
	public String getSelectionStatusText(){
		String s;
		switch (this.getSelectionStatus()){
			case SELECTION_STATUS_PENDING:
				s = MyCalendarActivity.translate(R.string.request_sent);
				break;
			default:
				s = "";
				break;
		}
		return s;
	}
	
	public boolean allowsSelection(){
		// Goes through getValue to getSelectionStatusText, so any status that yields empty text,
		// including NONE, allows selection.
		String status = this.getString(SELECTION_STATUS_TEXT);
		return (status == null || status.length() == 0);
	}
	
	public String getString(String field){
		Object value = this.getValue(field);
		return (value instanceof String ? (String) value : null);
	}
	
	public boolean getBoolean(String field){
		Object value = this.getValue(field);
		// Only ALLOW_SELECTION yields a Boolean; for any other key the cast or the unboxing of
		// null throws.
		return (Boolean) value;
	}
	
	/**
	 * Unknown keys return null, as does PICTURE when there is no fb_uid; DATE_STRING and
	 * DATE_STRING_YEAR both describe the next occurrence, not the birth date.
	 */
	public Object getValue(String field){
		Object o = null;
		if (field.equals(NAME))
			o = this.getName();
		else if (field.equals(DATE_STRING))
			o = this.getDateString();
		else if (field.equals(DATE_STRING_YEAR))
			o = this.getDateString(true);
		else if (field.equals(DATE_STRING_RELATIVE))
			o = this.getDateStringRelative();
		else if (field.equals(SMS_PHONE_NUMBER))
			o = this.getSMSPhoneNumber();
		else if (field.equals(ALLOW_SELECTION))
			o = this.allowsSelection();
		else if (field.equals(SELECTION_STATUS_TEXT))
			o = this.getSelectionStatusText();
		else if (field.equals(PICTURE) && this.fb_uid != null)
			o = "http://graph.facebook.com/" + this.fb_uid + "/picture";
		return o;
	}
	
	public String getFirstName(){ return getFirstName(null); }
	public String getFirstName(String fallback){	return (this.first_name != null ? this.first_name : fallback); }
	public void setFirstName(String f){ this.first_name = f; }
	public String getLastName(){ return getLastName(null); }
	public String getLastName(String fallback){ return (this.last_name != null ? this.last_name : fallback); }
	public void setLastName(String l){ this.last_name = l; }

	public String getName(){
		return this.name;
	}
	public void setName(String n){
		this.name = n;
	}

	public ArrayList<String> getPhoneNumbers(){
		return this.phoneNumbers;
	}
	/**
	 * Also records the number's hash from SMSSender, so hash-based matching sees numbers added
	 * here; the number list ignores exact duplicates.
	 */
	public void addPhoneNumber(String phoneNumber){
		if (!this.phoneNumbers.contains(phoneNumber))
			this.phoneNumbers.add(phoneNumber);
		this.addPhoneHash(SMSSender.getPhoneHash(phoneNumber));
	}
	public String getSMSPhoneNumber(){
		// The first number added is the one used for SMS.
		return (this.phoneNumbers.size() > 0 ? this.phoneNumbers.get(0) : null);
	}

	public void addPhoneHash(String phoneHash){
		if (phoneHash != null && phoneHash.length() > 0 && !this.phoneHashes.contains(phoneHash))
			this.phoneHashes.add(phoneHash);
	}
	
	public String getPrimaryEmail(){
		return (this.emails.size() > 0 ? this.emails.get(0) : null);
	}
	public void addEmail(String email){
		if (!this.emails.contains(email))
			this.emails.add(email);
	}
	public void addEmailHash(String emailHash){
		if (emailHash != null && emailHash.length() > 0 && !this.emailHashes.contains(emailHash))
			this.emailHashes.add(emailHash);
	}
	
	public void setBirthday(Date d){
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(d);
		// Calendar.JANUARY is 0, so this turns Calendar's 0-based month into the 1-based field,
		// e.g. March comes back as 2 and is stored as 3.
		int month = Calendar.JANUARY + calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int year = calendar.get(Calendar.YEAR);
		this.setBirthday(month, day, year);
	}
	
	public void setBirthday(int month, int day, int year){
		this.birth_month = month;
		this.birth_day = day;					
		this.birth_year = year;
	}

	public String getDateString(){	return this.getDateString(false); }
	/**
	 * With showYear the year shown is that of the next occurrence, not the birth year. If the
	 * translated pattern is rejected, the locale's medium date format is used instead, and a
	 * contact without a birthday gives an empty string.
	 */
	public String getDateString(boolean showYear){
		Date upcoming = this.getUpcomingDate();
		String s;
		if (upcoming != null){
			String format = (showYear ? MyCalendarActivity.translate(R.string.birthday_date_format_year) : MyCalendarActivity.translate(R.string.birthday_date_format));
			try{
				SimpleDateFormat sdf = new SimpleDateFormat(format);
				s = sdf.format(upcoming);
			}catch (Exception e){
				s = DateFormat.getDateInstance(DateFormat.MEDIUM).format(upcoming);
			}
		} else {
			s = "";
		}
		return s;
	}
	
	public String getDateStringRelative(){
		String dString = this.getDateString();
		if (dString != null && dString.length() > 0){
			int days_until = this.getDaysUntilUpcoming();
			// The suffix is chosen by count, e.g. 0 gives "today", 1 "tomorrow", and 5 gives "5"
			// followed by the translated word for days.
			if (days_until >= 0){
				if (days_until == 0)
					dString += " - " + MyCalendarActivity.translate(R.string.today);
				else if (days_until == 1)
					dString += " - " + MyCalendarActivity.translate(R.string.tomorrow);
				else if (days_until > 0)
					dString += " - " + days_until + " " + MyCalendarActivity.translate(R.string.days_lowercase);
			}
		}
		return dString;
	}
	
	public int getDaysUntilUpcoming(){
		Date upcoming = this.getUpcomingDate();
		int days;
		if (upcoming != null){
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			Date today = calendar.getTime();
			// Both times are local midnights, so rounding absorbs a 23 or 25 hour day, e.g. 25
			// hours divides to about 1.04 and rounds to 1.
			days = Math.round((upcoming.getTime() - today.getTime())/(24*60*60*1000f));
		} else {
			// -1 signals that month or day is unknown.
			days = -1;
		}
		return days;
	}
	
	public String getBirthDateString(){
		Date date = this.getBirthDate();
		String s;
		if (date != null){
			// The year appears only when the birth year is known; otherwise getBirthDate has put
			// the date in the current year.
			String format = (this.birth_year > 0 ? MyCalendarActivity.translate(R.string.birthday_date_format_year) : MyCalendarActivity.translate(R.string.birthday_date_format));
			try{
				SimpleDateFormat sdf = new SimpleDateFormat(format);
				s = sdf.format(date);
			}catch (Exception e){
				e.printStackTrace();
				// Fallback keeps the stored numbers as month/day/year, e.g. "12/25/1980", or
				// "12/25" with no year.
				s = this.birth_month + "/" + this.birth_day;
				if (this.birth_year > 0)
					s += "/" + this.birth_year;
			}
		} else {
			s = "";
		}
		return s;
	}
	
	/**
	 * Takes a 0-based month in Calendar style and a different argument order from
	 * setBirthday(month, day, year), e.g. (1980, 11, 25) stores month 12.
	 */
	public void setBirthDate(int year, int monthOfYear, int dayOfMonth){
		this.birth_month = Calendar.JANUARY + monthOfYear + 1;
		this.birth_day = dayOfMonth;
		this.birth_year = year;
	}
	
	public Date getBirthDate(){
		Date date;
		// Starts from today's midnight so an unknown year falls back to the current year. Calendar
		// is lenient by default, so Feb 29 in a non-leap year becomes Mar 1.
		if (this.birth_month > 0 && this.birth_day > 0){
			Date now = new Date();
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTime(now);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			
			if (this.birth_year > 0)
				calendar.set(Calendar.YEAR, this.birth_year);
			
			if (this.birth_month > 0)
				calendar.set(Calendar.MONTH, Calendar.JANUARY + this.birth_month - 1);
			
			if (this.birth_day > 0)
				calendar.set(Calendar.DATE, this.birth_day);
			
			date = calendar.getTime();
		} else {
			date = null;
		}
		return date;
	}
	
	/**
	 * Cache key for getUpcomingDate: the birthday values the cached date was computed from.
	 */
	protected int upcomingBirthMonth, upcomingBirthDay, upcomingBirthYear;
	/**
	 * upcomingCalculated is when the cache was filled, used to expire it after an hour so a date
	 * crossing midnight is refreshed.
	 */
	protected Date upcomingCalculated, upcomingDate;
	public Date getUpcomingDate(){
		Date upcoming;
		if (this.birth_month > 0 && this.birth_day > 0){
			Date now = new Date();
			// recalculate when the birthday changed or the cached value is older than an hour
			if (this.upcomingDate == null ||
				this.birth_month != this.upcomingBirthMonth ||
				this.birth_day != this.upcomingBirthDay ||
				this.birth_year != this.upcomingBirthYear ||
				(this.upcomingCalculated != null && (now.getTime() - this.upcomingCalculated.getTime()) > 60*60*1000)){
				GregorianCalendar calendar = new GregorianCalendar();
				calendar.setTime(now);
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				Date today = calendar.getTime();
				// Only month and day move; the year stays the current one so the result is this
				// year's occurrence.
				calendar.set(Calendar.MONTH, Calendar.JANUARY + this.birth_month - 1);
				calendar.set(Calendar.DATE, this.birth_day);
				Date bDay = calendar.getTime();
				// A birthday equal to today is not before it, so it stays today and yields 0 days;
				// an earlier one moves a year on, e.g. on Jun 10 a Mar 5 birthday becomes Mar 5
				// next year.
				if (bDay.before(today))
					calendar.add(Calendar.YEAR, 1);
				this.upcomingDate = calendar.getTime();
				this.upcomingBirthMonth = this.birth_month;
				this.upcomingBirthDay = this.birth_day;
				// The birth year is part of the key although the result ignores it, so a year
				// change also recomputes.
				this.upcomingBirthYear = this.birth_year;
				this.upcomingCalculated = now;
			}
			upcoming = this.upcomingDate;
		} else 
			upcoming = null;
		return upcoming;
	}
	
	/**
	 * Created on first use and then returned as the same Bundle each time, so callers can store
	 * values into it.
	 */
	public Bundle getExtras(){
		if (this.extras == null)
			this.extras = new Bundle();
		return this.extras;
	}
	
	/**
	 * Copies only names and birthday; ids, phones, emails, hashes, devices, selection status and
	 * extras of other are left as they were. The other contact's cached upcoming date is
	 * recomputed if the copied birthday differs from its cache key.
	 */
	public void copyInto(CalendarContact other){
		other.first_name = this.first_name;
		other.last_name = this.last_name;
		other.name = this.name;
		other.birth_month = this.birth_month;
		other.birth_day = this.birth_day;
		other.birth_year = this.birth_year;
	}
}
