/*
 * Turns a delete result into cache updates and broadcasts on the service for one URL.
 */
package com.app.tonosparawhatsapp;

/**
 * Takes FileDeleteTask's result for one cached audio file.
 */
public class FileDeleteCallback {
	private final AudioCacheService service;
	private final String fileUrl;
	private final String path;

	public FileDeleteCallback(AudioCacheService service, String fileUrl, String path) {
		this.service = service;
		this.fileUrl = fileUrl;
		this.path = path;
	}

	void onDeleted() {
		// The downloaded flag is cleared before the status is set to READY, and only then is the
		// deletion broadcast with the path.
		service.setDownloaded(fileUrl, false);
		service.setStatus(fileUrl, DownloadStatus.READY);
		service.broadcastDeleted(fileUrl, path);
	}

	void onFailed(String message) {
		service.broadcastError(fileUrl, message);
	}
}
