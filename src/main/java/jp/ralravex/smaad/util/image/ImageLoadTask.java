/*
 * Loads one image URL for an ImageView. loadBitmap first consults the DiskCache and skips the
 * download while a stored expiry lies in the future. Otherwise, and always for getBitmap, it
 * downloads through ImageDownloader with an ImageDecodeCallback that decodes into a shared holder.
 * showBitmap then puts the result into the view once and drops the view reference.
 */
package jp.ralravex.smaad.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.concurrent.Semaphore;

import jp.ralravex.smaad.common.AppContextUtil;
import jp.ralravex.smaad.util.LoadTimer;
import jp.ralravex.smaad.util.Log;
import jp.ralravex.smaad.util.download.ImageDownloader;
import jp.ralravex.smaad.util.image.cache.DiskCache;
import jp.ralravex.smaad.util.image.cache.model.CacheEntry;
import jp.ralravex.smaad.util.io.stream.IoUtils;

public class ImageLoadTask extends BaseImageRequest {
	String url;
	/**
	 * Set by ImageDecodeCallback from the download result; it stays zero until a download
	 * succeeds.
	 */
	long expireTime = 0l;
	private ImageView imageView;
	private final static Semaphore decodeLock = new Semaphore(1);
	/**
	 * Both limits must be positive for the callback to downscale; otherwise the image is decoded
	 * at full size.
	 */
	int maxWidth = 0;
	int maxHeight = 0;
	private boolean cacheEnabled = true;

	public ImageLoadTask(ImageView imageView, String url, int maxWidth, int maxHeight, boolean cacheEnabled) {
		this.url = url;
		this.imageView = imageView;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		this.cacheEnabled = cacheEnabled;
	}

	@Override
	public String getUrl() {
		return this.url;
	}

	@Override
	public long getExpireTime() {
		return this.expireTime;
	}

	private Bitmap fetchBitmap(final Context context, final long requestTime) {
		final Bitmap[] bitmapHolder = new Bitmap[1];

		final LoadTimer timer = new LoadTimer(false);
		timer.mark(this.url);
		new ImageDownloader(this.url,
				AppContextUtil.getUserAgent(context), new ImageDecodeCallback(this, requestTime, context, timer, bitmapHolder)).run();
		// Read after run returns, so this holds a bitmap only if onSuccess filled it before then.
		return bitmapHolder[0];

	}

	@Override
	public Bitmap getBitmap(Context context) {
		// A request time of zero makes the callback skip all expiry checks.
		return this.fetchBitmap(context, 0);
	}

	@Override
	public Bitmap loadBitmap(final Context context, final long requestTime) {
		DiskCache diskCache = null;
		try {
			diskCache = new DiskCache(context);

			CacheEntry entry = diskCache.get(this.url);
			if (entry != null && entry.expireTime > System.currentTimeMillis()) {
				Log.debug("image is not expired.");
				// Null here means the cached expiry has not passed, so no download is made.
				return null;
			}

		} catch (Exception e) {
			// A cache error only falls through to a fresh download.
			Log.debug(e);
		} finally {

			IoUtils.closeQuietly(diskCache);
		}
		return this.fetchBitmap(context, requestTime);
	}

	@Override
	public void releaseView(){
		this.imageView = null;
	}

	@Override
	public void showBitmap(Bitmap bitmap) {
		if (this.imageView != null) {
			// clear the previous image before setting the new one
			this.imageView.setImageDrawable(null);
			this.imageView.setImageBitmap(null);
			this.imageView.setImageBitmap(bitmap);
		}
		// With the view dropped, later calls show nothing, so each task fills its view at most
		// once.
		this.imageView = null;
	}

	@Override
	public boolean isCacheEnabled() {
		return cacheEnabled ;
	}

	@Override
	public void detachView() {
		this.imageView = null;
	}
}
