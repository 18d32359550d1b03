/*
 * A mutable record of one cache entry, read and written through CacheSession; empty() gives the
 * defaults: status NONE, not cached, an empty path and position 0.
 */
package com.mivorio.dev706481.app753012;

/**
 * One entry of the cache index: its status, whether its file is in the cache, the file's path and
 * the stored play position.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STOPPED, PLAYING, STREAMING, PAUSED
    }

    public CacheStatus status = CacheStatus.NONE;
    public boolean cached;
    public String path = "";
    public int position;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
