/*
 * Marks one key as downloaded, with its PATH, in the cache file named by AUDIO_CACHE_FILENAME,
 * then writes that file back, on a worker thread in the foreground. When a map is registered under
 * that name it is edited in place, so the running service sees the change; otherwise the work is
 * done on a private copy read from the file or started empty. Intents with another action are
 * ignored and send no broadcast.
 */
package com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file AUDIO_CACHE_FILENAME, which need not be the
 * service's current one. Started with startForegroundService, so it goes to the foreground as it
 * starts. Each broadcast carries the start intent's extras back.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Id 2 keeps this notification apart from the saver's.
        AudioCacheSaver.startForeground(this, 2);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;

        String fileName = intent.getStringExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");

        String result = "SAVED";
        try {
            // The map registered under that name, else the one in its file, else a new one
            AudioCacheMap map = AudioCacheService.findCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // Only a missing file starts an empty map; a malformed one ends in ERROR.
                    map = new AudioCacheMap(AudioCacheService.cacheCapacity(), null);
                }
            }

            map.setPath(key, intent.getStringExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.PATH"));
            map.setDownloaded(key, true);
            // Writes even a map that was just created, so the file then exists and holds this one
            // item.
            AudioCacheSaver.write(this, fileName, map);
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }

        Intent intentResult = new Intent("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast." + result);
        intentResult.addCategory(Intent.CATEGORY_DEFAULT);
        // All start extras come back, KEY and PATH included, so a receiver can tell which download
        // was recorded.
        intentResult.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentResult);
    }
}
