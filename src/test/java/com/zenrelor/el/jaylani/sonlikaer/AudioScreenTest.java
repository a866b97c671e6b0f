/*
 * Drives the Audio487432 screen as a user would: launching it with or without the notification
 * flag, tapping rows and control-bar buttons, picking menu items, dragging the seek bar and
 * recreating it. Each test checks the screen's views alongside the AudioService that AppHost
 * provides, and some also check the shared preferences, toasts or the intents the screen started.
 * launch waits until the list has rows, and row lays the window out first because list rows exist
 * only after layout. Some tests write a saved playlist file beforehand, and others make the device
 * offline so the list comes from the resources.
 */
package com.zenrelor.el.jaylani.sonlikaer;

import static android.view.View.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.graphics.*;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.FileOutputStream;
import java.time.Duration;

/** The audio screen's jobs, used through the launched activity as a user uses it. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<Audio487432> controller;
    private Audio487432 activity;
    private AudioService service;

    @Before
    public void setUp() {
        AppHost.install();
        service = AppHost.service(AudioService.class);
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    // Starts the screen as the launcher (or the player's notification) does and waits for its rows.
    private void launch(boolean fromNotification) {
        // With fromNotification true the screen leaves the player alone; a launch with false
        // starts the first track when nothing is playing, and leaves a playing track as it is.
        controller = Robolectric.buildActivity(Audio487432.class, new Intent(app, Audio487432.class).putExtra("fromNotification", fromNotification)).setup();
        activity = controller.get();
        assertTrue(AppHost.run(() -> rows() > 0));
    }

    // The saved list, loaded first when the screen can expand (it is under a day old).
    private void savePlaylist(String items) throws Exception {
        try (FileOutputStream out = app.openFileOutput("Audio487432_playlist.json", 0)) {
            // Single quotes in items become double quotes, so item text must not itself hold a
            // single quote; the timestamp is now, which keeps the file under a day old.
            out.write(("{\"timestamp\":" + System.currentTimeMillis() + ",\"id\":\"Audio487432/playlist_919916_437239_487432\",\"folder\":\"Audio487432/playlist_919916_437239_487432\",\"currentIndex\":0,\"items\":["
                    + items.replace('\'', '"') + "]}").getBytes());
        }
    }

    /**
     * Zero until the screen has set an adapter.
     */
    private int rows() { return activity.recyclerView.getAdapter() != null ? activity.recyclerView.getAdapter().getItemCount() : 0; }

    private View row(int position) {
        View root = activity.getWindow().getDecorView();
        root.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        // getChildAt counts the ListView's visible children, not adapter positions, so callers
        // subtract getFirstVisiblePosition once the list is scrolled.
        return ((ListView) activity.recyclerView.getChildAt(0)).getChildAt(position);
    }

    private String text(int id) { return ((TextView) activity.findViewById(id)).getText().toString(); }

    private int shown(int id) { return activity.findViewById(id).getVisibility(); }

    private void tap(int id) { activity.findViewById(id).performClick(); }

    private void pick(int menuId) { shadowOf(activity).clickMenuItem(menuId); }

    private boolean playing(int index) { return service.isPlaying() && service.getPlaylist().getCurrentIndex() == index; }

    private String shared() {
        // Takes the next started activity off the shadow's queue, and it must be a share intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void assertTint(int color, int id) {
        // The tint is read back as a SRC_IN colour filter built from the colour resource.
        assertEquals(new PorterDuffColorFilter(app.getColor(color), PorterDuff.Mode.SRC_IN), ((ImageView) activity.findViewById(id)).getColorFilter());
    }

    @Test
    public void launchShowsTheTitleTheTracksAndAnIdleControlBar() {
        // Offline the list cannot be expanded: it comes from the resources and has no refresh.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch(true);
        assertEquals("Audio Tracks", activity.getTitle().toString());
        String[] titles = app.getResources().getStringArray(R.array.Audio487432_track_titles);
        // Offline, the rows match the track_titles array one for one.
        assertEquals(titles.length, rows());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.track_title_text)).getText().toString());
        }
        // Before anything plays, the bar reads "No track" with both times at 0:00.
        assertEquals("No track 0:00 0:00", text(R.id.track_title) + " " + text(R.id.time_current) + " " + text(R.id.time_total));
        assertEquals(VISIBLE, shown(R.id.play));
        assertEquals(GONE, shown(R.id.pause));
        assertTint(R.color.control_active, R.id.play);
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
        AppHost.run(() -> true);
        // A launch from the notification does not start the player by itself.
        assertTrue(service.isStopped());
    }

    @Test
    public void tappingARowPlaysItAndTheControlBarDrivesThePlayer() {
        launch(true);
        row(1).performClick();
        assertTrue(AppHost.run(() -> playing(1)));
        // The remote track is 60 seconds long, shown as 1:00.
        assertEquals("Evening Walk 1:00", text(R.id.track_title) + " " + text(R.id.time_total));
        assertEquals(GONE, shown(R.id.play));
        assertEquals(VISIBLE, shown(R.id.pause));
        // The current row shows its indicator.
        assertEquals(VISIBLE, row(1).findViewById(R.id.track_current_indicator).getVisibility());

        tap(R.id.pause);
        assertTrue(AppHost.run(service::isPaused));
        assertEquals(VISIBLE, shown(R.id.play));
        for (int visibility : new int[]{INVISIBLE, VISIBLE}) { // the current time blinks
            // While paused, each 500 ms of main-looper time flips the current time between shown
            // and hidden.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(visibility, shown(R.id.time_current));
        }
        tap(R.id.play);
        assertTrue(AppHost.run(() -> playing(1)));

        tap(R.id.next);
        assertTrue(AppHost.run(() -> playing(2)));
        assertEquals("Sonlikaer Radio 0:00", text(R.id.track_title) + " " + text(R.id.time_total)); // a live stream has no length
        tap(R.id.prev);
        assertTrue(AppHost.run(() -> playing(1)));
        assertEquals("Evening Walk", text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        launch(true);
        row(0).performClick();
        assertTrue(AppHost.run(service::isPlaying));
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // The bar's maximum is the track's length in seconds.
        assertEquals(60, bar.getMax());
        // With fromUser true, the drag seeks the player to 42 s, shown as 0:42.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 42, true);
        assertTrue(AppHost.run(() -> service.getPosition() == 42));
        assertEquals("0:42", text(R.id.time_current));
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 10, false);
        AppHost.run(() -> true);
        assertEquals(42, service.getPosition()); // only the user's drag seeks
    }

    @Test
    public void shuffleAndRepeatChangeTheModeShowItAndKeepIt() {
        launch(true);
        // Modes are kept in this preferences file under PLAYLIST_MODE and REPEAT_MODE, as enum
        // names.
        SharedPreferences prefs = app.getSharedPreferences("com.zenrelor.el.jaylani.sonlikaer.AudioActivity", 0);
        tap(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertTint(R.color.control_active, R.id.indicator_shuffle);
        pick(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertTint(R.color.control_inactive, R.id.indicator_shuffle);

        // Each tap on the repeat indicator steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
        // with a toast for each; every step is checked as "preference:toast".
        for (String step : new String[]{"ONE_TRACK:Repeating the current song", "ALL_TRACKS:Repeating all songs", "OFF:Repeat is off"}) {
            tap(R.id.indicator_repeat);
            assertEquals(step, prefs.getString("REPEAT_MODE", null) + ":" + ShadowToast.getTextOfLatestToast());
            assertEquals(step.split(":")[0], service.getRepeatMode().name());
        }
        assertTint(R.color.control_inactive, R.id.indicator_repeat);
        // The options menu sets a mode directly, here one-track repeat.
        pick(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertTint(R.color.control_active, R.id.indicator_repeat);
    }

    @Test
    public void optionsMenuSharesRefreshesAndStops() throws Exception {
        StringBuilder more = new StringBuilder(); // a list longer than the screen
        for (int i = 1; i < 30; i++) {
            more.append(",{'uri':'morning-tone.wav','title':'Tone ").append(i).append("','type':'FILE'}");
        }
        // One detailed track and 29 numbered copies make 30 rows in all.
        savePlaylist("{'uri':'morning-tone.wav','title':'Morning Tone','artist':'Ann Lee','album':'Blue Hours','year':'2001','type':'FILE'}" + more);
        launch(true);
        // Nothing plays: the share describes the list's current track, its details in brackets.
        pick(R.id.share);
        assertEquals("Listening to Morning Tone (Ann Lee, Blue Hours, 2001)", shared());
        pick(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        // A row far down plays; with the list back at the top, the item brings that row into view.
        ListView list = (ListView) activity.recyclerView.getChildAt(0);
        list.setSelection(25);
        // row(0) is called only for its layout pass, so the list's visible positions are current.
        row(0);
        // Row 25 is counted from the first visible position.
        row(25 - list.getFirstVisiblePosition()).performClick();
        assertTrue(AppHost.run(() -> playing(25)));
        list.setSelection(0);
        row(0);
        pick(R.id.goto_current_track);
        // Lays the list out again so the scroll made by the menu item shows in the visible
        // positions.
        row(0);
        assertTrue(list.getFirstVisiblePosition() > 0 && list.getLastVisiblePosition() >= 25);

        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        pick(R.id.refresh);
        // Refresh starts the playlist manager's EXPAND action; peek leaves the intent queued.
        assertTrue(shadowOf(activity.getApplication()).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
        assertTrue(refresh.isActionViewExpanded()); // the spinner, until the list comes back
        // The expanded list replaces the 30 saved rows with three.
        assertTrue(AppHost.run(() -> rows() == 3));
        assertFalse(refresh.isActionViewExpanded());

        row(1).performClick();
        assertTrue(AppHost.run(service::isPlaying));
        pick(R.id.share);
        // A track with a web address is shared with its URI in place of bracketed details.
        assertEquals("Listening to Evening Walk http://media.sonlikaer-demo.test/tracks/evening-walk.mp3", shared());
        pick(R.id.stop);
        assertTrue(AppHost.run(service::isStopped));
        assertEquals(VISIBLE, shown(R.id.play));
    }

    @Test
    public void aRowsContextMenuSharesTheTrack() throws Exception {
        savePlaylist("{'uri':'a.wav','title':'A','artist':'X','year':'2001','type':'FILE'},{'uri':'b.wav','title':'B','album':'Y','type':'FILE'},"
                + "{'uri':'http://h.test/c.mp3','title':'C','type':'FILE'}");
        launch(true);
        // The brackets hold whichever of artist, album and year are present; a track with none has
        // its http URI appended instead.
        String[] expected = {"A (X, 2001)", "B (Y)", "C http://h.test/c.mp3"};
        for (int i = 0; i < expected.length; i++) {
            assertTrue(row(i).performLongClick());
            AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("ABC".substring(i, i + 1), shadowOf(menu).getTitle().toString());
            // Track info, ringtone, notification sound, alarm sound, share.
            assertEquals(5, menu.getListView().getAdapter().getCount());
            assertEquals("Share", menu.getListView().getAdapter().getItem(4).toString());
            // The fifth item, Share.
            shadowOf(menu).clickOnItem(4);
            assertEquals("Listening to " + expected[i], shared());
        }
    }

    @Test
    public void aFreshLaunchLeavesAPlayingTrackPlaying() {
        // Offline the list is there before the player binds.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch(true);
        row(1).performClick();
        assertTrue(AppHost.run(() -> playing(1)));
        // The screen is destroyed while track 1 keeps playing.
        controller.pause().stop().destroy();
        launch(false);
        AppHost.run(() -> true);
        // The new screen, launched without the notification flag, keeps the track that was already
        // playing.
        assertTrue(playing(1));
    }

    @Test
    public void rotationKeepsTheTrackAndDoesNotPlayAgain() {
        launch(false); // a fresh launch plays the first track
        assertTrue(AppHost.run(() -> playing(0)));
        row(1).performClick();
        assertTrue(AppHost.run(() -> playing(1)));
        tap(R.id.pause);
        assertTrue(AppHost.run(service::isPaused));

        // recreate destroys and rebuilds the activity as a configuration change does, so the new
        // instance must be fetched again.
        controller.recreate();
        activity = controller.get();
        assertTrue(AppHost.run(() -> rows() == 3));
        assertEquals("Evening Walk", text(R.id.track_title));
        // The paused player stays paused: the rebuilt screen does not start it again, although it
        // was launched without the flag.
        assertTrue(service.isPaused());
        assertEquals(VISIBLE, shown(R.id.play));
    }
}
