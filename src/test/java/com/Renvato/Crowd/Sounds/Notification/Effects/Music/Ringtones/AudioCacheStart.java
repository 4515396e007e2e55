/*
 * Runs AudioCacheService by hand for a list of URIs, one at a time, printing every broadcast
 * received for each URI before it moves to the next.
 */
package com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones;

import static com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.ServiceHost.P;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Paths;

/**
 * The start, left out of the plain test run: Robolectric hosts AudioCacheService, which is sent
 * DOWNLOAD for each URI in the system property uris (space separated), and each
 * AudioCache.broadcast.* that arrives is printed with its extras.
 * mvn -q test -Dtest=AudioCacheStart -Duris="file:/tmp/tone.mp3"
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheStart {

    @Test
    public void start() throws Exception {
        // The cache folder outlives the run, so that its files can be compared with the originals
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("target", "external-storage").toAbsolutePath());
        ServiceHost host = new ServiceHost();
        // A missing or empty uris property still yields one empty string, so one DOWNLOAD with an
        // empty FROM_URI is sent.
        for (String uri : System.getProperty("uris", "").trim().split("\\s+")) {
            host.send("AudioCache.action.DOWNLOAD", "FROM_URI", uri);
            // Waits for a final broadcast; earlier ones such as PROGRESS stay in received and are
            // printed too.
            host.await(() -> host.received.stream().anyMatch(intent -> intent.getAction().matches(".*\\.(DOWNLOADED|ALREADY_IN_CACHE|ERROR)")));

            for (Intent intent : host.received) {
                // Strips the prefix P from the action and from each extra key to shorten the
                // output.
                StringBuilder line = new StringBuilder(intent.getAction().substring(P.length()));
                for (String key : intent.getExtras().keySet())
                    line.append(' ').append(key.substring(P.length())).append('=').append(intent.getExtras().get(key));
                System.out.println(line);
            }
            // Cleared so that the next URI's wait and output see only that URI's own broadcasts.
            host.received.clear();
        }
    }
}
