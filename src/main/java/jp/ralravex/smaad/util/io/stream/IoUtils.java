/*
 * Closes resources on cleanup paths where a close failure must not surface.
 */
package jp.ralravex.smaad.util.io.stream;

import java.io.Closeable;

public class IoUtils {
	/**
	 * Closes the closeable, ignoring null and any error.
	 */
	public static void closeQuietly(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (Exception e) {
			//ignore
		}
	}
}
