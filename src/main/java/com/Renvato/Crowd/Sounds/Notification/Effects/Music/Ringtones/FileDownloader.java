/*
 * Downloads the resource at FROM_URI through a URLConnection into the file TO_PATH, on the
 * IntentService worker thread. It reports by local broadcast: DOWNLOADING once the response type
 * is accepted, PROGRESS after each chunk, then DOWNLOADED or ERROR. Each broadcast copies every
 * start extra before adding its own, so receivers can match it to the request by FROM_URI or
 * TO_PATH.
 */
package com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into the file TO_PATH on a worker thread. Every broadcast carries the start
 * intent's extras back.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    private void broadcast(Intent start, String action, Intent extras) {
        Intent intent = new Intent("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast." + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Start extras go in first, so an added extra with the same key overrides them.
        intent.putExtras(start);
        if (extras != null)
            intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH"));
        String accept = intent.getStringExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES");

        try {
            URLConnection connection = new URL(fromUri).openConnection();
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            connection.connect();

            // A content type such as "text/html; charset=utf-8" is compared without its parameters
            String type = connection.getContentType();
            // Example: "text/HTML; charset=utf-8" becomes "text/html" before the lookup, so the
            // list must hold lowercase types.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
                throw new IOException("Unacceptable content type " + type + " at " + fromUri);

            // Sent before any byte is read, so a rejected type never produces DOWNLOADING.
            broadcast(intent, "DOWNLOADING", null);

            // This is -1 when the server sends no length, and PROGRESS then carries -1 as
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            // FileOutputStream truncates any existing file at TO_PATH.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                // read returns -1 only at the end of the stream, and every chunk read sends one
                // PROGRESS.
                for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
                    out.write(buffer, 0, read);
                    progressBytes += read;

                    Intent progress = new Intent();
                    progress.putExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", progressBytes);
                    progress.putExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", totalBytes);
                    broadcast(intent, "PROGRESS", progress);
                }
            }

            broadcast(intent, "DOWNLOADED", null);
        } catch (IOException e) {
            // Removes the partial or truncated file before ERROR is reported.
            file.delete();

            Intent error = new Intent();
            // e.toString() gives the exception class and its message.
            error.putExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", e.toString());
            broadcast(intent, "ERROR", error);
        }
    }
}
