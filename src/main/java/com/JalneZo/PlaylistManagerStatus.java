/*
 * Grouped by step: UNKNOWN first, then the loading, expanding and saving outcomes, each group led
 * by its in-progress value.
 */
package com.JalneZo;

/**
 * The status of the PlaylistManager's last step.
 */
public enum PlaylistManagerStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
