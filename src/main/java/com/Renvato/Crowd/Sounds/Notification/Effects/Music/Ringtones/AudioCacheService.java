/*
 * Runs an Android service that keeps an in-memory audio cache map keyed by source URI, starts
 * downloads, saves and loads of that map through separate helper services, and reports outcomes to
 * the app as local broadcasts. Commands arrive either as start intents dispatched in
 * onStartCommand or as direct method calls on the service; four inner receivers then consume the
 * helpers' result broadcasts and update the map, the pending-download set and the foreground
 * notification. The state these paths share is the current map and its file name, the names of the
 * file being saved and loaded, a deferred load name, change and save timestamps, and a count of
 * active downloads. A load of a file that is mid-save waits until the saver answers, and unsaved
 * changes are saved when the last active download ends or the service is destroyed. A static
 * registry maps file names to maps, so a registered map can be found again by later instances in
 * the same process.
 */
package com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements ItemCache by delegating item reads and writes to the map in cache; each delegating
 * accessor returns a neutral value (false, an empty string or CacheItem.empty()) when cache is
 * null, which is the state after onDestroy.
 */
public class AudioCacheService extends Service implements ItemCache {

    /**
     * Name of the file the current map belongs to; it starts empty and is assigned only in
     * switchCache. It is the fallback name for SAVE_CACHE and LOAD_CACHE commands without a
     * FILENAME extra, and download stamps it into AUDIO_CACHE_FILENAME so the downloader receiver
     * can tell whether a result belongs to this map.
     */
    String currentFileName = "";

    /**
     * Process-wide registry from file name to map, created lazily by registerCache, so it stays
     * null until the first registration and findCache must treat null as empty.
     */
    private static Map<String, AudioCacheMap> cacheMaps; // Cache maps in individual files
    /**
     * Load deferred because the same file was being saved; set in loadCache, started by the saver
     * receiver on SAVED, CANCELLED or ERROR, and cleared once that load starts or finishes.
     */
    private String pendingFileName = "";

    /**
     * Name handed to the saver service that has not yet answered, empty when no save is
     * outstanding; saver results for any other name are ignored, and startSaver refuses a second
     * save of the same name while it is set.
     */
    private String savingFileName;
    /**
     * Name of the load whose result the service still waits for; plain loader results for any
     * other name change nothing.
     */
    private String loadingFileName;

    /**
     * Wall-clock millis of the last status change, merge or load; hasChangedSinceSave compares it
     * with lastSavedTime using a strict greater-than, so a change and a save both stamped 1000
     * count as saved.
     */
    private long lastChangeTime;
    /**
     * Stamped only when the saver reports SAVED for the name being saved, not when a save starts,
     * so a cancelled or failed save leaves the earlier changes counted as unsaved.
     */
    private long lastSavedTime;

    /**
     * Obtained in onCreate; every outgoing event and every helper-result receiver goes through
     * this in-process broadcast manager.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Given to every map this service creates or adopts, so deletions reported by a map become
     * DELETED or ERROR broadcasts; onDestroy detaches it from the current map.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fromUri, String path,
                                final boolean success) {

            // On success the deleted file's path travels as the TO_PATH extra of the DELETED
            // broadcast.
            if (success)
                broadcastDeleted(fromUri, path);
            else
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Declared after deleteCallback, so that field is already set when this initializer runs;
     * moving this field above it would hand the map a null callback. The status callback is
     * attached later in onCreate, not here.
     */
    AudioCacheMap cache = new AudioCacheMap(AudioCacheService.cacheCapacity(), this.deleteCallback);

    /**
     * Attached to the current map as its status listener; each change it reports stamps
     * lastChangeTime, which makes hasChangedSinceSave true and leads to a save when downloads end
     * or the service is destroyed.
     */
    private ItemCache.StatusListener statusCallback = new ItemCache.StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.Status status) {

            lastChangeTime = System.currentTimeMillis();

            // Report status change to clients

            Intent intent = new Intent();
            // Clients receive the status as the enum constant's name and the URI under FILE, not
            // under FROM_URI as the download broadcasts carry it.
            intent.setAction("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS", status.name());
            intent.putExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", fromUri);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);

            // The external listener set through setStatusListener is called after the broadcast
            // and may be null.
            if (statusListener != null)
                statusListener.onStatusChanged(fromUri, status);
        }
    };

    private ItemCache.StatusListener statusListener;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onCreate registers
     * only when the field is null, and onDestroy unregisters and nulls it.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    /**
     * Built lazily and then reused, so each progress update only changes content text and progress
     * on the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Capacity given to every AudioCacheMap this class builds, so the field initializer, onCreate
     * and switchCache all agree.
     */
    static int cacheCapacity()
    {
        return 1024;
    }

    /**
     * Incremented by showForegroundNotification for each started download and decremented when a
     * counted download completes, is cancelled or fails; it is clamped at zero, and reaching zero
     * is where the service saves if changed and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * URIs whose download has started and not yet ended; an empty set is replaced by null, so
     * every removal sets the field back to null after the last URI and isPending checks for null
     * first.
     */
    private Set<String> pendingDownloads;

    /**
     * Returns the same builder on every call after the first; its channel id matches the channel
     * onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * Set semantics make a second add of the same URI a no-op, which matters because both download
     * and the DOWNLOADING handler add the URI.
     */
    private void addPendingDownload(String fromUri) {
        if (this.pendingDownloads == null)
            this.pendingDownloads = new ArraySet<>();

        this.pendingDownloads.add(fromUri);
    }

    /**
     * Counting happens here so each foreground start has a matching decrement in the receivers;
     * startForeground with the same id replaces the shown notification, so concurrent downloads
     * share one notification.
     */
    private void showForegroundNotification(Notification note) {
        this.activeDownloads++;

        this.startForeground(R.id.audio_download_notification, note);
    }

    /**
     * Only one external listener is kept; a later call replaces the previous one and null removes
     * it.
     */
    @Override
    public final void setStatusListener(ItemCache.StatusListener listener) {
        this.statusListener = listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder is built for each bind, constructed with this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the broadcast manager first, because the receiver registrations below need it, then
     * the notification channel, the map's status listener and the four result receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; the low importance, secret lock-screen
        // visibility and disabled badge, lights and vibration keep the download notification
        // quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String audioNotificationChannel = "audio_cache";

            NotificationChannel channel = new NotificationChannel(audioNotificationChannel,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            this.notificationManager.createNotificationChannel(channel);
        }

        // Replaces a null map or the shared EMPTY map, so the status listener set below is never
        // attached to the shared EMPTY instance.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY)
            this.cache = new AudioCacheMap(AudioCacheService.cacheCapacity(), this.deleteCallback);
        this.cache.statusListener = this.statusCallback;

        if (this.downloaderReceiver == null) {
            // Listens for all five downloader outcomes; FileDownloaderReceiver tells them apart by
            // action.
            IntentFilter filter = new IntentFilter("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();
            this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
        }

        if (this.saverReceiver == null) {
            // The saver reports one of three outcomes, each handled in AudioCacheSaverReceiver by
            // matching FILENAME against savingFileName.
            IntentFilter filter = new IntentFilter("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver();
            this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
            // Reset together with registration, so no save is taken as outstanding when the
            // receiver starts listening.
            this.savingFileName = "";
        }

        if (this.loaderReceiver == null) {
            // The loader reports four outcomes; FILE_NOT_FOUND is separate from ERROR so merge
            // loads can mark a missing file.
            IntentFilter filter = new IntentFilter("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
            // Reset together with registration, so no load is taken as outstanding when the
            // receiver starts listening.
            this.loadingFileName = "";
        }

        if (this.updaterReceiver == null) {
            // The updater reports results for downloads that belong to a cache file other than the
            // current one.
            IntentFilter filter = new IntentFilter("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
        }
    }

    /**
     * Dispatches on the intent's action to the matching method; START only brings the service up,
     * and every path returns START_NOT_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START")) {
        } else if (action.equals("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE")) {
            // Save cache using key from extras or current cache otherwise
            String fileName = intent.getStringExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
            // For example, SAVE_CACHE without FILENAME while currentFileName is "a" saves "a"; if
            // both are empty the name stays null or empty and startSaver drops the request.
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0)
                fileName = this.currentFileName;

            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always reaches saveCache,
            // subject to startSaver's own checks.
            boolean onlyIfChanged = intent.getBooleanExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || this.hasChangedSinceSave())
                this.saveCache(fileName);
        } else if (action.equals("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.LOAD_CACHE")) {
            // Load cache using key in extras or current cache file name otherwise
            String fileName = intent.getStringExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
            // Same fallback as for saving; an empty result makes loadCache return at once.
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0)
                fileName = this.currentFileName;
            this.loadCache(fileName);
        } else if (action.equals("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SET_ITEM")) {
            // The status arrives as an enum constant's name; valueOf throws
            // IllegalArgumentException for a name that is no constant, and a missing STATUS extra
            // skips the call.
            String status = intent.getStringExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS");
            if (status != null)
                this.setItemStatus(intent.getStringExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI"), CacheItem.Status.valueOf(status));
        } else if (action.equals("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");

            // Both booleans default to false and the PendingIntent extra may be absent, in which
            // case download passes null on.
            this.download(fromUri, intent.getBooleanExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE")) {
            // Delete files
            String fromUri = intent.getStringExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
            // The boolean result is dropped; the outcome reaches clients only through the DELETED
            // or ERROR broadcasts.
            this.deleteItem(fromUri);
        } else {
            // If the process is killed, the system does not recreate the service to redeliver the
            // command.
            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind when a client binds again after all clients
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first so no helper result arrives mid-teardown; the listeners are
     * then detached from the map before the field is cleared, so a map still held in the static
     * registry no longer calls back into this instance.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }

        if (this.loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }

        if (this.updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // A save started here is still sent to the saver, but its SAVED result is not received,
        // because the saver receiver was unregistered above.
        saveIfChanged();

        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }

        // From here on every delegating accessor returns its neutral value.
        this.cache = null;

        super.onDestroy();
    }

    /**
     * Saves the current map under currentFileName only if a change is newer than the last
     * confirmed save; startSaver drops it while currentFileName is empty, as it is before any
     * switchCache.
     */
    private void saveIfChanged() {
        if (this.hasChangedSinceSave()) {
            this.startSaver(this.currentFileName, this.cache);
        }
    }

    /**
     * Handles results of the AudioCacheUpdater service, which FileDownloaderReceiver starts for
     * downloads stamped with a cache file other than the current one; results identify the
     * download by KEY, which holds the source URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED".equals(intentAction)) // cache saved successfully
            {
                String fromUri = intent.getStringExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");

                if (fromUri == null || fromUri.length() == 0)
                    return;

                String toPath = intent.getStringExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");

                // The autoplay PendingIntent is sent whether or not the URI is pending; a
                // cancelled PendingIntent is ignored.
                if (intent.getBooleanExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false)) {
                    PendingIntent onFinished = intent.getParcelableExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                    if (onFinished != null) {
                        try {
                            onFinished.send();
                        } catch (PendingIntent.CanceledException ex) {
                        }
                    }
                }

                // Trace: a download started under file "a" finishes after the service switched to
                // "b", and the URI is not in map "b"; the DOWNLOADED handler skips its bookkeeping
                // and starts the updater, so the URI is still pending here and this branch does
                // the decrement.
                if (AudioCacheService.this.isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);

                    // Take down the foreground notification once no downloads are active

                    AudioCacheService.this.activeDownloads--;
                    // The clamp keeps the counter at zero if decrements outnumber increments for a
                    // URI; at zero the map is saved if changed and stopForeground(true) removes
                    // the notification.
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;

                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                } else {
                    // Not a pending download
                    broadcastDownloaded(fromUri, toPath);
                }
            } else if ("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction)) // cache update cancelled
            {
                // A cancelled update for a URI that is no longer pending changes nothing;
                // otherwise the bookkeeping matches the SAVED branch, with no broadcast.
                String fromUri = intent.getStringExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");

                if (fromUri == null || fromUri.length() == 0)
                    return;

                if (!AudioCacheService.this.isPending(fromUri))
                    return; // no longer active

                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                AudioCacheService.this.activeDownloads--;
                if (AudioCacheService.this.activeDownloads <= 0) {
                    AudioCacheService.this.activeDownloads = 0;

                    AudioCacheService.this.saveIfChanged();
                    AudioCacheService.this.stopForeground(true);
                }
            } else if ("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR".equals(intentAction)) // cache update error
            {
                // Same handling as a cancelled update: no broadcast, only pending and counter
                // bookkeeping when the URI is still pending.
                String fromUri = intent.getStringExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");

                if (fromUri == null || fromUri.length() == 0)
                    return;

                if (!AudioCacheService.this.isPending(fromUri))
                    return; // no longer active

                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                AudioCacheService.this.activeDownloads--;
                if (AudioCacheService.this.activeDownloads <= 0) {
                    AudioCacheService.this.activeDownloads = 0;

                    AudioCacheService.this.saveIfChanged();
                    AudioCacheService.this.stopForeground(true);
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts; a result belongs to the current map if its
     * AUDIO_CACHE_FILENAME equals currentFileName or its URI is already in the map, and results
     * failing both are dropped, except DOWNLOADED, which may still go to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            String audioCacheFileName = intent.getStringExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");

            // download stamps currentFileName when it starts, so a download started under "a"
            // stays prime only while currentFileName is still "a"; a null name is never prime, and
            // an empty name matches an empty currentFileName.
            boolean isPrimeFile = audioCacheFileName != null && audioCacheFileName.equals(AudioCacheService.this.currentFileName);

            // The action tests are separate if statements rather than an else-if chain; an intent
            // carries one action, so only one block runs, and the early returns inside a block
            // leave onReceive entirely.
            if ("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) // file download starting
            {
                String fromUri = intent.getStringExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                // Empty URIs and downloads that neither belong to the current file nor to an item
                // in the current map are ignored.
                if (fromUri == null || fromUri.length() == 0 || !(isPrimeFile || AudioCacheService.this.cache.contains(fromUri)))
                    return;

                String toPath = intent.getStringExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");

                // Set the item's status to downloading, so that status consumers know

                AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                // For a URI that download already added this is a no-op, because pendingDownloads
                // is a set.
                AudioCacheService.this.addPendingDownload(fromUri);

                Intent downloadingIntent = new Intent();
                // Clients get the AudioCache DOWNLOADING action with the same FROM_URI and TO_PATH
                // the downloader reported.
                downloadingIntent.setAction("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
                downloadingIntent.putExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", toPath);
                AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
            }

            if ("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) // file download successful
            {
                String fromUri = intent.getStringExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");

                if (fromUri == null || fromUri.length() == 0)
                    return;

                if (isPrimeFile || AudioCacheService.this.cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                    // The item is first marked downloaded and then given DOWNLOADED status on the
                    // current map.
                    AudioCacheService.this.cache.setDownloaded(fromUri, true);
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                    if (intent.getBooleanExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false)) {
                        PendingIntent onFinished = intent.getParcelableExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                        if (onFinished != null) {
                            try {
                                onFinished.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    // Computed before the removal below, because isPending would always be false
                    // afterwards; a prime download counts even when it is not pending.
                    boolean wasPending = isPrimeFile || AudioCacheService.this.isPending(fromUri);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // The DOWNLOADED broadcast goes out for every prime or contained URI, pending
                    // or not.
                    AudioCacheService.this.broadcastDownloaded(fromUri, toPath);

                    // Only stop foreground operation for prime or pending file(s)

                    if (wasPending) {
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;

                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }

                // Only invoke AudioCacheUpdater if this download was not the prime file

                if (!isPrimeFile) {
                    // A non-prime URI that is also in the current map gets both the bookkeeping
                    // above and an updater start.
                    String toPath = intent.getStringExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");

                    // All three strings must be non-empty, so a result with no cache file name or
                    // no target path is never handed to the updater.
                    if (audioCacheFileName != null && !audioCacheFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                        Intent serviceIntent = new Intent("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

                        if (intent != null)
                            serviceIntent.putExtras(intent.getExtras());

                        // The updater receives every extra of the downloader's intent, including
                        // AUTOPLAY and AUTOPLAY_INTENT, plus the cache file name, KEY and PATH.
                        serviceIntent.putExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                        serviceIntent.putExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.KEY", fromUri);
                        serviceIntent.putExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.PATH", toPath);

                        // ContextCompat.startForegroundService uses startForegroundService on
                        // Android O and later and startService before.
                        ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                    }
                }
                return;
            }

            if ("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED".equals(intentAction)) // file download cancelled
            {
                String fromUri = intent.getStringExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0 || !(isPrimeFile || AudioCacheService.this.cache.contains(fromUri)))
                    return;

                // CANCELLED status is set for any accepted URI, but the counter is only
                // decremented for prime or pending downloads.
                AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                if (isPrimeFile || AudioCacheService.this.isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;

                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }

            if ("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS".equals(intentAction)) // file download progress
            {
                String fromUri = intent.getStringExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0 || !(isPrimeFile || AudioCacheService.this.cache.contains(fromUri)))
                    return;

                // Both counts default to 0 when the downloader omits them.
                long progressBytes = intent.getLongExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", 0);

                String status = "";
                String path = intent.getStringExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");

                // Show only the file name part of the path
                if (path != null) {
                    // For example "dir/sub/tone.ogg" shows as "tone.ogg"; a backslash is looked
                    // for only when no forward slash exists, and a path with neither is shown
                    // whole. A null path leaves the text empty.
                    int slashAt = path.lastIndexOf('/');
                    if (slashAt < 0)
                        slashAt = path.lastIndexOf('\\');
                    if (slashAt >= 0)
                        path = path.substring(slashAt + 1);
                    status = path;
                }

                Notification notification = AudioCacheService.this.getNotificationBuilder()
                        .setContentText(status)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();

                // Uses the id that startForeground used, so each update replaces the foreground
                // notification in place rather than adding a second one.
                AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
            }


            if ("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR".equals(intentAction)) // file download error
            {
                String fromUri = intent.getStringExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0 || !(isPrimeFile || AudioCacheService.this.cache.contains(fromUri)))
                    return;

                // ERROR status is set before the broadcast, for every accepted URI.
                AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.ERROR);
                String message = intent.getStringExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");

                if (message != null && message.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The downloader's message travels in ERROR_MESSAGE, as broadcastErrorMessage
                    // sends it. When there is no message, broadcastError sends FILE as "".
                    errorIntent.putExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", message);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
                } else
                    AudioCacheService.this.broadcastError();

                // As with cancellation, only prime or pending downloads release the pending entry
                // and the counter.
                if (isPrimeFile || AudioCacheService.this.isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;

                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes: a plain load of loadingFileName, which
     * switches to that file's map, and a MERGE_AND_DELETE load, which folds another file's map
     * into the current one under currentFileName and deletes the source file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {
                // For the duration of this event broadcast, currentFileName refers to the outgoing file & loadingFileName to the incoming file.

                String fileName = intent.getStringExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                // A result without a file name is ignored in both modes.
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false)) {
                        // If successfully merged, delete old file and mark it as not found anymore

                        boolean found = false;

                        // A merge of the current file into itself is refused, since the steps
                        // below would then delete the current file's stored copy and unregister
                        // its name.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(AudioCacheService.this.currentFileName)) {
                            // The merge works only from a map already in the registry; if none is
                            // registered under fileName, found stays false and nothing is
                            // broadcast.
                            AudioCacheMap cacheMap = AudioCacheService.findCache(fileName);

                            if (cacheMap != null) {
                                // Move status change notification and deletion callbacks to the loaded map

                                cacheMap.deleteListener = AudioCacheService.this.deleteCallback;
                                cacheMap.statusListener = AudioCacheService.this.statusCallback;

                                // The current map is passed to merge on the registered map, and
                                // the registered map then becomes current with this service's
                                // callbacks attached.
                                if (cacheMap != AudioCacheService.this.cache && AudioCacheService.this.cache != null) // copy cache contents from current cache to this one
                                    cacheMap.merge(AudioCacheService.this.cache);

                                AudioCacheService.this.cache = cacheMap;

                                // Register the merged map under the current file name

                                AudioCacheService.registerCache(AudioCacheService.this.currentFileName, AudioCacheService.this.cache);

                                // getFileStreamPath resolves the name in the app's private files
                                // directory; the file is deleted in the background only if it
                                // exists.
                                File cacheFile = AudioCacheService.this.getFileStreamPath(fileName);
                                String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists())
                                    // Result of the deletion is ignored
                                    new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public final void onComplete(boolean success)
                                        {
                                        }
                                    }).execute(path);

                                // The flag is stored in SharedPreferences, so wasNotFound returns
                                // true for this name from now on, also in later processes.
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);

                                // Remove this cache from the registry

                                if (fileName != null && fileName.length() > 0 && AudioCacheService.cacheMaps != null)
                                    AudioCacheService.cacheMaps.remove(fileName);

                                found = true;
                            }
                        }

                        if (found) {
                            // Stamping the change time makes the merged map count as unsaved, so
                            // it is saved when downloads end or the service is destroyed.
                            lastChangeTime = System.currentTimeMillis();

                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                    } else {
                        // A plain load only matters if its file is still the one being loaded. A
                        // load finishing for a file the service no longer waits for changes nothing.
                        if (fileName.equals(AudioCacheService.this.loadingFileName)) {
                            // Load item file statuses

                            AudioCacheService.this.switchCache(fileName, true);
                            // The switchCache call above merges the outgoing map into the
                            // registered map for fileName; if none is registered it creates and
                            // registers an empty map and calls loadCache again, which returns at
                            // once because loadingFileName still equals fileName.
                            if (fileName.equals(AudioCacheService.this.pendingFileName)) // was slated for reloading
                                AudioCacheService.this.pendingFileName = "";
                            // Counts the switch as a change, so the map now under fileName is
                            // saved at the next saveIfChanged.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

                            AudioCacheService.this.broadcastLoaded(fileName);

                            // Cleared only after the switch, so the nested loadCache inside
                            // switchCache still sees the name as loading.
                            AudioCacheService.this.loadingFileName = "";
                        }
                    }
                }
            } else if ("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                // Cancellations are reported only for the load still awaited, and free the loading
                // slot.
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);

                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                // In merge mode a missing file is marked whatever loadingFileName is; markNotFound
                // ignores a null or empty name.
                if (intent.getBooleanExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false)) {
                    // Mark file as not found so that it is not merged again

                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    // A missing file on a plain load is reported as a generic ERROR broadcast with
                    // FILE set to the empty string.
                    AudioCacheService.this.broadcastError();

                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                // Errors in merge mode are dropped entirely, so the file is not marked not found.
                if (!intent.getBooleanExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                        AudioCacheService.this.broadcastError();

                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for savingFileName only; each outcome clears savingFileName
     * and then starts any deferred load, which must come after clearing, because loadCache defers
     * again while its key equals savingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) // cache save successful
            {
                String fileName = intent.getStringExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                // Only a confirmed save moves lastSavedTime; CANCELLED and ERROR leave it.
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // Record the save time
                    AudioCacheService.this.lastSavedTime = System.currentTimeMillis();

                    // Broadcast saved event through local manager

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);

                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        // loadCache clears pendingFileName itself when it starts the load; the
                        // clear after it also drops the name when loadCache returns early because
                        // that file is already loading.
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) // cache save cancelled
            {
                String fileName = intent.getStringExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // Broadcast cancelled event through local manager

                    AudioCacheService.this.broadcastCancelled(fileName);

                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        // Same deferred-load handover as after SAVED.
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) // cache save error
            {
                String fileName = intent.getStringExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // Broadcast error event through local manager

                    AudioCacheService.this.broadcastError();

                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        // Same deferred-load handover as after SAVED.
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }
        }
    }

    ////////////////////////////// Broadcasts ///////////////////////////

    final void broadcastDownloaded(String fromUri, String toPath) {

        // Sent by both the downloader and updater receivers for successful downloads; TO_PATH may
        // be null when the source intent lacked it.
        Intent intent = new Intent();

        intent.setAction("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
        intent.putExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", toPath);

        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent from the map's delete callback and from deleteItem's deletion task, with the URI and
     * the deleted file's path.
     */
    final void broadcastDeleted(String fromUri, String toPath) {

        Intent intent = new Intent();

        intent.setAction("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
        intent.putExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", toPath);

        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for load, save and download errors alike; FILE is always the empty string and no
     * ERROR_MESSAGE is set.
     */
    final void broadcastError() {
        Intent intent = new Intent();

        intent.setAction("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", "");

        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as broadcastError, but with the message and the URI under FILE; used for
     * failed file deletions.
     */
    final void broadcastErrorMessage(String fromUri, String message) {

        Intent intent = new Intent();

        intent.setAction("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", fromUri);

        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for plain loads with the incoming name and for merges with the source file's name.
     */
    final void broadcastLoaded(String fileName) {

        Intent intent = new Intent();

        intent.setAction("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);

        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by loader and saver cancellations; the FILENAME extra is the only way to tell which
     * one.
     */
    final void broadcastCancelled(String fileName) {

        Intent intent = new Intent();

        intent.setAction("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);

        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used only by download when an existing downloaded file is reused instead of downloading
     * again.
     */
    private void broadcastAlreadyInCache(String fromUri, String path) {
        Intent intent = new Intent();

        intent.setAction("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
        intent.putExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);

        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Both timestamps start at 0, so a service with no changes and no saves returns false and
     * saves nothing on destroy.
     */
    private boolean hasChangedSinceSave()
    {
        return this.lastChangeTime > this.lastSavedTime;
    }

    /**
     * Saves under key, not under currentFileName; startSaver also registers the map under key, so
     * saving under another name makes the same map findable under both names.
     */
    final void saveCache(String key)
    {
        this.startSaver(key, this.cache);
    }

    /**
     * Starts AudioCacheLoader for key unless the key is empty, already loading or being saved.
     * Only one load is tracked: starting "b" while "a" loads replaces loadingFileName, and the
     * later result for "a" is ignored by the loader receiver.
     */
    final void loadCache(String key)
    {
        if (key == null || key.length() == 0)
            return;

        // Ignore if we're already in the process of loading the key

        if (key.equals(this.loadingFileName))
            return;

        // A load of the file being saved waits until the saver answers; its receiver starts it

        if (key.equals(this.savingFileName)) {
            // Only one deferred name is kept; a later deferral overwrites an earlier one.
            this.pendingFileName = key;
            return;
        }

        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", key);

        // The name is recorded before the loader starts, so it is in place when any result is
        // matched against it.
        this.loadingFileName = key;
        AudioCacheService.this.startService(intent);

        if (key.equals(this.pendingFileName)) // it's now loading, so not pending
            this.pendingFileName = "";
    }

    /**
     * Makes the map registered under key current, or a new registered empty map that is then
     * loaded; the loader receiver's call passes shouldMerge as true.
     */
    final void switchCache(String key, boolean shouldMerge)
    {
        AudioCacheMap cacheMap = AudioCacheService.findCache(key);

        // In this branch the outgoing map's contents are not carried into the new map, whatever
        // shouldMerge says.
        if (cacheMap == null)
        {
            this.cache = new AudioCacheMap(AudioCacheService.cacheCapacity(), this.deleteCallback);
            this.cache.statusListener = this.statusCallback;

            // Now register this cache

            AudioCacheService.registerCache(key, this.cache);

            // ...and reload its data

            this.loadCache(key);
        } else // Reuse the registered map, optionally merging the current cache into it
        {
            cacheMap.deleteListener = this.deleteCallback;
            cacheMap.statusListener = this.statusCallback;

            if (shouldMerge && this.cache != null && cacheMap != this.cache)
                cacheMap.merge(this.cache);

            this.cache = cacheMap;
        }

        // Set last and in both branches, after any nested loadCache call.
        this.currentFileName = key;
    }

    /**
     * Returns false for a null URI or while no download is pending.
     */
    final boolean isPending(String fromUri)
    {
        return this.pendingDownloads != null && fromUri != null && this.pendingDownloads.contains(fromUri);
    }

    /**
     *  Start downloading audio from the URI given and store the content in the cache.<br>
     *  If an item with specified fromUri was previously downloaded and its file still exists, the cache sets its status to {@link CacheItem.Status#READY}.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Already queued for download (and therefore given status of queued or downloading)? Then job done

        if (this.isPending(fromUri)) {
            // An already pending URI returns true without a second foreground start or counter
            // increment.
            return true;
        }

        // Returns false with no change when the map is null or the URI is null or empty.
        if (this.cache != null && fromUri != null && fromUri.length() > 0) {
            // Unless overwriting, reuse an existing cached file

            if (!overwrite && this.cache.isDownloaded(fromUri)) {
                // Not overwriting; just confirm immediately from cache and return true

                String path = this.cache.getPath(fromUri);
                // The stored path is checked on disk; if the file is gone the item falls through
                // to a fresh download.
                File cacheFile = new File(path);

                if (cacheFile.exists()) {
                    // A reused file gets READY status and an ALREADY_IN_CACHE broadcast, with no
                    // foreground notification and no counter change.
                    this.cache.setStatus(fromUri, CacheItem.Status.READY);

                    broadcastAlreadyInCache(fromUri, path);

                    return true;
                }
            }

            // Storage is checked before the QUEUED status is set, so an unavailable storage leaves
            // the item's status as it was.
            if (!StorageHelper.isAvailable())
                return false;

            // Initiate the file download by downloading from URL and storing to file

            this.cache.setStatus(fromUri, CacheItem.Status.QUEUED);

            File cacheFolder = new File(cache.getFolder());
            // The mkdirs result is ignored; an existing folder is fine.
            cacheFolder.mkdirs();

            // A new file path is generated for the download

            String cachePath = this.cache.createPath(fromUri);
            // A new path is created and stored on the item; TO_PATH below reads it back through
            // getPath.
            this.cache.setPath(fromUri, cachePath);

            Intent downloadIntent = new Intent(this, FileDownloader.class);

            downloadIntent.putExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
            downloadIntent.putExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", this.cache.getPath(fromUri));
            downloadIntent.putExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", autoplay);
            // Stamps the current file name, which FileDownloaderReceiver compares with
            // currentFileName to decide whether the result is prime.
            downloadIntent.putExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
            downloadIntent.putExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis());

            if (autoplayIntent != null)
                downloadIntent.putExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", autoplayIntent);

            // The downloader always receives false here; the overwrite parameter only decides
            // above whether an existing file is reused.
            downloadIntent.putExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);

            // Note unacceptable file types
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();

            // Responses of type text/html are listed as unacceptable for the downloader.
            unacceptableMimeTypes.add("text/html");

            downloadIntent.putStringArrayListExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

            // Go to the foreground now that a download really starts

            this.showForegroundNotification(
                    getNotificationBuilder()
                            .setContentText("")
                            .build()
            );

            // Start downloading via the FileDownloader service

            this.startService(downloadIntent);

            // Download is queued

            this.addPendingDownload(fromUri);

            // The foreground start increments activeDownloads before the downloader runs, and the
            // URI is added to the pending set after it is started.
            return true;
        }

        return false;
    }

    public final CacheItem getItem(String key) {
        if (this.cache != null)
            return this.cache.getItem(key);

        // Without a map an empty item is returned instead of null.
        return CacheItem.empty();
    }

    public final void setItemOptions(String fromUri, int options)
    {
        // Options, status and downloaded flag setters all do nothing when the map is null.
        if (this.cache != null)
            this.cache.setOptions(fromUri, options);
    }

    public final boolean containsItem(String fromUri) {
        // Without a map every URI counts as absent.
        return this.cache != null ? this.cache.contains(fromUri) : false;
    }

    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (this.cache != null)
            this.cache.setStatus(fromUri, status);
    }

    public final void setItemOptionsAndStatus(String fromUri, int options, CacheItem.Status status) {
        if (this.cache != null)
            this.cache.setOptionsAndStatus(fromUri, options, status);
    }

    public final boolean isItemDownloaded(String fromUri) {
        // Without a map every URI counts as not downloaded.
        return this.cache != null ? this.cache.isDownloaded(fromUri) : false;
    }

    public final void setItemDownloaded(String fromUri, boolean downloaded)
    {
        if (this.cache != null)
            this.cache.setDownloaded(fromUri, downloaded);
    }

    /**
     * Download from uri given and store in cache
     */
    public final boolean startDownload(String fromUri) {
        // No given actionIntent
        return this.download(fromUri, false, false, null);
    }

    /**
     * Returns true whenever the item is downloaded and storage is available, before the file is
     * actually deleted; the outcome arrives later as DELETED or ERROR. A missing file is reset at
     * once with no broadcast, and an empty path is left untouched yet still returns true.
     */
    public final boolean deleteItem(String fromUri) {
        if (this.cache != null && fromUri != null && fromUri.length() > 0 && StorageHelper.isAvailable() && this.cache.isDownloaded(fromUri)) {
            // Reset the item's status and delete the local cached file asynchronously

            final String path = this.cache.getPath(fromUri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public final void onComplete(boolean success) {
                            if (success) {
                                // The cache field is read when the task completes, not when it
                                // started.
                                AudioCacheService.this.cache.setDownloaded(fromUri, false);
                                AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.READY);

                                AudioCacheService.this.broadcastDeleted(fromUri, path);
                            } else
                                AudioCacheService.this.broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                } else {
                    // A file already gone from disk is reset right away with no broadcast.
                    AudioCacheService.this.cache.setDownloaded(fromUri, false);
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.READY);
                }
            }

            return true;
        }

        return false;
    }

    public final String getItemPath(String fromUri)
    {
        // Path, file name and folder getters return the empty string when the map is null.
        return this.cache != null ? this.cache.getPath(fromUri) : "";
    }

    public final String getItemFileName(String fromUri) {
        return this.cache != null ? this.cache.getFileName(fromUri) : "";
    }

    public final String getCacheFolder() {
        return this.cache != null ? this.cache.getFolder() : "";
    }

    ////////////////////// Cache registry /////////////////////////

    public static void registerCache(String key, AudioCacheMap cacheMap)
    {
        // An empty or null key is ignored; a null map removes the key instead of storing it.
        if (key == null || key.length() == 0)
            return;

        if (AudioCacheService.cacheMaps == null)
            AudioCacheService.cacheMaps = new ConcurrentHashMap<>();

        if (cacheMap != null)
            AudioCacheService.cacheMaps.put(key, cacheMap);
        else
            AudioCacheService.cacheMaps.remove(key);
    }

    public static AudioCacheMap findCache(String key)
    {
        // Returns null for an empty key, before any registration, or for an unknown key.
        if (key == null || key.length() == 0 || AudioCacheService.cacheMaps == null)
            return null;

        return AudioCacheService.cacheMaps.get(key);
    }

    ////////////////////// Cache merges ///////////////////////////

    static boolean wasNotFound(Context context, String fileName)
    {
        // For "a" the flag key is notfound_a; it defaults to false and is only ever set to true,
        // by markNotFound.
        if (fileName.length() > 0)
        {
            // wasNotFound and markNotFound both read and write the file named AudioCacheService.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                return prefs.getBoolean("notfound_" + fileName, false);
        }

        return false;
    }

    private static void markNotFound(Context context, String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null)
                {
                    prefEditor.putBoolean("notfound_" + fileName, true);
                    // apply writes the flag asynchronously; a read in the same process already
                    // sees it.
                    prefEditor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under fileName, records savingFileName and starts AudioCacheSaver; a save
     * of another name while one is outstanding replaces savingFileName, so the earlier saver's
     * result is then ignored.
     */
    private void startSaver(String fileName, AudioCacheMap cache)
    {
        if (fileName == null || fileName.length() == 0 || cache == null)
            return;

        // Ignore if we're still saving the cache

        if (fileName.equals(this.savingFileName))
            return;

        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

        AudioCacheService.registerCache(fileName, cache);

        intent.putExtra("com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);

        this.savingFileName = fileName;

        // ContextCompat.startForegroundService uses startForegroundService on Android O and later
        // and startService before.
        ContextCompat.startForegroundService(this, intent);
    }
}
