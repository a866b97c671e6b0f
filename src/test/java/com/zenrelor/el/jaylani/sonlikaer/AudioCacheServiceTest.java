/*
 * Exercises AudioCacheService through its start intents and the local broadcasts it sends, against
 * an embedded HTTP server on a free local port. Broadcasts of the cache's six events are collected
 * into a list, and await polls that list through AppHost.run. The tests then check the service's
 * items, the files on disk and, for downloads, the foreground state. setUp clears the static cache
 * registry for both file names. The later tests save a map and load it again in a new service, and
 * merge an old map file written with AudioCacheSaver through AudioCacheLoader.
 */
package com.zenrelor.el.jaylani.sonlikaer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Actions, broadcasts and extras all sit under this prefix, which differs from the app's
     * package name.
     */
    private static final String PREFIX = "com.example.audioplayer.";
    /**
     * 100000 bytes filled from a Random seeded with 7, so the served song is the same on each run
     * and can be compared byte for byte with the cached file.
     */
    private static final byte[] SONG = new byte[100000];

    static {
        new java.util.Random(7).nextBytes(SONG);
    }

    /**
     * Filled by the receiver in arrival order and never cleared, so await also matches broadcasts
     * sent before it was called.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application app;
    private HttpServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        AppHost.install();
        app = RuntimeEnvironment.getApplication();
        // Reports external storage as mounted while the service runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The registry is static: no cache of an earlier test may be found by name.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio487432_cache.dat", null);
        IntentFilter filter = new IntentFilter();
        // An intent filter only matches when every category of the intent is in it, so this lets
        // broadcasts carrying the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Port 0 lets the system pick a free port, which is read back into url below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Routing: /song.mp3 gets SONG as audio/mpeg with 200, /page.mp3 gets the HTML body as
            // text/html with 200, /missing.mp3 gets the HTML body with 404, and any other path
            // gets the HTML body as audio/mpeg with 200.
            boolean song = path.equals("/song.mp3");
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            byte[] body = song ? SONG : "<html>not here</html>".getBytes();
            // Passing the body length sets a fixed Content-Length before the body is written.
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        AppHost.stop();
        server.stop(0);
    }

    private AudioCacheService service() {
        return AppHost.service(AudioCacheService.class);
    }

    private void start(String action, String uri) {
        app.startService(new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", uri));
    }

    private boolean await(String event, String extra, String value) {
        // value.equals is called on the expected value, so a broadcast without the extra (null)
        // simply does not match.
        return AppHost.run(() -> broadcasts.stream().anyMatch(i -> i.getAction().equals(PREFIX + "AudioCache.broadcast." + event)
                && value.equals(i.getStringExtra(PREFIX + "extra." + extra))));
    }

    private String download(String uri) {
        start("DOWNLOAD", uri);
        assertTrue(await("DOWNLOADED", "FROM_URI", uri));
        // Called only after the DOWNLOADED broadcast for this URI, so the path is the one the
        // finished download used.
        return service().getFilePath(uri);
    }

    @Test
    public void downloadPutsTheFileInTheCache() throws Exception {
        String uri = url + "/song.mp3";
        String path = download(uri);
        // DOWNLOADING is sent before DOWNLOADED, so it is already in the list.
        assertTrue(await("DOWNLOADING", "FROM_URI", uri));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        // The cached file takes the last segment of the URI's path as its name, inside the cache
        // directory.
        assertEquals(new File(service().cache.getDirectory(), "song.mp3").getPath(), path);
        assertTrue(service().hasCachedFile(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service().getItem(uri).status);
        // The service leaves the foreground once the download ends.
        assertTrue(shadowOf(service()).isForegroundStopped());
        // Asked again, the file is already there: no download, so the service stays in the background.
        assertTrue(service().downloadFile(uri));
        assertTrue(shadowOf(service()).isForegroundStopped());
    }

    @Test
    public void errorRepliesAndErrorPagesAreRefused() {
        // Each pair is the path served and the downloader's message, which the broadcast prefixes
        // with the URI and ": ".
        String[][] cases = {{"/missing.mp3", "HTTP 404"}, {"/page.mp3", "Unacceptable content type text/html"}};
        for (String[] c : cases) {
            String uri = url + c[0];
            start("DOWNLOAD", uri);
            // The downloader's message comes out as the FILE of the cache's ERROR broadcast.
            assertTrue(c[0], AppHost.run(() -> broadcasts.stream().anyMatch(i -> i.getAction().endsWith("ERROR")
                    && i.getStringExtra(PREFIX + "extra.FILE").equals(uri + ": " + c[1]))));
            assertEquals(CacheItem.Status.ERROR, service().getItem(uri).status);
            assertFalse(service().hasCachedFile(uri));
            // A failed item still has a path, but no file is left there.
            assertFalse(new File(service().getFilePath(uri)).exists());
        }
    }

    @Test
    public void deleteRemovesTheFile() {
        String uri = url + "/song.mp3";
        String path = download(uri);
        start("DELETE", uri);
        // DELETED carries the removed file's path in TO_PATH.
        assertTrue(await("DELETED", "TO_PATH", path));
        assertFalse(new File(path).exists());
        assertFalse(service().hasCachedFile(uri));
        // The item stays known to the service, back in READY rather than dropped.
        assertEquals(CacheItem.Status.READY, service().getItem(uri).status);
    }

    @Test
    public void savedCacheLoadsAgainInANewService() {
        service().setCurrentFile("audio_cache.dat", true);
        String uri = url + "/song.mp3";
        String path = download(uri);
        // SAVE_CACHE carries no URI; the SAVED broadcast names the file set by setCurrentFile.
        app.startService(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        assertTrue(await("SAVED", "FILENAME", "audio_cache.dat"));
        // As after a restart: the map lives on only in the file.
        AppHost.stop();
        // Clearing the registry entry keeps the new service from picking up the old map in memory,
        // so only the saved file can restore it.
        AudioCacheService.registerCache("audio_cache.dat", null);
        service().setCurrentFile("audio_cache.dat", false);
        // Right after setCurrentFile the map is still empty; the saved entries arrive with the
        // LOADED broadcast.
        assertFalse(service().hasCachedFile(uri));
        assertTrue(await("LOADED", "FILENAME", "audio_cache.dat"));
        assertTrue(service().hasCachedFile(uri));
        assertEquals(path, service().getFilePath(uri));
    }

    @Test
    public void mergeAndDeleteFoldsTheOldFileIn() throws Exception {
        // The directory must exist before the empty track files are created in it.
        File directory = new File(service().cache.getDirectory());
        directory.mkdirs();
        // The old file knows two tracks; one of them the current cache holds in another file.
        AudioCacheMap old = new AudioCacheMap(null);
        for (String name : new String[] {"a.mp3", "b.mp3"}) {
            old.setFileName(url + "/" + name, name);
            old.setDownloaded(url + "/" + name, true);
            assertTrue(new File(directory, name).createNewFile());
        }
        AudioCacheSaver.write(app, "Audio487432_cache.dat", old);
        service().setCurrentFile("audio_cache.dat", true);
        // The current map holds b.mp3's URI under another file name, b-1.mp3.
        service().cache.setFileName(url + "/b.mp3", "b-1.mp3");
        service().setItemFlag(url + "/b.mp3", true);
        assertTrue(new File(directory, "b-1.mp3").createNewFile());

        // After the merge, a.mp3 comes from the old file and the current b-1.mp3 entry wins over
        // the old b.mp3. The old b.mp3 file is deleted, and so is the old cache file itself.
        app.startService(new Intent(app, AudioCacheLoader.class)
                .putExtra(PREFIX + "extra.FILENAME", "Audio487432_cache.dat")
                .putExtra(PREFIX + "extra.MERGE_AND_DELETE", true));
        assertTrue(await("LOADED", "FILENAME", "Audio487432_cache.dat"));
        assertTrue(await("DELETED", "TO_PATH", new File(directory, "b.mp3").getAbsolutePath()));
        assertTrue(AppHost.run(() -> !app.getFileStreamPath("Audio487432_cache.dat").exists()));
        assertEquals(new File(directory, "a.mp3").getAbsolutePath(), service().getFilePath(url + "/a.mp3"));
        assertEquals(new File(directory, "b-1.mp3").getAbsolutePath(), service().getFilePath(url + "/b.mp3"));
        // Once deleted, the old file counts as not found, while the registry still maps
        // audio_cache.dat to the service's live map.
        assertTrue(AudioCacheService.wasNotFound(app, "Audio487432_cache.dat"));
        assertEquals(service().cache, AudioCacheService.getCache("audio_cache.dat"));
    }

    @Test
    public void screenMergesItsFileAndSyncsAMissingDownload() throws Exception {
        // The activity's old cache file says the shipped remote track is downloaded; its file is gone.
        String uri = app.getResources().getStringArray(R.array.Audio487432_track_files)[1];
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFileName(uri, "evening-walk.mp3");
        old.setStatus(uri, CacheItem.Status.DOWNLOADED);
        old.setDownloaded(uri, true);
        AudioCacheSaver.write(app, "Audio487432_cache.dat", old);
        // Launched as from the notification, so the screen does not start the player on its own.
        ActivityController<Audio487432> screen = Robolectric.buildActivity(Audio487432.class,
                new Intent(app, Audio487432.class).putExtra("fromNotification", true)).setup();
        // The merged cache and the screen's list are both in before the user comes back.
        assertTrue(AppHost.run(() -> service().isTracked(uri) && screen.get().recyclerView.getAdapter() != null));
        // The screen's own cache file is merged into the shared audio_cache.dat, which is the
        // service's current file.
        assertEquals("audio_cache.dat", service().currentFile);
        assertEquals(service().cache, AudioCacheService.getCache("audio_cache.dat"));
        assertEquals(new File(service().cache.getDirectory(), "evening-walk.mp3").getAbsolutePath(), service().getFilePath(uri));
        // Back on the screen, the cache sync finds the file gone.
        screen.pause().stop().restart().resume();
        // The missing file leaves the item in NONE, unlike READY after an explicit delete.
        assertTrue(AppHost.run(() -> service().getItem(uri).status == CacheItem.Status.NONE));
    }
}
