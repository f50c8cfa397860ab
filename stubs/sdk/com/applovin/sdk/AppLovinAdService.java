/* Stand-in for the AppLovin ad SDK's ad service (not the real SDK): it has nothing to serve. */
package com.applovin.sdk;

public class AppLovinAdService {
}
