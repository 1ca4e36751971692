package com.app.tonosparawhatsapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheLoader results to the service. A result for any name other than
 * loadingFileName is ignored, so a superseded load never replaces the cache.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.app.tonosparawhatsapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			String fileName = intent.getStringExtra("com.app.tonosparawhatsapp.extra.FILENAME");
			if (fileName != null && fileName.equals(service.loadingFileName)) {
				service.loadedFileName = fileName;
				// The loaded map replaces the whole cache. It gets its listener before LOADED is
				// broadcast.
				service.cache = (AudioCacheMap) intent.getParcelableExtra("com.app.tonosparawhatsapp.extra.AUDIO_CACHE");
				
				if (fileName.equals(service.pendingFileName)) {
					service.pendingFileName = "";
				}

				service.cache.setListener(new CacheMapListener(this));
				
				service.broadcastLoaded(fileName);
				
				service.loading = false;
				service.loadingFileName = "";
			}
		}
		else if ("com.app.tonosparawhatsapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			String fileName = intent.getStringExtra("com.app.tonosparawhatsapp.extra.FILENAME");
			if (fileName != null && fileName.equals(service.loadingFileName)) {
				service.broadcastCancelled(fileName);
						
				service.loading = false;
				service.loadingFileName = "";
			}
		}
		else if ("com.app.tonosparawhatsapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			String fileName = intent.getStringExtra("com.app.tonosparawhatsapp.extra.FILENAME");
			if (fileName != null && fileName.equals(service.loadingFileName)) {
				service.broadcastError();
						
				service.loading = false;
				service.loadingFileName = "";
			}
		}
	}
}
