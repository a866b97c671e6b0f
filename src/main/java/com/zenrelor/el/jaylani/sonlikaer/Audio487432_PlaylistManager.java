/*
 * Loads, expands and saves playlists on an IntentService worker thread, one queued Intent at a
 * time. Results go out as local broadcasts, and each step's status is committed to
 * SharedPreferences so other components can query it through readStatus and the is* helpers. A
 * static current playlist links the actions: a load or expand sets it and a save reads it. Cancel
 * is intercepted in onStartCommand on the main thread, where it sets volatile flags and states
 * that the worker thread checks.
 */
package com.zenrelor.el.jaylani.sonlikaer;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio487432_PlaylistManager extends IntentService {
	// =================================================================
	// CONSTANTS AND STATIC VARIABLES
	// =================================================================
	private static final String ACTION_PREFIX =
			"com.zenrelor.el.jaylani.sonlikaer.Audio487432."
					+ "PlaylistManager.";
	
	// Prefix of the Intent extra keys
	private static final String EXTRA_PREFIX =
			"com.zenrelor.el.jaylani.sonlikaer.PlaylistManager.";
	
	// Actions for the Intents this Service will respond to
	private static final String ACTION_LOAD = ACTION_PREFIX
			+ "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX
			+ "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX
			+ "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX
			+ "action.CANCEL";
	
	// Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	// Intent extra keys
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * Carries PlaylistStatus.name() so receivers can map it back to the enum.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";
	/**
	 * 0 turns off the stale check; when the extra is absent, a load uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
	
	// SharedPreferences filename
	private static final String PREFS_FILE =
			"com.zenrelor.el.jaylani.sonlikaer.Audio487432.PlaylistManager";
	// SharedPreferences key
	private static final String KEY_STATUS = "STATUS";
	
	// Default value for STATUS:
	private static final String DEFAULT_STATUS = PlaylistStatus.UNKNOWN.name();
	// =================================================================
	// DATA MEMBER DECLARATIONS
	// =================================================================
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	
	/**
	 * broadcastError reads this field, so callers set the status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	// =================================================================
	// INSTANCE METHOD DEFINITIONS
	// =================================================================
	public Audio487432_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio487432_PlaylistManager");
	}
	
	/**
	 * Returns a Playlist only when the file loaded, was not cancelled or failed, and passes the
	 * age check. Otherwise it returns null with the status set, except on cancellation, where the
	 * status stays LOADING for the caller to resolve.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		playlistFile = new Playlist.PlaylistFile();
		
		if (playlistFile != null) {
			try {
				long startTime = System.currentTimeMillis();
				
				// A missing file throws FileNotFoundException, which maps to NOT_FOUND; other
				// IOExceptions map to ERROR_LOADING.
				playlistFile.load(this, filename);
				
				if (!playlistFile.isCancelled() &&
						playlistFile.state != Playlist.PlaylistFile.FileState.FAILED) {
					// Example: startTime 10000 and timestamp 4000 give age 6000; with maxAgeMillis
					// 5000 the file is STALE and no playlist is returned. A negative age, from a
					// timestamp in the future, is also stale.
					long fileAge = startTime - playlistFile.timestamp;
					if (maxAgeMillis > 0 &&
							(fileAge < 0 || fileAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = new Playlist(playlistFile, this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent broadcasts
						// it.
						AudioService.onPlaylistLoaded(p);
					}
				} else if (playlistFile.state == Playlist.PlaylistFile.FileState.FAILED) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}
	
	/**
	 * Writes the playlist to an app-private file through openFileOutput, then broadcasts
	 * PLAYLIST_SAVED with the filename. A null playlist, null filename or empty filename gives
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		playlistFile = new Playlist.PlaylistFile(p);
		
		if (playlistFile != null) {
			try {
				playlistFile.state =
						Playlist.PlaylistFile.FileState.SAVING;
				
				DataOutputStream w = null;
				try {
					w = new DataOutputStream(
							new BufferedOutputStream(
									openFileOutput(filename,
											Context.MODE_PRIVATE)));
					
					playlistFile.write(w);
					playlistFile.state =
							Playlist.PlaylistFile.FileState.SAVED;
				} catch (IOException e) {
					playlistFile.state =
							Playlist.PlaylistFile.FileState.FAILED;
					// The state becomes FAILED before the rethrow, so the outer catch sets
					// ERROR_SAVING and broadcasts the error.
					throw e;
				} finally {
					if (w != null) {
						// The stream is flushed before close so buffered bytes reach the file,
						// including when the write failed. It is closed even if the flush throws.
						try {
							w.flush();
						} finally {
							w.close();
						}
					}
				}
				
				// Reached only when the write, flush and close all succeeded.
				setStatus(PlaylistStatus.SAVED);
				
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Extras for filename and id are added only when non-null; the status extra reflects whatever
	 * setStatus last stored.
	 */
	private void broadcastError(String filename,
								String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * commit writes synchronously, so a readStatus from another component sees the new value as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(PREFS_FILE,
				Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	/**
	 * Max age 0, so a load started this way is never rejected as stale.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context,
				Audio487432_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return i;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus r = PlaylistStatus.valueOf(DEFAULT_STATUS);
		SharedPreferences sp =
				c.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(KEY_STATUS))
			r = PlaylistStatus.valueOf(
					sp.getString(KEY_STATUS, DEFAULT_STATUS));
		
		return r;
	}
	
	/**
	 * EXPANDING counts as loading too.
	 */
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus s = readStatus(c);
		return s == PlaylistStatus.LOADING ||
				s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus s = readStatus(c);
		return s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = readStatus(c);
		return s == PlaylistStatus.SAVING ||
				s == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	// =================================================================
	// Overridden Service lifecycle methods
	// =================================================================
	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because every broadcast goes through it, and onCreate runs before any Intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Flags an unfinished load or save as CANCELLED unless the status is SAVING. It also
		// cancels an expander that is still pending or running.
		if (status != PlaylistStatus.SAVING &&
				playlistFile != null &&
				(playlistFile.state ==
						Playlist.PlaylistFile.FileState.LOADING ||
						playlistFile.state ==
								Playlist.PlaylistFile.FileState.SAVING)) {
			
			playlistFile.state =
					Playlist.PlaylistFile.FileState.CANCELLED;
		}
		
		if (playlistExpander != null &&
				(playlistExpander.state ==
						Playlist.PlaylistExpander.ExpandState.PENDING ||
						playlistExpander.state ==
								Playlist.PlaylistExpander.ExpandState.RUNNING)) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	// =================================================================
	// Overridden IntentService methods
	// =================================================================
	@Override
    protected void onHandleIntent(Intent intent) {
        // This is a potentially time-consuming method
		//  that runs (on a worker thread) to
		//  service each Intent.
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the sender gave no max age.
				long maxAgeMillis = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								AlarmManager.INTERVAL_DAY);
				
				if (filename != null && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename,
							maxAgeMillis);
					
					// A cancel from any source discards even a loaded playlist and reports
					// CANCELLED_LOADING.
					if (!cancelled && (playlistFile == null ||
							!playlistFile.isCancelled()) &&
							(playlistExpander == null ||
									!playlistExpander.isCancelled())) {
						if (p != null) {
							if (p != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers can fetch it with
								// getCurrentPlaylist.
								currentPlaylist = p;
								i.putExtra(EXTRA_FILENAME, filename);
								i.putExtra(EXTRA_PLAYLIST_ID, p.id);
								broadcastManager.sendBroadcast(i);
							}
						} else {
							// p is null here because of staleness, a missing file or a load error,
							// and the status extra carries that reason.
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(i);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A missing or empty filename is reported as ERROR_LOADING without touching
					// any file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion rebuilds the current playlist from four string-array resources named
				// by extras, keeping its id and metadata.
				Playlist p = null, temp = currentPlaylist;
				
				if (temp != null) {
					String id = temp.id;
					
					int filesResId = intent
							.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent
							.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// Needs the extra set to true and a filename other than ""; a null filename
					// passes here but savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding =
							!"".equals(filename) &&
							intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, temp.id);
					} else {
						if (temp != null) {
							Resources r = getResources();
							if (r != null) {
								playlistExpander = new Playlist.PlaylistExpander(
										temp.id, temp.name);
								if (playlistExpander != null) {
									String[] files =
											r.getStringArray(filesResId);
									String[] titles =
											r.getStringArray(titlesResId);
									String[] descriptions =
											r.getStringArray(descriptionsResId);
									String[] trackTypes =
											r.getStringArray(trackTypesResId);
									
									// The expander's constructor takes only id and name, so the
									// other metadata is copied from the current playlist.
									playlistExpander.author = temp.author;
									playlistExpander.artwork = temp.artwork;
									playlistExpander.category = temp.category;
									playlistExpander.language = temp.language;
									playlistExpander.activityClassName = temp.activityClassName;
									
									p = playlistExpander
											.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// A cancel during expansion drops the result, so no playlist is published or
					// saved.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else {
						if (p != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// The expanded playlist is passed here, and becomes current just after.
							AudioService.onPlaylistExpanded(p);
							if (p != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = p;
								i.putExtra(EXTRA_PLAYLIST_ID, p.id);
								broadcastManager.sendBroadcast(i);
							}
							
							// The save runs after the expanded playlist became current and was
							// broadcast.
							if (saveAfterExpanding) {
								savePlaylist(p, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again on success or replaces it with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each Intent arrives, so a cancel takes effect while the
		// worker is still busy instead of waiting in the queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (playlistFile != null)
				playlistFile.state =
						Playlist.PlaylistFile.FileState.CANCELLED;
			
			if (playlistExpander != null)
				playlistExpander.cancel();
			
			// stopSelf stops the service without waiting for queued Intents, and onDestroy then
			// marks any unfinished work cancelled.
			stopSelf();
		}
		
		// super queues the Intent for onHandleIntent, including a cancel, whose branch there does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	// =================================================================
}
