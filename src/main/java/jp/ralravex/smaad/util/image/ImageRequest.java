/*
 * The operations an image load exposes: cancellation state, source url and expiry, plain and timed
 * bitmap loading, and showing the bitmap in a view or letting go of it.
 */
package jp.ralravex.smaad.util.image;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * A request for one image: loads its bitmap, shows it in a view, and can be cancelled.
 */
public interface ImageRequest {
	void cancel();

	boolean isCancelled();

	String getUrl();

	long getExpireTime();

	Bitmap getBitmap(Context context);

	Bitmap loadBitmap(Context context, long requestTime);

	void releaseView();

	void showBitmap(Bitmap bitmap);

	boolean isCacheEnabled();

	void detachView();
}
