/*
 * Shared by every PlaylistJob; CANCELLED is the one state that moveTo never leaves.
 */
package com.app.tonosparawhatsapp;

/**
 * The states of a playlist job: the file store's and the expander's.
 */
public enum JobState {
    PENDING,
    RUNNING,
    DONE,
    FAILED,
    CANCELLED
}
