/*
 * Reads the device's default WebView user agent string from the given context.
 */
package jp.ralravex.smaad.common;

import android.content.Context;
import android.webkit.WebSettings;

public class AppContextUtil {
	/**
	 * Returns the device browser's user agent.
	 */
	public static String getUserAgent(Context context) {
		return WebSettings.getDefaultUserAgent(context);
	}
}
