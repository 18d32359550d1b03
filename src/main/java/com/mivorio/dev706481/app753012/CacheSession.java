/*
 * Each entry can be read or written field by field (status, cached flag, path, position) or read
 * whole through getItem, while putItem sets position and status in one call.
 */
package com.mivorio.dev706481.app753012;

/**
 * The offline cache index: each lookup and update names an entry by the URI it is downloaded from.
 * The listener receives that URI with the entry's new status.
 */
public interface CacheSession {

    boolean hasItem(String from);

    /** Whether the entry is marked as having its file in the cache (set by {@link #putBoolean}). */
    boolean isCached(String from);

    /**
     * Returns the entry's CacheStatus.
     */
    CacheItem.CacheStatus getItemType(String from);

    /** The entry's local file path. */
    String getString(String from);

    /** The entry's URI. */
    String getUri(String from);

    /** The path in the cache folder a download of the URI goes to. */
    String getCachePath(String from);

    CacheItem getItem(String from);

    /** The cache folder. */
    String getCacheFolder();

    void putInt(String from, int position);

    /**
     * Sets both the play position and the status, where putInt and putItemType each set only one
     * of them.
     */
    void putItem(String from, int position, CacheItem.CacheStatus status);

    void putItemType(String from, CacheItem.CacheStatus status);

    void putString(String from, String path);

    void putBoolean(String from, boolean cached);

    void addListener(CacheListener listener);
}
