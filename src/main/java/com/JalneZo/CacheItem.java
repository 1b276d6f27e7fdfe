/*
 * Serialized inside AudioCacheMap's cache file, so changing these fields changes the file's
 * format.
 */
package com.JalneZo;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the state of one audio URI in the cache.
 */
public class CacheItem implements Serializable {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    public int progress;
    /**
     * Empty until a file is assigned; AudioCacheMap skips the file delete for items whose path is
     * empty.
     */
    public String path = "";
    /** True while the item's file is in the cache. */
    public boolean saved;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
