/*
 * Drives the playlist manager service through its intents under Robolectric and checks both the
 * broadcast it sends and the status it leaves stored. setUp registers one local receiver for the
 * five result broadcasts. intent builds a manager action that carries the shared file name. send
 * clears the captured broadcasts, starts the service, waits through AppHost.run for the expected
 * broadcast and then reads the stored status. The tests cover saving then loading with and without
 * an age limit, a missing or truncated file, an expansion started by the audio service's pending
 * intent, and cancelling a load held open by a named pipe.
 */
package com.zenrelor.el.jaylani.sonlikaer;

import static org.junit.Assert.*;

import android.app.Application;
import android.app.PendingIntent;
import android.content.*;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.*;
import java.util.*;

/** The manager's actions, started with the intents the activity sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action names are PREFIX plus "action." and broadcast names are PREFIX plus "broadcast.",
     * e.g. PREFIX + "broadcast.ERROR"; extras use EXTRA instead, and the tests rely on these
     * matching the names the manager uses.
     */
    private static final String PREFIX = "com.zenrelor.el.jaylani.sonlikaer.Audio487432.PlaylistManager.";
    private static final String EXTRA = "com.zenrelor.el.jaylani.sonlikaer.PlaylistManager.extra.";
    /**
     * Every intent built here names this file, and the save, load and pipe steps all use the same
     * app-private path.
     */
    private static final String FILE = "Audio487432_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setUp; send clears it before each start, so index 0 is
     * a broadcast from that call.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        AppHost.install();
        IntentFilter filter = new IntentFilter();
        // IntentFilter matching also checks categories, so a broadcast carrying CATEGORY_DEFAULT
        // reaches the receiver only because the filter lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private Intent intent(String action) {
        // The explicit component makes startService reach the manager without relying on filters,
        // and FILENAME is always FILE.
        return new Intent(PREFIX + "action." + action, null, app, Audio487432_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE);
    }

    // Starts the service as the app does, waits for the broadcast and gives the status left.
    private PlaylistStatus send(Intent intent, String broadcast) {
        received.clear();
        app.startService(intent);
        // Passes only if AppHost.run reports the condition met; matching by action lets other
        // broadcasts in the list be ignored.
        assertTrue(AppHost.run(() -> received.stream().anyMatch(i -> i.getAction().equals(PREFIX + "broadcast." + broadcast))));
        // The result is the status the manager stored, which can differ from the STATUS extra of
        // the broadcast.
        return Audio487432_PlaylistManager.readStatus(app);
    }

    @Test
    public void saveThenLoadTakesAFreshFileAndRejectsAStaleOne() throws Exception {
        Playlist.PlaylistExpander b = new Playlist.PlaylistExpander("Audio487432/demo", null);
        // Two tracks, one local name and one remote URL, both of type file.
        b.setTracks(new String[]{"a.wav", "http://h.test/b.mp3"}, new String[]{"A", "B"}, new String[]{"a", "b"}, new String[]{"file", "file"});
        Playlist saved = b.build();
        // The SAVE action writes the playlist set here.
        Audio487432_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals(PlaylistStatus.SAVED, send(intent("SAVE"), "PLAYLIST_SAVED"));
        assertTrue(app.getFileStreamPath(FILE).length() > 0);
        // Clearing the current list means the later FRESH load can only have taken its items from
        // the file.
        Audio487432_PlaylistManager.setCurrentPlaylist(null);
        // Lets at least 5 ms pass, so the saved file is older than the 1 ms max age below and is
        // judged STALE.
        Thread.sleep(5);
        assertEquals(PlaylistStatus.STALE, send(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L), "PLAYLIST_NOT_LOADED"));
        // The NOT_LOADED broadcast carries the reason as a string extra that names the enum
        // constant.
        assertEquals("STALE", received.get(0).getStringExtra(EXTRA + "STATUS"));
        // A max age of 0 turns the age check off.
        assertEquals(PlaylistStatus.FRESH, send(Audio487432_PlaylistManager.createLoadIntent(app, FILE), "PLAYLIST_LOADED"));
        // Compares items only, because the loaded list is a new Playlist object.
        assertEquals(saved.items, Audio487432_PlaylistManager.getCurrentPlaylist().items);
    }

    @Test
    public void loadReportsAMissingOrBrokenFile() throws Exception {
        // No file has been written yet in this test, which gives NOT_FOUND rather than a load
        // error.
        assertEquals(PlaylistStatus.NOT_FOUND, send(intent("LOAD"), "PLAYLIST_NOT_LOADED"));
        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            // Truncated JSON: the file exists but cannot be parsed, and the manager reports
            // ERROR_LOADING.
            out.write("{\"items\": [".getBytes());
        }
        assertEquals(PlaylistStatus.ERROR_LOADING, send(intent("LOAD"), "PLAYLIST_NOT_LOADED"));
    }

    @Test
    public void expandBuildsTheListFromTheResourcesAndSavesIt() throws Exception {
        // As the activity does: an empty list with the id, then the resource arrays.
        Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(app);
        // Only the id is set, so the list stays empty until EXPAND fills it from the four resource
        // arrays.
        b.id = "Audio487432/playlist_919916_437239_487432";
        Audio487432_PlaylistManager.setCurrentPlaylist(b.build());
        // SAVE_AFTER_EXPANDING makes the expansion end with PLAYLIST_SAVED, the broadcast that
        // send waits for.
        Intent intent = intent("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio487432_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio487432_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio487432_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio487432_track_types);
        // The player, asked for a track of a list it does not hold, has it expanded and plays from it.
        Intent play = new Intent("com.zenrelor.el.jaylani.sonlikaer.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.zenrelor.el.jaylani.sonlikaer.extra.TRACK_INDEX", 1)
                .putExtra("com.zenrelor.el.jaylani.sonlikaer.extra.PLAYLIST_ID", b.id)
                .putExtra("com.zenrelor.el.jaylani.sonlikaer.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, intent, 0));
        // The intent goes to the audio service, yet the wait is on the manager's broadcast sent
        // after expanding and saving.
        assertEquals(PlaylistStatus.SAVED, send(play, "PLAYLIST_SAVED"));
        Playlist expanded = Audio487432_PlaylistManager.getCurrentPlaylist();
        // One item per entry of the files array.
        assertEquals(app.getResources().getStringArray(R.array.Audio487432_track_files).length, expanded.size());
        AudioService player = AppHost.service(AudioService.class);
        // Checks identity, not equality: the player must hold this very object, be playing and sit
        // on TRACK_INDEX 1.
        assertTrue(AppHost.run(() -> player.getPlaylist() == expanded && player.isPlaying() && expanded.isCurrentIndex(1)));
        // Reloading the file written by the expansion gives the same items.
        assertEquals(PlaylistStatus.FRESH, send(Audio487432_PlaylistManager.createLoadIntent(app, FILE), "PLAYLIST_LOADED"));
        assertEquals(expanded.items, Audio487432_PlaylistManager.getCurrentPlaylist().items);
    }

    @Test
    public void cancelStopsALoadInProgress() throws Exception {
        // A pipe in place of the file holds the load open until the test writes it.
        File pipe = app.getFileStreamPath(FILE);
        // mkfifo needs the files directory to exist, and the test needs a system mkfifo command.
        pipe.getParentFile().mkdirs();
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        app.startService(intent("LOAD"));
        // Waiting for LOADING shows the load has started and is now blocked reading the pipe.
        assertTrue(AppHost.run(() -> Audio487432_PlaylistManager.readStatus(app) == PlaylistStatus.LOADING));
        received.clear();
        app.startService(intent("CANCEL"));
        // Runs pending work so the CANCEL is handled before the pipe is written; the result of run
        // is ignored.
        AppHost.run(() -> true);
        // Opening the pipe for writing releases the blocked reader, and the content is valid JSON,
        // so a parse failure is not what ends the load.
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            out.write("{\"timestamp\": 1, \"items\": []}".getBytes());
        }
        assertTrue(AppHost.run(() -> !received.isEmpty()));
        // The first broadcast after the cancel carries CANCELLED_LOADING as its status.
        assertEquals("CANCELLED_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
    }
}
