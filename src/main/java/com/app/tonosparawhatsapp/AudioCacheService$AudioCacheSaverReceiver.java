package com.app.tonosparawhatsapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheSaver results, and only the name in savingFileName counts. After success,
 * cancellation or error alike, a file queued by changeCacheFile is loaded next, so a switch does
 * not wait on a failed save.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.app.tonosparawhatsapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			String fileName = intent.getStringExtra("com.app.tonosparawhatsapp.extra.FILENAME");
			if (fileName != null && fileName.equals(service.savingFileName)) {
				service.broadcastSaved(fileName);
						
				service.saving = false;
				service.savingFileName = "";
				//--- hay que ver si hay un loadpending
				if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
					// loadCache clears pendingFileName when it starts a load. The reset after it
					// also covers a load that was skipped because that file was already loading.
					service.loadCache(service.pendingFileName);
					service.pendingFileName = "";
				}
			}
		}
		else if ("com.app.tonosparawhatsapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			String fileName = intent.getStringExtra("com.app.tonosparawhatsapp.extra.FILENAME");
			if (fileName != null && fileName.equals(service.savingFileName)) {
				service.broadcastCancelled(fileName);
						
				service.saving = false;
				service.savingFileName = "";
				//--- hay que ver si hay un loadpending
				if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
					service.loadCache(service.pendingFileName);
					service.pendingFileName = "";
				}
			}
		}
		else if ("com.app.tonosparawhatsapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			String fileName = intent.getStringExtra("com.app.tonosparawhatsapp.extra.FILENAME");
			if (fileName != null && fileName.equals(service.savingFileName)) {
				service.broadcastError();
						
				service.saving = false;
				service.savingFileName = "";
				//--- hay que ver si hay un loadpending
				if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
					service.loadCache(service.pendingFileName);
					service.pendingFileName = "";
				}
			}
		}
	}
}
