/*
 * Runs load, expand and save requests one at a time on the IntentService worker thread and reports
 * each outcome as a local broadcast whose action is the broadcast prefix plus a suffix. The last
 * loaded or expanded playlist lives in a static field that outlives any one service instance, and
 * expansion starts from it. Each step's status is kept in a volatile field and also written to
 * shared preferences, so the static helpers can read it through any ContextWrapper. Cancel intents
 * are caught in onStartCommand on the main thread, where they flag and cancel the store or builder
 * that the worker is using.
 */
package com.mivorio.dev127586.app1066667;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * worker thread and reports the results through local broadcasts.
 */
public class Radio266767_PlaylistManager extends IntentService {
	// ------------------------------------------------------------
	// constant data
	// ------------------------------------------------------------

	private static final String BROADCAST_ACTION_PREFIX = "com.mivorio.dev127586.app1066667.Radio266767.PlaylistManager.";
	/**
	 * Each suffix is appended to BROADCAST_ACTION_PREFIX, so receivers must register for the whole
	 * concatenated action.
	 */
	private static final String BROADCAST_ACTION_ERROR_SUFFIX = "broadcast.ERROR";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED_SUFFIX = "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED_SUFFIX = "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED_SUFFIX = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED_SUFFIX = "broadcast.PLAYLIST_SAVED";

	/**
	 * Has the same value as BROADCAST_ACTION_PREFIX, so command actions and broadcast actions
	 * differ only in their "action." or "broadcast." segment.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev127586.app1066667.Radio266767.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * These keys are read from incoming command intents and also written into outgoing broadcasts.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev127586.app1066667.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * This preferences file holds only the PREF_STATUS entry, written by saveStatus and read by
	 * readStatus.
	 */
	private static final String PREF_NAME = "com.mivorio.dev127586.app1066667.Radio266767.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Default maximum age for LOAD intents that carry no max-age extra: 24 × 60 × 60 × 1000 ms.
	 */
	private static final long ONE_DAY_MILLISECS = 86400000L;

	// ------------------------------------------------------------
	// data
	// ------------------------------------------------------------

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, so volatile
	 * makes the cancel visible to the worker.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the store of the most recent load or save, so that a cancel or onDestroy can mark
	 * whichever one is in use.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static, so the playlist survives the service stopping between requests; loads, expansions,
	 * saves and the static accessors all share it.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	// ------------------------------------------------------------
	// methods
	// ------------------------------------------------------------

	public Radio266767_PlaylistManager() {
		super("Radio266767_PlaylistManager");
	}

	/**
	 * Returns the stored playlist only if the load succeeds and the playlist is young enough;
	 * every other outcome returns null and leaves the reason in status. If the load is cancelled
	 * without failing, status stays LOADING and the caller detects the cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		// gets the pre-existing playlist from a file

		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				// The reference time is taken before the load, so the age is measured from when
				// the request started, not from when reading finished.
				long refTime = System.currentTimeMillis();
				loader.load(this, filename);
				boolean success = !loader.isCancelled() && !loader.isFailed();
				if (success) {
					// get the time that the playlist was created
					long createdTime = loader.timestamp;
					long ageMs = refTime - createdTime;
					// Example: maxAgeMillis 86400000 with a playlist created 25 h earlier gives
					// ageMs 90000000, which is STALE. A future timestamp gives a negative age,
					// which is also stale. maxAgeMillis 0 skips the check.
					if (maxAgeMillis > 0 && (ageMs < 0 || ageMs > maxAgeMillis)) {
						// too old, return null and suggest expansion
						setStatus(PlaylistStatus.STALE);
					} else {
						// not too old, return pre-existing playlist that we
						// loaded
						playlist = loader.readPlaylist(this);
						// FRESH is set before AudioService receives the playlist.
						setStatus(PlaylistStatus.FRESH);
						// hand the loaded playlist to the audio service
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is caught first because it is a subclass of IOException;
				// this is what gives a missing file its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * The parameter shadows the static field of the same name. A null playlist or a null or empty
	 * filename yields ERROR_SAVING and an error broadcast carrying that filename, if any.
	 */
	private void savePlaylist(Playlist currentPlaylist, String filename) {
		if (currentPlaylist == null || filename == null || "".equals(filename)) {
			// can't save
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		} else {
			// save it
			setStatus(PlaylistStatus.SAVING);
			// copy playlist so other playlists can be created without erroneous
			// saves
			loader = new Playlist.PlaylistStore(currentPlaylist);
			// The playlist is copied into a new store, so later changes to the static playlist do
			// not affect this save.
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSavedBroadcast(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}
			}
		}
	}

	private void sendPlaylistSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PREFIX + BROADCAST_ACTION_PLAYLIST_SAVED_SUFFIX);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status extra takes the current field value, so callers must call setStatus before this.
	 * A null filename or playlist id is simply left out of the intent.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PREFIX + BROADCAST_ACTION_ERROR_SUFFIX);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * These helpers read the persisted status rather than an instance field, so they work without
	 * a running service and reflect the last status any instance wrote.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * With no stored entry the result is UNKNOWN. A stored string that names no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Creates an intent that makes this service load the playlist stored in
	 * the given file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit intent targeting this class; 0 turns off the age check that would otherwise
		// default to one day.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio266767_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The send methods use broadcastManager, so they depend on onCreate having run first.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent may still be busy on the worker, which
		// is why cancel takes effect here. The cancel intent is still passed to super and queued,
		// where onHandleIntent ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// marks the loader/saver as cancelled
					loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A LOAD intent without this extra gets the one-day limit; createLoadIntent always
				// sends 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// loadedPlaylist will be NULL if file was not found,
					// data was invalid, OR file is too old
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// cancelled - return
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else {
						if (loadedPlaylist != null) {
							// Send notification that a playlist has just been
							// loaded
							currentPlaylist = loadedPlaylist;
							Intent loadedPlaylistIntent = new Intent();
							loadedPlaylistIntent.setAction(BROADCAST_ACTION_PREFIX + BROADCAST_ACTION_PLAYLIST_LOADED_SUFFIX);
							loadedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
							loadedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(loadedPlaylistIntent);
						} else {
							// loadedPlaylist is invalid
							// on error, playlist is null
							Intent notLoadedPlaylistIntent = new Intent();
							notLoadedPlaylistIntent.setAction(BROADCAST_ACTION_PREFIX + BROADCAST_ACTION_PLAYLIST_NOT_LOADED_SUFFIX);
							notLoadedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Tells receivers why no playlist came back, e.g. STALE, NOT_FOUND or
							// ERROR_LOADING.
							notLoadedPlaylistIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedPlaylistIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// A local snapshot, so the whole expansion works on a single playlist even if
				// setCurrentPlaylist replaces the static one meanwhile.
				final Playlist currentPlaylist = Radio266767_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					// expands the playlist using arrays we provide
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING; an empty filename disables the save.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// does a lot of the expansion
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// create a new builder for the newly created
							// playlist
							expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The builder starts with only the id and title, so the other
								// metadata is copied across by hand.
								expander.description = currentPlaylist.description;
								expander.author = currentPlaylist.author;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.link = currentPlaylist.link;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel seen by the builder wins even if build() still returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, currentPlaylist.id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is handed the expanded playlist before the broadcast goes
						// out and before the static field is replaced.
						AudioService.onPlaylistExpanded(playlist);

						// Send a message that the playlist has just been
						// expanded
						if (playlist != null) {
							Intent expandedPlaylistIntent = new Intent();
							expandedPlaylistIntent.setAction(BROADCAST_ACTION_PREFIX + BROADCAST_ACTION_PLAYLIST_EXPANDED_SUFFIX);
							expandedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio266767_PlaylistManager.currentPlaylist = playlist;
							expandedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(expandedPlaylistIntent);
						}

						// The save runs after the EXPANDED broadcast, and its own status (SAVING,
						// then SAVED or ERROR_SAVING) overwrites EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						// on error, playlist is null
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, currentPlaylist.id);
					}
				} else {
					// error - no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No current playlist exists, so the error broadcast carries neither a
					// filename nor a playlist id.
					sendErrorBroadcast(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever the static current playlist is at this moment, which may come
				// from a load, an expansion or setCurrentPlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// has no effect here
			}
		}
	}

	/**
	 * Keeps the in-memory status, which the broadcasts use, and the persisted status, which the
	 * static helpers read, in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress its store is left alone, so a save is not marked cancelled
		// by onDestroy; a pending or running loader is cancelled only in other states.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// marks the loader/saver as cancelled
			loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so readStatus called from
				// elsewhere sees the new value as soon as setStatus returns.
				prefsEditor.commit();
			}
		}
	}

}
