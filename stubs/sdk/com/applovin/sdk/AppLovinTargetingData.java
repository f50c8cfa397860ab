/* Stand-in for the AppLovin ad SDK's AppLovinTargetingData (not the real SDK): the values are dropped. */
package com.applovin.sdk;

public class AppLovinTargetingData {
	public void setBirthYear(int year) {}

	public void setGender(char gender) {}
}
