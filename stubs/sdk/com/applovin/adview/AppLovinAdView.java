/*
 * Stand-in for the AppLovin ad SDK's banner view (not the real SDK): an empty View that loads and
 * draws nothing. It takes no room unless its layout gives it an exact size.
 */
package com.applovin.adview;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinAdView extends View {
	public AppLovinAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AppLovinAdView(AppLovinSdk sdk, AppLovinAdSize size, Activity activity) {
		super(activity);
	}

	public void setAutoDestroy(boolean autoDestroy) {}

	public void loadNextAd() {}

	public void destroy() {}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		setMeasuredDimension(resolveSize(0, widthSpec), resolveSize(0, heightSpec));
	}
}
