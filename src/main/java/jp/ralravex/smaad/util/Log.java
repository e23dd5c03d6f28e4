/*
 * Sends every message to android.util.Log under the tag smaad; the Throwable overloads use the
 * exception's text as the message and pass the stack trace along.
 */
package jp.ralravex.smaad.util;

/**
 * Logs to android.util.Log under one tag.
 */
public class Log {
	private final static String TAG = "smaad";

	public static void debug(String message) {
		android.util.Log.d(TAG, message);
	}

	public static void debug(Throwable e) {
		// String.valueOf turns a null throwable into the text "null" instead of failing.
		android.util.Log.d(TAG, String.valueOf(e), e);
	}

	public static void error(Throwable e) {
		android.util.Log.e(TAG, String.valueOf(e), e);
	}
}
