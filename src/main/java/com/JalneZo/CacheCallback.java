/*
 * AudioCacheMap calls StatusListener whenever an item's status actually changes.
 */
package com.JalneZo;

/**
 * Callbacks of the audio cache.
 */
public interface CacheCallback {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
