/* Stand-in for the Facebook SDK's DialogError (not the real SDK): the stand-in dialog never fails. */
package com.facebook.android;

public class DialogError extends Throwable {
}
