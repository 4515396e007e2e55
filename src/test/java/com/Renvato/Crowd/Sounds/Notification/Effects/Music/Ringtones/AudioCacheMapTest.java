/*
 * Checks AudioCacheMap on its own, without the service: LRU eviction with file deletion, a merge
 * that keeps existing items, and createPath numbering.
 */
package com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void evictionDropsTheLeastRecentlyUsedItemAndDeletesOnlyADownloadedFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each eviction as key, path and success.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + path + " " + success));
        File file = this.folder.newFile("a.mp3");
        map.setPath("a", file.getPath());
        map.setDownloaded("a", true);
        map.setStatus("b", CacheItem.Status.READY);
        map.getItem("a"); // "b" is now the least recently used

        // The order is b, a. Adding c makes three items, so b goes, and because b was never
        // downloaded the listener is not called.
        map.setStatus("c", CacheItem.Status.READY);
        assertFalse(map.contains("b"));
        assertTrue(deleted.isEmpty());

        // The order is a, c. Adding d evicts a, whose file is marked downloaded, so the file is
        // deleted and reported with success true.
        map.setStatus("d", CacheItem.Status.READY);
        assertFalse(map.contains("a"));
        assertEquals(List.of("a " + file.getPath() + " true"), deleted);
        assertFalse(file.exists());
    }

    @Test
    public void mergeAddsOnlyTheItemsThisMapLacks() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        AudioCacheMap other = new AudioCacheMap(10, null);
        map.setPath("shared", "/mine.mp3");
        other.setPath("shared", "/theirs.mp3");
        other.setOptionsAndStatus("new", 4, CacheItem.Status.ERROR);

        map.merge(other);

        // The shared key keeps this map's own path, not the one from other.
        assertEquals("/mine.mp3", map.getPath("shared"));
        assertEquals(4, map.getItem("new").getOptions());
        assertEquals(CacheItem.Status.ERROR, map.getItem("new").getStatus());
    }

    @Test
    public void createPathNamesNoExistingFile() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        String first = map.createPath("file:/sounds/bell.mp3");
        assertEquals("bell.mp3", new File(first).getName());

        // Creating the folder and the first file forces the next path to take the -1 suffix.
        new File(map.getFolder()).mkdirs();
        assertTrue(new File(first).createNewFile());
        assertEquals("bell-1.mp3", new File(map.createPath("file:/sounds/bell.mp3")).getName());
    }
}
