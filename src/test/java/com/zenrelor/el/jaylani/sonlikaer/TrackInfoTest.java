/*
 * Checks the track info dialog opened from a row's context menu for each kind of track, and
 * provides the launch and pick helpers that SetRingtoneServiceTest also uses. setUp starts a local
 * HttpServer for the stream's status page and writes the saved playlist that the screen loads at
 * launch. The handler counts requests and blocks on hold, so a test can keep a fetch in flight.
 * Bundled and remote files take their tags from ShadowMediaMetadataRetriever entries, and the
 * stream's dialog is built from the server's reply. The tests also cover rotation during a read, a
 * bad reply remembered in lastBadHtml, and cancelling the progress dialog.
 */
package com.zenrelor.el.jaylani.sonlikaer;

import static org.junit.Assert.*;

import android.app.*;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** "Track info" in a row's context menu of the launched screen. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    /**
     * The body the status page returns; each test that opens the stream's info sets it before
     * launch.
     */
    private String reply;
    private String remoteFile;
    /**
     * Counts status-page requests, so a test can show that no new request was sent.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Already complete so requests are answered at once; a test swaps in an open future to stall
     * the handler. It is volatile because the server thread reads it.
     */
    private volatile CompletableFuture<Void> hold = CompletableFuture.completedFuture(null);
    private Audio487432 activity;

    @Before
    public void setUp() throws Exception {
        AppHost.install();
        // The live stream's Shoutcast server answers its status page /7.html.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            // Runs on the server's thread and blocks until the test completes hold.
            hold.join();
            byte[] body = reply.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The saved playlist, which the app loads at launch: the bundled file, the stream, a remote
        // file and a bundled file that is missing.
        Playlist.PlaylistExpander b = new Playlist.PlaylistExpander("Audio487432/playlist_919916_437239_487432", null);
        remoteFile = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        // The stream's URL is on this same server, whose /7.html handler serves the status page.
        b.setTracks(new String[]{"morning-tone.wav", "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3", remoteFile, "gone.wav"},
                new String[]{"Morning Tone", "Radio", "Song", "Gone"}, new String[]{"A tone", "On air", "Remote", "Lost"},
                new String[]{"file", "live_stream", "file", "file"});
        // Written before launch under the file name the app loads, so every test starts from this
        // list.
        try (DataOutputStream out = new DataOutputStream(RuntimeEnvironment.getApplication().openFileOutput("Audio487432_playlist.json", 0))) {
            new Playlist.PlaylistFile(b.build()).write(out);
        }
    }

    @After
    public void tearDown() {
        // Releases any handler still blocked before the server is stopped.
        hold.complete(null);
        AppHost.stop();
        server.stop(0);
    }

    /** Launches the screen as the notification does (no auto-play) and waits for its track list. */
    static Audio487432 launch() {
        // setup drives the activity through create, start and resume in one call.
        Audio487432 a = Robolectric.buildActivity(Audio487432.class, new Intent().putExtra("fromNotification", true)).setup().get();
        // Waits until the adapter exists and shows at least one row.
        assertTrue(AppHost.run(() -> a.recyclerView.getAdapter() != null && a.recyclerView.getAdapter().getItemCount() > 0));
        return a;
    }

    /** Long-presses a row and taps the context menu entry of the group, as a user does. */
    static void pick(Audio487432 a, int row, int group) {
        // The row list is the first child of the recycler view.
        ListView rows = (ListView) a.recyclerView.getChildAt(0);
        // Brings the row on screen, as a user scrolls to it.
        rows.setSelection(row);
        // A measure and layout pass at the current size creates the row views after setSelection,
        // so getChildAt can find the row.
        rows.measure(View.MeasureSpec.makeMeasureSpec(rows.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rows.getHeight(), View.MeasureSpec.EXACTLY));
        rows.layout(rows.getLeft(), rows.getTop(), rows.getRight(), rows.getBottom());
        // Child indices count from the first visible row, so the row number is offset by it.
        assertTrue(rows.getChildAt(row - rows.getFirstVisiblePosition()).performLongClick());
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            // Entries are matched by group id, not by position, so menu order does not matter.
            if (((MenuItem) menu.getItemAtPosition(i)).getGroupId() == group) {
                menu.performItemClick(null, i, i);
                return;
            }
        }
        fail("no menu item of group " + group);
    }

    /** Picks "Track info" of a row and waits for its dialog. */
    private void openInfo(int row) {
        // Group 6 is the track info item.
        pick(activity, row, 6);
        assertTrue(AppHost.run(() -> activity.showingTrackInfo));
    }

    private void closeInfo() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.run(() -> !activity.showingTrackInfo));
        // Robolectric prepares a managed dialog only when it creates it; Android does each time.
        activity.removeDialog(2);
    }

    private String text(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        // Gives null for a hidden field, which the tests use to show that a tag is absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void bundledFileShowsItsTags() throws Exception {
        // The activity opens its own descriptor of the asset, so its tags are keyed by the offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio487432/playlist_919916_437239_487432/morning-tone.wav");
        // Builds the same key the activity's read will use: the transformed descriptor together
        // with the asset's offset and length.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dawn Choir");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mornings");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        fd.close();
        // The controller is kept so the activity can be recreated later in the test.
        ActivityController<Audio487432> controller = Robolectric.buildActivity(Audio487432.class, new Intent().putExtra("fromNotification", true));
        activity = controller.setup().get();
        assertTrue(AppHost.run(() -> activity.recyclerView.getAdapter() != null));
        openInfo(0);
        assertEquals("Morning Tone", text(R.id.title_text));
        assertEquals("Dawn Choir", text(R.id.artist_text));
        assertEquals("Mornings", text(R.id.album_text));
        assertEquals("2019", text(R.id.year_text));

        // Turned while the tags are read: the new screen, its list still loading, reads them again.
        closeInfo();
        // The paused executor holds the AsyncTask's work until runAll, so the screen is recreated
        // while the tag read is still pending.
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        pick(activity, 0, 6);
        // Recreates the activity as a rotation does, before the old screen's task has run.
        activity = controller.recreate().get();
        // Android shows the saved progress dialog again on the new screen; Robolectric does not.
        activity.showDialog(3);
        // Runs the queued read only after the new screen exists, so its result has to reach the
        // new activity.
        tasks.runAll();
        assertTrue(AppHost.run(() -> activity.showingTrackInfo));
        assertEquals("Dawn Choir", text(R.id.artist_text));
    }

    @Test
    public void remoteFileShowsItsTagsAndAMissingFileItsOwnInfo() {
        // Tags are keyed by the remote URL, which the read uses as its data source.
        ShadowMediaMetadataRetriever.addMetadata(remoteFile, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Far Band");
        activity = launch();
        openInfo(2);
        assertEquals("Song", text(R.id.title_text));
        assertEquals("Far Band", text(R.id.artist_text));
        closeInfo();
        openInfo(3);
        assertEquals("Gone", text(R.id.title_text));
        assertEquals("Lost", text(R.id.description_text));
        // The missing file has no tags, so the artist field is hidden.
        assertNull(text(R.id.artist_text));
    }

    @Test
    public void liveStreamShowsItsServerStatus() {
        // The expected text shows the first field as listeners, the third as peak, the fourth as
        // maximum, the fifth as unique and the sixth as bitrate, with the rest as the song title
        // and its HTML entity decoded.
        reply = "<html><body>12,1,40,100,9,128,Artist &amp; Band - Song</body></html>";
        activity = launch();
        openInfo(1);
        // Lines are joined with the platform separator, and a blank line parts the title from the
        // song.
        String nl = System.lineSeparator();
        assertEquals("Radio" + nl + nl + "Artist & Band - Song", text(R.id.title_text));
        assertEquals(String.join(nl, "The stream is online", "Listeners: 12 (9 unique)", "Peak listeners: 40",
                "Maximum listeners: 100", "Bitrate: 128 kbps"), text(R.id.shoutcast_text));
    }

    @Test
    public void badReplyShowsTheTrackAndIsNotAskedAgain() {
        // A body without the comma-separated fields is handled as a bad reply.
        reply = "<html><body>Stream not found</body></html>";
        activity = launch();
        openInfo(1);
        assertEquals("Radio", text(R.id.title_text));
        assertEquals("On air", text(R.id.description_text));
        assertNull(text(R.id.shoutcast_text));
        // The remembered value is the stream's uri from the adapter's playlist.
        assertEquals(((AudioListAdapter) activity.recyclerView.getAdapter()).playlist.getItem(1).uri, activity.lastBadHtml);
        // The stream without a status page is remembered: asking again sends no request.
        closeInfo();
        int asked = requests.get();
        openInfo(1);
        assertEquals("Radio", text(R.id.title_text));
        // An unchanged count shows that the remembered URI skipped the fetch.
        assertEquals(asked, requests.get());
    }

    @Test
    public void cancellingTheProgressCancelsTheFetch() {
        reply = "<html><body>12,1,40,100,9,128,Song</body></html>";
        // An open future keeps the server from answering until the test completes it.
        hold = new CompletableFuture<>();
        activity = launch();
        pick(activity, 1, 6);
        // Read before cancelling, because the cancel clears the activity's field, as asserted
        // below.
        TrackInfoTask task = activity.trackInfoTask;
        assertTrue(task instanceof ShoutcastInfoTask);
        // The latest dialog is the progress dialog shown while the status is fetched.
        Dialog progress = ShadowDialog.getLatestDialog();
        // cancel rather than dismiss, so the dialog's cancel handling runs.
        progress.cancel();
        assertTrue(AppHost.run(() -> !progress.isShowing()));
        assertTrue(task.isCancelled());
        assertNull(activity.trackInfoTask);
        // The server answers only now; the cancelled task shows nothing.
        hold.complete(null);
        // Waits for the task to finish after the late answer, then checks that no info dialog came
        // up.
        assertTrue(AppHost.run(() -> task.getStatus() == AsyncTask.Status.FINISHED));
        assertFalse(activity.showingTrackInfo);
    }
}
