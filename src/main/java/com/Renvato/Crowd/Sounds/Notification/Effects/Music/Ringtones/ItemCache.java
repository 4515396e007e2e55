/*
 * Lets one listener hear each status change of a cache's items, identified by the item's key.
 */
package com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones;

/**
 * A cache of items whose status changes are reported to one listener.
 */
public interface ItemCache {

    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    void setStatusListener(StatusListener listener);
}
