/*
 * Registered with CacheSession.addListener and told an entry's URI together with the status it now
 * has.
 */
package com.mivorio.dev706481.app753012;

public interface CacheListener {
    void onItemChanged(String from, CacheItem.CacheStatus status);
}
