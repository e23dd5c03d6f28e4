/*
 * Stores, per url, the time until which a cached image stays valid, in a private SharedPreferences
 * file, and reads it back as a CacheEntry.
 */
package jp.ralravex.smaad.util.image.cache;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Closeable;

import jp.ralravex.smaad.util.image.cache.model.CacheEntry;

/**
 * Keeps each url's expire time in the app's shared preferences, so every instance sees the same entries.
 */
public class DiskCache implements Closeable {
	private final SharedPreferences preferences;

	public DiskCache(Context context) {
		// MODE_PRIVATE keeps the preferences file readable only by this app.
		this.preferences = context.getSharedPreferences("smaadimagecache", Context.MODE_PRIVATE);
	}

	public CacheEntry get(String url) {
		// A url that was never stored gives null, not an entry with time 0, so callers can tell
		// "absent" apart from "stored as 0".
		if (!this.preferences.contains(url)) {
			return null;
		}
		CacheEntry entry = new CacheEntry();
		entry.url = url;
		entry.expireTime = this.preferences.getLong(url, 0l);
		return entry;
	}

	public void put(CacheEntry entry) {
		// commit() writes synchronously on the calling thread, and putting the same url again
		// overwrites its time.
		this.preferences.edit().putLong(entry.url, entry.expireTime).commit();
	}

	@Override
	public void close() {
		//nothing to release: put() has already written the entry.
	}
}
