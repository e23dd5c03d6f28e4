/*
 * Fetches a url over HTTP with a given user agent and reports the result through DownloadCallback.
 * Each run makes one request. A non-200 status or an IOException goes to onFailure. On success,
 * the callback gets a DownloadResult holding the body stream and the expiry times read from the
 * Expires and Cache-Control headers.
 */
package jp.ralravex.smaad.util.download;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ralravex.smaad.util.download.model.DownloadResult;

/**
 * Downloads the url on the calling thread and hands the response to the callback.
 */
public class ImageDownloader implements Runnable {
	/**
	 * Finds the first max-age number anywhere in Cache-Control, ignoring case; for example,
	 * "public, max-age=2" yields 2.
	 */
	private final static Pattern MAX_AGE = Pattern.compile("max-age=(\\d+)", Pattern.CASE_INSENSITIVE);
	private final String url;
	private final String userAgent;
	private final DownloadCallback callback;

	public ImageDownloader(String url, String userAgent, DownloadCallback callback) {
		this.url = url;
		this.userAgent = userAgent;
		this.callback = callback;
	}

	@Override
	public void run() {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(this.url).openConnection();
			connection.setRequestProperty("User-Agent", this.userAgent);
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				// Any status other than 200, other 2xx codes included, becomes an IOException
				// naming the status and url.
				this.callback.onFailure(new IOException("HTTP " + status + ": " + this.url));
				return;
			}
			DownloadResult result = new DownloadResult();
			result.stream = connection.getInputStream();
			// getExpiration gives 0 when there is no Expires header.
			result.expireTime = connection.getExpiration();
			// A missing header becomes the text "null", which the pattern never matches, so
			// cacheExpireTime stays 0.
			Matcher maxAge = MAX_AGE.matcher(String.valueOf(connection.getHeaderField("Cache-Control")));
			if (maxAge.find()) {
				// For example, max-age=2 read at time T gives T + 2000.
				result.cacheExpireTime = System.currentTimeMillis() + Long.parseLong(maxAge.group(1)) * 1000;
			}
			// The callback must finish reading the stream before it returns, because the finally
			// block disconnects right after.
			this.callback.onSuccess(result);
		} catch (IOException e) {
			// MalformedURLException is an IOException, so a bad url also ends up here.
			this.callback.onFailure(e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
