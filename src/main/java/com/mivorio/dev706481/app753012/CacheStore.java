/*
 * Declares a store of cache items addressed by string key. Each item has a status, a progress
 * value, a path, a URL, a label, and settable string and flag values. The store has a single
 * listener slot, which is told the key and the new status.
 */
package com.mivorio.dev706481.app753012;

public interface CacheStore {

    interface CacheStoreListener {
        void onStatusChanged(String key, CacheItem.CacheStatus cacheStatus);
    }

    CacheItem getItem(String key);

    String getName();

    void setListener(CacheStoreListener cacheStoreListener);

    void setProgress(String key, int progress);

    /**
     * Sets progress and status in one call rather than through setProgress and setStatus.
     */
    void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus cacheStatus);

    void setStatus(String key, CacheItem.CacheStatus cacheStatus);

    void setValue(String key, String value);

    void setFlag(String key, boolean value);

    boolean contains(String key);

    boolean isCached(String key);

    CacheItem.CacheStatus getStatus(String key);

    String getPath(String key);

    String getUrl(String key);

    String getLabel(String key);
}
