package com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Does Android's part for AudioCacheService under Robolectric: mounts external storage, starts
 * the service with START, runs each service that the code starts (Robolectric only records them)
 * and idles the main looper so that local broadcasts arrive. Every AudioCache.broadcast.* that
 * arrives is kept in received.
 */
class ServiceHost {

    static final String P = "com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.";

    final Application application = RuntimeEnvironment.getApplication();
    final ServiceController<AudioCacheService> controller;
    final AudioCacheService service;
    final List<Intent> received = new ArrayList<>();
    private int startId = 1;

    ServiceHost() {
        // LocalBroadcastManager is a process-wide singleton; each test is a new process here
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        this.controller = Robolectric.buildService(AudioCacheService.class, new Intent(P + "AudioCache.action.START")).create().startCommand(0, startId);
        this.service = this.controller.get();

        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "STATUS_CHANGE", "SAVED", "LOADED", "CANCELLED", "ERROR"})
            filter.addAction(P + "AudioCache.broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ServiceHost.this.received.add(intent);
            }
        }, filter);
    }

    /** Delivers an intent to the running service, as startService does. */
    ServiceHost send(String action, Object... extras) {
        Intent intent = new Intent(P + action);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Boolean)
                intent.putExtra(P + "extra." + extras[i], (Boolean) extras[i + 1]);
            else if (extras[i + 1] instanceof Parcelable)
                intent.putExtra(P + "extra." + extras[i], (Parcelable) extras[i + 1]);
            else
                intent.putExtra(P + "extra." + extras[i], (String) extras[i + 1]);
        }
        this.controller.withIntent(intent).startCommand(0, ++this.startId);
        return this;
    }

    /** Runs the services started so far and delivers what is due on the main looper. */
    @SuppressWarnings("unchecked")
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent = shadowOf(this.application).getNextStartedService(); intent != null; intent = shadowOf(this.application).getNextStartedService()) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs services until found gives something other than null or false. */
    <T> T await(Supplier<T> found) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            run();
            T result = found.get();
            if (result != null && !Boolean.FALSE.equals(result))
                return result;
        }
        throw new AssertionError("Timed out; received " + this.received);
    }

    /** Runs services until a broadcast AudioCache.broadcast.NAME arrives; takes it out of received. */
    Intent await(String name) throws InterruptedException {
        return await(() -> {
            for (Intent intent : this.received) {
                if (intent.getAction().equals(P + "AudioCache.broadcast." + name)) {
                    this.received.remove(intent);
                    return intent;
                }
            }
            return null;
        });
    }
}
