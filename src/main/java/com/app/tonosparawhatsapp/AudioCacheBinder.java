/*
 * Wraps one AudioCacheService instance so that a client bound to the service gets that same object
 * back through getService.
 */
package com.app.tonosparawhatsapp;

import android.os.Binder;

/**
 * Hands a bound client the service, whose CacheStore methods answer for the cache.
 */
public class AudioCacheBinder extends Binder {
	private final AudioCacheService service;

	public AudioCacheBinder(AudioCacheService service) {
		this.service = service;
	}

	public AudioCacheService getService() {
		return service;
	}
}
