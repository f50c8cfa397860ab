/*
 * Shows a phone-number picker dialog and routes the embedded contacts fragment's selection to the
 * caller, through static state shared by every call. The fragment and the dialog can be registered
 * in either order: checkBindToFragment attaches the selection listener once both are present.
 * dialogDismissed clears the state when the current dialog closes.
 */
package com.syrozo.mycalendarplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

public class ContactsPicker {
	protected static ContactsActivity.ContactsActivityFragment fragment;
	protected static ContactsActivity.ContactsActivityFragment.OnPhoneNumberSelectedListener listener;
	protected static Dialog dialog;
	protected static boolean bound = false;
	protected static Runnable closeListener;
	public static void setPickerFragment(ContactsActivity.ContactsActivityFragment pickerFragment) {
		fragment = pickerFragment;
		checkBindToFragment();
	}
	protected static void checkBindToFragment() {
		if (!bound && fragment != null && dialog != null) {
			// Picking a number clears closeListener before dismissing, so onClose runs only when
			// the dialog closes without a selection.
			fragment.setOnPhoneNumberSelected(new ContactsActivity.ContactsActivityFragment.OnPhoneNumberSelectedListener() {
				@Override
				public void onPhoneNumberSelected(String phone_number) {
					if (listener != null) {
						listener.onPhoneNumberSelected(phone_number);
						closeListener = null;
					}
					dialogDismissed(dialog);
				}
			});
			bound = true;
		}
	}
	
	public static Dialog show(Activity context, ContactsActivity.ContactsActivityFragment.OnPhoneNumberSelectedListener selection_listener, Runnable onClose) {
		AlertDialog.Builder phone_picker = new AlertDialog.Builder(context);
		phone_picker.setCancelable(true);
		phone_picker.setTitle(R.string.set_phone_number);
		phone_picker.setInverseBackgroundForced(true);
		phone_picker.setNegativeButton(R.string.cancel,null);
		View phone_picker_view = context.getLayoutInflater().inflate(R.layout.sms_picker, null);
		phone_picker.setView(phone_picker_view);

		final Dialog pickerDialog = phone_picker.create();
		pickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				dialogDismissed(pickerDialog);
			}
		});
		setDialog(pickerDialog, selection_listener, onClose);
		pickerDialog.show();
		return pickerDialog;
	}
	
	protected static void setDialog(Dialog dialog_to_show, ContactsActivity.ContactsActivityFragment.OnPhoneNumberSelectedListener selectionListener, Runnable onClose) {
		dialog = dialog_to_show;
		listener = selectionListener;
		bound = false;
		closeListener = onClose;
		checkBindToFragment();
	}
	
	/**
	 * dismiss() fires the OnDismissListener, which calls back into this method. That inner call
	 * runs closeListener and clears the state, so the outer call then finds dialog null and skips
	 * its own cleanup. A dismissed dialog that is not the current one is only closed.
	 */
	protected static void dialogDismissed(Dialog dismissed) {
		if (dismissed.isShowing()) {
			dismissed.dismiss();
		}
		if (dialog == dismissed) {
			if (closeListener != null) {
				closeListener.run();
				closeListener = null;
			}
			dialog = null;
			listener = null;
			bound = false;
		}
	}
}
