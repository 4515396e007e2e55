package com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones;

import static com.Renvato.Crowd.Sounds.Notification.Effects.Music.Ringtones.ServiceHost.P;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private final byte[] tone = "ID3 a short ringtone".getBytes(StandardCharsets.US_ASCII);
    private String acceptHeader;
    private HttpServer server;
    private ServiceHost host;

    @Before
    public void setUp() throws Exception {
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", exchange -> {
            this.acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = page ? "<html></html>".getBytes(StandardCharsets.US_ASCII) : this.tone;
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        this.server.start();
        this.host = new ServiceHost();
    }

    @After
    public void tearDown() {
        this.server.stop(0);
    }

    private String uri(String path) {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
    }

    private String download(String uri) throws Exception {
        this.host.send("AudioCache.action.DOWNLOAD", "FROM_URI", uri);
        return this.host.await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
    }

    @Test
    public void downloadCachesTheFileAndLeavesTheForeground() throws Exception {
        PendingIntent autoplay = PendingIntent.getBroadcast(this.host.application, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        this.host.send("AudioCache.action.DOWNLOAD", "FROM_URI", uri("/tone.mp3"), "AUTOPLAY", true, "AUTOPLAY_INTENT", autoplay);
        assertFalse(shadowOf(this.host.service).isForegroundStopped());

        Intent downloaded = this.host.await("DOWNLOADED");
        String path = downloaded.getStringExtra(P + "extra.TO_PATH");
        assertEquals(uri("/tone.mp3"), downloaded.getStringExtra(P + "extra.FROM_URI"));
        assertArrayEquals(this.tone, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", this.acceptHeader);
        assertEquals(CacheItem.Status.DOWNLOADED, this.host.service.getItem(uri("/tone.mp3")).getStatus());
        assertEquals("autoplay", shadowOf(this.host.application).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(this.host.service).isForegroundStopped());
    }

    @Test
    public void aSecondDownloadAnswersFromTheCacheOutOfTheForeground() throws Exception {
        String path = download(uri("/tone.mp3"));

        this.host.send("AudioCache.action.DOWNLOAD", "FROM_URI", uri("/tone.mp3"));

        assertEquals(path, this.host.await("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(this.host.application).peekNextStartedService());
        assertTrue(shadowOf(this.host.service).isForegroundStopped());
    }

    @Test
    public void aRefusedContentTypeIsAnErrorWithItsMessage() throws Exception {
        this.host.send("AudioCache.action.DOWNLOAD", "FROM_URI", uri("/page.html"));

        Intent error = this.host.await("ERROR");
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, this.host.service.getItem(uri("/page.html")).getStatus());
        assertFalse(new File(this.host.service.getItemPath(uri("/page.html"))).exists());
        assertTrue(shadowOf(this.host.service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String path = download(uri("/tone.mp3"));

        this.host.send("AudioCache.action.DELETE", "FROM_URI", uri("/tone.mp3"));
        this.host.send("AudioCache.action.DELETE", "FROM_URI", uri("/never.mp3"));

        assertEquals(path, this.host.await("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(this.host.service.isItemDownloaded(uri("/tone.mp3")));
        assertFalse(this.host.service.containsItem(uri("/never.mp3")));
    }
}
