/*
 * Checks saving and loading of cache files through a running AudioCacheService. The cases are a
 * round trip into a fresh service, errors for missing or malformed files, a load waiting for a
 * save of the same name, merging and then deleting an old file, and a download that finishes after
 * a switch being recorded in the file it began under.
 */
package com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones;

import static com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.ServiceHost.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ServiceHost host;

    @Before
    public void setUp() {
        this.host = new ServiceHost();
    }

    /**
     * Starts SAVE_CACHE and waits for SAVED naming the same file.
     */
    private void save(String fileName) throws Exception {
        this.host.send("AudioCache.action.SAVE_CACHE", "FILENAME", fileName);
        assertEquals(fileName, this.host.await("SAVED").getStringExtra(P + "extra.FILENAME"));
    }

    @Test
    public void saveWritesTheItemsAndALoadOnAFreshServiceBringsThemBack() throws Exception {
        this.host.service.setItemOptionsAndStatus("u", 7, CacheItem.Status.CANCELLED);
        save("saved");
        this.host.controller.destroy();
        // Clearing the registered map forces the fresh service to read the file instead of reusing
        // the live map.
        AudioCacheService.registerCache("saved", null); // as in a new process

        ServiceHost fresh = new ServiceHost();
        fresh.send("AudioCache.action.LOAD_CACHE", "FILENAME", "saved");

        assertEquals("saved", fresh.await("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertEquals("saved", fresh.service.currentFileName);
        assertEquals(7, fresh.service.getItem("u").getOptions());
        assertEquals(CacheItem.Status.CANCELLED, fresh.service.getItem("u").getStatus());
    }

    @Test
    public void loadingAMissingOrMalformedFileIsAnError() throws Exception {
        this.host.send("AudioCache.action.LOAD_CACHE", "FILENAME", "missing");
        this.host.await("ERROR");

        try (OutputStream out = this.host.application.openFileOutput("malformed", Context.MODE_PRIVATE)) {
            // One field instead of five, so readFrom throws IOException.
            out.write("no tabs here\n".getBytes());
        }
        this.host.send("AudioCache.action.LOAD_CACHE", "FILENAME", "malformed");
        this.host.await("ERROR");
        // A failed load leaves the current file name unchanged, here still empty.
        assertEquals("", this.host.service.currentFileName);
    }

    @Test
    public void aLoadOfTheFileBeingSavedWaitsForTheSave() throws Exception {
        this.host.service.setItemStatus("u", CacheItem.Status.QUEUED);
        this.host.send("AudioCache.action.SAVE_CACHE", "FILENAME", "busy");
        this.host.send("AudioCache.action.LOAD_CACHE", "FILENAME", "busy");

        // Only the saver has been started: the load for busy is held back until the save finishes,
        // so the load reads what the save wrote.
        List<Intent> started = shadowOf(this.host.application).getAllStartedServices();
        assertEquals(1, started.size());
        assertEquals(AudioCacheSaver.class.getName(), started.get(0).getComponent().getClassName());

        this.host.await("SAVED");
        this.host.await("LOADED");
        assertEquals("busy", this.host.service.currentFileName);
    }

    @Test
    public void mergingAnOldFileAddsItsItemsAndDeletesIt() throws Exception {
        this.host.service.setItemStatus("old item", CacheItem.Status.DOWNLOADED);
        save("old");
        this.host.service.switchCache("new", false);
        this.host.await("ERROR"); // "new" has no file yet
        this.host.service.setItemStatus("new item", CacheItem.Status.QUEUED);

        // Two loader starts with MERGE_AND_DELETE: one for the saved old file and one for a name
        // that never had a file.
        Intent merge = new Intent(this.host.application, AudioCacheLoader.class)
                .putExtra(P + "extra.MERGE_AND_DELETE", true);
        this.host.application.startService(new Intent(merge).putExtra(P + "extra.FILENAME", "old"));
        this.host.application.startService(new Intent(merge).putExtra(P + "extra.FILENAME", "gone"));

        assertEquals("old", this.host.await("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(this.host.service.containsItem("old item"));
        assertTrue(this.host.service.containsItem("new item"));
        File oldFile = this.host.application.getFileStreamPath("old");
        // The old file is expected to be deleted after its items are merged, and then recorded as
        // not found.
        this.host.await(() -> !oldFile.exists());
        assertTrue(AudioCacheService.wasNotFound(this.host.application, "old"));
        // gone is expected to end up recorded as not found too.
        this.host.await(() -> AudioCacheService.wasNotFound(this.host.application, "gone"));
    }

    @Test
    public void aDownloadEndingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        File tone = this.folder.newFile("tone.mp3");
        Files.write(tone.toPath(), new byte[] {1, 2, 3});
        String uri = tone.toURI().toString();
        this.host.service.switchCache("first", false);
        this.host.await("ERROR"); // "first" has no file yet

        this.host.send("AudioCache.action.DOWNLOAD", "FROM_URI", uri);
        // Switches files before waiting for DOWNLOADED.
        this.host.service.switchCache("second", false);
        this.host.await("DOWNLOADED");
        // Once the work is done the service is expected to have left the foreground.
        assertTrue(shadowOf(this.host.service).isForegroundStopped());

        // Loading first back shows that the updater wrote the download into first's file, not into
        // second's.
        this.host.send("AudioCache.action.LOAD_CACHE", "FILENAME", "first");
        this.host.await("LOADED");
        assertTrue(this.host.service.isItemDownloaded(uri));
    }
}
