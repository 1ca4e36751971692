/*
 * Lists the states of a playlist's loading, expanding and saving steps, each with in-progress,
 * finished, error and cancelled forms, plus freshness outcomes.
 */
package com.app.tonosparawhatsapp;

/**
 * The status that a playlist manager stores and broadcasts after each step.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
