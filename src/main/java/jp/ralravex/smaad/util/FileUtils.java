/*
 * Two file helpers: one finds or creates a named folder under the app cache, and one copies an
 * input stream into a file.
 */
package jp.ralravex.smaad.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
	/**
	 * Returns the folder of that name in the app's cache folder, made if missing.
	 */
	public static File getDirectory(Context context, String name) {
		File directory = new File(context.getCacheDir(), name);
		directory.mkdirs();
		return directory;
	}

	public static void writeToFile(File file, InputStream in) throws IOException {
		// Try-with-resources closes the output even when a read or write fails; the input stream
		// stays open and belongs to the caller.
		try (OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int length;
			while ((length = in.read(buffer)) != -1) {
				out.write(buffer, 0, length);
			}
		}
	}
}
