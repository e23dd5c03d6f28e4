/*
 * Pairs a url with the moment its cached image expires; DiskCache reads and writes it.
 */
package jp.ralravex.smaad.util.image.cache.model;

public class CacheEntry {
	public String url;
	/**
	 * Milliseconds since the epoch.
	 */
	public long expireTime = 0l;
}
