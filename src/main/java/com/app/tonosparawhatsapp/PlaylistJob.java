/*
 * Base for PlaylistExpander and PlaylistFileStore; state is volatile, so a read on another thread
 * sees the latest move.
 */
package com.app.tonosparawhatsapp;

/**
 * Holds the state of a job that a manager's worker thread runs and its main thread may cancel.
 */
abstract class PlaylistJob {
    volatile JobState state = JobState.PENDING;

    boolean isPending() {
        return state == JobState.PENDING;
    }

    boolean isRunning() {
        return state == JobState.RUNNING;
    }

    boolean isCancelled() {
        return state == JobState.CANCELLED;
    }

    /**
     * Moves the job on unless it was cancelled meanwhile.
     */
    synchronized void moveTo(JobState next) {
        // Cancellation is sticky: after cancel, moveTo(DONE) leaves the state CANCELLED.
        if (state != JobState.CANCELLED) {
            state = next;
        }
    }
}
