/*
 * Runs on the IntentService worker thread, one request at a time: it reads a Java-serialized map
 * from the named private file into a fresh AudioCacheMap and reports the outcome by broadcast.
 */
package com.app.tonosparawhatsapp;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.util.Map;

/**
 * Reads the FILENAME file of the app's files folder and broadcasts LOADED with the map in
 * AUDIO_CACHE and FILENAME. A file that doesn't exist yet loads as an empty map, so the default
 * file works on a first run; a file that can't be read broadcasts ERROR with FILENAME.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String fileName = intent.getStringExtra("com.app.tonosparawhatsapp.extra.FILENAME");
		Intent broadcast = new Intent("com.app.tonosparawhatsapp.AudioCacheLoader.broadcast.LOADED");
		try {
			AudioCacheMap cache = new AudioCacheMap();
			try {
				ObjectInputStream in = new ObjectInputStream(openFileInput(fileName));
				try {
					// Only the cast to Map is checked at run time; a file holding some other
					// object throws ClassCastException, which the outer catch turns into ERROR.
					cache.items.putAll((Map<String, CacheItem>) in.readObject());
				} finally {
					in.close();
				}
			} catch (FileNotFoundException e) {
				// Nothing saved yet: the cache starts empty.
			}
			broadcast.putExtra("com.app.tonosparawhatsapp.extra.AUDIO_CACHE", cache);
		} catch (Exception e) {
			// Any failure other than a missing file, such as a corrupt or truncated stream,
			// changes the action here, and no AUDIO_CACHE extra is set.
			broadcast.setAction("com.app.tonosparawhatsapp.AudioCacheLoader.broadcast.ERROR");
		}
		// Every category on an intent must appear in a receiver's filter, so receivers must list
		// this category as well as the action.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.app.tonosparawhatsapp.extra.FILENAME", fileName);
		sendBroadcast(broadcast);
	}
}
