/*
 * An Android service that keeps a map of audio URLs to cache entries, forwards the CacheStore
 * interface to it, and drives helper services that download files and save or load the map to a
 * named file. Commands arrive as actions in onStartCommand. The helpers answer with broadcasts
 * caught by three nested receivers, which are registered in onCreate and unregistered in
 * onDestroy; the receivers update entry status and rebroadcast under AudioCache actions. The four
 * file-name fields form a small state machine: switching cache file saves the current file first
 * and loads the pending one only after the saver replies. onDestroy saves the loaded file, then
 * drops the map, after which the forwarding methods return their fallback values.
 */
package com.app.tonosparawhatsapp;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
	/**
	 * Replaced as a whole when a load completes and set to null in onDestroy, so every use is
	 * null-checked; saveCache casts it to AudioCacheMap to put it in an extra.
	 */
	CacheStore cache = new AudioCacheMap();
	/**
	 * Only stored here; the map's own listener is set separately in onCreate and on load.
	 */
	CacheListener listener;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Set when a helper service is started and cleared by the matching receiver; the two in-flight
	 * names match replies and drop repeated requests.
	 */
	boolean loading;
	boolean saving;
	String loadingFileName;
	String savingFileName;
	/**
	 * Empty until the first successful load, so changeCacheFile loads directly instead of saving
	 * first.
	 */
	String loadedFileName = "";
	/**
	 * Names the file to load once the save of the current file is answered; an empty string means
	 * nothing is waiting.
	 */
	String pendingFileName = "";
	
    private final Handler handler = new Handler();
    
    /**
     * Each CacheStore method below forwards to the map; once onDestroy has nulled it they return
     * an empty item, an empty string, false or NONE.
     */
    @Override
	public CacheItem getItem(String fileUrl) {
    	if (cache != null) {
    		return cache.getItem(fileUrl);
    	}
    	return CacheItem.empty();
	}

	@Override
	public String getCacheDirPath() {
    	if (cache != null) {
    		return cache.getCacheDirPath();
    	}
		return "";
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;		
	}

	@Override
	public void setProgress(String fileUrl, int progress) {
    	if (cache != null) {
    		cache.setProgress(fileUrl, progress);
    	}
	}

	@Override
	public void setProgressStatus(String fileUrl, int progress,
			DownloadStatus status) {
    	if (cache != null) {
    		cache.setProgressStatus(fileUrl, progress, status);
    	}
	}

	@Override
	public void setStatus(String fileUrl, DownloadStatus status) {
    	if (cache != null) {
    		cache.setStatus(fileUrl, status);
    	}
	}

	@Override
	public void setFilePath(String fileUrl, String filePath) {
    	if (cache != null) {
    		cache.setFilePath(fileUrl, filePath);
    	}
	}

	@Override
	public void setDownloaded(String fileUrl, boolean downloaded) {
    	if (cache != null) {
    		cache.setDownloaded(fileUrl, downloaded);
    	}
	}

	
	@Override
	public boolean isCached(String fileUrl) {
		if (cache != null) {
			return cache.isCached(fileUrl);
		}
		return false;
	}

	@Override
	public DownloadStatus getStatus(String fileUrl) {
		if (cache != null) {
			return cache.getStatus(fileUrl);			
		}
		return DownloadStatus.NONE;
	}

	@Override
	public String getFilePath(String fileUrl) {
		if (cache != null) {
			return cache.getFilePath(fileUrl);
		}
		return "";
	}

	@Override
	public String createFilePath(String fileUrl) {
		if (cache != null) {
			return cache.createFilePath(fileUrl);			
		}
		return "";
	}

	@Override
	public String getFileName(String fileUrl) {
		if (cache != null) {
			return cache.getFileName(fileUrl);			
		}
		return "";
	}

	@Override
	public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is made for each bind.
        return new AudioCacheBinder(this);
	}

	/**
	 * Ignores empty names and a null map, and passes the whole map to AudioCacheSaver as a
	 * parcelable extra.
	 */
	private void saveCache(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (cache != null) {
				// Calling saveCache("a.dat") twice before any reply starts one saver only; the
				// reply resets savingFileName to "" so a later save goes through.
				if (fileName.equals(savingFileName) == false) {
					Intent intent = new Intent(this, AudioCacheSaver.class);
					intent.putExtra("com.app.tonosparawhatsapp.extra.AUDIO_CACHE", (AudioCacheMap)cache);
					intent.putExtra("com.app.tonosparawhatsapp.extra.FILENAME", fileName);
					saving = true;
					savingFileName = fileName;
					startService(intent);
				}
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each action below is matched by exact string; an unknown action does nothing.
		String action = intent.getAction();
		if (action.equals("com.app.tonosparawhatsapp.AudioCache.action.START")) {
			//no hace ná, pos mira tú
		} else if (action.equals("com.app.tonosparawhatsapp.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.app.tonosparawhatsapp.extra.FILENAME");
			// A missing or empty name falls back to the default cache file, the same one
			// LOAD_CACHE uses.
			if (fileName == null || fileName.length() == 0) {
				fileName = "com.app.tonosparawhatsapp_cache.dat";
			}
			saveCache(fileName);
		} else if (action.equals("com.app.tonosparawhatsapp.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.app.tonosparawhatsapp.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				fileName = "com.app.tonosparawhatsapp_cache.dat";
			}
			loadCache(fileName);
		} else if (action.equals("com.app.tonosparawhatsapp.AudioCache.action.SET_ITEM")) {
			//no hace nada
			
		} else if (action.equals("com.app.tonosparawhatsapp.AudioCache.action.DOWNLOAD")) {
			String downloadUrl = intent.getStringExtra("com.app.tonosparawhatsapp.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.app.tonosparawhatsapp.extra.OVERWRITE",
					false);
			boolean autoPlay = intent.getBooleanExtra("com.app.tonosparawhatsapp.extra.AUTOPLAY",
					false);

			// OVERWRITE and AUTOPLAY default to false when the extras are absent.
			downloadAudio(downloadUrl, overwrite, autoPlay);

		} else if (action.equals("com.app.tonosparawhatsapp.AudioCache.action.DELETE")) {
			String downloadUrl = intent.getStringExtra("com.app.tonosparawhatsapp.extra.FROM_URI");

			deleteAudio(downloadUrl);
		}

		// If the system kills the process, the service is not restarted until a new start request
		// arrives.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	@Override
	public void onCreate() {
		// A null map or the shared EMPTY instance is replaced, so the receivers below always have
		// a map to write into.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}

		cache.setListener(new ServiceCacheListener(this));

		// Each receiver is registered once, guarded by its null field. CATEGORY_DEFAULT is listed
		// so broadcasts carrying that category match, since every category on an intent must
		// appear in the filter.
		if (downloaderReceiver == null) {

			final IntentFilter filter = new IntentFilter(
					"com.app.tonosparawhatsapp.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.app.tonosparawhatsapp.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.app.tonosparawhatsapp.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.app.tonosparawhatsapp.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver(this);
			registerLocalReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.app.tonosparawhatsapp.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.app.tonosparawhatsapp.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.app.tonosparawhatsapp.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver(this);
			registerLocalReceiver(saverReceiver, filter);
			// The save state is reset with registration, so no reply is expected yet.
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.app.tonosparawhatsapp.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.app.tonosparawhatsapp.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.app.tonosparawhatsapp.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver(this);
			registerLocalReceiver(loaderReceiver, filter);
			loading = false;
			loadingFileName = "";
		}
	}

	private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// RECEIVER_NOT_EXPORTED only exists from Android 13 and keeps broadcasts from other apps
		// out of these receivers; older versions use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			super.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			super.registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered before the final save, so that save's reply never reaches
		// this instance.
		if (downloaderReceiver != null) {
			super.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			super.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			// Clearing savingFileName here keeps the final save from being dropped as a repeat of
			// a save still in flight.
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			super.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		//-- last of all
		saveCache(loadedFileName);
		if (cache != null) {
			cache.setListener(null);
		}
		cache = null;
	}

	/**
	 * These helpers send implicit broadcasts with an action, CATEGORY_DEFAULT and the relevant
	 * extras.
	 */
	final void broadcastDownloading(final String fromUri, final String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.app.tonosparawhatsapp.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.app.tonosparawhatsapp.extra.FROM_URI", fromUri);
		intent.putExtra("com.app.tonosparawhatsapp.extra.TO_PATH", toPath);

		super.sendBroadcast(intent);
	}

	final void broadcastDownloaded(final String fromUri, final String toPath,
			boolean autoPlay) {
		Intent intent = new Intent();
		intent.setAction("com.app.tonosparawhatsapp.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.app.tonosparawhatsapp.extra.FROM_URI", fromUri);
		intent.putExtra("com.app.tonosparawhatsapp.extra.TO_PATH", toPath);
		intent.putExtra("com.app.tonosparawhatsapp.extra.AUTOPLAY", autoPlay);


		super.sendBroadcast(intent);
	}

	final void broadcastStatusChange(final String fileUrl,
			final DownloadStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.app.tonosparawhatsapp.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as the enum name, so a receiver can turn it back with
		// DownloadStatus.valueOf.
		intent.putExtra("com.app.tonosparawhatsapp.extra.STATUS", status.name());
		intent.putExtra("com.app.tonosparawhatsapp.extra.FILE", fileUrl);

		super.sendBroadcast(intent);
	}

	final void broadcastError(final String fileUrl, final String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.app.tonosparawhatsapp.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.app.tonosparawhatsapp.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.app.tonosparawhatsapp.extra.FILE", fileUrl);

		super.sendBroadcast(intent);
	}

	/**
	 * Sent with an empty FILE extra and no message when no file can be named.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.app.tonosparawhatsapp.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.app.tonosparawhatsapp.extra.FILE", "");

		super.sendBroadcast(intent);
	}

	/**
	 * Returns true when the file is already present or a download was started; returns false when
	 * the map is null, the URL is empty or there is no network.
	 */
	public boolean downloadAudio(final String fileUrl, final boolean overwrite,
			final boolean autoPlay) {
		boolean hasNetwork = false;

		if (cache != null) {
			if (fileUrl != null && fileUrl.length() > 0) {
				// A map entry alone is not enough: if its file is missing from disk, the code
				// falls through and downloads again when connected.
				if (overwrite == false && cache.isCached(fileUrl)) {
					String outPath = cache.getFilePath(fileUrl);
					
					if (new File(outPath).exists()) {
						// The entry is reset to READY and listeners learn through ALREADY_IN_CACHE
						// that no download happens.
						cache.setStatus(fileUrl, DownloadStatus.READY); //downloaded apparently
						
						//ya está
						Intent intent = new Intent();
						intent.setAction("com.app.tonosparawhatsapp.AudioCache.broadcast.ALREADY_IN_CACHE");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.app.tonosparawhatsapp.extra.FROM_URI", fileUrl);
						intent.putExtra("com.app.tonosparawhatsapp.extra.TO_PATH", outPath);
						intent.putExtra("com.app.tonosparawhatsapp.extra.AUTOPLAY", autoPlay);
			
						super.sendBroadcast(intent);
						return true;
					}
				}

				if (NetworkUtils.isConnected()) {
					hasNetwork = true;

					// QUEUED is set before the downloader starts; FileDownloaderReceiver later
					// moves it to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
					cache.setStatus(fileUrl, DownloadStatus.QUEUED);
					// ensure dir exists
					File dirs = new File(cache.getCacheDirPath());
					// Creates the cache directory and any parents; the result is not checked.
					dirs.mkdirs();

					// The path is stored in the map first and then read back for TO_PATH, so the
					// map and the downloader agree on the target.
					String outPath = cache.createFilePath(fileUrl);
					cache.setFilePath(fileUrl, outPath);

					Intent intent = new Intent(this, FileDownloader.class);

					intent.putExtra("com.app.tonosparawhatsapp.extra.FROM_URI", fileUrl);
					intent.putExtra("com.app.tonosparawhatsapp.extra.TO_PATH",
							cache.getFilePath(fileUrl));
					intent.putExtra("com.app.tonosparawhatsapp.extra.ACCEPT_HEADER",
							"audio/*");
					intent.putExtra(
							"com.app.tonosparawhatsapp.extra.AUTOPLAY",
							autoPlay);
					intent.putExtra(
							"com.app.tonosparawhatsapp.extra.OVERWRITE",
							false);
					// text/html is passed as a MIME type the downloader is told not to accept.
					ArrayList<String> unacceptables = new ArrayList<String>();
					unacceptables.add("text/html");
					intent.putStringArrayListExtra(
							"com.app.tonosparawhatsapp.extra.UNACCEPTABLE_MIME_TYPES",
							unacceptables

					);

					startService(intent);

				}
			}
			
		}

		return hasNetwork;
	}

	/**
	 * A cancel request goes to FileDownloader only when the entry's status is DOWNLOADING; entries
	 * in any other status, QUEUED included, are left alone.
	 */
	public void cancelDownload(String fileUrl) {
		if (cache != null) {
			if (fileUrl != null && fileUrl.length() > 0) {
				if (cache != null) {
					DownloadStatus status = cache.getStatus(fileUrl);
					if (status != DownloadStatus.QUEUED && status == DownloadStatus.DOWNLOADING) {
						Intent intent = new Intent(
								"com.app.tonosparawhatsapp.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
						intent.putExtra("com.app.tonosparawhatsapp.extra.FROM_URI", fileUrl);

						startService(intent);
					}
				}
			}
		}
	}

	/**
	 * Returns true only when the map exists, the URL is non-empty, the network is connected and
	 * the entry is cached, even if its stored path is empty.
	 */
	public boolean deleteAudio(final String fileUrl) {
		boolean hasNetwork = false;
		if (cache != null) {
			if (fileUrl != null && fileUrl.length() > 0) {
				if (NetworkUtils.isConnected()) {
					if (cache.isCached(fileUrl)) {
						hasNetwork = true;
						String downloadedFilePath = cache.getFilePath(fileUrl);
						if (downloadedFilePath != null
								&& downloadedFilePath.length() > 0) {
							File file = new File(downloadedFilePath);
							if (file.exists()) {

								// An existing file is deleted in the background, and
								// FileDeleteCallback receives the URL and path for the follow-up.
								new FileDeleteTask(
										new FileDeleteCallback(this, fileUrl,
												downloadedFilePath)).execute(new String[]{downloadedFilePath});

							} else {
								// A file already missing from disk is marked not downloaded and
								// READY at once, with no broadcast.
								cache.setDownloaded(fileUrl, false);
								cache.setStatus(fileUrl, DownloadStatus.READY);								
							}
						}
					}					
				}
			}
		}

		return hasNetwork;
	}

	
	void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.app.tonosparawhatsapp.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.app.tonosparawhatsapp.extra.FILENAME", fileName);

		super.sendBroadcast(intent);
	}
	
	void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.app.tonosparawhatsapp.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.app.tonosparawhatsapp.extra.FILENAME", fileName);

		super.sendBroadcast(intent);
	}

	void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.app.tonosparawhatsapp.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.app.tonosparawhatsapp.extra.FILENAME", fileName);

		super.sendBroadcast(intent);
	}

	
	void broadcastFileError(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.app.tonosparawhatsapp.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.app.tonosparawhatsapp.extra.FILE", fileName);

		super.sendBroadcast(intent);
	}

	
	/**
	 * With nothing loaded yet, the file is loaded directly. With a different file loaded, say
	 * "a.dat" loaded and "b.dat" requested, "b.dat" becomes pending, "a.dat" is saved, and the
	 * saver's reply triggers the load of "b.dat". Requesting the loaded file only clears any
	 * pending name.
	 */
	public void changeCacheFile(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (loadedFileName == null || loadedFileName.length() == 0) {
				loadCache(fileName);
			}
			else if (fileName.equals(loadedFileName) == false) {					
				pendingFileName = fileName;
				saveCache(loadedFileName);
			}
			else {
				pendingFileName = "";
			}
		}
	}
	
	@Override
	public final boolean containsItem(String fileUrl) {
		return cache != null ? cache.containsItem(fileUrl) : false;
	}


	void broadcastDeleted(String fileUrl, String downloadedFilePath) {
		Intent intent = new Intent();
		intent.setAction("com.app.tonosparawhatsapp.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.app.tonosparawhatsapp.extra.FROM_URI", fileUrl);
		intent.putExtra("com.app.tonosparawhatsapp.extra.TO_PATH", downloadedFilePath);

		super.sendBroadcast(intent);		
	}
	
	/**
	 * Repeats for the name already loading are dropped. An in-progress save is not waited for
	 * here; the map is replaced only when LOADED arrives.
	 */
	void loadCache(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (cache != null) {
				if (fileName.equals(loadingFileName) == false) {
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.app.tonosparawhatsapp.extra.FILENAME", fileName);
					loading = true;
					loadingFileName = fileName;
	
					startService(intent);
					
					// Once its load has started, the file no longer needs to wait as pending.
					if (fileName.equals(pendingFileName)) {
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Turns FileDownloader broadcasts into status changes and AudioCache broadcasts. URLs missing
	 * from the map are ignored, so replies for entries lost in a reload change nothing.
	 */
	static final class FileDownloaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		FileDownloaderReceiver(AudioCacheService service) {
			super();
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// The first test is a separate if, but an intent has one action, so at most one branch
			// runs.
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
					// DOWNLOADED sets both the downloaded flag and the status, then rebroadcasts
					// with the AUTOPLAY value the downloader returns.
					service.cache.setDownloaded(fileUrl, true);
					service.cache.setStatus(fileUrl, DownloadStatus.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.app.tonosparawhatsapp.extra.AUTOPLAY",
							false);
					service.broadcastDownloaded(fileUrl, path, autoplay);
				}
			}
			else if ("com.app.tonosparawhatsapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fileUrl = intent.getStringExtra("com.app.tonosparawhatsapp.extra.FROM_URI");
				if (fileUrl != null && fileUrl.length() > 0 && service.cache.containsItem(fileUrl)) {
					// A cancelled download only updates the status; nothing is rebroadcast.
					service.cache.setStatus(fileUrl, DownloadStatus.CANCELLED);
				}
			}
			else if ("com.app.tonosparawhatsapp.FileDownloader.broadcast.ERROR".equals(action)) {
				String fileUrl = intent.getStringExtra("com.app.tonosparawhatsapp.extra.FROM_URI");
				if (fileUrl != null && fileUrl.length() > 0 && service.cache.containsItem(fileUrl)) {
					service.cache.setStatus(fileUrl, DownloadStatus.ERROR);
					// A non-empty message is passed to broadcastFileError; otherwise the generic
					// error without a file is sent.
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

	/**
	 * Replies are matched against savingFileName and stale names are ignored. SAVED, CANCELLED and
	 * ERROR all clear the save state and start any pending load, so a failed save does not block
	 * the switch.
	 */
	static final class AudioCacheSaverReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		AudioCacheSaverReceiver(AudioCacheService service) {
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

	/**
	 * Replies are matched against loadingFileName. Only LOADED changes the map and loadedFileName;
	 * CANCELLED and ERROR keep the previous map and only clear the load state.
	 */
	static final class AudioCacheLoaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		AudioCacheLoaderReceiver(AudioCacheService service) {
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
					// The service's reference moves to the map parcelled by the loader, and the
					// previous map is no longer held here.
					service.cache = (AudioCacheMap) intent.getParcelableExtra("com.app.tonosparawhatsapp.extra.AUDIO_CACHE");
				
					if (fileName.equals(service.pendingFileName)) {
						service.pendingFileName = "";
					}

					// The new map needs its own listener because the listener set in onCreate
					// belonged to the replaced map.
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
}
