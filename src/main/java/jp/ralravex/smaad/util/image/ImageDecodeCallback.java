/*
 * Receives a finished image download, decides from its expiry times whether to decode it, and
 * decodes it into a low-memory RGB_565 bitmap, downscaling when the owning task sets both size
 * limits. The bitmap goes back through the one-slot bitmapHolder array shared with
 * ImageLoadTask.fetchBitmap. Any failure, early return or exception leaves that slot null. The
 * callback also writes the owner's expireTime and may store it in the DiskCache, where a later
 * loadBitmap checks it before downloading again.
 */
package jp.ralravex.smaad.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

import jp.ralravex.smaad.util.FileUtils;
import jp.ralravex.smaad.util.LoadTimer;
import jp.ralravex.smaad.util.Log;
import jp.ralravex.smaad.util.StringUtils;
import jp.ralravex.smaad.util.download.DownloadCallback;
import jp.ralravex.smaad.util.download.model.DownloadResult;
import jp.ralravex.smaad.util.image.cache.DiskCache;
import jp.ralravex.smaad.util.image.cache.model.CacheEntry;
import jp.ralravex.smaad.util.io.stream.IoUtils;

class ImageDecodeCallback  implements DownloadCallback {

	final ImageLoadTask owner;
	final Bitmap[] bitmapHolder;
	final LoadTimer timer;
	final Context context;
	/**
	 * Zero turns off every expiry check below; getBitmap passes zero, and loadBitmap passes its
	 * caller's time.
	 */
	final long requestTime;

	ImageDecodeCallback(ImageLoadTask imageLoadTask, long requestTime, Context context, LoadTimer timer, Bitmap[] bitmapHolder) {
		this.owner = imageLoadTask;
		this.requestTime = requestTime ;
		this.context = context ;
		this.timer = timer ;
		this.bitmapHolder = bitmapHolder ;
	}

	@Override
	public void onFailure(Exception e) {
		this.bitmapHolder[0] = null;
	}

	@Override
	public void onSuccess(DownloadResult result) {
		// Prefer the download's expireTime, falling back to cacheExpireTime when it is zero or
		// negative.
		this.owner.expireTime = result.expireTime;
		if(this.owner.expireTime <= 0){
			this.owner.expireTime = result.cacheExpireTime;
		}
		
		//Check or update the expire time.
		try {
			if( this.requestTime > 0 ){
				if( result.expireTime > 0 ){
					if(this.owner.expireTime > this.requestTime){
						//show the image with long cache.
					} else {
						//Do not show the image who's expireTime is past.
						Log.debug("image is not expired.");
						// Returning before decoding leaves the holder null, so the caller gets no
						// bitmap.
						return ;
					}
				} else if(result.cacheExpireTime > 0){
					//store the expire time in the disk cache.
					DiskCache diskCache = null ;
					try {
						// Recording the URL with its expiry lets loadBitmap skip the download
						// until that time passes; cache errors are only logged.
						diskCache = new DiskCache(context);
						
						CacheEntry entry = new CacheEntry();
						entry.url = this.owner.url;
						entry.expireTime = this.owner.expireTime;
						diskCache.put(entry);
						
					} catch(Exception e){
						Log.debug(e);							
					} finally {
						IoUtils.closeQuietly(diskCache);
					}

				}
				Log.debug("image is expired.");
			} 
		} catch(Exception e){
			Log.error(e);
		}
		
		File tempFile = null;
		try {
			timer.mark("getImage");
			timer.start();
			
			Bitmap bitmap = null;
			/* if image is too big, resize it */
			if (this.owner.maxWidth > 0 && this.owner.maxHeight > 0) {
				File tempDir = FileUtils.getDirectory(context, "smaadimagetemp");
				// The hash of the URL plus the current time makes the file name, so two loads of
				// the same URL are less likely to share a file.
				tempFile = new File(tempDir, StringUtils.hash(this.owner.url) + "_"
						+ System.currentTimeMillis());
				FileUtils.writeToFile(tempFile, new BufferedInputStream(result.stream));
				// Copying the stream to a file lets the size be read first and the data be read
				// again for decoding.
				Point size = ImageUtils.getImageSize(tempFile);

				// An image that already fits both limits is decoded at full size.
				if (size.x <= this.owner.maxWidth && size.y <= this.owner.maxHeight) {
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inPurgeable = true;
					opt.inPreferredConfig = Bitmap.Config.RGB_565;
					FileInputStream in = new FileInputStream(tempFile);
					try {
						bitmap = BitmapFactory.decodeStream(new BufferedInputStream(in), null, opt);
					} finally {
						IoUtils.closeQuietly(in);
					}
				} else {
					// The larger ratio decides the sample size, e.g. 1000x600 into 300x300 gives
					// scaleX 3.33 and scaleY 2.0, so inSampleSize becomes ceil(3.33) = 4, and the
					// bitmap comes out 250x150.
					float scaleX = 1.0f * size.x / this.owner.maxWidth;
					float scaleY = 1.0f * size.y / this.owner.maxHeight;
					float scale = scaleX > scaleY ? scaleX : scaleY;
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inPurgeable = true;
					opt.inPreferredConfig = Bitmap.Config.RGB_565;
					opt.inSampleSize = (int) Math.ceil(scale);
					bitmap = BitmapFactory. decodeFile(tempFile.getAbsolutePath(),opt);
				}

			} else {
				BitmapFactory.Options option = new BitmapFactory.Options();
				option.inPurgeable = true;
				option.inPreferredConfig = Bitmap.Config.RGB_565;
				bitmap = BitmapFactory.decodeStream(
						new BufferedInputStream(result.stream),
						null, option);
			}
			
			timer.mark("parseImage");
			timer.stop();
			// Only reached when decoding ran without an exception.
			this.bitmapHolder[0] = bitmap;

		} catch (Exception e) {
			Log.error(e);
		} finally {
			if (tempFile != null) {
				// The temp file is removed on success and on failure alike.
				tempFile.delete();
			}
		}

	
	}
}
