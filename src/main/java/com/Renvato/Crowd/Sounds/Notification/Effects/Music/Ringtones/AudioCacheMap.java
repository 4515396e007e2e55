/*
 * Holds cache items in access order, bounded by a capacity fixed at construction. Every read or
 * write through item or getItem counts as a use, and adding an item past the capacity evicts the
 * least recently used one, deleting its downloaded file and telling the delete listener. Setters
 * create items as needed, while getters of an absent key return a detached empty item instead. The
 * saver, loader and updater move maps through private files in the text form that writeTo writes
 * and readFrom parses.
 */
package com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached items by key, least recently used first. Beyond its capacity the least recently used
 * item is dropped and its downloaded file deleted. The saver reads a map on its own thread while
 * the service changes it, so every access is synchronized.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        /** path is the file that was, or could not be, deleted. */
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * With capacity 0 every put is evicted at once, so this map never holds an item.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    ItemCache.StatusListener statusListener;
    DeleteListener deleteListener;

    /**
     * Access-ordered: get and put move an entry to the end, while containsKey does not, so
     * contains can test for a key without refreshing it.
     */
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put of a new key. Example with capacity 2: after a, then b, then
                // a get of a, the order is b, a; putting c makes the size 3, so b is dropped.
                if (size() <= capacity)
                    return false;

                CacheItem item = eldest.getValue();
                if (item.downloaded) {
                    File file = new File(item.path);
                    // A file that is already gone counts as deleted.
                    boolean success = file.delete() || !file.exists();
                    if (AudioCacheMap.this.deleteListener != null)
                        AudioCacheMap.this.deleteListener.onDeleted(item.key, item.path, success);
                }
                return true;
            }
        };
    }

    /** The item under key, created on first set. */
    private CacheItem item(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            // This put may evict the eldest entry but never the new one, which is now the most
            // recent.
            this.items.put(key, item);
        }
        return item;
    }

    synchronized boolean contains(String key) {
        return this.items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        // The empty item is a new detached object, so changes made to it never reach the map.
        return item != null ? item : CacheItem.empty();
    }

    synchronized String getPath(String key) {
        return getItem(key).path;
    }

    synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    synchronized String getFileName(String key) {
        return new File(getPath(key)).getName();
    }

    synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    synchronized void setOptions(String key, int options) {
        item(key).options = options;
    }

    synchronized void setStatus(String key, CacheItem.Status status) {
        setOptionsAndStatus(key, item(key).options, status);
    }

    synchronized void setOptionsAndStatus(String key, int options, CacheItem.Status status) {
        CacheItem item = item(key);
        item.options = options;
        item.status = status;

        // The listener is called while this map's lock is held, and on every set, even when the
        // status is unchanged.
        if (this.statusListener != null)
            this.statusListener.onStatusChanged(key, status);
    }

    /** The cache folder on external storage. */
    String getFolder() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /** A new path in the cache folder, named after the URI's last segment, naming no existing file. */
    String createPath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null || name.isEmpty())
            name = "audio";

        int dot = name.lastIndexOf('.');
        // A dot at index 0, as in a hidden-file name, is not taken as an extension: base stays the
        // whole name and extension stays empty.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";

        File file = new File(getFolder(), name);
        // Example: with bell.mp3 and bell-1.mp3 present, the result is bell-2.mp3.
        for (int i = 1; file.exists(); i++)
            file = new File(getFolder(), base + "-" + i + extension);

        return file.getPath();
    }

    /** Adds the other map's items that this one lacks. */
    synchronized void merge(AudioCacheMap other) {
        // Locks this map, then other, so other cannot change while its items are copied.
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                if (!this.items.containsKey(item.key)) {
                    // Only absent keys reach here, so item creates a fresh entry; entries already
                    // in this map are left as they are.
                    CacheItem copy = item(item.key);
                    copy.path = item.path;
                    copy.options = item.options;
                    copy.status = item.status;
                    copy.downloaded = item.downloaded;
                }
            }
        }
    }

    /** Writes the items, one a line: key, path, options, status and downloaded flag, tab separated. */
    synchronized void writeTo(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (CacheItem item : this.items.values())
            writer.write(item.key + '\t' + item.path + '\t' + item.options + '\t' + item.status.name() + '\t' + item.downloaded + '\n');
        // Flushes but does not close, so the caller still owns and closes the stream.
        writer.flush();
    }

    /** Reads items in the form writeTo writes; a malformed line throws. */
    synchronized void readFrom(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            // The limit -1 keeps trailing empty fields, so an item with an empty path still splits
            // into five fields: key, empty path, options, status and flag.
            String[] fields = line.split("\t", -1);
            if (fields.length != 5)
                throw new IOException("Malformed cache line: " + line);

            CacheItem item = item(fields[0]);
            item.path = fields[1];
            // parseInt's NumberFormatException and valueOf's exception both escape as
            // IllegalArgumentException; lines before the bad one are already in the map.
            item.options = Integer.parseInt(fields[2]);
            item.status = CacheItem.Status.valueOf(fields[3]);
            item.downloaded = Boolean.parseBoolean(fields[4]);
        }
    }
}
