/*
 * A mutable, serializable download record. AudioCacheMap edits its package-private fields
 * directly, and its defaults describe a URL the cache has never seen.
 */
package com.app.tonosparawhatsapp;

import java.io.Serializable;

/**
 * One audio file of the cache: its status, download progress, file path and whether it is
 * downloaded.
 */
public class CacheItem implements Serializable {
	DownloadStatus status = DownloadStatus.NONE;
	int progress;
	String filePath = "";
	boolean downloaded;

	/**
	 * The item of a URL that the cache does not hold.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
