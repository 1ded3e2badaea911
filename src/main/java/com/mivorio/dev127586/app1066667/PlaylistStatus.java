/*
 * Fourteen constants grouped by step (loading, expanding, saving), each step with its in-progress,
 * done, error and cancelled outcomes.
 */
package com.mivorio.dev127586.app1066667;

/**
 * Where a playlist manager's last load, expansion or save got to. Stored and broadcast by name.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
