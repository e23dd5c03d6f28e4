/*
 * Carries a successful response body together with the two expiry times read from its headers.
 */
package jp.ralravex.smaad.util.download.model;

import java.io.InputStream;

public class DownloadResult {
	/**
	 * The open response body; it is usable only while the downloader's onSuccess runs.
	 */
	public InputStream stream;
	/**
	 * The Expires header in milliseconds since the epoch, 0 when there is none.
	 */
	public long expireTime = 0l;
	/**
	 * Now plus the Cache-Control max-age in milliseconds, 0 when there is none.
	 */
	public long cacheExpireTime = 0l;
}
