/*
 * Forwards every download status change for a file URL to the service it was built with, which
 * broadcasts it.
 */
package com.app.tonosparawhatsapp;

/**
 * Turns the cache's status changes into AudioCacheService status broadcasts.
 */
public class ServiceCacheListener implements CacheListener {
	final AudioCacheService service;

	public ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChange(String fileUrl, DownloadStatus status) {
		service.broadcastStatusChange(fileUrl, status);
	}
}
