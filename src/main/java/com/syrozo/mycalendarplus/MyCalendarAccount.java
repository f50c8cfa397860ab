/*
 * Builds the account profile screen for the calendar owner and a full-screen dialog for changing
 * the account email. Each field is read from static getters on MyCalendarActivity. The privacy
 * checkbox, gender and anniversary are written back as soon as they change, but the spouse names
 * are stored only in close(), which then calls syncAccountProfile and finishes. Back and the menu
 * close item both lead to close(). ChangeEmailDialog takes an email and PIN, checks them, sends
 * them through accountChangeEmail, reads the JSON reply and, on success, refreshes the email shown
 * by the owning EditProfileActivity.
 */
package com.syrozo.mycalendarplus;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Holds no state of its own and serves only as a container for the nested screen and dialog
 * classes.
 */
public class MyCalendarAccount {

	/**
	 * Registers itself with MyCalendarActivity as the displayed activity while resumed and
	 * unregisters on pause and again in close().
	 */
	public static class EditProfileActivity extends SherlockFragmentActivity {
    	
    	@Override
    	public void onResume() {
    		super.onResume();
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
    	public void onBackPressed() {
    		// Routing back through close() means spouse names are saved and the profile synced
    		// exactly as when the menu close item is used.
    		close();
    	}
    	
    	/**
    	 * Shows the email underlined like a link; tapping it opens ChangeEmailDialog, and the
    	 * dialog calls this again after a successful change.
    	 */
    	public void setEmail(String email) {

    		if (email == null) {
    			// A null email becomes empty text so that email.length() below cannot throw; the
    			// span then covers 0 to 0.
    			email = "";
    		}
    		
    		TextView emailView = (TextView)findViewById(R.id.email);
    		
    		SpannableString spanString = new SpannableString(email);
    		spanString.setSpan(new UnderlineSpan(), 0, email.length(), 0);
    		emailView.setText(spanString);
    	}
    	
    	@Override
        protected void onCreate(Bundle savedInstanceState) {    
    		
            super.onCreate(savedInstanceState);   
            
            setTitle(R.string.account);
            
            setContentView(R.layout.edit_account);  
            
            TextView phoneNumber = (TextView)findViewById(R.id.phone_number);
            phoneNumber.setText(MyCalendarActivity.getOwnerPhoneNumber());
            
            TextView email = (TextView)findViewById(R.id.email);
            // The local email view is used only to attach the click listener; its text is set
            // through setEmail.
            setEmail(MyCalendarActivity.getAccountEmail());
            
            email.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					changeEmailClicked();
				}
			});
            
            CheckBox birthPrivateCheck = (CheckBox)findViewById(R.id.birth_year_private);
            birthPrivateCheck.setChecked(MyCalendarActivity.isOwnerBirthYearPrivate());
            // The privacy flag is written on every toggle, so it is stored even if the screen is
            // later left without close().
            birthPrivateCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					MyCalendarActivity.setOwnerBirthYearPrivate(isChecked);
				}
			});
            
            Button phoneLock = (Button)findViewById(R.id.phone_lock);
            phoneLock.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MyCalendarActivity.getMyCalendar().showAlert(null, MyCalendarActivity.translate(R.string.mobile_phone), MyCalendarActivity.translate(R.string.phone_never_shared) + "\n\n" + MyCalendarActivity.translate(R.string.phone_reason));
				}
			});
            
            Button emailLock = (Button)findViewById(R.id.email_lock);
            emailLock.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MyCalendarActivity.getMyCalendar().showAlert(null, MyCalendarActivity.translate(R.string.email), MyCalendarActivity.translate(R.string.email_never_shared) + "\n\n" + MyCalendarActivity.translate(R.string.email_reason));
				}
			});
            
            final EditText datePickerText = (EditText)findViewById(R.id.date_picker_edit);
            setDateEdit(MyCalendarActivity.getOwnerBirthDate(), datePickerText);
            // Typing is replaced by a date dialog: on gaining focus the field drops and restores
            // its focusability and clears focus, so a later tap focuses it again and reopens the
            // dialog, and the soft keyboard is hidden.
            datePickerText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					
					if (hasFocus) {
						
						v.setFocusable(false);
						v.setFocusableInTouchMode(false);
						v.clearFocus();
						v.setFocusable(true);
						v.setFocusableInTouchMode(true);
						
						hideKeyboard();
						
						MyCalendarActivity.getMyCalendar().promptOwnerBirthday(true, new DatePickerDialog.OnDateSetListener() {
							
							@Override
							public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
								// The picker's month is zero-based, matching GregorianCalendar, so
								// the date is rebuilt directly and shown through setDateEdit.
								GregorianCalendar calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
								setDateEdit(calendar.getTime(), datePickerText);
							}
						}, null);
					}
				}
			});
            
            
            
            // gender
            
            Spinner spinner = (Spinner)findViewById(R.id.gender);
            
            // Display options and stored values share indexes; index 0 is a blank entry whose
            // stored value genders[0] is null, so choosing it passes null to setOwnerGender.
            String[] options = new String[3];
            options[0] = "";
            options[1] = MyCalendarActivity.translate(R.string.male);
            options[2] = MyCalendarActivity.translate(R.string.female);
            final String[] genders = new String[3];
            genders[1] = "male";
            genders[2] = "female";
            

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, options);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            
            
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

    			@Override
    			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    				
    				MyCalendarActivity.setOwnerGender(genders[position]);
    			}

    			@Override
    			public void onNothingSelected(AdapterView<?> parent) { }

    		});
            
            // The stored gender is matched by reference or by equals against genders; a value that
            // matches none, or a null gender, leaves the spinner on the blank first entry.
            String gender = MyCalendarActivity.getOwnerGender();
            if (gender != null) {
	            for (int g=0; g < genders.length; g++) {
	            	if (genders[g] == gender || (genders[g] != null && genders[g].equals(gender))) {
	            		spinner.setSelection(g);
	            		break;
	            	}
	            }
            }
            
            
            // anniversary
            
            final EditText anniversaryEdit = (EditText)findViewById(R.id.anniversary_edit);
            setDateEdit(MyCalendarActivity.getOwnerAnniversary(), anniversaryEdit);
            anniversaryEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					
					if (hasFocus) {
						
						v.setFocusable(false);
						v.setFocusableInTouchMode(false);
						v.clearFocus();
						v.setFocusable(true);
						v.setFocusableInTouchMode(true);
						
						hideKeyboard();
						
						// The dialog starts at the stored anniversary, or at today when none is
						// stored.
						Date date = MyCalendarActivity.getOwnerAnniversary();
						if (date == null) {
							date = new Date();
						}
						
						GregorianCalendar calendar = new GregorianCalendar();
						calendar.setTime(date);
						
						DatePickerDialog.OnDateSetListener onSet = new DatePickerDialog.OnDateSetListener() {
							public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
								
								MyCalendarActivity.setOwnerAnniversary(year, monthOfYear, dayOfMonth);
								GregorianCalendar cal = new GregorianCalendar(year, monthOfYear, dayOfMonth);
								setDateEdit(cal.getTime(), anniversaryEdit);
								
							}
						};
						
			  			DatePickerDialog pickerDialog = new DatePickerDialog(EditProfileActivity.this, onSet, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
						pickerDialog.setTitle(MyCalendarActivity.translate(R.string.your_anniversary));
						// With cancel disabled, back and outside touches do not close the picker;
						// it closes through its buttons, with the negative button relabelled
						// Clear.
						pickerDialog.setCancelable(false);
						
						pickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, MyCalendarActivity.translate(R.string.clear), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Clear passes -1 for year, month and day to setOwnerAnniversary
								// and empties the text field.
								MyCalendarActivity.setOwnerAnniversary(-1, -1, -1);
								setDateEdit(null, anniversaryEdit);
							}
						});
						
						pickerDialog.show();
					}
					
				}
			});
            
            
            // spouse name
            EditText firstNameEdit = (EditText)findViewById(R.id.spouse_first_name);
            // Spouse names are only loaded here; edits to them are collected and stored in
            // close().
            firstNameEdit.setText(MyCalendarActivity.getOwnerSpouseFirstName());
            
            EditText lastNameEdit = (EditText)findViewById(R.id.spouse_last_name);
        	lastNameEdit.setText(MyCalendarActivity.getOwnerSpouseLastName());
            
            
        }
    	
    	/**
    	 * A focused view is needed to get the window token; with nothing focused the call is
    	 * skipped.
    	 */
    	protected void hideKeyboard() {
    		if (getCurrentFocus() != null) {
		        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    		}
        }
    	
    	protected void changeEmailClicked() {

    		Dialog d = new ChangeEmailDialog(this);
    		// Setting the owner activity lets the dialog reach this activity through
    		// getOwnerActivity when the email change succeeds.
    		d.setOwnerActivity(this);
    		d.show();
    	}
    	
    	/**
    	 * Formats with the translated birthday_date_format_year pattern; if that pattern is
    	 * rejected the stack trace is printed and the field is set to empty text, and a null date
    	 * also empties it.
    	 */
    	protected void setDateEdit(Date date, EditText edit) {
    		
    		if (date != null) {
        		
        		String text = "";
        		String format = MyCalendarActivity.translate(R.string.birthday_date_format_year);
        		try {
        			text = new SimpleDateFormat(format).format(date);
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        		
        		edit.setText(text);
        	} else {
        		edit.setText("");
        	}
    	}
    	
    	
    	@Override
    	public boolean onCreateOptionsMenu(Menu menu) {
    		
    		// The only item handled from this menu is menu_close in onOptionsItemSelected.
    		getSupportMenuInflater().inflate(R.layout.close_menu, menu);
            
            return true;
    	}
    	
    	/**
    	 * Trimmed spouse names that end up empty are stored as null, e.g. "  " becomes null while
    	 * " Ann " becomes "Ann".
    	 */
    	public void close() {
    		
    		String spouseFirstName = ((EditText)findViewById(R.id.spouse_first_name)).getText().toString().trim();
    		if (spouseFirstName != null && spouseFirstName.length() == 0)
    			spouseFirstName = null;
    		
    		String spouseLastName = ((EditText)findViewById(R.id.spouse_last_name)).getText().toString().trim();
    		if (spouseLastName != null && spouseLastName.length() == 0)
    			spouseLastName = null;
    		
            // Names are stored before syncAccountProfile is called, and the activity unregisters
            // itself before finish().
            MyCalendarActivity.setOwnerSpouseName(spouseFirstName, spouseLastName);
            
            MyCalendarActivity.getMyCalendar().syncAccountProfile(null, null);
            
            MyCalendarActivity.stopDisplayedActivity(this);
            
    		finish();
    	}
    	
    	@Override
    	public boolean onOptionsItemSelected(MenuItem item) {
    		boolean result = false;
    		
    		// Items other than menu_close return false so default handling can take them.
    		switch (item.getItemId()) {
    		case R.id.menu_close:
    			close();
    			result = true;
    			break;
    		}
    		
    		return result;
    	}
    	
    	/**
    	 * Uses a full-screen dialog style without a title; the layout is set in the constructor so
    	 * onCreate can look up its views.
    	 */
    	public static class ChangeEmailDialog extends Dialog
    	{	
    		public ChangeEmailDialog (Context context) {
    			
    			super(context, R.style.MyCalendar_FullScreenDialog);

    			// requestWindowFeature has to come before setContentView, which is why the order
    			// here is fixed.
    			requestWindowFeature(Window.FEATURE_NO_TITLE);
    			setContentView(R.layout.change_email);
    			setCancelable(true);
    		}
    		
    		@Override
    		public void onCreate(Bundle savedInstanceState) {
    			
    			super.onCreate(savedInstanceState);
    			
    			Button saveChanges = (Button)findViewById(R.id.save_email_changes);
    			saveChanges.setOnClickListener(new View.OnClickListener() {
    				
    				@Override
    				public void onClick(View v) {
    					
    					saveChangesClicked();
    				}
    			});
    			
    			Button cancelChanges = (Button)findViewById(R.id.cancel_email_changes);
    			cancelChanges.setOnClickListener(new View.OnClickListener() {
    				
    				@Override
    				public void onClick(View v) {
    					dismiss();
    				}
    			});
    			
    			
    			EditText passwordField = (EditText)findViewById(R.id.password);
    			if (passwordField != null)
    				LoginDialog.preparePasswordField(passwordField);
    			
    			Button emailLock = (Button)findViewById(R.id.email_lock);
    			emailLock.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						MyCalendarActivity.getMyCalendar().showAlert(null, MyCalendarActivity.translate(R.string.email), MyCalendarActivity.translate(R.string.email_never_shared) + "\n\n" + MyCalendarActivity.translate(R.string.email_reason));
					}
				});
    			
    			
    			// Two input modes: when selectable emails exist a spinner is shown, otherwise a
    			// plain text field prefilled with the account email.
    			final ArrayList<String> selectableEmails = MyCalendarActivity.getSelectableEmails();
				
				String accountEmail = MyCalendarActivity.getAccountEmail();
				
				if (selectableEmails.size() > 0) {
					
					Spinner emailSelector = (Spinner)findViewById(R.id.email_selector);
			    	emailSelector.setVisibility(View.VISIBLE);
			    	
			    	if (accountEmail != null) {
			    		// The current email is moved or inserted to the front and a Custom entry
			    		// appended; e.g. [a, b] with account b gives [b, a, Custom], and account c
			    		// gives [c, a, b, Custom].
			    		int idx = selectableEmails.indexOf(accountEmail);
			    		if (idx >= 0)
			    			selectableEmails.remove(idx);
			    		
			    		selectableEmails.add(0, accountEmail);
			    	}
			    	
			    	selectableEmails.add(MyCalendarActivity.translate(R.string.custom));
			    	
					final String[] options = new String[selectableEmails.size()];
					selectableEmails.toArray(options);
					
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, options);
			        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			        emailSelector.setAdapter(adapter);
			        
			        emailSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			    		@Override
			    		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			    			
			    			// The last position is always the Custom entry, so only it reveals and
			    			// focuses the custom email row; any other choice hides that row.
			    			if (position == options.length - 1) {
			    				findViewById(R.id.email_custom_row).setVisibility(View.VISIBLE);
			    				findViewById(R.id.email_edit_custom).requestFocus();
			    			} else
			    				findViewById(R.id.email_custom_row).setVisibility(View.GONE);
			    		}

			    		@Override
			    		public void onNothingSelected(AdapterView<?> parent) { }
			    	});
			        
				} else {
			    	EditText emailEdit = (EditText)findViewById(R.id.email_edit);
			    	emailEdit.setText(accountEmail);
			    	emailEdit.setFocusable(true);
			    	emailEdit.setFocusableInTouchMode(true);
			    	emailEdit.setVisibility(View.VISIBLE);
				}
    		}
    		
    		/**
    		 * Returns false when validation fails and true once the request has been started; the
    		 * request outcome arrives later in the listener.
    		 */
    		protected boolean saveChangesClicked() {
    			
    			boolean result = true;
    			
    			EditText emailEdit = (EditText)findViewById(R.id.email_edit);
    			String email = null;
    			Spinner emailSelector = (Spinner)findViewById(R.id.email_selector);
    			
    			// The email source is chosen in order: the plain field if visible, then the custom
    			// row if visible, then the spinner unless it is on its final Custom entry, where
    			// email stays null.
    			if (emailEdit.getVisibility() == View.VISIBLE)
    				email = emailEdit.getText().toString();
    			else if (findViewById(R.id.email_custom_row).getVisibility() == View.VISIBLE)
    				email = ((EditText)findViewById(R.id.email_edit_custom)).getText().toString();
    			else if (emailSelector.getVisibility() == View.VISIBLE && emailSelector.getSelectedItemPosition() != emailSelector.getCount() - 1)
    				email = (String)emailSelector.getSelectedItem();
    			
    			ArrayList<String> missingFields = new ArrayList<String>();
    			if (email == null || email.trim().length() == 0)
    				missingFields.add(MyCalendarActivity.translate(R.string.email));
    			
    			EditText passwordField = (EditText)findViewById(R.id.password);
    	        String password = passwordField.getText().toString();
    	        // The PIN must be exactly LoginDialog.PASSWORD_LENGTH characters; if the email is
    	        // also missing, PIN joins the missing list, otherwise a separate invalid PIN alert
    	        // is shown and the method returns at once.
    	        if (password == null || password.length() != LoginDialog.PASSWORD_LENGTH) {
    	        	if (missingFields.size() > 0) {
    	        		missingFields.add(MyCalendarActivity.translate(R.string.pin));
    	        	} else {
    	        		MyCalendarActivity.getMyCalendar().showAlert(null, MyCalendarActivity.translate(R.string.invalid_pin), String.format(MyCalendarActivity.translate(R.string.pin_must_be_length), LoginDialog.PASSWORD_LENGTH)); 
    					return false;
    	        	}
    	        }
    			
    	        
    	        
    	        
    	        // Missing names are joined with commas, e.g. "Email, PIN" when both are missing,
    	        // into the must_fill_in message.
    	        if (missingFields.size() > 0) {
    	        	MyCalendarActivity.getMyCalendar().showAlert(null, MyCalendarActivity.translate(R.string.missing_required_fields), String.format(MyCalendarActivity.translate(R.string.must_fill_in), TextUtils.join(", ", missingFields)));
					result = false;
    			} else {
    			
    				// The progress dialog cannot be cancelled and is dismissed first in both the
    				// success and error callbacks.
    				final ProgressDialog dialog = ProgressDialog.show(getContext(), "" , MyCalendarActivity.translate(R.string.loading) + "..." );
    				dialog.setCancelable(false);
    			
	    			MyCalendarActivity.getMyCalendar().accountChangeEmail(email, password, new AsyncHTTP.HttpListener() {
						
						@Override
						public void onSuccess(String response) {
							
							dialog.dismiss();
							
							boolean success = false;
							String error_message = MyCalendarActivity.translate(R.string.problem_try_later);
							
							// A reply that fails to parse or lacks an account_change_email object
							// counts as failure with the generic problem_try_later message; a
							// non-blank message field replaces that text.
							JSONObject json = null;
							
							try {
					        	json = new JSONObject(response);
					        } catch (JSONException e) {
					        	e.printStackTrace();
					        }
					        
					        if (json != null) {
					        	
					        	JSONObject status = json.optJSONObject("account_change_email");
					        	if (status != null) {
					        		
					        		success = status.optBoolean("success", false);
					        		String msg = status.optString("message", null);
					        		if (msg != null && msg.trim().length() > 0)
					        			error_message = msg;
					        		
					        	}
					        }
							
							if (success) {
								// On success the dialog is dismissed and the email refreshed on
								// the owner's UI thread, but only when the owner is an
								// EditProfileActivity; otherwise the dialog stays open.
								if (getOwnerActivity() instanceof EditProfileActivity) {
									final EditProfileActivity activity = (EditProfileActivity)getOwnerActivity();
									activity.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											dismiss();
											
											// The shown email is read again from
											// MyCalendarActivity rather than taken from the value
											// typed in the dialog.
											activity.setEmail(MyCalendarActivity.getAccountEmail());
										}
									});
								}
								
							} else {
								// On failure the dialog stays open so the user can correct the
								// email or PIN and try again.
								MyCalendarActivity.getMyCalendar().showAlert(null, MyCalendarActivity.translate(R.string.error), error_message);
							}
							
						}
						
						@Override
						public void onError() {
							dialog.dismiss();
							
							// A network error only dismisses the progress dialog and shows a
							// connection alert, leaving the inputs in place for a retry.
							MyCalendarActivity.getMyCalendar().showAlert(null, MyCalendarActivity.translate(R.string.connection_error), MyCalendarActivity.translate(R.string.connect_to_internet));
						}
					});
    			}
    			
    			return result;
    		}
    		
    	}
    }
}
