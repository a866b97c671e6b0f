/*
 * Exercises AudioService through start intents, using the screen's three-track list built from
 * resources: a bundled tone, a remote file and a live stream. The service's STATE_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR broadcasts are collected in
 * order and read back by action. Playback time passes by idling Robolectric's main looper, which
 * moves ShadowMediaPlayer's position and lets sources reach their end. play sends PLAY with an
 * index and waits until that track is current and playing.
 */
package com.zenrelor.el.jaylani.sonlikaer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    private static final String EXTRA = "com.zenrelor.el.jaylani.sonlikaer.extra.";
    private static final String BROADCAST = "com.zenrelor.el.jaylani.sonlikaer.broadcast.";
    private static final String ACTION = "com.zenrelor.el.jaylani.sonlikaer.audio.action.";

    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            broadcasts.add(intent);
        }
    };
    private Application app;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp()
    {
        AppHost.install();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : "STATE_CHANGED NOW_PLAYING_TEXT_CHANGED POSITION_CHANGED TRACK_CHANGED ERROR".split(" ")) {
            filter.addAction(BROADCAST + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The screen's own list: a bundled tone, a remote file and a live stream.
        Resources r = app.getResources();
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.id = "Audio487432/playlist_919916_437239_487432";
        builder.setTracks(r.getStringArray(R.array.Audio487432_track_files), r.getStringArray(R.array.Audio487432_track_titles),
                r.getStringArray(R.array.Audio487432_track_descriptions), r.getStringArray(R.array.Audio487432_track_types));
        // The foreground notification's content intent opens this class, as the first test checks.
        builder.activityClassName = Audio487432.class.getName();
        playlist = builder.build();
        service = AppHost.service(AudioService.class);
        // Set before any intent, so PLAY with an index resolves against this list.
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown()
    {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        AppHost.stop();
    }

    private void start(String action, int index)
    {
        Intent intent = new Intent(ACTION + action, null, app, AudioService.class);
        // A negative index leaves TRACK_INDEX out, so the service acts on its current track.
        if (index >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        }
        app.startService(intent);
    }

    private void play(int index)
    {
        start("PLAY", index);
        assertTrue(AppHost.run(() -> service.isPlaying() && playlist.isCurrentIndex(index)));
    }

    private List<Intent> received(String name)
    {
        return broadcasts.stream().filter(i -> (BROADCAST + name).equals(i.getAction())).collect(Collectors.toList());
    }

    private List<String> states()
    {
        // One STATE extra per STATE_CHANGED broadcast, in the order sent.
        return received("STATE_CHANGED").stream().map(i -> i.getStringExtra(EXTRA + "STATE")).collect(Collectors.toList());
    }

    private void idle(int seconds)
    {
        // Advances the main looper's clock, and a playing ShadowMediaPlayer's position moves with
        // it; idle(5) leaves the track 5 s in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void playByIndexPlaysTheTrackAndShowsTheNotification()
    {
        play(1);
        // Waits for both state broadcasts before reading the whole list.
        AppHost.run(() -> states().size() == 2);
        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals("Evening Walk", received("NOW_PLAYING_TEXT_CHANGED").get(0).getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertEquals(60, service.getDuration());
        // The remote file counts as streaming; the bundled asset does not.
        assertTrue(service.isStreaming());

        Intent intent = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio487432.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseResumeSeekAndStop()
    {
        play(1);
        idle(5);
        start("PAUSE", -1);
        assertTrue(AppHost.run(service::isPaused));
        // Pausing takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        start("PLAY", -1);
        assertTrue(AppHost.run(service::isPlaying));
        // Positions are in seconds: the 5 s idled before the pause.
        assertEquals(5, service.getPosition());
        service.seekTo(30);
        assertTrue(AppHost.run(() -> service.getPosition() == 30));
        start("STOP", -1);
        assertTrue(AppHost.run(() -> states().size() == 5));
        assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", states().toString());
        // The seek to 30 is the first position change broadcast.
        assertEquals(30, received("POSITION_CHANGED").get(0).getIntExtra(EXTRA + "SEEK_POSITION", 0));
        // After STOP the position reads -1 and the player is no longer prepared.
        assertEquals(-1, service.getPosition());
        assertFalse(service.isPrepared());
    }

    @Test
    public void nextAndPreviousMoveThroughTheList()
    {
        play(0);
        start("NEXT", -1);
        assertTrue(AppHost.run(() -> service.isPlaying() && playlist.isCurrentIndex(1)));
        start("PREVIOUS", -1);
        assertTrue(AppHost.run(() -> service.isPlaying() && playlist.isCurrentIndex(0)));
        assertEquals("Morning Tone", service.getNowPlayingText());
        // One TRACK_CHANGED for each of the three tracks played: 0, then 1, then 0 again.
        assertEquals(3, received("TRACK_CHANGED").size());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode()
    {
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(2);
        // A live stream reports a duration of -1.
        assertEquals(-1, service.getDuration()); // a live stream
        // 61 s of looper time is enough for the source to complete; with repeat off the player
        // stops and stays on the last index.
        idle(61);
        assertTrue(AppHost.run(service::isStopped));
        assertEquals(2, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        idle(61);
        // ALL_TRACKS wraps from the last index, 2, to 0.
        assertTrue(AppHost.run(() -> service.isPlaying() && playlist.isCurrentIndex(0)));
        assertFalse(service.isStreaming()); // the bundled asset

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        int started = states().size();
        idle(61);
        // ONE_TRACK plays the same track again: two more state broadcasts, and the index stays 0.
        assertTrue(AppHost.run(() -> states().size() == started + 2 && service.isPlaying()));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void aFailingSourceEndsInTheErrorBroadcast() throws Exception
    {
        // Setting the remote track's URI as the data source now throws IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItem(1).uri), new IOException("unreachable"));
        start("PLAY", 1);
        assertTrue(AppHost.run(() -> received("ERROR").size() == 1));
        assertEquals(app.getString(R.string.error_playing_track), received("ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
        // The failed attempts leave retryCount at 2.
        assertEquals(2, service.retryCount);
        // The screen clears its title on Stopped, so the message has to come after it.
        assertEquals(BROADCAST + "STATE_CHANGED", broadcasts.get(broadcasts.size() - 2).getAction());
    }

    @Test
    public void autoplayForAnotherListLoadsItFirst()
    {
        // With no list set, the PLAY below names a list by id and carries a PendingIntent that
        // loads it.
        service.setPlaylist(null);
        Intent intent = new Intent(ACTION + "PLAY", null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", playlist.id)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio487432_PlaylistManager.createLoadIntent(app, "Audio487432_playlist.json"), 0));
        // Called directly rather than through startService, so the next started service is the
        // load request.
        service.onStartCommand(intent, 0, 1);
        // The saved list is asked for, and the track plays once it arrives.
        assertEquals(Audio487432_PlaylistManager.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The loaded list is handed in through the static onPlaylistLoaded, and the pending PLAY
        // then goes ahead with index 1.
        AudioService.onPlaylistLoaded(playlist);
        assertTrue(AppHost.run(() -> service.isPlaying() && playlist.isCurrentIndex(1)));
        // The service holds the very instance it was given.
        assertTrue(playlist == service.getPlaylist());
    }
}
