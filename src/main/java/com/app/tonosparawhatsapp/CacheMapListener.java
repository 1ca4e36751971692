/*
 * Adapts a loader receiver into a listener by passing the receiver's service field to the
 * ServiceCacheListener constructor.
 */
package com.app.tonosparawhatsapp;

/**
 * The listener of a map that the loader receiver put in place: it reaches the service through
 * that receiver.
 */
public class CacheMapListener extends ServiceCacheListener {
	public CacheMapListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
		super(receiver.service);
	}
}
