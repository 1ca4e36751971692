/*
 * AudioCacheMap calls this synchronously on every status set, even when the status is unchanged.
 */
package com.app.tonosparawhatsapp;

/**
 * Told when the status of a URL in the cache changes.
 */
public interface CacheListener {
	void onStatusChange(String fileUrl, DownloadStatus status);
}
