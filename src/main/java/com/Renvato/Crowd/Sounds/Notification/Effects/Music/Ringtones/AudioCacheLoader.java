/*
 * Loads a saved cache file into a fresh AudioCacheMap on the IntentService worker thread,
 * registers it with AudioCacheService under the file's name, and reports the result as a local
 * broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR. With MERGE_AND_DELETE set, a
 * file that AudioCacheService already records as not found is answered at once, without being
 * opened.
 */
package com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new map and registers it under that name.
 * Each broadcast carries FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * The map gets the service's capacity and no delete listener. A file holding more items than
     * the capacity keeps only the last ones read, and an evicted downloaded item's file is still
     * deleted, just not reported. A missing file throws FileNotFoundException, and a malformed one
     * throws IOException or IllegalArgumentException.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.cacheCapacity(), null);
        try (InputStream in = context.openFileInput(fileName)) {
            map.readFrom(in);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);

        String result;
        if (merge && AudioCacheService.wasNotFound(this, fileName)) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerCache(fileName, AudioCacheLoader.read(this, fileName));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }

        Intent intentResult = new Intent("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast." + result);
        intentResult.addCategory(Intent.CATEGORY_DEFAULT);
        intentResult.putExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);
        intentResult.putExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentResult);
    }
}
