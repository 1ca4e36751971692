/*
 * Contract for per-URL download records, implemented by AudioCacheMap. Each setter writes one
 * field of a URL's record and each getter reads one. The path helpers work out where a URL's file
 * is stored inside the cache folder.
 */
package com.app.tonosparawhatsapp;

/**
 * The audio cache: the items kept by file URL and the folder their files go in.
 */
public interface CacheStore {
	CacheItem getItem(String fileUrl);

	/**
	 * The path of the folder that the audio files are downloaded to.
	 */
	String getCacheDirPath();

	void setListener(CacheListener listener);

	void setProgress(String fileUrl, int progress);

	void setProgressStatus(String fileUrl, int progress, DownloadStatus status);

	void setStatus(String fileUrl, DownloadStatus status);

	void setFilePath(String fileUrl, String filePath);

	void setDownloaded(String fileUrl, boolean downloaded);

	boolean isCached(String fileUrl);

	DownloadStatus getStatus(String fileUrl);

	String getFilePath(String fileUrl);

	String createFilePath(String fileUrl);

	String getFileName(String fileUrl);

	boolean containsItem(String fileUrl);
}
