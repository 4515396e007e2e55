/*
 * Saves the AudioCacheMap that AudioCacheService has registered under FILENAME into the
 * app-private file of the same name, on a worker thread. It reports SAVED or ERROR in a local
 * broadcast that carries FILENAME back. AudioCacheUpdater shares its startForeground helper, and
 * each service passes its own notification id.
 */
package com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to the app's private file of that name.
 * Started with startForegroundService, so it goes to the foreground as it starts.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Puts a service that was started with startForegroundService in the foreground. */
    static void startForeground(Service service, int id) {
        // The notification is posted on the audio_cache channel. The id keeps this service's
        // notification (1) apart from the updater's (2).
        service.startForeground(id,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier content, so after a successful write the file holds
        // exactly the map's current items.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            map.writeTo(out);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this, 1);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCache(fileName);

        // Stays ERROR when no map is registered under the name or when writing throws.
        String result = "ERROR";
        try {
            if (map != null) {
                AudioCacheSaver.write(this, fileName, map);
                result = "SAVED";
            }
        } catch (IOException | IllegalArgumentException e) {
        }

        Intent intentResult = new Intent("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast." + result);
        intentResult.addCategory(Intent.CATEGORY_DEFAULT);
        intentResult.putExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentResult);
    }
}
