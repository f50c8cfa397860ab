/*
 * Builds a tab indicator in code. A vertical LinearLayout holds a FrameLayout, with the icon
 * centred and a red badge pinned top right, and the label centred below it. The badge starts
 * hidden, and setBadge is the only way to change it.
 */
package com.syrozo.mycalendarplus;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A tab's indicator: its icon over its label, with a badge (such as the alert count) in the corner.
 */
public class TabView extends LinearLayout {
	protected TextView badgeView;
	
	public TabView(Context context, String label, int icon) {
		super(context);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.CENTER);
		
		FrameLayout iconHolder = new FrameLayout(context);
		ImageView iconView = new ImageView(context);
		iconView.setImageResource(icon);
		iconHolder.addView(iconView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		
		// Added after the icon so the FrameLayout draws the badge over it.
		this.badgeView = new TextView(context);
		this.badgeView.setTextColor(Color.WHITE);
		this.badgeView.setBackgroundColor(Color.RED);
		this.badgeView.setVisibility(View.GONE);
		iconHolder.addView(this.badgeView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		this.addView(iconHolder);
		
		TextView labelView = new TextView(context);
		labelView.setText(label);
		labelView.setGravity(Gravity.CENTER);
		this.addView(labelView);
	}
	
	public void setBadge(String badge) {
		this.badgeView.setText(badge);
		// null hides the badge; any other string, even an empty one, shows it.
		this.badgeView.setVisibility(badge != null ? View.VISIBLE : View.GONE);
	}
}
