/*
 * Reads an image file's pixel dimensions from its header.
 */
package jp.ralravex.smaad.util.image;

import android.graphics.BitmapFactory;
import android.graphics.Point;

import java.io.File;

public class ImageUtils {
	/**
	 * Reads the image's width and height without decoding its pixels.
	 */
	public static Point getImageSize(File file) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, decodeFile returns null and only fills outWidth and
		// outHeight; a file that cannot be decoded leaves them at -1.
		BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
		return new Point(opt.outWidth, opt.outHeight);
	}
}
