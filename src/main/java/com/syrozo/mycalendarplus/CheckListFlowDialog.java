/*
 * Full-screen dialog that cannot be cancelled, listing three setup steps, with a checkbox for
 * adding friends' birthdays. Continue either starts the import, handing it the finish callback, or
 * marks the step as completed. end() dismisses the dialog and runs the callback if it has not been
 * handed off. consumeFinisher guarantees the runnable given to the constructor is taken at most
 * once.
 */
package com.syrozo.mycalendarplus;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class CheckListFlowDialog extends Dialog {

	private Runnable runWhenFinished = null;
	
	public CheckListFlowDialog(Context context, Runnable onFinish) {
		super(context, R.style.MyCalendar_FullScreenDialog);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.checklist_flow);
		// Not cancellable, so the Continue button is the only way out.
		setCancelable(false);
		
		runWhenFinished = onFinish;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		((TextView)findViewById(R.id.checklist_1_text)).setText("1. "+MyCalendarActivity.translate(R.string.add_friends_birthdays));
		((TextView)findViewById(R.id.checklist_2_text)).setText("2. "+MyCalendarActivity.translate(R.string.setup_birthday_reminders));
		((TextView)findViewById(R.id.checklist_3_text)).setText("3. "+MyCalendarActivity.translate(R.string.accept)+" "+MyCalendarActivity.translate(R.string.requests));
		
		//
		// Facebook friends reminder setting
		//
		final CheckBox addFriendsCheck = (CheckBox)findViewById(R.id.checklist_1_checkbox);
		addFriendsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking shows a skip prompt; its runnable checks the box again.
				if(!isChecked) {
					FacebookInviterActivity.showSkipBlock(MyCalendarActivity.getMyCalendar(), new Runnable() {
						@Override
						public void run() {
							buttonView.setChecked(true);
						}
					}, null);
				}
			}
		});
		
		//
		// Continue button
		//
		Button continueButton = (Button)findViewById(R.id.checklist_continue);
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				continueClicked();
			}
		});
	}
	
	protected void continueClicked() {
		boolean addFriends = ((CheckBox)findViewById(R.id.checklist_1_checkbox)).isChecked();
		
		if(addFriends) {
			// The finisher is consumed and passed to the import, so the following end() finds null
			// and runs nothing. The last argument is true when the config says the checklist does
			// not use the inviter.
			MyCalendarActivity.getMyCalendar().importFacebook(MyCalendarActivity.getMyCalendar(), consumeFinisher(), false, !MyCalendarActivity.getConfig().checklistUsesInviter());
			end();
		} else {
			MyCalendarActivity.setFacebookStepCompleted(true);
			end();
		}
	}
	
	public void end() {
		dismiss();
		Runnable toRun = consumeFinisher();
		if(toRun != null)
			toRun.run();
	}
	
	/**
	 * Returns the pending callback and clears it, so a second call returns null.
	 */
	protected Runnable consumeFinisher() {
		Runnable toRun = runWhenFinished;
		runWhenFinished = null;
		return toRun;
	}
}
