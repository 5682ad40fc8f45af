package com.alvilia.djdangdutremixofflineterupdateekstrabonus;

/**
 * Implemented by the owner of an AudioCacheMap; the map reports status changes through a
 * StatusListener.
 */
public interface AudioCacheListener {
    interface StatusListener {
        /**
         * Called outside the map's lock, on the thread that changed the status.
         */
        void onStatusChanged(String fileName, CacheItem.CacheStatus status);
    }
}
