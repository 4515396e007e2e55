/*
 * Reports whether external storage, where AudioCacheMap keeps downloaded files, is mounted
 * writable; a read-only mount reports false.
 */
package com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Environment;

final class StorageHelper {

    private StorageHelper() {
    }

    /**
     * External storage, where the audio cache folder lives, is mounted for reading and writing.
     */
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
