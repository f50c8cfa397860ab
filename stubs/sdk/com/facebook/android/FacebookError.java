/* Stand-in for the Facebook SDK's FacebookError (not the real SDK): a Graph error reply. */
package com.facebook.android;

public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
