/*
 * Deletes files on the AsyncTask worker thread, then reports the result on the UI thread through
 * FileDeleteCallback.
 */
package com.app.tonosparawhatsapp;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the paths it is given off the UI thread and tells the callback how it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, String> {
	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	/**
	 * Returns null when every path is gone, else the message of the first failure.
	 */
	@Override
	protected String doInBackground(String... paths) {
		for (String path : paths) {
			File file = new File(path);
			// A path that does not exist counts as deleted. The loop stops at the first file that
			// refuses deletion, leaving later paths untouched. With no paths the result is null,
			// which means success.
			if (file.exists() && !file.delete()) {
				return "Could not delete " + path;
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(String error) {
		if (error == null) {
			callback.onDeleted();
		} else {
			callback.onFailed(error);
		}
	}
}
