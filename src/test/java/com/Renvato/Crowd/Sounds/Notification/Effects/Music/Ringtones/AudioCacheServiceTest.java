/*
 * Drives a running AudioCacheService, hosted by ServiceHost, through local broadcasts, start
 * intents and a bound client. It checks the notification channel, the service's response to the
 * worker services' broadcasts, status changes with their listener and broadcast, and eviction of a
 * downloaded item once the capacity is passed.
 */
package com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones;

import static com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.ServiceHost.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ServiceHost host;

    @Before
    public void setUp() {
        this.host = new ServiceHost();
    }

    /**
     * Sends a broadcast as one of the worker services would, with P plus action as its action, one
     * named extra and the MERGE_AND_DELETE flag.
     */
    private void broadcast(String action, String extra, String value, boolean merge) {
        LocalBroadcastManager.getInstance(this.host.application).sendBroadcast(new Intent(P + action)
                .putExtra(P + "extra." + extra, value).putExtra(P + "extra.MERGE_AND_DELETE", merge));
    }

    @Test
    public void startCreatesTheChannelAndRegistersTheReceivers() throws Exception {
        NotificationManager manager = (NotificationManager) this.host.application.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = manager.getNotificationChannel("audio_cache");
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());

        // Creates u so that the downloader's ERROR has an item to mark.
        this.host.service.setItemStatus("u", CacheItem.Status.QUEUED);
        broadcast("FileDownloader.broadcast.ERROR", "FROM_URI", "u", false);
        // A FILE_NOT_FOUND with merge set is expected to make the service record lost as not
        // found.
        broadcast("AudioCacheLoader.broadcast.FILE_NOT_FOUND", "FILENAME", "lost", true);
        // The updater's SAVED for key k is expected to turn into DOWNLOADED with FROM_URI k.
        broadcast("AudioCacheUpdater.broadcast.SAVED", "KEY", "k", false);

        assertEquals("", this.host.await("ERROR").getStringExtra(P + "extra.FILE"));
        assertEquals(CacheItem.Status.ERROR, this.host.service.getItem("u").getStatus());
        assertTrue(AudioCacheService.wasNotFound(this.host.application, "lost"));
        assertEquals("k", this.host.await("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void setItemSetsTheNamedStatusAndReportsIt() throws Exception {
        List<String> heard = new ArrayList<>();
        this.host.service.setStatusListener((fileName, status) -> heard.add(fileName + " " + status));

        this.host.send("AudioCache.action.SET_ITEM", "FROM_URI", "u", "STATUS", "DOWNLOADING");
        // Without a STATUS extra, SET_ITEM is expected to leave v uncreated and to report nothing.
        this.host.send("AudioCache.action.SET_ITEM", "FROM_URI", "v");

        assertEquals(CacheItem.Status.DOWNLOADING, this.host.service.getItem("u").getStatus());
        assertEquals(List.of("u DOWNLOADING"), heard);
        Intent change = this.host.await("STATUS_CHANGE");
        assertEquals("u", change.getStringExtra(P + "extra.FILE"));
        assertEquals("DOWNLOADING", change.getStringExtra(P + "extra.STATUS"));
        assertFalse(this.host.service.containsItem("v"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aBoundClientWorksOnTheRunningServicesItems() {
        // onBind returns a ServiceBinder whose service is the running instance itself.
        AudioCacheService service = ((ServiceBinder<AudioCacheService>) this.host.service.onBind(new Intent())).getService();
        assertSame(this.host.service, service);

        service.setItemOptionsAndStatus("u", 3, CacheItem.Status.CANCELLED);
        service.setItemDownloaded("u", true);

        CacheItem item = service.getItem("u");
        assertEquals(3, item.getOptions());
        assertEquals(CacheItem.Status.CANCELLED, item.getStatus());
        assertTrue(service.isItemDownloaded("u"));
        // An unknown key yields the detached empty item, keyed by the empty string.
        assertEquals("", service.getItem("unknown").getKey());
    }

    @Test
    public void theLeastRecentlyUsedItemBeyondTheCapacityIsDeleted() throws Exception {
        File tone = this.folder.newFile("tone.mp3");
        Files.write(tone.toPath(), new byte[] {1, 2, 3});
        String uri = tone.toURI().toString();
        // A file: URI lets the real download path run without a network.
        this.host.send("AudioCache.action.DOWNLOAD", "FROM_URI", uri);
        String path = this.host.await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");

        // Adding cacheCapacity new items makes one more than the capacity, and the downloaded
        // item, unused since, is the least recently used.
        for (int i = 0; i < AudioCacheService.cacheCapacity(); i++)
            this.host.service.setItemStatus("item" + i, CacheItem.Status.READY);

        // The DELETED broadcast carries the evicted item's key as FROM_URI and its file as
        // TO_PATH.
        Intent deleted = this.host.await("DELETED");
        assertEquals(uri, deleted.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, deleted.getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(this.host.service.containsItem(uri));
    }
}
