/* Stand-in for the AppLovin ad SDK's AppLovinAdSize (not the real SDK): only the size used. */
package com.applovin.sdk;

public class AppLovinAdSize {
	public static final AppLovinAdSize BANNER = new AppLovinAdSize();

	private AppLovinAdSize() {}
}
