/*
 * The stages of a playlist manager's LOAD, EXPAND and SAVE; stored by constant name, so renaming a
 * constant orphans stored values.
 */
package com.mivorio.dev706481.app753012;

/**
 * Where a playlist manager's last LOAD, EXPAND or SAVE stands; kept by name in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
