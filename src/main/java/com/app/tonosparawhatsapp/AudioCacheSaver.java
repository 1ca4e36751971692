/*
 * Saves an AudioCacheMap received by intent. It writes only the map's items with Java
 * serialization, in the form AudioCacheLoader reads back, and announces the result by broadcast.
 */
package com.app.tonosparawhatsapp;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AUDIO_CACHE map to the FILENAME file in the app's files folder, then broadcasts
 * SAVED, or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String fileName = intent.getStringExtra("com.app.tonosparawhatsapp.extra.FILENAME");
		AudioCacheMap cache = (AudioCacheMap) intent.getParcelableExtra(
				"com.app.tonosparawhatsapp.extra.AUDIO_CACHE");
		String result = "SAVED";
		try {
			ObjectOutputStream out = new ObjectOutputStream(openFileOutput(fileName, MODE_PRIVATE));
			try {
				// The items map is written, not the AudioCacheMap, so the listener is never stored
				// in the file.
				out.writeObject(cache.items);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// Only an IOException turns the result into ERROR; the broadcast action is the prefix
			// plus this word.
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.app.tonosparawhatsapp.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.app.tonosparawhatsapp.extra.FILENAME", fileName);
		sendBroadcast(broadcast);
	}
}
