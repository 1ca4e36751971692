/*
 * Keeps an in-memory record for each URL, in the order the URLs were added, and can be sent
 * between components as a Parcel. Setters create a URL's record on demand through item(). Getters
 * fall back to a fresh default record, so reading never adds an entry. Only status setters notify
 * the listener; changes to progress, file path and the downloaded flag pass silently. The listener
 * is not written to the Parcel, so a copy rebuilt from one arrives without a listener.
 */
package com.app.tonosparawhatsapp;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The CacheStore that holds the items by file URL. It travels to AudioCacheSaver and back from
 * AudioCacheLoader as a Parcelable; its files hold the items map. A setter on a URL that the map
 * doesn't hold adds the item.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Package-private so AudioCacheLoader and AudioCacheSaver can serialize the map directly.
	 * LinkedHashMap keeps URLs in the order they were first set, and writeToParcel preserves that
	 * order.
	 */
	final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private CacheListener listener;

	/**
	 * Get-or-create: an unknown URL gets a default record stored under it, so any setter adds the
	 * URL on first use.
	 */
	private CacheItem item(String fileUrl) {
		CacheItem item = items.get(fileUrl);
		if (item == null) {
			item = new CacheItem();
			items.put(fileUrl, item);
		}
		return item;
	}

	private void statusChanged(String fileUrl, DownloadStatus status) {
		if (listener != null) {
			listener.onStatusChange(fileUrl, status);
		}
	}

	@Override
	public CacheItem getItem(String fileUrl) {
		CacheItem item = items.get(fileUrl);
		// A new default is made on each call, so changing the returned object for an absent URL
		// changes nothing in the map.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirPath() {
		// Rebuilt on each call from the external storage root. For example, a root of
		// /storage/emulated/0 gives
		// /storage/emulated/0/Android/data/com.app.tonosparawhatsapp/cache/audio.
		return Environment.getExternalStorageDirectory()
				+ "/Android/data/com.app.tonosparawhatsapp/cache/audio";
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(String fileUrl, int progress) {
		item(fileUrl).progress = progress;
	}

	@Override
	public void setProgressStatus(String fileUrl, int progress, DownloadStatus status) {
		CacheItem item = item(fileUrl);
		item.progress = progress;
		item.status = status;
		statusChanged(fileUrl, status);
	}

	@Override
	public void setStatus(String fileUrl, DownloadStatus status) {
		item(fileUrl).status = status;
		statusChanged(fileUrl, status);
	}

	@Override
	public void setFilePath(String fileUrl, String filePath) {
		item(fileUrl).filePath = filePath;
	}

	@Override
	public void setDownloaded(String fileUrl, boolean downloaded) {
		item(fileUrl).downloaded = downloaded;
	}

	@Override
	public boolean isCached(String fileUrl) {
		return getItem(fileUrl).downloaded;
	}

	@Override
	public DownloadStatus getStatus(String fileUrl) {
		return getItem(fileUrl).status;
	}

	@Override
	public String getFilePath(String fileUrl) {
		return getItem(fileUrl).filePath;
	}

	@Override
	public String createFilePath(String fileUrl) {
		return getCacheDirPath() + "/" + getFileName(fileUrl);
	}

	@Override
	public String getFileName(String fileUrl) {
		return Uri.parse(fileUrl).getLastPathSegment();
	}

	@Override
	public boolean containsItem(String fileUrl) {
		return items.containsKey(fileUrl);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The count goes first, then five values per entry; createFromParcel must read them in
		// exactly this order.
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			// Written by enum name, so the reading side's DownloadStatus.valueOf needs the same
			// constant names.
			dest.writeString(item.status.name());
			dest.writeInt(item.progress);
			dest.writeString(item.filePath);
			dest.writeInt(item.downloaded ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR =
			new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			// Uses item(), so entries come back in parcel order; a key that appears twice merges
			// into one record.
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = map.item(in.readString());
				item.status = DownloadStatus.valueOf(in.readString());
				item.progress = in.readInt();
				item.filePath = in.readString();
				item.downloaded = in.readInt() != 0;
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
