package com.app.tonosparawhatsapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns FileDownloader broadcasts into cache status changes and AudioCache broadcasts. URLs the
 * cache does not contain are ignored. onDestroy unregisters this receiver before setting cache to
 * null.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		//fromUri , toPath
		if ("com.app.tonosparawhatsapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			String fileUrl = intent.getStringExtra("com.app.tonosparawhatsapp.extra.FROM_URI");
			if (fileUrl != null && fileUrl.length() > 0 && service.cache.containsItem(fileUrl)) {
				String path = intent.getStringExtra("com.app.tonosparawhatsapp.extra.TO_PATH");
				service.cache.setStatus(fileUrl, DownloadStatus.DOWNLOADING);
				service.broadcastDownloading(fileUrl, path);
			}

		}
				
		if ("com.app.tonosparawhatsapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			String fileUrl = intent.getStringExtra("com.app.tonosparawhatsapp.extra.FROM_URI");
			if (fileUrl != null && fileUrl.length() > 0 && service.cache.containsItem(fileUrl)) {
				String path = intent.getStringExtra("com.app.tonosparawhatsapp.extra.TO_PATH");
				service.cache.setDownloaded(fileUrl, true);
				// DOWNLOADED is set here. READY comes from downloadAudio when an existing file is
				// reused, or from the delete path.
				service.cache.setStatus(fileUrl, DownloadStatus.DOWNLOADED);
				boolean autoplay = intent.getBooleanExtra("com.app.tonosparawhatsapp.extra.AUTOPLAY",
						false);
				service.broadcastDownloaded(fileUrl, path, autoplay);
			}
		}
		else if ("com.app.tonosparawhatsapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String fileUrl = intent.getStringExtra("com.app.tonosparawhatsapp.extra.FROM_URI");
			if (fileUrl != null && fileUrl.length() > 0 && service.cache.containsItem(fileUrl)) {
				// A cancellation only updates the status. No AudioCache broadcast is sent for it.
				service.cache.setStatus(fileUrl, DownloadStatus.CANCELLED);
			}
		}
		else if ("com.app.tonosparawhatsapp.FileDownloader.broadcast.ERROR".equals(action)) {
			String fileUrl = intent.getStringExtra("com.app.tonosparawhatsapp.extra.FROM_URI");
			if (fileUrl != null && fileUrl.length() > 0 && service.cache.containsItem(fileUrl)) {
				service.cache.setStatus(fileUrl, DownloadStatus.ERROR);
				String s = intent.getStringExtra("com.app.tonosparawhatsapp.extra.ERROR_MESSAGE");
				if (s != null && s.length() > 0) {
					service.broadcastFileError(s);
				}
				else {
					service.broadcastError();
				}
			}
		}
	}
}
