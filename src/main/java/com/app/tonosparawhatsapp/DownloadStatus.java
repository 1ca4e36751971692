/*
 * Status values stored per URL; they are parceled by name, so the constants must keep their names.
 */
package com.app.tonosparawhatsapp;

/**
 * Where an audio file stands in the cache.
 */
public enum DownloadStatus {
	NONE,
	QUEUED,
	DOWNLOADING,
	DOWNLOADED,
	READY,
	CANCELLED,
	ERROR
}
