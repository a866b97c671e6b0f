package com.zenrelor.el.jaylani.sonlikaer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The playback service the screen binds and drives with its action intents. It plays the items of
 * its playlist with the framework MediaPlayer and reports every change by local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.zenrelor.el.jaylani.sonlikaer.audio.action.";
    private static final String EXTRA = "com.zenrelor.el.jaylani.sonlikaer.extra.";
    private static final String BROADCAST = "com.zenrelor.el.jaylani.sonlikaer.broadcast.";
    private static final String CHANNEL = "audio_player";
    private static final int NOTIFICATION_ID = 1;
    // A failed stream is tried this many more times before the error reaches the screen.
    private static final int MAX_RETRIES = 2;

    // The live instance, so the PlaylistManager's static calls can reach it.
    private static AudioService instance;

    public int retryCount;
    private Playlist playlist;
    private State state = State.Stopped;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private boolean autoResume;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    // A PLAY intent for a playlist the service does not hold waits here until that list is loaded.
    private String pendingPlaylistId;
    private int pendingIndex;
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;

    // A call or another app's sound pauses playback. After a short loss the service resumes by
    // itself, unless the screen switched auto-resume off in the meantime.
    private final AudioManager.OnAudioFocusChangeListener focusListener = change -> {
        // Transient losses, including ducking, pause and set autoResume. A permanent
        // AUDIOFOCUS_LOSS pauses without it. GAIN resumes only a paused player, then clears the
        // flag.
        if (change == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoResume && isPaused()) {
                start();
            }
            autoResume = false;
        } else if (isPlaying()) {
            pause();
            autoResume = change != AudioManager.AUDIOFOCUS_LOSS;
        }
    };

    public String getPlayAction() { return ACTION + "PLAY"; }
    public String getPauseAction() { return ACTION + "PAUSE"; }
    public String getStopAction() { return ACTION + "STOP"; }
    public String getPreviousAction() { return ACTION + "PREVIOUS"; }
    public String getNextAction() { return ACTION + "NEXT"; }

    // The PlaylistManager hands over each list it loads or expands: the service may be waiting for it.
    public static void onPlaylistLoaded(Playlist loaded)
    {
        offer(loaded);
    }

    public static void onPlaylistExpanded(Playlist expanded)
    {
        offer(expanded);
    }

    // The manager calls from its worker thread; the player lives on the main thread.
    private static void offer(final Playlist p)
    {
        // Runs later on the main thread, after the manager's call has returned.
        new Handler(Looper.getMainLooper()).post(() -> {
            AudioService service = instance;
            // Only the awaited list is taken, and only once, since the wait is cleared before
            // playing.
            if (service != null && p != null && p.id != null && p.id.equals(service.pendingPlaylistId)) {
                service.pendingPlaylistId = null;
                service.setPlaylist(p);
                service.playIndex(service.pendingIndex);
            }
        });
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Cleared in onDestroy only while it still points to this instance.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // From O, a notification needs a channel. IMPORTANCE_LOW shows the player without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or a missing action is ignored.
        String action = intent != null && intent.getAction() != null ? intent.getAction() : "";
        if (action.equals(getPlayAction())) {
            play(intent);
        } else if (action.equals(getPauseAction())) {
            pause();
        } else if (action.equals(getStopAction())) {
            stop();
        } else if (action.equals(getPreviousAction())) {
            // previous and next return false when there is no track to move to, and then nothing
            // changes.
            if (playlist != null && playlist.previous()) {
                playIndex(playlist.getCurrentIndex());
            }
        } else if (action.equals(getNextAction())) {
            if (playlist != null && playlist.next(Playlist.Trigger.MANUAL)) {
                playIndex(playlist.getCurrentIndex());
            }
        }
        // Not restarted by the system after being killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        release();
        audioManager.abandonAudioFocus(focusListener);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private void play(Intent intent)
    {
        // -1 when absent, meaning "the current track".
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        if (id != null && load != null && (playlist == null || !id.equals(playlist.id))) {
            // A finished download's autoplay can arrive after the screen has gone: have the saved
            // list loaded and play the track once onPlaylistLoaded brings it.
            pendingPlaylistId = id;
            pendingIndex = index;
            try {
                load.send();
            } catch (PendingIntent.CanceledException e) {
                // The load cannot be sent, so the wait is dropped and the request is lost.
                pendingPlaylistId = null;
            }
        } else if (isPaused() && (index < 0 || playlist.isCurrentIndex(index))) {
            start();
        } else if (playlist != null) {
            // No index plays the current track, or track 0 when there is none yet (current index
            // -1).
            playIndex(index >= 0 ? index : Math.max(playlist.getCurrentIndex(), 0));
        }
    }

    private void playIndex(int index)
    {
        // With an unknown index, the player keeps what it is doing.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The old player goes first, and prepared is false until the new one reports.
        release();
        playlist.setCurrentIndex(index);
        // A retry of the same track sends no TRACK_CHANGED.
        boolean changed = !AudioItem.areSame(item, currentItem);
        currentItem = item;
        nowPlayingText = item.title;
        // Decides in onError whether a failure is retried; bundled files never are.
        streaming = item.type.isLiveStream() || item.isWebLink();
        if (changed) {
            send(new Intent(BROADCAST + "TRACK_CHANGED"));
        }
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
        setState(State.Preparing);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Bundled tracks are assets inside the playlist's folder.
                String folder = playlist.folder;
                // Folder "rock" and uri "a.mp3" open "rock/a.mp3"; with no folder the uri is
                // opened from the asset root.
                AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                // An asset is a slice of the apk, so offset and length are passed.
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Playback begins in onPrepared.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Setup failures take the same path as player errors, so streams are retried here too.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void start()
    {
        // Focus is asked on every start, so the focus listener hears later losses.
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(State.Playing);
    }

    private void pause()
    {
        // Only a playing player pauses; one still preparing goes on to play.
        if (isPlaying()) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop()
    {
        release();
        audioManager.abandonAudioFocus(focusListener);
        setState(State.Stopped);
        // Ends the started part; the service stays while the screen is bound.
        stopSelf();
    }

    private void release()
    {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(State newState)
    {
        state = newState;
        if (playlist != null) {
            // The playlist mirrors the state so the screen can read it from the list.
            playlist.playerState = newState;
        }
        if (newState == State.Playing) {
            // Foreground only while playing. Paused keeps the notice, Stopped removes it, and
            // Preparing leaves it as it is.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState != State.Preparing) {
            stopForeground(newState == State.Stopped);
        }
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()).putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    private Notification buildNotification()
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist.name)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        // Without a class name the notice opens nothing when tapped.
        if (playlist.activityClassName != null) {
            // Brings back the playlist's screen, which then does not auto-play.
            Intent intent = new Intent().setClassName(this, playlist.activityClassName)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
        }
        return builder.build();
    }

    private void send(Intent intent)
    {
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // Set before start, so position and duration are valid from the first Playing broadcast.
        prepared = true;
        start();
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // The playlist's repeat and shuffle modes pick the next track; none left means stop.
        if (playlist != null && playlist.next(Playlist.Trigger.AUTOMATIC)) {
            playIndex(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // With MAX_RETRIES 2 a stream gets three tries in all.
        if (streaming && retryCount < MAX_RETRIES) {
            retryCount++;
            playIndex(playlist.getCurrentIndex());
        } else {
            // Stopped goes first: the screen clears the title on it, then shows the message.
            stop();
            send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track)));
        }
        // true keeps the player from calling onCompletion after the error.
        return true;
    }

    public Playlist getPlaylist() { return playlist; }

    /** The same list (perhaps a fresh copy) plays on; another list ends the current track. */
    public void setPlaylist(Playlist p)
    {
        // The stop runs before the swap, so its Stopped state goes to the old list.
        if (p != playlist && (p == null || !p.isSameAs(playlist)) && !isStopped()) {
            stop();
        }
        playlist = p;
        if (p != null) {
            // The new list takes over the current state.
            p.playerState = state;
        }
    }

    public void setAutoResume(boolean autoResume) { this.autoResume = autoResume; }
    public State getState() { return state; }

    public Playlist.RepeatMode getRepeatMode() { return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF; }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() { return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL; }

    /** Seconds into the track, -1 when nothing is prepared. */
    public int getPosition() { return prepared ? player.getCurrentPosition() / 1000 : -1; }

    /** Length in seconds, -1 when unknown; a live stream has none. */
    public int getDuration()
    {
        int millis = prepared && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
        return millis >= 0 ? millis / 1000 : -1;
    }

    public void seekTo(int seconds)
    {
        if (prepared) {
            // Ignored until prepared, and no POSITION_CHANGED is sent then.
            player.seekTo(seconds * 1000);
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", seconds));
        }
    }

    public boolean isPlaying() { return state == State.Playing; }
    public boolean isPaused() { return state == State.Paused; }
    public boolean isStopped() { return state == State.Stopped; }
    public boolean isPrepared() { return prepared; }

    /** True when the current track comes over the network (a live stream or a remote file). */
    public boolean isStreaming() { return streaming; }

    public String getNowPlayingText() { return nowPlayingText; }
    public AudioItem getCurrentItem() { return currentItem; }
}
