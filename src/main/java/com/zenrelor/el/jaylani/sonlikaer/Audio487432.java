/*
 * Runs the audio playlist screen. It builds, loads or expands a Playlist, shows it through
 * AudioListAdapter, and drives playback by binding to AudioService and sending it action intents.
 * Loading, saving and expansion run in Audio487432_PlaylistManager as a started service: the
 * playlist itself is passed through that class's static holder, and the outcome comes back as
 * local broadcasts to PlaylistManagerReceiver. Player state, now-playing text, position and error
 * broadcasts reach AudioServiceReceiver, which repaints the control bar. A second binding to
 * AudioCacheService selects the cache file and starts CacheSyncTask to check the cache entries
 * against storage and playback. Both bindings and all three receivers are set up in onStart and
 * released in onStop.
 */
package com.zenrelor.el.jaylani.sonlikaer;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Serves as its own click listener for the control bar and as the adapter's item-click and
 * context-menu listener. All button and list input therefore arrives in onClick, onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio487432 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {

    /**
     * Position of this class's name in the activity_000_classes array, found once in onCreate. It
     * stays -1 when the name is not listed. The share code passes it to ActivityTitles to name
     * this screen.
     */
    int activityIndex = -1;
    /**
     * Ringtone request in progress (1, 2 or 3) and the row it is for. Both are kept across the
     * rationale dialog, the system permission prompt and the write-settings screen, and both are
     * reset to -1 once the request completes or is abandoned.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences in onStart. The bind and play intents built here still
     * send player type 0.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected. bindRequested records that bindService
     * has been called, so onStart does not bind a second time while a connection is pending, and
     * onStop knows to unbind before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Receives the AudioService binding. On connect it reconciles the service's playlist with the
     * local one, runs any pending auto-play, and syncs the shuffle and repeat indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Service connection functions
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is the service's LocalBinder, and serviceReference.get() can yield null.
            // Every later step in this callback checks audioService for null before using it.
            LocalBinder binderBridge = (LocalBinder) binder;
            //get service
            audioService = (AudioService) binderBridge.serviceReference.get();

            serviceBound = true;

            // Repaints the control bar before any playlist swap, so the bar matches what the
            // service is doing right now.
            refreshPlaybackUi();

            // A paused session of this same playlist is shown as a blinking current-time label.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            // Check whether the service has the same playlist as the one that was loaded by the PlaylistManager
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // Three cases. If the service has no tracks, it takes our playlist. If it holds
                // the same playlist by isSameAs, we adopt its instance, with its cursor and order,
                // and give it to the adapter. If it holds some other playlist, that playlist is
                // left alone.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    // The service has no playlist. Send it our local one.
                    audioService.setPlaylist(playlist);
                    // retryCount is reset and auto-resume is turned off whenever a playlist
                    // changes hands with the service. playTrack and the context-menu pause, stop
                    // and rewind actions set the same pair.
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(currentPlaylist)){
                    // Use the service's copy of this playlist.
                    playlist = currentPlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // An explicit track from the launching intent takes priority over the plain
                // auto-play of the first track. Both flags are cleared so a later bind does not
                // replay. As in refreshPlaylistAdapter, a running session is never interrupted.
                boolean idle = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // idle is true when the service is stopped, or paused on a different playlist. A
                // pause on this playlist counts as busy, so the user's pause is kept. Example: a
                // fresh launch with AutoPlayTrack=3 and a stopped service plays track 3, not track
                // 0.
                if (pendingAutoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (idle) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }

            // The indicators read the preference file first, so they show the stored modes even
            // when the playlist or service is missing.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy,
            // which is why callers go through isPlayingThisPlaylist or explicit null checks.
            serviceBound = false;
        }
    };
    /**
     * One Toast is reused by showToast, which sets new text on the same instance instead of
     * creating another.
     */
    private Toast toast = null;
    /**
     * Obtained in onCreate. The receivers below are registered in onStart, and unregistered and
     * nulled in onStop. Their null checks in onStart prevent a second registration.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * All five are true here. They control which context-menu entries are added and whether the
     * share action is pinned to the toolbar.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Tints for the control bar, replaced in applyToolbarTheme. activeColor is used for buttons
     * and text; inactiveColor is used for shuffle and repeat when they are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Last toolbar swatch colour, also applied as the control bar background.
     */
    private int toolbarColor;
    /**
     * Flipped on each blink tick. It holds the visibility the next tick will apply to the
     * current-time label.
     */
    private boolean titleVisible = false;
    /**
     * Created together with the activity on the main thread. Runnables posted from lookup
     * callbacks therefore run on the UI thread.
     */
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private AudioCacheLoadTask loadTask;
    /**
     * audioCacheService and cacheBound are set by cacheConnection. cacheTask is the reconciliation
     * run started on each cache connect and cancelled in onStop.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    /**
     * On connect it points the cache service at the shared audio_cache.dat file, merges this
     * screen's own cache file into it, and starts CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Service connection functions
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            LocalBinder binderBridge = (LocalBinder) binder;
            audioCacheService = (AudioCacheService) binderBridge.serviceReference.get();
            cacheBound = true;

            // Tell the cache service which cache we want to use for this activity
            if ("audio_cache.dat".length() > 0) {
                // A loaded cache whose current file is non-empty and different is saved with
                // saveFile before the switch. An empty current name switches with true as the
                // second argument. A service with no cache yet switches with false. A service
                // already on audio_cache.dat is left unchanged.
                if (audioCacheService.cache != null) {
                    if (!"audio_cache.dat".equals(audioCacheService.currentFile)) {
                        if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0) {
                            audioCacheService.setCurrentFile("audio_cache.dat", true);
                        } else {
                            audioCacheService.saveFile(audioCacheService.currentFile);
                            audioCacheService.setCurrentFile("audio_cache.dat", false);
                        }
                    }
                } else {
                    audioCacheService.setCurrentFile("audio_cache.dat", false);
                }
            }

            // Merge this activity's own cache file into the current cache
            if ("Audio487432_cache.dat".length() > 0 && !AudioCacheService.wasNotFound(audioCacheService, "Audio487432_cache.dat") && !"Audio487432_cache.dat".equals(audioCacheService.currentFile)) {
                // The merge runs as a started AudioCacheLoader service with MERGE_AND_DELETE set.
                // It happens only when the per-screen file is not already the current file and
                // wasNotFound does not report it as missing.
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.example.audioplayer.extra.FILENAME", "Audio487432_cache.dat");
                intent.putExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }

            // Check the cached tracks against the files on storage and the player's state
            cacheTask = new CacheSyncTask();
            // The task reads playlist, audioService and audioCacheService through this reference
            // on its background thread, so it must be set before execute.
            cacheTask.activity = Audio487432.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // loadTask is cleared together with the flag. audioCacheService keeps its last
            // reference, and the context-menu actions still call it while it is non-null.
            cacheBound = false;
            loadTask = null;
        }
    };
    /**
     * Content view of the track info dialog (id 2). It is inflated in onCreateDialog and read in
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Text and scroll offset for the track info dialog. setTrackInfoFields fills them,
     * onPrepareDialog displays them, and they go into the instance state so the dialog can be
     * refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up. onPrepareDialog for the progress dialog (id 3) reads it
     * to start the lookup. It is parcelled into the saved state, and on restore it marks the
     * screen as mid-lookup.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The lookup task currently running. It is cancelled in onDestroy and when the progress dialog
     * is cancelled, and cleared when showTrackInfo runs.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by hasNewBadHtml. A live stream whose URL equals this value gets placeholder
     * info instead of a server query. It is volatile, so a write from another thread is visible to
     * the checks on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Each tick swaps the current-time label between visible and invisible. BlinkTimer holds the
     * handler, interval and running flag used by startBlinking and stopBlinking.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * True when the playlist can be rebuilt from its sources. That enables saving in onStop,
     * reloading in onRestart, and the refresh menu action.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from the notification. It asks for track 0 to
     * be played once a playlist and the service are both available.
     */
    private boolean shouldAutoPlay;
    /**
     * Set true when a configuration change retains state, and set false again in onPause.
     */
    private boolean retainedConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the options menu existed.
     * onCreateOptionsMenu acts on it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set when the playlist is expandable and
     * restored from the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open. On restore it makes onCreate load the saved
     * playlist with a maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    private static boolean sharedFlag = true;
    /**
     * Shared by all instances. isParentReachable queries it with the material argument.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
    /**
     * Polls the service once a second while it is playing, moving the seek bar and the
     * current-time label. It stops posting itself once isPlaying is false, or once seekBar is null
     * (onStop clears it). A position of -1 shows 0:00 in the label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int positionInSecs = audioService.getPosition();
                if (positionInSecs != -1) {
                    seekBar.setProgress(positionInSecs);
                    setCurrentTime(TimeUtils.formatDuration(positionInSecs));
                } else {
                    seekBar.setProgress(positionInSecs);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Display rotation read in onCreate. It stays -1 when no display is returned.
     */
    private int lastRotation = -1;
    /**
     * Last text written to the track title, kept even when the view is missing and saved across
     * recreation. Several paths compare it with no_track to decide whether service text may
     * overwrite it.
     */
    private String statusText;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed once,
     * by whichever of onServiceConnected or refreshPlaylistAdapter first has both the service and
     * a playlist.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Negative positions are ignored. Any other tapped row is played through playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Lower-cases the type name and appends a suffix, giving audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio487432_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {return false;}

    /**
     * Private preference file holding REPEAT_MODE and PLAYLIST_MODE. The stored modes therefore
     * outlive this activity instance and apply to the next playlist built.
     */
    private SharedPreferences getAudioPrefs()
    {
        return getSharedPreferences("com.zenrelor.el.jaylani.sonlikaer.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored mode, or OFF when the key is missing. The playlist and service fallbacks
     * are reached only when getAudioPrefs returns null. A stored name that is not a RepeatMode
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getAudioPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default. An unknown
     * stored name also throws from valueOf.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getAudioPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * newColor of -1 means there is no swatch, so the control bar keeps its background. The title
     * text colour is still passed on to applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int newColor, int appBarTitleTextColor)
    {
        if (newColor != -1) {
            toolbarColor = newColor;

            LinearLayout controlView = findViewById(R.id.music_controls);
            if (controlView != null) {
                controlView.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(appBarTitleTextColor);
    }

    /**
     * Binds both services and registers the three local receivers. Each step is guarded, so a
     * repeated onStart adds nothing twice. It ends by repainting the control bar.
     */
    @Override
    protected void onStart()
    {
        Intent bindIntent;

        super.onStart();

        // Get the player type to be used
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bind while the first is pending. onStop unbinds and clears
        // both flags, whether or not the connection came up.
        if (!serviceBound && !bindRequested) {
            //start service
            bindRequested = true;
            // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates
            // the service if needed, and playerConnection is called back later on the main thread.
            bindIntent = new Intent(
                    "com.zenrelor.el.jaylani.sonlikaer.audio.action.START",
                    null, this, AudioService.class);
            bindIntent.putExtra("com.zenrelor.el.jaylani.sonlikaer.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each cache connection starts a fresh CacheSyncTask in cacheConnection.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // These five actions come from AudioService. AudioServiceReceiver drops all of them
            // unless the service is playing this playlist.
            IntentFilter filter = new IntentFilter("com.zenrelor.el.jaylani.sonlikaer.broadcast.STATE_CHANGED");
            filter.addAction("com.zenrelor.el.jaylani.sonlikaer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zenrelor.el.jaylani.sonlikaer.broadcast.POSITION_CHANGED");
            filter.addAction("com.zenrelor.el.jaylani.sonlikaer.broadcast.TRACK_CHANGED");
            filter.addAction("com.zenrelor.el.jaylani.sonlikaer.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Success and error results of SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.zenrelor.el.jaylani.sonlikaer.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zenrelor.el.jaylani.sonlikaer.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // The action names carry this screen's PlaylistManager prefix, the same prefix used by
            // the LOAD, SAVE and EXPAND intents built in loadPlaylist, savePlaylist and
            // expandPlaylist.
            IntentFilter filter = new IntentFilter("com.zenrelor.el.jaylani.sonlikaer.Audio487432.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zenrelor.el.jaylani.sonlikaer.Audio487432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zenrelor.el.jaylani.sonlikaer.Audio487432.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zenrelor.el.jaylani.sonlikaer.Audio487432.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zenrelor.el.jaylani.sonlikaer.Audio487432.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // This also runs before the service connects. With audioService still null, the bar shows
        // the stopped state until onServiceConnected repaints it.
        refreshPlaybackUi();
    }

    /**
     * Takes activeColor from the argument, or from the toolbar_theme text colour when the argument
     * is -1. inactiveColor is derived from the same theme, and then every control is tinted. When
     * the argument is -1 and the attribute resolves to 0, activeColor keeps its previous value.
     */
    private void applyToolbarTheme(int appBarTitleTextColor)
    {
        if (appBarTitleTextColor == -1) {
            int attrResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attrResId != 0) {
                appBarTitleTextColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, attrResId));
                activeColor = appBarTitleTextColor;
            }
        } else {
            activeColor = appBarTitleTextColor;
        }
        // inactiveColor equals activeColor unless the theme attribute yields an inactive variant.
        inactiveColor = activeColor;
        int attrResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attrResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, attrResId), activeColor);
        }

        ImageView node = findViewById(R.id.play);
        if (node != null) {
            node.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        node = findViewById(R.id.pause);
        if (node != null) {
            node.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textNode = findViewById(R.id.track_title);
        if (textNode != null) {
            textNode.setTextColor(activeColor);
        }
        textNode = findViewById(R.id.time_current);
        if (textNode != null) {
            textNode.setTextColor(activeColor);
        }
        node = findViewById(R.id.prev);
        if (node != null) {
            node.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        node = findViewById(R.id.next);
        if (node != null) {
            node.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint. updateShuffleIndicator and
        // updateRepeatIndicator apply the active tint once the mode is known.
        node = findViewById(R.id.indicator_shuffle);
        if (node != null) {
            node.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        node = findViewById(R.id.indicator_repeat);
        if (node != null) {
            node.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textNode = findViewById(R.id.time_total);
        if (textNode != null) {
            textNode.setTextColor(activeColor);
        }
    }

    /**
     * Runs in this order: save an expandable playlist, cancel the cache sync, unbind both
     * services, unregister the receivers, drop the cached views, and collapse the refresh spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // The save is skipped while the manager reports a save or expansion in progress.
        if (playlistExpandable && !Audio487432_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelled before the cache unbind, because the task reads audioCacheService from its
        // background thread and checks isCancelled before each item.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A binding still pending is unbound too, so it does not outlive the screen and onStart
        // binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // onStart binds the cache every time it is not bound, so a pending binding ends here too.
        unbindService(cacheConnection);
        // A pending or live cache binding both end with cacheBound false, so onStart binds again.
        cacheBound = false;

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again on next use. A null seekBar also stops progressUpdater
        // at its next tick.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears startProgressWhenReady.
        hideRefreshItem();
    }

    @Override
    protected void onDestroy()
    {
        // The lookup is cancelled with interruption and its pending item is dropped before the
        // activity is torn down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // audioService is cleared only here, not in onStop or on disconnect.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the control bar, wires the buttons, finds this screen's index and restores dialog
     * and menu state. Then it either asks the playlist manager for the saved playlist, builds one
     * from resources, or relies on a load the manager is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Intent intent;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio487432_activity_title);

        // The music_controls stub is replaced by the music_controls layout. Passing NO_ID as the
        // inflated id keeps whatever id the layout's root declares.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them often.
        // Prev, next, shuffle and repeat are only wired to onClick.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip a full layout pass when the adapter reports item
        // changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Determine which activity index we are
        if (activityIndex == -1) {
            // Linear search of the configured class names, each prefixed with the package name.
            // Example: names {A, Audio487432} give index 1; no match leaves -1.
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            int length = classNames.length;
            String className = this.getClass().getName();
            String packagePrefix = getPackageName() + ".";
            int i = 0;
            while (true) {
                if (i >= length) {
                    i = -1;
                    break;
                }
                if (className.equals(packagePrefix + classNames[i])) {
                    break;
                }
                ++i;
            }
            activityIndex = i;
        }

        boolean doExpand = false;
        if (savedInstanceState != null) {
            // We are being restored from an earlier instance of the activity

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // doExpand is true when the info dialog was open or a lookup was pending at save time.
            // It replaces the one-day age limit for the saved playlist with 0.
            doExpand = showingTrackInfo;

            // These keys must match the ones written in onSaveInstanceState, including the
            // spelling LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null) {
                doExpand = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is restored at once, before any service callback repaints it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack names a row to start. A launch from the notification, or any restore
            // from saved state, never sets the plain track-0 auto-play.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        shouldAutoPlay = savedInstanceState == null && !fromNotification;

        // When the manager is already loading, no second load is started. This instance picks up
        // the result from PLAYLIST_LOADED once its receiver is registered.
        if (!Audio487432_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the saved playlist unless it is older than a day
                long maxAgeMillis = TimeUnit.DAYS.toMillis(1);
                if (showingTrackInfo || doExpand) {
                    // Zero replaces the one-day limit (86,400,000 ms) when info dialog state is
                    // being restored. The value is passed to the manager as MAX_AGE_MILLISECS.
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Not running and not expandable. Use resources.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The non-expandable playlist is built right here from the files, titles,
                // descriptions and types arrays. It uses the same id as expandPlaylist, and the
                // stored shuffle and repeat modes.
                builder.id = "Audio487432/playlist_919916_437239_487432";
                builder.expandState = Playlist.PlaylistExpander.ExpandState.RESOURCES;
                Resources res = getResources();
                builder.setTracks(res.getStringArray(R.array.Audio487432_track_files), res.getStringArray(R.array.Audio487432_track_titles), res.getStringArray(R.array.Audio487432_track_descriptions), res.getStringArray(R.array.Audio487432_track_types));
                builder.type = Playlist.Type.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Only a fresh start recomputes expandability here. A restore keeps the values read
            // from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh spinner, or queues it through startProgressWhenReady if the menu
            // is not built yet.
            if (Audio487432_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // Remember the initial display rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Rotation is recorded for later comparison. A null display leaves -1.
        Display display = wm.getDefaultDisplay();
        if (display!= null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to take its colours from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    /**
     * Attaches the playlist to the list, creating the adapter on the first call, and scrolls to
     * the row saved by savePlaybackState. When the service is already bound, it also performs
     * pending auto-play. This mirrors the block in onServiceConnected: whichever sees both a
     * playlist and the service first does the play and clears both flags.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null) {
            return;
        }

        // Create the recycler adapter
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's own file, separate from getAudioPrefs. listIndex is
        // the first fully visible row, saved in onPause and on refresh.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSame)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
                shouldAutoPlay = false;
            } else if (shouldAutoPlay){
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
                shouldAutoPlay = false;
            }
        }
    }

    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Maps a RingtoneManager type to its label string. Any other value throws
     * IllegalArgumentException, so callers pass only the three types used by setRingtoneOrSound.
     */
    private String getTypeLabel(int id) {
        switch (id) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + id);
        }
        return getString(id);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.zenrelor.el.jaylani.sonlikaer.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zenrelor.el.jaylani.sonlikaer.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Asks the playlist manager to read the saved JSON file, limited by maxAge in milliseconds.
     * The result comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
     * receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        String playlistFilename = "Audio487432_playlist.json";

        Intent intent = new Intent("com.zenrelor.el.jaylani.sonlikaer.Audio487432.PlaylistManager.action.LOAD", null, this, Audio487432_PlaylistManager.class);
        intent.putExtra("com.zenrelor.el.jaylani.sonlikaer.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.zenrelor.el.jaylani.sonlikaer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Applies the manager's results. A loaded or expanded playlist replaces the local one but
     * keeps the current shuffle and repeat settings. A failed load falls back to expansion, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean isSame;

            String action = intent.getAction();

            if ("com.zenrelor.el.jaylani.sonlikaer.Audio487432.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) { // Received from PlaylistManager
                Playlist tempPlaylist;
                // isSame is computed before playlist is replaced, so it compares the service with
                // the old local list. It is also true when the service has no playlist. Example:
                // an idle service with no list gives true, and the new list is handed to it below.
                isSame = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the playlist through its static holder, not through the
                // broadcast intent.
                tempPlaylist = Audio487432_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    // Use our previous repeat and shuffle settings. The new settings only apply to
                    // a new playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylistWithService returns without installing the list when the service
                    // holds a different playlist. The isSame step below then installs it anyway if
                    // the old local list matched the service's.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saved immediately so the file holds the list with the modes just applied.
                    savePlaylist();
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.zenrelor.el.jaylani.sonlikaer.Audio487432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) { // Received from PlaylistManager
                // A saved file that is missing or too old means the list must be rebuilt from its
                // sources.
                expandPlaylist();
            } else if ("com.zenrelor.el.jaylani.sonlikaer.Audio487432.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {  // Received from PlaylistManager
                Playlist tempPlaylist;
                isSame = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                tempPlaylist = Audio487432_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    // Use our previous repeat and shuffle settings. The new settings only apply to
                    // a new playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner is hidden whether or not the manager supplied a playlist.
                hideRefreshItem();
            } else if ("com.zenrelor.el.jaylani.sonlikaer.Audio487432.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {     // Received from PlaylistManager
                // Don't care
            } else if ("com.zenrelor.el.jaylani.sonlikaer.Audio487432.PlaylistManager.broadcast.ERROR".equals(action)) {  // Received from PlaylistManager
                String statusParam = intent.getStringExtra("com.zenrelor.el.jaylani.sonlikaer.PlaylistManager.extra.STATUS");
                if (statusParam != null) {
                    // valueOf throws for a status name not in PlaylistStatus. Of the three cases,
                    // only ERROR_EXPANDING changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusParam);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING: // Just means we will have to expand the playlist.
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Routes control bar taps. Prev and next go to the service only when it is playing this
     * playlist. Otherwise they just move the local playlist's cursor and redraw the list so the
     * selected row changes.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always installs the local playlist in the service first. It then sends
                    // the play action with the playlist's current index, or 0 when there is no
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.zenrelor.el.jaylani.sonlikaer.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zenrelor.el.jaylani.sonlikaer.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    // Previous track of existing playlist
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous(); // this sets to previous track
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    // Next track of existing playlist
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.Trigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between two modes. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
                // back to OFF, with a toast naming the new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode current = getRepeatMode();
                switch (current) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Updates the local playlist, then the service's copy. When shuffling, the service reuses the
     * local order if the sizes match or its list is empty, so both follow the same sequence;
     * otherwise it shuffles independently. Example: a local order of 5 and a service list of 5
     * copies the order; 5 against 7 reshuffles.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        Playlist servicePlaylist;
        boolean success;

        // Update our local playlist
        if (playlist != null) {
            // Shuffle is applied to the object directly, and a new order is drawn each time
            // SHUFFLE is chosen.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        servicePlaylist =
                audioService != null ?
                        audioService.getPlaylist() :
                        null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                success = false;
                if (playlist != null) {
                    // Reuse our shuffle order when it fits the service's playlist
                    if (playlist.shuffleOrder != null &&
                            (servicePlaylist.items == null ||
                                    servicePlaylist.items.size() == 0 ||
                                    playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                        // A copy, so later changes to one order do not affect the other.
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        success = true;
                    }
                }

                if (!success) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the new mode is stored before the toast appears.
                editor.commit();
            }
        }

        // The options-menu paths pass null, so they change the mode without a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Unlike shuffle, repeat goes through the service's setter rather than onto its playlist
     * object. The local playlist and the stored preference are updated as well.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffle on only changes the tint to activeColor. Shuffle off also resets the drawable to the
     * plain shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        boolean isShuffle = false;

        ImageView shuffleImage = findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                isShuffle = true;
            }

            if (isShuffle) {
                shuffleImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            } else {
                shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Each mode picks an icon, with ONE_TRACK using the repeat-one icon. The final setColorFilter
     * with SRC_IN sets the tint in every case: active for ALL_TRACKS and ONE_TRACK, inactive
     * otherwise.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        int color;

        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    color = activeColor;
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                case ONE_TRACK:
                    color = activeColor;
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case OFF: // fall through
                default:
                    color = inactiveColor;
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
            }
            repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Moves the playlist cursor to index. Playback starts only when the adapter's playlist returns
     * a track at that index and a service reference exists. The service receives the whole
     * playlist, and the index travels in the play intent.
     */
    private void playTrack(int index)
    {
        AudioItem track = null;

        // Assume index is valid. It should have come from the recycler adapter.

        if (playlist != null) {
            playlist.setCurrentIndex(index); // this sets position to passed in track index
        }

        // The track is looked up in the adapter's playlist, not the playlist field.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            track = adapter.playlist != null ? adapter.playlist.getItem(index) : null;
        }

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zenrelor.el.jaylani.sonlikaer.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view lets refreshPlaybackUi overwrite the title with the
            // service's now-playing text.
            trackTitleView = null;

            // If the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected completes the repaint. Otherwise the bar is repainted now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Rebuilds the control bar from the service. When the service is playing this playlist and is
     * prepared, the seek bar gets the duration as its maximum and the live position, both times
     * are formatted, and polling restarts if it is playing. Without such a session, everything
     * resets to 0:00 and the no_track title.
     */
    private void refreshPlaybackUi()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // Maximum and progress use the units of getDuration and getPosition, so a
                    // dragged value can go straight to seekTo.
                    seekBar.setMax(audioService.getDuration());

                    // Don't interfer with the streaming status by overwriting it here.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        // The service's text replaces the title only when no title view is cached,
                        // no status is stored, or the status is still no_track. Example: a stored
                        // error message stays; a stored no_track becomes the now-playing text.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Make sure we use the real position from the media player
                    int positionInSecs = audioService.getPosition();
                    // -1 from getPosition means no position is available, shown as 0 and 0:00.
                    // getDuration is treated the same way below.
                    if (positionInSecs != -1) {
                        seekBar.setProgress(positionInSecs);
                        setCurrentTime(TimeUtils.formatDuration(positionInSecs));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int durationInSecs = audioService.getDuration();
                    if (durationInSecs != -1) {
                        setTotalTime(TimeUtils.formatDuration(durationInSecs));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Restarts the once-a-second poll, which progressUpdater keeps going only
                    // while the service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every refresh. Only user drags seek, and only while
                // this playlist is playing, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeUtils.formatDuration(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The list is redrawn too, so its rows read the playback state again.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause when show is true and the service is playing
     * this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean show)
    {
        boolean playingThisPlaylist = show && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startBlinking()
    {
        // Posts the first tick after the timer's interval. The running flag prevents a second post
        // while one is pending.
        if (blinkController != null) {
            if (!blinkController.running) {
                blinkController.handler.postDelayed(blinkController.runnable, blinkController.interval);
                blinkController.running = true;
            }
        }
    }

    private void stopBlinking()
    {
        // Without the current-time view nothing is removed. Otherwise pending ticks are dropped
        // and the label is left visible.
        if (blinkController != null && currentTimeView != null) {
            blinkController.handler.removeCallbacks(blinkController.runnable);
            blinkController.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Share is pinned to the toolbar with its icon, or removed. Refresh is kept only when
     * needRefreshAction is set, and a spinner requested earlier is shown once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem item = null;
        if (shareMenuEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class's three-argument variant, passing the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expanding the refresh item's action view shows progress. Before the menu exists, the request
     * is stored in startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void showRefreshItem()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshItem()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Each time the screen leaves the foreground, the list's scroll position and the
        // playlist's player state and index are written.
        savePlaybackState();

        retainedConfig = false;
    }

    /**
     * On return from the background, an expandable playlist follows the manager's last status.
     * EXPANDED rebuilds from the sources again, SAVED reloads the file with a one-day limit, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio487432_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = TimeUnit.DAYS.toMillis(1);
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Each time the menu opens, the submenu items that match the stored shuffle and repeat
        // modes are checked.
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sub = mi.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int mode =
                    shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                mi = sub.findItem(mode);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sub = mi.getSubMenu();
            if (sub != null) {
                int mode;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        mode = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        mode = R.id.repeat_mode_single;
                        break;
                    case OFF: // fall through
                    default:
                        mode = R.id.repeat_mode_off;
                        break;
                }
                mi = sub.findItem(mode);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        int id = item.getItemId();

        if (id == R.id.goto_current_track) {
            // Scrolls to the service's current index only when it holds this playlist and is
            // playing or paused. Otherwise a toast reports that there is no current track.
            if (isPlayingThisPlaylist() && (audioService.isPlaying() || audioService.isPaused())) {
                layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.refresh) {
            // Refresh saves the scroll position, rebuilds the playlist from its sources, and shows
            // the spinner until PLAYLIST_EXPANDED or an expansion error.
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();

        } else if (id == R.id.share) {
            String message = "";
            String trackTitle = null;
            AudioItem currentTrack = null;

            // See if we are playing a track
            if (audioService != null && audioService.isPrepared()) {
                // The share text is the now-playing text, plus the track URI for web links, when
                // the service has a prepared track. Otherwise it describes the playlist's current
                // track. Example: now-playing Song on a web-link track gives the listening_to line
                // for Song, a space, then the URI.
                trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null &&
                        trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, trackTitle);
                }

                currentTrack = audioService.getCurrentItem();
                if (currentTrack != null && currentTrack.isWebLink()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += currentTrack.uri;
                }
            }
            // If we did not have a current track title but there is a track, try to use that.
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Reached only when the service has no prepared track and the playlist has a
                // current index.
                currentTrack = playlist.getCurrentItem();
                message = describeTrack(currentTrack);
            }

            if (message.length() == 0) {
                // The last resort names this screen by the title found through activityIndex.
                message = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
        } else if (id == R.id.repeat_mode_off) {
            // The repeat menu choices need a local playlist. Without one, the item is passed to
            // the base class.
            if (playlist != null) {
                setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        null);
            } else {
                result = super.onOptionsItemSelected(item);
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        null);
            } else {
                result = super.onOptionsItemSelected(item);
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        null);
            } else {
                result = super.onOptionsItemSelected(item);
            }
        } else if (id == R.id.shuffle_mode_off) {
            // The shuffle choices apply even without a playlist, then also pass the item to the
            // base class, whose result is returned.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = super.onOptionsItemSelected(item);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = super.onOptionsItemSelected(item);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Builds a listening-to line: the title, followed by any of artist, album and year in
     * parentheses, plus the URI for web links. An untitled track falls back to its URI. Example:
     * title T, artist A, year Y gives T (A, Y); title T with album B only gives T (B).
     */
    private String describeTrack(AudioItem track)
    {
        String trackDescription = "";

        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (track.isWebLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }

                trackDescription = title;
            } else {
                String trackUri = track.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    trackDescription = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Called when a lookup finishes. It clears the task state at once, then posts the dialog work
     * to the handler: remove the progress dialog, fill the fields, reset the scroll, and open the
     * info dialog.
     */
    void showTrackInfo(final AudioItem item, final ResolveResult result)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        // Go back to UI thread to show the dialog
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfoFields(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Id 2 is the track info dialog built around trackInfoView. Id 3 is the indeterminate progress
     * shown while a lookup runs. Both are managed dialogs, so showDialog reuses the instance and
     * onPrepareDialog refreshes it each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this)
                                    .inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dismissing the dialog either way clears showingTrackInfo, so the
                            // saved state no longer counts it as open.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            case 3:
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the lookup and removes the
                        // dialog, so the next showDialog(3) creates it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default: return super.onCreateDialog(id);
        }
    }

    /**
     * For id 2, each row (heading, divider line and text) is shown only when its value is
     * non-empty. For id 3, preparing the dialog is what starts the lookup, so a progress dialog
     * reshown after recreation starts a new lookup for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView displayView;
                    View headingView;
                    View lineView;
                    final ScrollView scrollView;

                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = trackInfoTitle;
                        // An empty or missing title is replaced by the track_has_no_title string.
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    displayView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (displayView != null) {
                            displayView.setText(trackInfoArtist);
                            displayView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (displayView != null) {
                            displayView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    displayView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (displayView != null) {
                            displayView.setText(trackInfoAlbum);
                            displayView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (displayView != null) {
                            displayView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    displayView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (displayView != null) {
                            displayView.setText(trackInfoYear);
                            displayView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (displayView != null) {
                            displayView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    displayView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (displayView != null) {
                            displayView.setText(trackInfoShoutcast);
                            displayView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (displayView != null) {
                            displayView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    displayView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (displayView != null) {
                            displayView.setText(trackInfoDescription);
                            displayView.setVisibility(View.VISIBLE);

                            scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll restore is posted so it runs after the description
                                // has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (displayView != null) {
                            displayView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                if (pendingTrackInfoItem != null) {
                    AudioItem item = pendingTrackInfoItem;
                    // Live streams query their server unless the URL matches lastBadHtml, in which
                    // case placeholder info from ResolveResult.none() is shown. Other tracks read
                    // tags from the bundled asset or from the stream.
                    if (item.type.isLiveStream()) {
                        if (hasNewBadHtml(item.uri)) {
                            // Get the track info from the server
                            pendingTrackInfoItem = item;
                            // The callback classes receive this activity and the item so the
                            // result can be attributed to it.
                            Audio487432$16 trackCallback = new Audio487432$16(this, item);
                            ShoutcastInfoTask infoTask = new ShoutcastInfoTask(trackCallback);
                            trackInfoTask = infoTask;
                            infoTask.execute(new String[]{item.uri});
                        } else {
                            // If the url was found to be bad (no metadata) then we will do some fake
                            // metadata just so we can show something.
                            showTrackInfo(item, ResolveResult.none());
                        }
                    } else {
                        // Get the track info directly from the track
                        pendingTrackInfoItem = item;
                        // Asset tracks open a file descriptor from the APK assets. Every other
                        // non-live track is read through StreamInfoTask from its URI.
                        Audio487432$17 callback = new Audio487432$17(this, item);
                        boolean isFile = item.isAsset();
                        if (isFile) {
                            AssetInfoTask fileTask = new AssetInfoTask(callback);
                            trackInfoTask = fileTask;
                            AssetFileDescriptor d = null;
                            try {
                                // The asset path is the playlist folder plus the item's URI, or
                                // the URI alone when the folder is null or empty. Example: folder
                                // music and uri a.mp3 open music/a.mp3.
                                String filename = item.uri;
                                // Right after a rotation the list is still loading; the manager
                                // holds the one this screen showed.
                                Playlist owner = playlist != null ? playlist : Audio487432_PlaylistManager.getCurrentPlaylist();
                                String folder = owner != null ? owner.folder : null;
                                String filepath = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                                d = getAssets().openFd(filepath);
                                fileTask.execute(new AssetFileDescriptor[]{d});
                            } catch (IOException e) {
                                // A missing asset clears the lookup state and posts a follow-up
                                // runnable instead of starting the task.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio487432$18(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, a runnable is posted instead of starting a lookup.
                    if (handler != null) {
                        handler.post(new Audio487432$19(this));
                    }
                }
                break;
        }
    }

    /**
     * True for any non-null URL that differs from lastBadHtml; null or an equal URL gives false.
     * Example: with lastBadHtml null, any URL gives true.
     */
    private boolean hasNewBadHtml(String newUrl)
    {
        boolean result = false;

        if (newUrl != null && !newUrl.equals(lastBadHtml)) {
            result = true;
        }

        return result;
    }

    /**
     * A real result makes the title the item title, two line breaks and the current song when one
     * is present, and builds a block of server status, listener, peak, maximum and bitrate lines.
     * Otherwise only the item title is used and that block is empty. Artist, album and year are
     * always cleared, and the description comes from the item.
     */
    private void setTrackInfoFields(AudioItem item, ResolveResult result)
    {
        // If the result is real metadata, then substitute it for the item
        if (result != null && result != ResolveResult.none()) {
            // This holds a single platform line separator; it is used twice to produce a blank
            // line between entries.
            String doubleLineText = System.getProperty("line.separator");

            trackInfoTitle = result.getCurrentSong().length() > 0 ?
                    item.title + doubleLineText + doubleLineText + result.getCurrentSong() :
                    item.title;

            // A nonzero status reads as online and zero as offline.
            String serverStatusText = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String listenersText = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);

            String peakListenersText = getString(R.string.metadata_peak_listeners, result.peakListeners);
            String maxListenersText = getString(R.string.metadata_max_listeners, result.maxListeners);
            String bitrateText = getString(R.string.metadata_bitrate, result.bitrate);

            trackInfoShoutcast = serverStatusText + doubleLineText +
                    listenersText + doubleLineText +
                    peakListenersText + doubleLineText +
                    maxListenersText + doubleLineText +
                    bitrateText;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the pending lookup item, the dialog texts and scroll offset, the menu flags and the
     * status text, all read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // no offset is written, and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    private void savePlaybackState()
    {
        // Position
        if (layoutManager != null) {
            // With no completely visible row the result is NO_POSITION, which is stored as 0.
            // Without a layout manager nothing is saved.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisiblePosition);
                    // Player state and current index are stored only when a playlist exists.
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * True when the service's playlist matches ours by isSameAs. It does not check whether audio
     * is actually playing.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Each entry's group id names the action and its item id carries the row position;
     * onContextItemSelected decodes both. The groups added here are 6 info, 1 ringtone, 2
     * notification, 3 alarm and 4 share. Rows with no item get a generic header and no info entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem t = playlist.getItem(position);

        if (t != null) {
            menu.setHeaderTitle(t.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only when hasTelephony reports a phone radio or no TelephonyManager.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = true;
        // The item id is the row position set in onCreateItemContextMenu. -1 is passed to the base
        // class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        // Info stores the item and opens the progress dialog, whose onPrepareDialog starts the
        // lookup.
        if (group == 6) {
            if (playlist != null) {
                AudioItem t = playlist.getItem(position);
                if (t != null) {
                    pendingTrackInfoItem = t;
                    showDialog(3);
                }
            }
        }
        else if (group == 1) {
            if (ringtoneEnabled) {
                // Without write-settings access, the user first goes through
                // requestWriteSettingsPermission; with it, storage permission is checked next. The
                // group number is also the request code.
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
            }
        } else if (group == 2) {
            if (notificationSoundEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
            }
        } else if (group == 3) {
            if (alarmSoundEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
            }
        } else if (group == 4) {
            if (shareEnabled) {
                Intent intent = null;
                String message;

                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        message = describeTrack(track);

                        if (message.length() == 0) {
                            message = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }
        }  else if (group == 11) {
            // Downloads a remote, non-live track and plays it when done. The play PendingIntent
            // carries the track index, player type 0, the playlist id, the manager's action
            // prefix, the title, and a nested PendingIntent that loads the saved playlist file.
            if (playlist != null) {
                AudioItem t = playlist.getItem(position);
                if (t != null) {
                    if (t.isRemote() && !t.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next, so the two
                        // are not merged with each other or with earlier ones built for the same
                        // service.
                        int requestCode = RequestCodes.next();
                        String title = t.title;

                        // Set up the player intent
                        Intent audioIntent = new Intent("com.zenrelor.el.jaylani.sonlikaer.audio.action.PLAY", null, this, AudioService.class);
                        audioIntent.putExtra("com.zenrelor.el.jaylani.sonlikaer.extra.TRACK_INDEX", position);
                        audioIntent.putExtra("com.zenrelor.el.jaylani.sonlikaer.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            audioIntent.putExtra("com.zenrelor.el.jaylani.sonlikaer.extra.PLAYLIST_ID", playlist.id);
                        }
                        audioIntent.putExtra("com.zenrelor.el.jaylani.sonlikaer.extra.PLAYLIST_MANAGER_PREFIX", Audio487432_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            audioIntent.putExtra("com.zenrelor.el.jaylani.sonlikaer.extra.TITLE", title);
                        }
                        // Attach playlist load intent
                        Intent loadIntent = Audio487432_PlaylistManager.createLoadIntent(this, "Audio487432_playlist.json");
                        audioIntent.putExtra(
                                "com.zenrelor.el.jaylani.sonlikaer.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        0));

                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                        if (playIntent != null) {
                            // The bound cache service is called directly. Without it, a DOWNLOAD
                            // intent with the AUTOPLAY extras is started instead.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(t.uri, false, true, playIntent);
                            } else {
                                Intent intent = new Intent("com.example.audioplayer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.audioplayer.extra.FROM_URI", t.uri);
                                intent.putExtra("com.example.audioplayer.extra.AUTOPLAY", true);
                                intent.putExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        } else if (group == 12) {
            // Download only, with no auto-play, for remote non-live tracks.
            if (playlist != null) {
                AudioItem t = playlist.getItem(position);
                if (t != null) {
                    if (t.isRemote() && !t.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(t.uri);
                        } else {
                            Intent intent = new Intent("com.example.audioplayer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.audioplayer.extra.FROM_URI", t.uri);
                            intent.putExtra("com.example.audioplayer.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
        } else if (group == 13) {
            // Cancels a queued or running download by sending CANCEL to FileDownloader with the
            // URI, the current time and the cache file name.
            if (playlist != null && audioCacheService != null) {
                AudioItem t = playlist.getItem(position);
                if (t != null) {
                    String uri = t.uri;
                    if (audioCacheService.cache != null && uri != null && uri.length() > 0) {
                        CacheItem.Status status = audioCacheService.cache.getStatus(uri);
                        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                            Intent intent = new Intent("com.example.audioplayer.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
                            intent.putExtra("com.example.audioplayer.extra.FROM_URI", uri);
                            intent.putExtra("com.example.audioplayer.extra.TIMESTAMP", System.currentTimeMillis());
                            intent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFile);
                            audioCacheService.startService(intent);
                        }
                    }
                }
            }
        } else if (group == 14 || group == 15) {
            // Groups 14 and 15 both play the row.
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        } else if (group == 16) {
            // Pause acts only on the row that is the current track of this playlist in the
            // service.
            if (audioService != null &&
                    playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position)) {
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (group == 17) {
            // Stop has the same row check as pause.
            if (audioService != null &&
                    playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position)) {
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (group == 18) {
            // Rewind seeks to 0 when the row is the one playing. In either case the cache
            // service's stored progress for the track is set to 0, and the list is redrawn if
            // anything changed.
            boolean wasChanged = false;
            // Rewind the track
            if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getTrackUri(position), 0);
                    }
                    wasChanged = true;
                } else {
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getTrackUri(position), 0);
                        wasChanged = true;
                    }
                }

                if (wasChanged) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } else if (group == 19) {
            // Delete removes the cached file through the bound service, or through a DELETE intent
            // when it is not bound.
            if (playlist != null) {
                AudioItem t = playlist.getItem(position);
                if (t != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCached(t.uri);
                    } else {
                        Intent intent = new Intent("com.example.audioplayer.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.example.audioplayer.extra.FROM_URI", t.uri);
                        startService(intent);
                    }
                }
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Before Android 6.0 (API 23) the write-settings permission is granted at install, so the
     * result stays true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Records the pending request, then either sets the sound at once because storage is already
     * granted, shows a rationale dialog leading to the system prompt, or prompts directly. Prompt
     * results return to onRequestPermissionsResult with the same code.
     */
    private void requestStoragePermissionAndSet(int requestCode, int trackNo)
    {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackNo;

        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            // The rationale appears when the system reports an earlier denial. Declining or
            // cancelling it clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Audio487432.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE: // fall through
                                default:
                                    permissionRequestCode = -1;
                                    permissionTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4
            switch (requestCode) {
                case 1:
                    setRingtoneOrSound(trackNo, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(trackNo, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(trackNo, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after a direct set, because no permission callback will follow.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissionsList,
            int[] grantResults) {

        // Codes 1 to 3 set the matching sound type for the stored row when granted; a denial does
        // nothing visible. The pending request is cleared in every case.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissionsList, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Offers the system write-settings screen. Its return arrives in onActivityResult under
     * request code 50, which continues with the storage check.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackNo)
    {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackNo;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            // Positive opens the system write-settings screen for this package.
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the settings page for this app's own package.
                                intent.setData(Uri.parse("package:com.zenrelor.el.jaylani.sonlikaer"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {

        // Access is checked with canWriteSettings rather than from resultCode. The request resumes
        // only if a code and a row are still pending.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestStoragePermissionAndSet(
                            permissionRequestCode,
                            permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Publishes the playlist through the manager's static holder, then starts a SAVE. The
     * PLAYLIST_SAVED broadcast that may follow is ignored by the receiver.
     */
    private void savePlaylist()
    {
        Intent intent =
                new Intent(
                        "com.zenrelor.el.jaylani.sonlikaer.Audio487432.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio487432_PlaylistManager.class);
        intent.putExtra("com.zenrelor.el.jaylani.sonlikaer.PlaylistManager.extra.FILENAME", "Audio487432_playlist.json");
        Audio487432_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist()
    {
        // Seeds the manager's holder with a playlist built without tracks, carrying this screen's
        // id, type, modes and class name. It then asks the manager to fill it from the four
        // resource arrays and save the result. The application context keeps the intent free of
        // any reference to this activity.
        Intent intent =
                new Intent(
                "com.zenrelor.el.jaylani.sonlikaer.Audio487432.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio487432_PlaylistManager.class);

        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);

        playlistBuilder.id = "Audio487432/playlist_919916_437239_487432";
        playlistBuilder.type = Playlist.Type.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.activityClassName = this.getClass().getName();

        Audio487432_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.zenrelor.el.jaylani.sonlikaer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio487432_track_files);
        intent.putExtra("com.zenrelor.el.jaylani.sonlikaer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio487432_track_titles);
        intent.putExtra("com.zenrelor.el.jaylani.sonlikaer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio487432_track_descriptions);
        intent.putExtra("com.zenrelor.el.jaylani.sonlikaer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio487432_track_types);
        intent.putExtra("com.zenrelor.el.jaylani.sonlikaer.PlaylistManager.extra.FILENAME", "Audio487432_playlist.json");
        intent.putExtra("com.zenrelor.el.jaylani.sonlikaer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshItem();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Requires mounted external storage, a playlist, a valid index, a non-live track, and
     * telephony for ringtones; each failure shows a toast. On success, SetRingtoneService receives
     * the track, the playlist folder and the RingtoneManager type.
     */
    private void setRingtoneOrSound(int index, int type)
    {
        boolean canSet = true;

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem track = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    track = playlist.getItem(index);
                } else {
                    // An invalid index leaves track null, so the could-not-get-item toast below is
                    // shown.
                    index = -1;
                }

                if (track != null) {
                    if (track.type.isLiveStream()) {
                        canSet = false;
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() &&
                            type == RingtoneManager.TYPE_RINGTONE) {
                        canSet = false;
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    canSet = false;
                }
            } else {
                canSet = false;
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

            if (canSet && index != -1) {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.zenrelor.el.jaylani.sonlikaer.SetRingtoneService.AUDIO_ITEM", track);
                intent.putExtra("com.zenrelor.el.jaylani.sonlikaer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.zenrelor.el.jaylani.sonlikaer.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony. Otherwise any phone type except
     * PHONE_TYPE_NONE does.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist. State changes drive the
     * buttons, blinking and reset of the bar; now-playing text and errors go to the title;
     * position updates move the seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String statusString;

            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.zenrelor.el.jaylani.sonlikaer.broadcast.STATE_CHANGED".equals(action)) {
                statusString = intent.getStringExtra("com.zenrelor.el.jaylani.sonlikaer.extra.STATE");
                intent.getIntExtra("com.zenrelor.el.jaylani.sonlikaer.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.State state = AudioService.State.valueOf(statusString);
                switch (state) {
                    // Preparing shows pause early and resets the time before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused blinks the current time instead of resetting it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clear the status text unless it is the "no track" text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zenrelor.el.jaylani.sonlikaer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String notificationText = intent.getStringExtra("com.zenrelor.el.jaylani.sonlikaer.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. A stopped service while a real status is shown
                // blanks the title instead.
                if (notificationText == null || notificationText.length() == 0) {
                    notificationText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    notificationText = "";
                }
                setTrackTitle(notificationText);
            } else if ("com.zenrelor.el.jaylani.sonlikaer.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.zenrelor.el.jaylani.sonlikaer.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeUtils.formatDuration(progress));
                }
            } else if (!"com.zenrelor.el.jaylani.sonlikaer.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zenrelor.el.jaylani.sonlikaer.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is registered but has no action. ERROR replaces the title with the
                // message when one is present.
                String message = intent.getStringExtra("com.zenrelor.el.jaylani.sonlikaer.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    private void showToast(String text)
    {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * True only when the cache service exists, the name is non-empty, and a file exists at the
     * path the service returns for it.
     */
    private static boolean isCacheFileReady(Audio487432 activity, String filename)
    {
        return activity.audioCacheService != null && filename != null && filename.length() > 0 && new File(activity.audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Walks every playlist item in the background and corrects cache entries. Manual entries whose
     * file is gone lose their flag; DOWNLOADED automatic entries revert to NONE or get flagged;
     * stale PLAYING or STREAMING marks become STOPPED; the current track is stamped PLAYING,
     * STREAMING or PAUSED. Returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set before execute. The task reaches all activity state through it.
         */
        Audio487432 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            AudioItem currentTrack;

            boolean changesMade = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                boolean isExternalStorageReadable = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                // When external caching is preferred, a QUEUED entry restarts the download of a
                // remote, non-live item instead of going through the stale-state check.
                boolean cacheToExternal = ExternalStorage.isPreferred();

                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (isPlayingThisPlaylist) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another playlist, isPlayingThisPlaylist is false,
                        // so the current-track stamping below never runs.
                        currentTrack = AudioItem.empty();
                    }

                    int length = activity.playlist.size();
                    for (int i = 0; i < length; i++) {
                        // Cancellation from onStop is checked before each item.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = false;
                            if (currentTrack != null && track.uri != null && currentTrack.uri != null) {
                                // URIs are compared after normalizeUri and ignoring case, so
                                // differently written forms of one address match.
                                isCurrentTrack =
                                        AudioItem.normalizeUri(track.uri).equalsIgnoreCase(
                                                AudioItem.normalizeUri(currentTrack.uri));
                            }

                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                CacheItem.Status status = item.status;

                                if (item.manual) {
                                    // Manually cached. Make sure file is there.
                                    if (!isExternalStorageReadable ||
                                        !isCacheFileReady(activity, item.filename)) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changesMade = true;
                                    }
                                } else {
                                    // Make sure automatically cached file is in the right place
                                    // and with the correct status.
                                    if (status == CacheItem.Status.DOWNLOADED) {
                                        if (!isExternalStorageReadable ||
                                                !isCacheFileReady(activity, item.filename)) {
                                            // The file is not available so revert to not downloaded.
                                            activity.audioCacheService.setItemState(uri, CacheItem.Status.NONE);
                                        } else {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        }
                                        changesMade = true;
                                    }
                                }

                                // Handle streaming and queued status
                                status = item.status;
                                // Status is read again from the item after the corrections above.
                                // Unless external caching is preferred and the item is QUEUED, a
                                // PLAYING or STREAMING mark on anything but the current track of
                                // this playlist becomes STOPPED.
                                if (!cacheToExternal || status != CacheItem.Status.QUEUED) {
                                    if (status == CacheItem.Status.PLAYING ||
                                            status == CacheItem.Status.STREAMING) {
                                        if (!isPlayingThisPlaylist || !isCurrentTrack) {
                                            activity.audioCacheService.setItemState(uri, CacheItem.Status.STOPPED);
                                            changesMade = true;
                                        }
                                    }

                                } else {
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                }

                            }

                            if (isPlayingThisPlaylist) {
                                if (isCurrentTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setItemState(uri, CacheItem.Status.STREAMING);
                                        } else {
                                            activity.audioCacheService.setItemState(uri, CacheItem.Status.PLAYING);
                                        }
                                        changesMade = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.Status.PAUSED);
                                        changesMade = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service there is no current track, so only the file checks run.
                    int length = activity.playlist.size();
                    for (int i = 0; i < length; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                CacheItem.Status status = item.status;

                                if (item.manual) {
                                    // Manually cached. Make sure file is there.
                                    if (!isExternalStorageReadable ||
                                            !isCacheFileReady(activity, item.filename)) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changesMade = true;
                                    }
                                } else {
                                    // Make sure automatically cached file is in the right place
                                    // and with the correct status.
                                    if (status == CacheItem.Status.DOWNLOADED) {
                                        if (!isExternalStorageReadable ||
                                                !isCacheFileReady(activity, item.filename)) {
                                            // The file is not available so revert to not downloaded.
                                            activity.audioCacheService.setItemState(uri, CacheItem.Status.NONE);
                                        } else {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        }
                                        changesMade = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changesMade);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object retval)
        {
            Boolean changesMade = (Boolean)retval;

            // A cancelled task leaves the list alone. Otherwise the list is redrawn only when
            // something changed.
            if (!isCancelled()) {
                if (changesMade && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Installs a newly loaded playlist in the service. A different object with all ten compared
     * fields equal needs nothing more. A match by isSameAs moves the new list's cursor to the
     * service's current item. Any other playlist makes the method return without touching the
     * service. The service's player state is copied onto the new list.
     */
    private void syncPlaylistWithService(Playlist tempPlaylist)
    {
        if (audioService != null && tempPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.checkState();

                // No need to stop playing if the real list is the same as the one we are using.
                boolean same = audioPlaylist == tempPlaylist;
                // Example: a reloaded list whose items equal the service's, with the same id,
                // modes, timestamps and order, counts as the same, so its cursor is left as it is.
                if (!same) {
                    if (ObjectUtils.areEqual(audioPlaylist.type, tempPlaylist.type) &&
                            ObjectUtils.areEqual(audioPlaylist.id, tempPlaylist.id) &&
                            ObjectUtils.areEqual(audioPlaylist.name, tempPlaylist.name) &&
                            ObjectUtils.areEqual(audioPlaylist.folder, tempPlaylist.folder) &&
                            ObjectUtils.areEqual(audioPlaylist.shuffleMode, tempPlaylist.shuffleMode) &&
                            ObjectUtils.areEqual(audioPlaylist.sourceUrl, tempPlaylist.sourceUrl) &&
                            ObjectUtils.areEqual(audioPlaylist.repeatMode, tempPlaylist.repeatMode) &&
                            ObjectUtils.areEqual(audioPlaylist.lastUpdated, tempPlaylist.lastUpdated) &&
                            ObjectUtils.areEqual(audioPlaylist.items, tempPlaylist.items) &&
                            ObjectUtils.areEqual(audioPlaylist.shuffleOrder, tempPlaylist.shuffleOrder)) {
                        same = true;
                    }
                }

                // Sync the track index with the service's current track
                if (!same) {
                    // A list that is not the same playlist by isSameAs is not installed, so the
                    // service keeps playing its own.
                    if (!audioPlaylist.isSameAs(tempPlaylist)) {
                        return;
                    }

                    int index = audioPlaylist.getCurrentIndex();
                    // The service's cursor is trusted only when it points at the item actually
                    // playing. Otherwise the item is searched for in the new list, first by
                    // equals, then by case-insensitive URI.
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;

                        if (currentItem != null) {
                            index = tempPlaylist.items != null ?
                                    tempPlaylist.items.indexOf(currentItem) :
                                    -1;

                            if (index == -1) {
                                String currentUri = currentItem.uri;

                                // Try to sync by URI.
                                List<AudioItem> tempList;
                                tempList = tempPlaylist.items;
                                if (tempList != null && currentUri != null) {
                                    int length = tempList.size();
                                    for (int j = 0; j < length; j++) {
                                        AudioItem tempItem = tempPlaylist.items.get(j);
                                        if (currentUri.equalsIgnoreCase(tempItem.uri)) {
                                            index = j;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Index -1 or an out-of-range index leaves the new list's cursor unchanged.
                    if (tempPlaylist.isValidIndex(index)) {
                        tempPlaylist.setCurrentIndex(index);
                    }
                }

                // Carry over the service's player state.
                tempPlaylist.playerState = audioService.getState();
            }

            // The playlist changed so we remove the old one and set the new one
            audioService.setPlaylist(tempPlaylist);
            // retryCount is reset each time the service receives a playlist from here.
            audioService.retryCount = 0;
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its button argument. Back
     * or an outside tap goes to cancelListener.
     */
    private void showConfirmDialog(String confirmationText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(confirmationText)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onDelayedAdLoad()
    {
        // After the base class's delayed load, the content ad is loaded again into the container
        // used in onCreate.
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }
}
