/*
 * Fixed switches: both methods always return true, so every check of them passes.
 */
package com.mivorio.dev706481.app753012;

public final class CacheSettings {

    /** Downloads are kept in the cache (and may be deleted from it). */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Queued entries are downloaded by the screens' cache tasks. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
