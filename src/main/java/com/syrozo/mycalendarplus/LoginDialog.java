/*
 * Full-screen dialogs that sign the user in to an account. LoginDialog takes an email and a PIN of
 * PASSWORD_LENGTH digits. The email comes from the stored account, or from an edit field when
 * there is none. LoginDialog checks both, then asks the calendar activity to attempt the login,
 * and reads success from whether the app is still locked. ForgotPasswordDialog asks the server to
 * email a temporary PIN. IdentifierDialog offers sign-up or login; it opens LoginDialog in
 * identification mode and closes itself when that dialog is dismissed with the app unlocked or the
 * user identified.
 */
package com.syrozo.mycalendarplus;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginDialog extends Dialog
{
	/**
	 * Digit count a PIN must have; it feeds the hint, the input length filter and the exact-length
	 * check in loginClick, so changing it changes all three together.
	 */
	public static final int PASSWORD_LENGTH = 4;
	/**
	 * True when opened from IdentifierDialog: it shows a back button, and a successful login then
	 * continues the launch steps instead of ending the login check.
	 */
	private boolean _identificationStep;

	public LoginDialog(Context context, boolean identificationStep)
	{
		// The layout is set in the constructor, so the views exist when onCreate looks them up;
		// requestWindowFeature has to run before setContentView, or Android throws.
		super(context, R.style.MyCalendar_FullScreenDialog);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		// Not cancelable, so the back key cannot skip the login; IdentifierDialog.loginClicked
		// turns this back on for its own instance.
		setCancelable(false);
		
		_identificationStep = identificationStep;
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A stored account email is shown read-only; with none, the hidden edit field is revealed
		// and made focusable so the user can type one.
		String ownerEmail = MyCalendarActivity.getAccountEmail();
		if(ownerEmail != null)
		{
			((TextView)findViewById(R.id.email)).setText(ownerEmail);
		}
		else
		{
			((TextView)findViewById(R.id.email)).setVisibility(View.GONE);
			
			((EditText)findViewById(R.id.email_edit)).setVisibility(View.VISIBLE);
			((EditText)findViewById(R.id.email_edit)).setFocusable(true);
			((EditText)findViewById(R.id.email_edit)).setFocusableInTouchMode(true);
			
			// With no account there is nothing to unlink
			findViewById(R.id.unlink_account).setVisibility(View.GONE);
		}
		
		// The back button exists only in identification mode; dismissing hands control back to
		// IdentifierDialog's dismiss listener.
		if(_identificationStep)
		{
			Button backButton = (Button)findViewById(R.id.back);
			backButton.setVisibility(View.VISIBLE);
			backButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					hideKeyboard();
					dismiss();
				}
			});
		}
		
		Button loginButton = (Button)findViewById(R.id.login);
		loginButton.setOnClickListener(new View.OnClickListener()
		{						
			public void onClick(View view)
			{
				hideKeyboard();
				loginClick();
			}
		});
				
		EditText passwordField = (EditText)findViewById(R.id.password);		
    	// Static and public so any PIN entry field can get the same hint, masking and filters.
    	LoginDialog.preparePasswordField(passwordField);
    	
		Button forgotPassword = (Button)findViewById(R.id.forgot_password);
		// Appends a question mark and underlines the whole label so the button reads as a link.
		CharSequence forgotText = forgotPassword.getText() + "?";
		SpannableString content = new SpannableString(forgotText);
		content.setSpan(new UnderlineSpan(), 0, forgotText.length(), 0);
		forgotPassword.setText(content);
		
		forgotPassword.setOnClickListener(new View.OnClickListener()
		{						
			public void onClick(View view)
			{
				forgotPasswordClicked();
			}
		});
		
		findViewById(R.id.signup).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				signupClick();
			}
		});
		
		findViewById(R.id.unlink_account).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				unlinkAccountClicked();
			}
		});
	}
	
	public static void preparePasswordField(EditText passwordField)
	{
		passwordField.setHint(String.format(MyCalendarActivity.translate(R.string.num_digit_pin), PASSWORD_LENGTH));
    	// Sets the keyboard type; the masking, digit and length rules come from the lines below.
    	passwordField.setInputType(19);
    	passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
    	
    	InputFilter numbersOnly = new InputFilter()
    	{
    		// Rejects a whole insertion if any character is not a digit: returning "" drops the
    		// input, while null keeps it unchanged. Pasting "12a4" inserts nothing; "1234" is
    		// accepted.
    		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    		{
	    	    for (int i = start; i < end; i++)
	    	    {
	    	        if (!Character.isDigit(source.charAt(i)))
	    	        {
	    	            return "";
	    	        }
	    	    }
	    	    return null;
	    	}
    	};

    	InputFilter lengthFilter = new InputFilter.LengthFilter(PASSWORD_LENGTH);
    	
    	// Filters run in array order, so the digit check happens before the length cap of
    	// PASSWORD_LENGTH characters.
    	passwordField.setFilters(new InputFilter[] { numbersOnly , lengthFilter });
	}
	
	protected void hideKeyboard()
	{
		// With nothing focused there is no window token to hide the soft keyboard from, so the
		// call is skipped.
		if(getCurrentFocus() != null)
		{
			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}
	
	protected void unlinkAccountClicked()
	{
		// Asks for confirmation; the Runnable holds the unlink request, and the last two arguments
		// are the labels for the confirm and cancel buttons.
		MyCalendarActivity.getMyCalendar().showAlert(null, MyCalendarActivity.translate(R.string.unlink_account), MyCalendarActivity.translate(R.string.unlink_account_confirmation), true, new Runnable()
		{
			public void run()
			{
				// The progress dialog cannot be cancelled, so the user cannot act while the
				// request is in flight.
				final ProgressDialog dialog = ProgressDialog.show(getContext(), "", MyCalendarActivity.translate(R.string.loading) + "...");
				dialog.setCancelable(false);
				
				MyCalendarActivity.getMyCalendar().accountUnlink(new AsyncHTTP.HttpListener()
				{							
					public void onSuccess(String response)
					{
						// Posts the UI work with runOnUiThread so it runs on the main thread,
						// whatever thread the listener calls back on.
						MyCalendarActivity.getMyCalendar().runOnUiThread(new Runnable()
						{
							public void run()
							{
								dialog.dismiss();
								
								// Marks the splash as shown, closes the login screen and only then
								// resets the stored account.
								MyCalendarActivity.getMyCalendar().setSplashShown(true);
								
								LoginDialog.this.dismiss();
								
								MyCalendarActivity.resetAccount();
							}
						});
					}
					
					public void onError()
					{
						dialog.dismiss();
						
						MyCalendarActivity.getMyCalendar().showAlert(null, MyCalendarActivity.translate(R.string.connection_error), MyCalendarActivity.translate(R.string.connect_to_internet));
					}
				});
			}
		}, null, MyCalendarActivity.translate(R.string.unlink_account), MyCalendarActivity.translate(R.string.cancel));
	}
	
	protected void forgotPasswordClicked()
	{
		hideKeyboard();
		
		// Shows the forgot-PIN dialog by posting it to the UI thread; the login dialog stays open
		// underneath.
		MyCalendarActivity.getMyCalendar().runOnUiThread(new Runnable()
		{
			public void run()
			{
				(new ForgotPasswordDialog(getContext())).show();
			}
		});
	}
	
	protected void signupClick()
	{
		// Sign-up is handed to the activity's login check, and this dialog closes.
		MyCalendarActivity.getMyCalendar().startLoginCheck(true);
		
		dismiss();
	}
	
	protected void loginClick()
	{
		boolean validated = true;
		
		EditText passwordField = (EditText)findViewById(R.id.password);		
		String password = passwordField.getText().toString();
		
		// The stored email is used unless both the email row and the edit field are visible, which
		// happens when no account email was stored.
		String email = MyCalendarActivity.getAccountEmail();
		
		if(findViewById(R.id.login_email_row).getVisibility() == View.VISIBLE)
		{
			EditText emailEdit = (EditText)findViewById(R.id.email_edit);
			if(emailEdit.getVisibility() == View.VISIBLE)
			{
				email = emailEdit.getText().toString();
			}
		}

		// Email is checked before the PIN, so only one alert appears. A blank "   " fails through
		// trim(). A 3-digit "123" fails the exact-length rule.
		if(email == null || email.trim().length() == 0)
		{
			validated = false;
			
			MyCalendarActivity.getMyCalendar().showAlert(null, MyCalendarActivity.translate(R.string.missing_required_fields), String.format(MyCalendarActivity.translate(R.string.must_fill_in), MyCalendarActivity.translate(R.string.email)));
		}
		else if(password == null || password.length() != PASSWORD_LENGTH)
		{
			validated = false;
			
			MyCalendarActivity.getMyCalendar().showAlert(null, MyCalendarActivity.translate(R.string.invalid_pin), String.format(MyCalendarActivity.translate(R.string.pin_must_be_length), PASSWORD_LENGTH));
		}
		
		if(validated)
		{
			final ProgressDialog dialog = ProgressDialog.show(getContext(), "", MyCalendarActivity.translate(R.string.loading) + "...");
			dialog.setCancelable(false);
			
			// A successful HTTP reply does not by itself mean the login worked; the outcome is
			// read from isLocked() once the call returns.
			MyCalendarActivity.getMyCalendar().attemptLogin(email, password, new AsyncHTTP.HttpListener()
			{
				public void onSuccess(String response)
				{
					dialog.dismiss();
					
					if(!MyCalendarActivity.isLocked())
					{
						MyCalendarActivity.getMyCalendar().runOnUiThread(new Runnable()
						{
							public void run()
							{
								LoginDialog.this.dismiss();
								
								// Identification mode resumes the launch steps; otherwise the
								// login check is finished.
								if(_identificationStep)
								{
									MyCalendarActivity.getMyCalendar().checkLaunchSteps();
								}
								else
								{
									MyCalendarActivity.getMyCalendar().endLoginCheck();
								}
							}
						});
					}
					else
					{
						// Starts from a generic message and replaces it with account_login.message
						// from the response when that value is non-blank; unparsable JSON keeps
						// the generic text.
						String error_message = MyCalendarActivity.translate(R.string.problem_try_later);
						
						JSONObject json = null;
						try
						{
							json = new JSONObject(response);
						}
						catch(JSONException e)
						{
							e.printStackTrace();
						}

						if(json != null)
						{
							JSONObject accountLogin = json.optJSONObject("account_login");
							
							if(accountLogin != null)
							{
								String msg = accountLogin.optString("message", null);
								if(msg != null && msg.trim().length() > 0)
								{
									error_message = msg;
								}
							}
						}
								
						// A final copy, so the anonymous Runnable can capture it.
						final String emessage = error_message;
						
						MyCalendarActivity.getMyCalendar().runOnUiThread(new Runnable()
						{
							public void run()
							{
								MyCalendarActivity.getMyCalendar().showAlert(null, MyCalendarActivity.translate(R.string.login) + " " + MyCalendarActivity.translate(R.string.error), emessage, false, new Runnable()
								{
									public void run()
									{
										
									}
								});
							}
						});
					}
				}
				
				public void onError()
				{
					dialog.dismiss();
					
					// A network failure gives a connection alert, and the login dialog stays open
					// for another try.
					MyCalendarActivity.getMyCalendar().showAlert(null, MyCalendarActivity.translate(R.string.connection_error), MyCalendarActivity.translate(R.string.connect_to_internet));
				}
			});
		}
	}
	
	/**
	 * Cancelable screen that asks the server to send a temporary PIN to the account email.
	 */
	public static class ForgotPasswordDialog extends Dialog
	{
		public ForgotPasswordDialog(Context context)
		{
			super(context, R.style.MyCalendar_FullScreenDialog);
			
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.forgot_password);
			setCancelable(true);
		}
		
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
					
			// Same rule as LoginDialog: show the stored email, or reveal the edit field when there
			// is none.
			String ownerEmail = MyCalendarActivity.getAccountEmail();
			if(ownerEmail != null)
			{
				((TextView)findViewById(R.id.email)).setText(ownerEmail);
			}
			else
			{
				((TextView)findViewById(R.id.email)).setVisibility(View.GONE);
				
				((EditText)findViewById(R.id.email_edit)).setVisibility(View.VISIBLE);
				((EditText)findViewById(R.id.email_edit)).setFocusable(true);
				((EditText)findViewById(R.id.email_edit)).setFocusableInTouchMode(true);
			}
			
			Button sendEmailButton = (Button)findViewById(R.id.send_email);
			sendEmailButton.setOnClickListener(new View.OnClickListener()
			{						
				public void onClick(View view)
				{
					sendEmailClicked();
				}
			});
			
			Button backButton = (Button)findViewById(R.id.back);
			backButton.setOnClickListener(new View.OnClickListener()
			{						
				public void onClick(View view)
				{
					ForgotPasswordDialog.this.dismiss();
				}
			});
		}

		protected void sendEmailClicked()
		{
			// Same email choice as loginClick: the edit field overrides the stored email only when
			// both it and its row are visible.
			String email = MyCalendarActivity.getAccountEmail();
			
			if(findViewById(R.id.login_email_row).getVisibility() == View.VISIBLE)
			{
				EditText emailEdit = (EditText)findViewById(R.id.email_edit);
				if(emailEdit.getVisibility() == View.VISIBLE)
				{
					email = emailEdit.getText().toString();
				}
			}
			
			final ProgressDialog dialog = ProgressDialog.show(getContext(), "", MyCalendarActivity.translate(R.string.loading) + "...");
			dialog.setCancelable(false);
			
			MyCalendarActivity.getMyCalendar().accountForgotPassword(email, new AsyncHTTP.HttpListener()
			{
				public void onSuccess(String response)
				{
					dialog.dismiss();
					
					// Success requires account_forgot_password.success to be true in the response;
					// a missing object, a missing flag or bad JSON all count as failure.
					boolean success = false;
					String error_message = MyCalendarActivity.translate(R.string.problem_try_later);
							
					JSONObject json = null;
					try
					{
						json = new JSONObject(response);
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}

					if(json != null)
					{
						JSONObject status = json.optJSONObject("account_forgot_password");
						
						if(status != null)
						{
							success = status.optBoolean("success", false);

							// The server message replaces the generic text, but it is only shown
							// when the request failed.
							String msg = status.optString("message", null);
							if(msg != null && msg.trim().length() > 0)
							{
								error_message = msg;
							}
						}
					}
							
					if(success)
					{
						// On success the dialog closes before the confirmation alert appears, so
						// the user goes straight back to the login screen.
						ForgotPasswordDialog.this.dismiss();
						MyCalendarActivity.getMyCalendar().showAlert(null, MyCalendarActivity.translate(R.string.forgot_pin), MyCalendarActivity.translate(R.string.temporary_pin_sent));
					}
					else
					{
						MyCalendarActivity.getMyCalendar().showAlert(null, MyCalendarActivity.translate(R.string.error), error_message);
					}
				}
				
				public void onError()
				{
					dialog.dismiss();
					
					MyCalendarActivity.getMyCalendar().showAlert(null, MyCalendarActivity.translate(R.string.connection_error), MyCalendarActivity.translate(R.string.connect_to_internet));
				}
			});
		}
	}
	
	/**
	 * First screen for an unidentified user; it is not cancelable and offers only sign-up or
	 * login.
	 */
	public static class IdentifierDialog extends Dialog
	{
		public IdentifierDialog(Context context)
		{
			super(context, R.style.MyCalendar_FullScreenDialog);
			
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.login_identify);
			setCancelable(false);
		}
		
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			
			Button signup = (Button)findViewById(R.id.ident_signup);
			signup.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					signupClicked();
				}
			});
			
			Button login = (Button)findViewById(R.id.ident_login);
			login.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					loginClicked();
				}
			});
		}
		
		protected void signupClicked()
		{
			// Starts the sign-up login check and closes, the same way LoginDialog.signupClick
			// does.
			MyCalendarActivity.getMyCalendar().startLoginCheck(true);
			
			dismiss();
		}
		
		protected void loginClicked()
		{
			Dialog lDialog = new LoginDialog(getContext(), true);
			
			// Unlike the constructor's default, this instance may be closed with the back key,
			// which returns to this screen.
			lDialog.setCancelable(true);
			// Runs on every dismissal of the login dialog, including back or cancel; this screen
			// stays open unless the condition below holds.
			lDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				public void onDismiss(DialogInterface dialog)
				{
					// Close this screen too once the login has unlocked the app, or once the
					// login screen's sign-up (signupClick) has identified the user
					if(!MyCalendarActivity.isLocked() || MyCalendarActivity.isUserIdentified())
					{
						IdentifierDialog.this.dismiss();
					}
				}
			});
			
			lDialog.show();
		}
	}
}
