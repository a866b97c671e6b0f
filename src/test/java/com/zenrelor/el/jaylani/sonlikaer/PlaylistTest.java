/*
 * Checks the Playlist model under Robolectric: index bounds and identity, how next and previous
 * move under each trigger and repeat mode, coverage of the shuffle order, a write and reload
 * through PlaylistFile, and expansion of remote playlist links. The playlist helper builds a
 * three-track list (a local file, a remote file and a live stream) with a chosen shuffle mode, and
 * most tests start from it. The expansion test serves one .pls body from a local HttpServer and
 * leaves a second path unserved.
 */
package com.zenrelor.el.jaylani.sonlikaer;

import static org.junit.Assert.*;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(String id, Playlist.ShuffleMode shuffleMode) {
        Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(id, "Demo");
        // Callers vary only the id and the shuffle mode; the name and the three tracks are the
        // same each time.
        b.shuffleMode = shuffleMode;
        b.setTracks(new String[]{"a.wav", "http://h.test/b.mp3", "http://h.test/live"}, new String[]{"A", "B", "C"},
                new String[]{"a", "b", "c"}, new String[]{"file", "file", "live_stream"});
        return b.build();
    }

    @Test
    public void currentIndexStaysInsideTheList() {
        Playlist p = playlist("x", Playlist.ShuffleMode.SEQUENTIAL);
        assertEquals(0, p.getCurrentIndex());
        // 3 is one past the last index of the three-track list, so there is no current item.
        p.setCurrentIndex(3);
        assertNull(p.getCurrentItem());
        p.setCurrentIndex(2);
        assertTrue(p.isCurrentIndex(2));
        // Copies of one list are the same list.
        assertTrue(p.isSameAs(playlist("x", Playlist.ShuffleMode.SHUFFLE)));
        assertFalse(p.isSameAs(playlist("y", Playlist.ShuffleMode.SEQUENTIAL)));
    }

    // Moves as given and returns the index, or -1 when there was no track to move to.
    private static int step(Playlist p, Playlist.Trigger trigger) {
        // A null trigger selects previous; the index is read only after a successful move.
        return (trigger != null ? p.next(trigger) : p.previous()) ? p.getCurrentIndex() : -1;
    }

    @Test
    public void nextFollowsTriggerAndRepeatMode() {
        Playlist p = playlist("x", Playlist.ShuffleMode.SEQUENTIAL);
        p.setCurrentIndex(2);
        // At the last track with no repeat mode set, an automatic advance stops and returns false,
        // while a manual next wraps to 0.
        assertEquals(-1, step(p, Playlist.Trigger.AUTOMATIC));
        assertEquals(0, step(p, Playlist.Trigger.MANUAL));
        // ONE_TRACK: an automatic next replays the current track (index stays 0), while a manual
        // next still moves on to 1.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(0, step(p, Playlist.Trigger.AUTOMATIC));
        assertEquals(1, step(p, Playlist.Trigger.MANUAL));
        // ALL_TRACKS: from 2 an automatic next wraps to 0, previous from 0 wraps back to 2, and
        // one more previous gives 1.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertEquals(0, step(p, Playlist.Trigger.AUTOMATIC));
        assertEquals(2, step(p, null));
        assertEquals(1, step(p, null));
    }

    @Test
    public void shuffleVisitsEveryTrackOnce() {
        Playlist p = playlist("x", Playlist.ShuffleMode.SHUFFLE);
        // shuffleOrder is a permutation of the indices 0 to 2.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(p.shuffleOrder));
        HashSet<Integer> played = new HashSet<>();
        // do-while records the starting index before the first move, and next returns false once
        // the automatic run ends.
        do {
            played.add(p.getCurrentIndex());
        } while (p.next(Playlist.Trigger.AUTOMATIC));
        // Three distinct indices from three tracks means each track was current at least once.
        assertEquals(3, played.size());
    }

    @Test
    public void savedAndReloadedListEqualsTheSavedOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist p = playlist("x", Playlist.ShuffleMode.SHUFFLE);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // artist is not among the arrays setTracks takes, so this checks that the file keeps it.
        p.items.get(1).artist = "Artist";
        // The reload must also restore the current index, checked below through getCurrentItem.
        p.setCurrentIndex(1);
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput("t.json", 0))) {
            new Playlist.PlaylistFile(p).write(out);
        }
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        // load takes the same name that openFileOutput wrote.
        file.load(context, "t.json");
        Playlist q = new Playlist(file, context);
        // Compared field by field as lists because the Playlist objects differ; shuffleOrder must
        // come back in the same order, not reshuffled.
        assertEquals(Arrays.asList(p.type, p.id, p.name, p.folder, p.shuffleMode, p.sourceUrl, p.repeatMode, p.lastUpdated, p.items, p.shuffleOrder),
                Arrays.asList(q.type, q.id, q.name, q.folder, q.shuffleMode, q.sourceUrl, q.repeatMode, q.lastUpdated, q.items, q.shuffleOrder));
        assertEquals("Artist", q.getCurrentItem().artist);
    }

    @Test
    public void expansionReplacesPlaylistLinksByTheirStreams() throws Exception {
        // Port 0 lets the system pick a free port, read back below to build the URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/radio.pls", x -> {
            // File1 is a relative path; the expected item shows it resolved against the server's
            // base, with the track keeping its own title Radio rather than Title1.
            byte[] body = "[playlist]\nFile1=/stream\nTitle1=Other\n".getBytes();
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // expand fetches the links while it builds, so the server must already be running.
            Playlist p = new Playlist.PlaylistExpander("x", "Demo").expand(new String[]{base + "/radio.pls", base + "/gone.m3u"},
                    new String[]{"Radio", "Gone"}, new String[]{"r", "g"}, new String[]{"live_stream", "live_stream"}).build();
            // A link that cannot be fetched stays as it is.
            assertEquals(Arrays.asList(new AudioItem(base + "/stream", "Radio", "r", AudioItem.Type.LIVE_STREAM),
                    new AudioItem(base + "/gone.m3u", "Gone", "g", AudioItem.Type.LIVE_STREAM)), p.items);
        } finally {
            // A delay of 0 stops the server at once, also when an assertion fails.
            server.stop(0);
        }
    }
}
