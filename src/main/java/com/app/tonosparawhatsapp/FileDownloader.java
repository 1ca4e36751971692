/*
 * Downloads one URL per queued intent to a target file, with cancellation, content-type filtering
 * and status broadcasts. Download intents run one at a time on the worker thread. CANCEL intents
 * are caught in onStartCommand on the main thread and recorded in a concurrent set, which the
 * worker checks after each buffer it reads. The CANCEL intent is also queued, but does nothing
 * when its turn comes. Every broadcast carries FROM_URI and the DEFAULT category.
 */
package com.app.tonosparawhatsapp;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH on the worker thread and reports it by broadcast: DOWNLOADING,
 * then DOWNLOADED, ERROR or CANCELLED. The file is written beside TO_PATH and moved there whole,
 * so a partial file never stands at TO_PATH.
 */
public class FileDownloader extends IntentService {
	private static final String PREFIX = "com.app.tonosparawhatsapp.FileDownloader.";
	private static final String EXTRA = "com.app.tonosparawhatsapp.extra.";

	/**
	 * URLs whose CANCEL arrived, taken on the main thread while the worker downloads.
	 */
	private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
			// Recorded before the intent is queued, so a download that is already running can see
			// it. A URL that is only queued is cancelled when it starts.
			cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcast(String what, String fromUri, String extra, String value) {
		Intent intent = new Intent(PREFIX + "broadcast." + what);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FROM_URI", fromUri);
		if (extra != null) {
			intent.putExtra(EXTRA + extra, value);
		}
		sendBroadcast(intent);
	}

	private void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
		Intent intent = new Intent(PREFIX + "broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FROM_URI", fromUri);
		intent.putExtra(EXTRA + "TO_PATH", toPath);
		intent.putExtra(EXTRA + "AUTOPLAY", autoPlay);
		sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || (PREFIX + "action.CANCEL").equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		boolean autoPlay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
		File target = new File(toPath);

		// Without OVERWRITE, an existing file is reported as DOWNLOADED at once, with no
		// DOWNLOADING broadcast and no network use.
		if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
			broadcastDownloaded(fromUri, toPath, autoPlay);
			return;
		}

		broadcast("DOWNLOADING", fromUri, "TO_PATH", toPath);
		// For example, TO_PATH /x/tono.mp3 is written as /x/tono.mp3.part; FileOutputStream
		// truncates any earlier part file.
		File part = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			// Optional; when it is absent, the connection's default Accept header is used.
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Any status of 400 or more ends as ERROR. For example, a 404 gives an ERROR_MESSAGE
			// of "java.io.IOException: HTTP 404 Not Found".
			if (code >= 400) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(
					EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null
					&& unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
				throw new IOException("Unacceptable content type " + type);
			}

			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
					// Checked after every read, so a cancel takes effect within one 8192-byte
					// buffer, or once a blocked read returns.
					if (cancelled.contains(fromUri)) {
						break;
					}
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}

			// Checked again because the loop can also end at end of stream just after a cancel
			// arrives; either way a cancelled URL never gets DOWNLOADED.
			if (cancelled.contains(fromUri)) {
				part.delete();
				broadcast("CANCELLED", fromUri, null, null);
			} else if (part.renameTo(target)) {
				broadcastDownloaded(fromUri, toPath, autoPlay);
			} else {
				// A failed rename is thrown so that the catch below deletes the part file and
				// reports ERROR.
				throw new IOException("Could not move the download to " + toPath);
			}
		} catch (IOException e) {
			part.delete();
			broadcast("ERROR", fromUri, "ERROR_MESSAGE", e.toString());
		} finally {
			// Always cleared, so one CANCEL stops at most one download. A CANCEL that arrives when
			// the URL is not downloading stays in the set and stops the next download of that URL
			// at its first buffer.
			cancelled.remove(fromUri);
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
