/*
 * Runs a full-screen, non-cancelable account-creation wizard with one dialog instance per step:
 * step 0 collects email, PIN, birthday and gender and creates the account, and step 1 collects
 * anniversary and spouse names. onCreate wires the views of the current step's layout, the button
 * handlers validate input and call MyCalendarActivity's network methods, and each success goes
 * through nextStep. nextStep uses getNextShowableStep to open a fresh dialog for the next allowed
 * step, or shows a success alert that leads to end. Owner data is read and written through
 * MyCalendarActivity's static accessors, so it persists across the separate dialog instances.
 */
package com.syrozo.mycalendarplus;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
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

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinTargetingData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountCreationDialog extends Dialog {
    /**
     * Number of steps the wizard actually walks; nextStep only opens steps 0 to STEPS-1, even
     * though LAYOUTS has more entries.
     */
    public static final int STEPS = 2;
    /**
     * Indexed by step number in the constructor, so a step passed in must be a valid index into
     * this array.
     */
    public static final int[] LAYOUTS = {R.layout.create_account, R.layout.create_account_anniversary, R.layout.create_account_shipping};

    /**
     * Fixed at construction; every switch in this class branches on it to decide which views exist
     * and which handlers apply.
     */
    protected int _step;
    /**
     * Created in onCreate only when the layout has an ad container, so it stays null for layouts
     * without one.
     */
    protected AppLovinAdView adView = null;

    /**
     * Builds the dialog for one step. The no-title feature is requested before setContentView
     * because window features cannot be added once content is set.
     */
    public AccountCreationDialog(Context context, int step) {
        super(context, R.style.MyCalendar_FullScreenDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The content view is set here rather than in onCreate, so findViewById already resolves
        // by the time onCreate wires listeners.
        setContentView(LAYOUTS[step]);
        setCancelable(false);
        _step = step;
    }

    /**
     * Step 1 is shown only when the owner's birth date is known and the owner is at least 20 by a
     * 365-day-year count; every other step is always shown.
     */
    public static boolean showStep(int step) {
        boolean show = true;

        switch (step) {
            case 1:
                Date birthDate = MyCalendarActivity.getOwnerBirthDate();
                if (birthDate != null) {
                    // The millisecond difference is integer-divided down to whole 365-day years.
                    // For example, 7299 days gives 19 and hides the step, while 7300 days gives 20
                    // and shows it, so leap days make the cutoff fall a few days before the real
                    // 20th birthday.
                    show = (int) Math.floor((new Date().getTime() - birthDate.getTime()) / 1000 / 60 / 60 / 24 / 365) >= 20;
                } else {
                    show = false;
                }
                break;
        }

        return show;
    }

    /**
     * Scans upward from step and returns the first step that showStep allows. It returns STEPS
     * when none remain, and returns step unchanged if it starts outside 0..STEPS-1. Example: from
     * 1 with no birth date, step 1 is rejected and 2 is returned, which nextStep treats as the end
     * of the wizard.
     */
    public static int getNextShowableStep(int step) {
        while(step >= 0 && step < STEPS) {
            boolean show = showStep(step);
            if (show) break;
            ++step;
        }
        return step;
    }

    public int getStep() {
        return this._step;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EditText datePickerText;

        switch (getStep()) {
            case 0:
                // Reports to the activity that the account form is on screen.
                MyCalendarActivity.getMyCalendar().updateCreateAccountStatus(MyCalendarActivity.CREATE_ACCOUNT_STEP_CREATEACCOUNTSHOWN);

                Button skipCreate = (Button) findViewById(R.id.skip_create);
                // Upper-cases the label at runtime, so the translated resource string can stay in
                // normal case.
                skipCreate.setText(skipCreate.getText().toString().toUpperCase());
                skipCreate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        skipCreateClicked();
                    }
                });

                EditText passwordField = (EditText) findViewById(R.id.password);
                if (passwordField != null) {
                    LoginDialog.preparePasswordField(passwordField);
                }

                // An invisible view that can take focus; when it does, the keyboard is closed, so
                // tapping away from the fields dismisses it.
                View focusDummy = findViewById(R.id.focus_dummy);
                focusDummy.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) hideKeyboard();
                    }
                });


                TextView phoneNumber = (TextView) findViewById(R.id.phone_number);
                phoneNumber.setText(MyCalendarActivity.getOwnerPhoneNumber());

                // The email UI has three modes: a read-only known address, a spinner of candidate
                // addresses plus a custom entry, or a free-text field. getEnteredEmail reads them
                // back in the matching order.
                String accountEmail = MyCalendarActivity.getAccountEmail();
                TextView email = (TextView) findViewById(R.id.email);
                if (accountEmail != null) {
                    email.setText(accountEmail);
                } else {
                    // The fixed-address view is hidden and made unfocusable so it cannot take
                    // focus while invisible.
                    email.setFocusable(false);
                    email.setFocusableInTouchMode(false);
                    email.setVisibility(View.GONE);

                    final ArrayList<String> selectableEmails = MyCalendarActivity.getSelectableEmails();
                    if (selectableEmails.size() > 0) {
                        final Spinner emailSelector = (Spinner) findViewById(R.id.email_selector);
                        emailSelector.setVisibility(View.VISIBLE);

                        // Appends the translated custom label as the last option of the obtained
                        // list. The selection listener and getEnteredEmail both rely on this entry
                        // being last.
                        selectableEmails.add(MyCalendarActivity.translate(R.string.custom));

                        final String[] options = new String[selectableEmails.size()];
                        selectableEmails.toArray(options);

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, options);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        emailSelector.setAdapter(adapter);

                        emailSelector.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // The last entry lets the user type a custom address
                                if (position == options.length - 1) {
                                    // Reveals the free-text row and moves focus there so the user
                                    // can type straight away.
                                    findViewById(R.id.email_custom_row).setVisibility(View.VISIBLE);
                                    findViewById(R.id.email_edit_custom).requestFocus();
                                } else {
                                    findViewById(R.id.email_custom_row).setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {}
                        });
                    } else {
                        // With no candidate addresses, the plain text field becomes the only
                        // input; getEnteredEmail checks its visibility first.
                        EditText emailEdit = ((EditText) findViewById(R.id.email_edit));
                        emailEdit.setFocusable(true);
                        emailEdit.setFocusableInTouchMode(true);
                        emailEdit.setVisibility(View.VISIBLE);
                    }
                }

                Button phoneLock = (Button) findViewById(R.id.phone_lock);
                phoneLock.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shows why the phone number is collected; it is display only and changes
                        // no state.
                        MyCalendarActivity.getMyCalendar().showAlert(null, MyCalendarActivity.translate(R.string.mobile_phone), MyCalendarActivity.translate(R.string.phone_never_shared)+"\n\n"+MyCalendarActivity.translate(R.string.phone_reason));
                    }
                });

                Button emailLock = (Button) findViewById(R.id.email_lock);
                emailLock.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MyCalendarActivity.getMyCalendar().showAlert(null, MyCalendarActivity.translate(R.string.email), MyCalendarActivity.translate(R.string.email_never_shared)+"\n\n"+MyCalendarActivity.translate(R.string.email_reason));
                    }
                });

                // Turns the birthday text field into a trigger for a date picker instead of a
                // typing field.
                datePickerText = (EditText) findViewById(R.id.date_picker_edit);
                setBirthDateEdit(MyCalendarActivity.getOwnerBirthDate());
                datePickerText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            // Focus is taken away and then allowed again, so the field never keeps
                            // focus. The next tap re-focuses it and opens the picker again, and no
                            // soft keyboard appears for it.
                            v.setFocusable(false);
                            v.setFocusableInTouchMode(false);
                            v.clearFocus();

                            v.setFocusable(true);
                            v.setFocusableInTouchMode(true);

                            hideKeyboard();

                            MyCalendarActivity.getMyCalendar().promptOwnerBirthday(true, new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                    // Rebuilds a Date from the picker's year, zero-based month and
                                    // day, at local midnight, only to refresh the displayed text.
                                    final GregorianCalendar calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                                    setBirthDateEdit(calendar.getTime());
                                }
                            }, null);
                        }
                    }
                });

                CheckBox birthPrivateCheck = (CheckBox) findViewById(R.id.birth_year_private);
                birthPrivateCheck.setChecked(MyCalendarActivity.isOwnerBirthYearPrivate());
                // Stores the privacy flag the moment the box changes; there is no separate save.
                birthPrivateCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        MyCalendarActivity.setOwnerBirthYearPrivate(isChecked);
                    }
                });

                Spinner spinner = (Spinner) findViewById(R.id.gender);
                // The two arrays are index-aligned: the blank first label maps to null, meaning no
                // gender chosen, which validateInputs reports as missing.
                final String[] options = new String[]{"", MyCalendarActivity.translate(R.string.male), MyCalendarActivity.translate(R.string.female)};
                final String[] genders = new String[]{null, "male", "female"};

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, options);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);

                spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Each selection is written to the owner's stored gender right away, so
                        // the stored value follows the spinner.
                        MyCalendarActivity.setOwnerGender(genders[position]);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });

                // Restores the stored gender into the spinner by finding its index in genders; an
                // unknown value leaves the spinner on its default position.
                String gender = MyCalendarActivity.getOwnerGender();
                if (gender != null) {
                    for(int g = 0; g < genders.length; g++) {
                        if (genders[g] == gender || (genders[g] != null && genders[g].equals(gender))) {
                            spinner.setSelection(g);
                            break;
                        }
                    }
                }


                Button createButton = (Button) findViewById(R.id.create_button);
                createButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        createClicked();
                    }
                });

                // Builds one sentence in which the terms and privacy phrases become tappable
                // links.
                TextView submitAgreeText = (TextView) findViewById(R.id.submit_agree_text);
                String preText = MyCalendarActivity.translate(R.string.by_submitting);
                String space = " ";
                String tosText = MyCalendarActivity.translate(R.string.terms_of_service);
                String and = " & ";
                String privText = MyCalendarActivity.translate(R.string.privacy_policy);
                SpannableStringBuilder fullText = new SpannableStringBuilder(preText + space + tosText + and + privText);
                // Span offsets are computed from the pieces' lengths. For example, with a
                // 13-character prefix and a 16-character terms label, the terms link covers 14 to
                // 30, and with " & " the privacy link starts at 33.
                fullText.setSpan(new URLSpan(MyCalendarActivity.getTermsOfServiceUrl()), preText.length() + space.length(), preText.length() + space.length() + tosText.length(), 0);
                fullText.setSpan(new URLSpan(MyCalendarActivity.getPrivacyPolicyUrl()), preText.length() + space.length() + tosText.length() + and.length(), preText.length() + space.length() + tosText.length() + and.length() + privText.length(), 0);
                submitAgreeText.setText(fullText, TextView.BufferType.SPANNABLE);
                // LinkMovementMethod is needed for the URLSpans to respond to taps; without it the
                // links render but do nothing.
                submitAgreeText.setMovementMethod(LinkMovementMethod.getInstance());

                break;
            case 1:
                // Reports that the anniversary step is on screen.
                MyCalendarActivity.getMyCalendar().updateCreateAccountStatus(MyCalendarActivity.CREATE_ACCOUNT_STEP_CREATEANNIVERSARYSHOWN);

                final EditText anniversaryEdit = (EditText) findViewById(R.id.date_picker_edit);
                // Shows the stored anniversary, or an empty field if none is set.
                setDateEdit(MyCalendarActivity.getOwnerAnniversary(), anniversaryEdit);
                anniversaryEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            v.setFocusable(false);
                            v.setFocusableInTouchMode(false);
                            // Same focus trick as the birthday field: the field opens a picker on
                            // each tap and never holds focus or raises the keyboard.
                            v.clearFocus();

                            v.setFocusable(true);
                            v.setFocusableInTouchMode(true);

                            hideKeyboard();

                            Date date = MyCalendarActivity.getOwnerAnniversary();
                            // With no anniversary stored, the picker opens on today's date.
                            if (date == null) date = new Date();

                            GregorianCalendar calendar = new GregorianCalendar();
                            calendar.setTime(date);

                            DatePickerDialog.OnDateSetListener onSet = new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                    // Unlike the birthday picker, this listener itself stores the
                                    // chosen date before updating the text.
                                    MyCalendarActivity.setOwnerAnniversary(year, monthOfYear, dayOfMonth);

                                    final GregorianCalendar calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                                    setDateEdit(calendar.getTime(), anniversaryEdit);

                                }
                            };

                            DatePickerDialog dp = new DatePickerDialog(getContext(), onSet, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                            dp.setTitle(MyCalendarActivity.translate(R.string.your_anniversary));
                            // Not cancelable, so the picker closes only through its buttons.
                            dp.setCancelable(false);

                            dp.setButton(DialogInterface.BUTTON_NEGATIVE, MyCalendarActivity.translate(R.string.clear), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Passing -1 for all parts clears the stored anniversary;
                                    // skipClicked uses the same call.
                                    MyCalendarActivity.setOwnerAnniversary(-1, -1, -1);
                                    setDateEdit(null, anniversaryEdit);
                                }
                            });

                            dp.show();
                        }
                    }
                });

                ((EditText) findViewById(R.id.spouse_first_name)).setText(MyCalendarActivity.getOwnerSpouseFirstName());
                ((EditText) findViewById(R.id.spouse_last_name)).setText(MyCalendarActivity.getOwnerSpouseLastName());
                // The spouse name fields are only pre-filled here; they are saved in
                // anniversarySave after a successful upload.
                break;
        }

        // Default button clicks for certain elements if they exist
        Button skipButton = (Button) findViewById(R.id.skip);
        // Layouts that have generic skip or save buttons get them wired; layouts without them are
        // left alone.
        if (skipButton != null) {
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    skipClicked();
                }
            });
        }

        Button saveButton = (Button) findViewById(R.id.save);
        if (saveButton != null) {
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    continueClicked();
                }
            });
        }

        ViewGroup adContainer = (ViewGroup) findViewById(R.id.adview_dialog);
        if (adContainer != null) {
            // The banner is bound to the currently displayed activity and added to the container.
            // Auto-destroy is off, so end and nextStep must call destroy themselves.
            final AppLovinSdk sdk = AppLovinSdk.getInstance(getContext());
            adView = new AppLovinAdView(sdk, AppLovinAdSize.BANNER, MyCalendarActivity.getDisplayedActivity());
            adView.setAutoDestroy(false);
            adView.loadNextAd();
            adContainer.addView(adView);
        }
    }

    /**
     * Does nothing when no view has focus, because the keyboard is hidden through the focused
     * view's window token.
     */
    protected void hideKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Returns true only when every required field of the current step is filled. Missing field
     * names are gathered into one list and shown as a single alert when showAlert is true.
     */
    public boolean validateInputs(boolean showAlert) {
        ArrayList<String> missingFields = new ArrayList<String>();

        switch (getStep()) {
            case 0:
                String email = getEnteredEmail();
                if (email == null || email.trim().length() == 0) missingFields.add(MyCalendarActivity.translate(R.string.email));

                Date birthDate = MyCalendarActivity.getOwnerBirthDate();
                if (birthDate == null) missingFields.add(MyCalendarActivity.translate(R.string.birthday));

                String gender = MyCalendarActivity.getOwnerGender();
                if (gender == null) missingFields.add(MyCalendarActivity.translate(R.string.gender));

                EditText passwordField = (EditText) findViewById(R.id.password);
                String password = passwordField.getText().toString();
                // The PIN must have exactly LoginDialog.PASSWORD_LENGTH characters. If other
                // fields are missing it joins the list; if it is the only problem, a PIN-length
                // alert is shown and false is returned at once, whatever showAlert says.
                if (password == null || password.length() != LoginDialog.PASSWORD_LENGTH) {
                    if (missingFields.size() > 0) {
                        missingFields.add(MyCalendarActivity.translate(R.string.pin));
                    } else {
                        MyCalendarActivity.getMyCalendar().showAlert(null, MyCalendarActivity.translate(R.string.invalid_pin), String.format(MyCalendarActivity.translate(R.string.pin_must_be_length), LoginDialog.PASSWORD_LENGTH));
                        return false;
                    }
                }
                break;
            case 1:
                String spouseFirstName = ((EditText) findViewById(R.id.spouse_first_name)).getText().toString();
                // A name made only of spaces counts as missing because of trim.
                if (spouseFirstName == null || spouseFirstName.trim().length() == 0) missingFields.add(MyCalendarActivity.translate(R.string.spouse_first_name));

                String spouseLastName = ((EditText) findViewById(R.id.spouse_last_name)).getText().toString();
                if (spouseLastName == null || spouseLastName.trim().length() == 0) missingFields.add(MyCalendarActivity.translate(R.string.spouse_last_name));

                Date anniversary = MyCalendarActivity.getOwnerAnniversary();
                if (anniversary == null) missingFields.add(MyCalendarActivity.translate(R.string.anniversary));

                break;
        }

        if (showAlert && missingFields.size() > 0) {
            // The translated must_fill_in format receives the comma-joined names, for example
            // "Email, Gender".
            MyCalendarActivity.getMyCalendar().showAlert(null, MyCalendarActivity.translate(R.string.missing_required_fields), String.format(MyCalendarActivity.translate(R.string.must_fill_in), TextUtils.join(", ", missingFields)));
        }

        return missingFields.size() == 0;
    }

    /**
     * Generic save button: step 0 creates the account, step 1 uploads the anniversary, and any
     * other step is treated as a skip.
     */
    protected void continueClicked() {
        switch (getStep()) {
            case 0:
                createClicked();
                break;
            case 1:
                anniversarySave();
                break;
            default:
                skipClicked();
                break;
        }
    }

    protected void skipClicked() {
        switch (getStep()) {
            case 1:
                // Skipping step 1 clears any anniversary picked before skipping.
                MyCalendarActivity.setOwnerAnniversary(-1, -1, -1);
                break;
        }

        final ProgressDialog dialog = null;
        if (dialog != null) dialog.setCancelable(false);

        // Tells the server the wizard has moved past this step.
        MyCalendarActivity.getMyCalendar().updateAccountStep(getStep() + 1, new AsyncHTTP.HttpListener() {
            @Override
            public void onSuccess(String response) {
                if (dialog != null) {
                    dialog.dismiss();
                    nextStep();
                }
            }

            @Override
            public void onError() {
                if (dialog != null) {
                    dialog.dismiss();
                    MyCalendarActivity.getMyCalendar().showAlert(null, MyCalendarActivity.translate(R.string.connection_error), MyCalendarActivity.translate(R.string.connect_to_internet));
                }
            }
        });

        // Because dialog is null here, the wizard advances at once rather than waiting for
        // updateAccountStep's reply.
        if (dialog == null) nextStep();
    }

    protected void skipCreateClicked() {
        // Asks for confirmation first; only the confirm action marks the account as skipped and
        // closes the wizard through end.
        MyCalendarActivity.getMyCalendar().showAlert(null, MyCalendarActivity.translate(R.string.are_you_sure), MyCalendarActivity.translate(R.string.no_account_description), true, new Runnable() {
            @Override
            public void run() {
                MyCalendarActivity.skipAccountCreation();
                end();
            }
        }, null, MyCalendarActivity.translate(R.string.skip), MyCalendarActivity.translate(R.string.create_account));
    }

    /**
     * Saves step 1. It runs only after validation passes and shows a blocking progress dialog
     * until the server replies.
     */
    protected void anniversarySave() {
        hideKeyboard();
        final boolean validated = validateInputs(true);

        if (validated) {
            final String spouseFirstName = ((EditText) findViewById(R.id.spouse_first_name)).getText().toString();
            final String spouseLastName = ((EditText) findViewById(R.id.spouse_last_name)).getText().toString();

            final ProgressDialog dialog = ProgressDialog.show(getContext(), "", MyCalendarActivity.translate(R.string.loading) + "...");
            dialog.setCancelable(false);

            // Sends the anniversary, both spouse names and the next step number in one request.
            MyCalendarActivity.getMyCalendar().updateAccountAnniversary(MyCalendarActivity.getOwnerAnniversary(), spouseFirstName, spouseLastName, getStep()+1, new AsyncHTTP.HttpListener() {
                @Override
                public void onSuccess(String response) {
                    dialog.dismiss();
                    // The names are stored locally only after the server accepts them, so a failed
                    // upload leaves the stored values unchanged.
                    MyCalendarActivity.setOwnerSpouseName(spouseFirstName, spouseLastName);

                    nextStep();
                }

                @Override
                public void onError() {
                    dialog.dismiss();
                    // On failure the user stays on this step and can press save again.
                    MyCalendarActivity.getMyCalendar().showAlert(null, MyCalendarActivity.translate(R.string.connection_error), MyCalendarActivity.translate(R.string.connect_to_internet));
                }
            });
        }
    }

    /**
     * Returns the account email if one is known. Otherwise it returns the visible input in this
     * order: the free-text field, the custom row, then the spinner's selection, unless the
     * selection is the trailing custom entry. It returns null when none of these applies.
     */
    protected String getEnteredEmail() {
        String email = MyCalendarActivity.getAccountEmail();

        if (email == null) {
            EditText emailEdit = (EditText) findViewById(R.id.email_edit);
            Spinner emailSelector = (Spinner) findViewById(R.id.email_selector);

            if (emailEdit.getVisibility() == View.VISIBLE) {
                email = emailEdit.getText().toString();
            } else if (findViewById(R.id.email_custom_row).getVisibility() == View.VISIBLE) {
                email = ((EditText) findViewById(R.id.email_edit_custom)).getText().toString();
            } else if (emailSelector.getVisibility() == View.VISIBLE && emailSelector.getSelectedItemPosition() != emailSelector.getCount()-1) {
                email = (String) emailSelector.getSelectedItem();
            }
        }

        return email;
    }

    /**
     * Submits step 0. After validation it feeds birth year and gender into the ad SDK's targeting
     * data, then creates the account, and the server's JSON reply decides the next move.
     */
    protected void createClicked() {
        hideKeyboard();
        final boolean validated = validateInputs(true);

        EditText passwordField = (EditText) findViewById(R.id.password);
        String password = passwordField.getText().toString();
        String email = getEnteredEmail();

        // The password and email are read before this check, but they are only used when
        // validation succeeds.
        if (validated) {
            final ProgressDialog dialog = ProgressDialog.show(getContext(), "", MyCalendarActivity.translate(R.string.loading) + "...");
            dialog.setCancelable(false);

            AppLovinSdk sdk = AppLovinSdk.getInstance(getContext());
            AppLovinTargetingData targeting = sdk.getTargetingData();

            Date bdate = MyCalendarActivity.getOwnerBirthDate();
            if (bdate != null) {
                GregorianCalendar calendar = new GregorianCalendar();
                calendar.setTime(bdate);
                // Only the year of the birth date is passed on for targeting.
                targeting.setBirthYear(calendar.get(Calendar.YEAR));
            }

            String gender = MyCalendarActivity.getOwnerGender();
            if (gender != null) {
                if (gender == "male") {
                    targeting.setGender('m');
                } else if (gender == "female") {
                    targeting.setGender('f');
                }
            }

            MyCalendarActivity.getMyCalendar().createAccount(email, password, new AsyncHTTP.HttpListener() {
                @Override
                public void onSuccess(String response) {
                    dialog.dismiss();

                    // A reply that is not valid JSON, or that has no account_create object, is
                    // only logged; the progress dialog is gone and the form stays open.
                    JSONObject json = null;
                    try {
                        json = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (json != null) {
                        JSONObject creationStatus = json.optJSONObject("account_create");
                        if (creationStatus != null) {
                            boolean success = creationStatus.optBoolean("success", false);
                            if (success) {
                                // Success moves to the next showable step, or to the final success
                                // alert.
                                nextStep();
                            } else {
                                JSONObject accountExists = creationStatus.optJSONObject("account_exists");
                                // When the server reports an existing account, the wizard closes
                                // and the activity resets user state instead of showing an error.
                                if (accountExists != null) {
                                    dismiss();
                                    MyCalendarActivity.resetUserState();
                                } else {
                                    String error_message = MyCalendarActivity.translate(R.string.problem_try_later);

                                    // A non-blank server message replaces the generic problem
                                    // text; an empty or whitespace message keeps the fallback.
                                    String msg = creationStatus.optString("message", null);
                                    if (msg != null && msg.trim().length() > 0) {
                                        error_message = msg;
                                    }

                                    MyCalendarActivity.getMyCalendar().showAlert(null, MyCalendarActivity.translate(R.string.error), error_message);
                                }
                            }
                        }
                    }
                }

                @Override
                public void onError() {
                    dialog.dismiss();

                    MyCalendarActivity.getMyCalendar().showAlert(null, MyCalendarActivity.translate(R.string.connection_error), MyCalendarActivity.translate(R.string.connect_to_internet), false, new Runnable() {
                        @Override
                        public void run() {}
                    });
                }
            });
        }
    }

    /**
     * Final teardown: destroys the ad this dialog owns, closes the dialog, runs the activity's
     * lock check, marks the wizard closed, and shows any alerts queued meanwhile.
     */
    protected void end() {
        if (adView != null) {
            adView.setVisibility(View.GONE);
            // Required because auto-destroy was turned off when the banner was created.
            adView.destroy();
        }

        dismiss();
        MyCalendarActivity.getMyCalendar().lockCheck();
        MyCalendarActivity.getMyCalendar().updateCreateAccountStatus(MyCalendarActivity.CREATE_ACCOUNT_CLOSED);

        // Queued alerts wait while the wizard is up and are shown only after it closes.
        if (Alert.alerts != null && Alert.alerts.size() > 0) {
            MyCalendarActivity.getMyCalendar().showAlerts();
        }
    }

    /**
     * Moves to the next step. It can be called from network callbacks, so any UI work is posted to
     * the activity's UI thread.
     */
    protected void nextStep() {
        MyCalendarActivity.getMyCalendar().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideKeyboard();
                if (getCurrentFocus() != null) getCurrentFocus().clearFocus();
            }
        });

        // Steps that showStep rejects are skipped; for example, from step 0 with an owner under
        // 20, the result is 2, which ends the wizard.
        final int nextStep = getNextShowableStep(_step+1);

        if (nextStep >= 0 && nextStep < STEPS) {
            MyCalendarActivity.getMyCalendar().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each step is a new dialog instance built with that step's layout; this
                    // dialog is not reused.
                    final AccountCreationDialog d = new AccountCreationDialog(getContext(), nextStep);
                    d.setOnShowListener(new OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            // This dialog is dismissed, and its banner destroyed, only once the
                            // new one is on screen, so there is no moment with no wizard shown.
                            if (adView != null) adView.destroy();
                            dismiss();
                        }
                    });
                    d.show();
                }
            });
        } else {
            // No steps remain: a success alert is shown and end runs only when the user closes it.
            MyCalendarActivity.getMyCalendar().showAlert(null, MyCalendarActivity.translate(R.string.success_exclamation), MyCalendarActivity.translate(R.string.account_created), false, new Runnable() {
                @Override
                public void run() {
                    end();
                }
            });
        }
    }

    /**
     * Formats date with the translated birthday pattern into the given field, and clears the field
     * for null. A pattern that SimpleDateFormat rejects is logged and leaves the field empty.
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

    /**
     * Same formatting as setDateEdit, but always writes into the layout's date_picker_edit field,
     * which is the birthday field on step 0.
     */
    protected void setBirthDateEdit(Date date) {
        EditText datePickerText = (EditText) findViewById(R.id.date_picker_edit);

        if (date != null) {
            String text = "";
            String format = MyCalendarActivity.translate(R.string.birthday_date_format_year);
            try {
                text = new SimpleDateFormat(format).format(date);
            } catch (Exception e) {
                e.printStackTrace();
            }
            datePickerText.setText(text);
        } else {
            datePickerText.setText("");
        }
    }
}
