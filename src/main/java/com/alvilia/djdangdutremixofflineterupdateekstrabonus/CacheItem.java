package com.alvilia.djdangdutremixofflineterupdateekstrabonus;

/**
 * One audio URL's entry in an AudioCacheMap: where its file goes, how big it is, how far its
 * download got and whether the file is downloaded.
 */
public class CacheItem {
    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * Paths start empty rather than null.
     */
    public String filePath = "";
    public String tempPath = "";
    public int size;
    public CacheStatus status = CacheStatus.READY;
    public boolean downloaded;

    /**
     * The item handed out for a URL the map does not hold.
     */
    public static CacheItem createEmpty() {
        // A new object each call, so a caller may change the one it gets without affecting any
        // other caller.
        return new CacheItem();
    }
}
