/*
 * Holds one item's mutable state, which AudioCacheMap changes in place under its own lock. A new
 * item has an empty path, options 0 and status READY, and is not downloaded.
 */
package com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones;

/**
 * One cached audio item, keyed by the URI it is downloaded from.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    final String key;
    String path = "";
    int options;
    Status status = Status.READY;
    boolean downloaded;

    CacheItem(String key) {
        this.key = key;
    }

    static CacheItem empty() {
        return new CacheItem("");
    }

    public String getKey() {
        return this.key;
    }

    public String getPath() {
        return this.path;
    }

    public int getOptions() {
        return this.options;
    }

    public Status getStatus() {
        return this.status;
    }

    public boolean isDownloaded() {
        return this.downloaded;
    }
}
