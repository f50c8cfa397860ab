/*
 * Stand-in for the AppLovin ad SDK's AppLovinSdk (not the real SDK): a singleton handing out the
 * ad service and targeting data. Ads are not rebuilt: nothing is fetched or shown.
 */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
	private static AppLovinSdk instance;
	private final AppLovinAdService adService = new AppLovinAdService();
	private final AppLovinTargetingData targetingData = new AppLovinTargetingData();

	public static synchronized AppLovinSdk getInstance(Context context) {
		if (instance == null) instance = new AppLovinSdk();
		return instance;
	}

	public AppLovinAdService getAdService() { return adService; }

	public AppLovinTargetingData getTargetingData() { return targetingData; }
}
