package com.mivorio.dev127586.app1066667;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages loading, expanding and saving playlists.
 */
public class Radio266768_PlaylistManager extends IntentService {
	
	// Actions
	private static final String ACTION_PREFIX         = getActionPrefix();
	/**
	 * Every action and broadcast name is built from the same prefix, so the service and its
	 * receivers must use these constants rather than literal strings.
	 */
	private static final String ACTION_CANCEL         = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND         = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD           = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE           = ACTION_PREFIX + "action.SAVE";

	// Broadcasts
	private static final String BROADCAST_PREFIX          = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_ERROR           = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED  = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	// Intent extras
	private static final String EXTRA_PREFIX    = "com.mivorio.dev127586.app1066667.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME  = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	// Default maximum age of a saved playlist when none is given.
	private static final long MAX_AGE_MILLIS = 24 * 60 * 60 * 1000;
	
	private static final String PREFS_NAME = "com.mivorio.dev127586.app1066667.Radio266768.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the loaded playlist outlives each service instance. An IntentService is destroyed
	 * once its queue is empty.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder expander;

	// Allow loading and expansion to be cancelled.
	private volatile boolean cancelRequested;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio266768_PlaylistManager() {
		super(Radio266768_PlaylistManager.class.getSimpleName());
	}

	/**
	 * @return an {@code Intent} to load the file with the given file name.
	 */
	static Intent newLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio266768_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// 0 means no age limit, so this intent loads a saved file of any age. The 24-hour default
		// applies only when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Attempts to load the playlist from the file with the given name, as long
	 * as it is no older than {@code maxAge} milliseconds.
	 * @param fileName the name of the playlist file
	 * @param maxAge maximum age of the saved playlist, or 0 for no limit
	 * @return the newly loaded {@code Playlist} or null if it could not be loaded.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				// Taken before open, so the time spent opening does not count toward the file's
				// age.
				long startTime = System.currentTimeMillis();
				loader.load(this, fileName);
				// A failed store gets ERROR_LOADING. A cancelled one leaves the status unchanged, and
				// onHandleIntent reports it as cancelled.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				
				// Check the age of the file on disk, to see if it's too old.
				long age = startTime - loader.timestamp;
				// A maxAge of 0 or less skips the check. A negative age, meaning a timestamp after
				// startTime, counts as stale. Example: maxAge 86,400,000 with a file saved 25
				// hours ago gives age 90,000,000, so the result is STALE and null.
				if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
					result = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * @return the {@code PlaylistStatus} of the most recent playlist loading or
	 *   expanding, or {@code PlaylistStatus#UNKNOWN} if we don't know the status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// Nothing stored yields UNKNOWN.
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	public static String getActionPrefix() {
		return "com.mivorio.dev127586.app1066667.Radio266768.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name gives ERROR_SAVING and an error broadcast. The
	 * file is never touched in that case.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStore(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	/**
	 * Sets the {@code status} of the most recent playlist loading or
	 * expanding.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// The static is* queries read the preference, not this field, so every status change must
		// go through here.
		persistStatus(PREF_STATUS, status);
	}

	/**
	 * Broadcasts that a playlist has been saved.
	 */
	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Persist the given {@code status} using the given {@code param}
	 * as a preference key.
	 */
	private void persistStatus(String param, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(param, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// any broadcast that follows.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error message from this service.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so callers must call setStatus before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * @return currently loaded {@code Playlist}
	 */
	static Playlist getLoadedPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param context the {@code Context}
	 * @return true if the playlist is being expanded, otherwise false
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context the {@code Context}
	 * @return true if the playlist is being loaded or expanded, otherwise false
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading and also as saving, since an expansion may end with a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context the {@code Context}
	 * @return true if the playlist is being saved or expanded, otherwise false
	 */
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only loads are cancelled here, while an expansion
		// is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the file name is checked, so readers see LOADING even for a request
				// that fails at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked first, so a playlist read just before the cancel
					// still reports CANCELLED_LOADING.
					if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast, so receivers calling
							// getLoadedPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// This is the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expand the current playlist.
				Playlist playlist = null;
				// Snapshot of the static field, so the source stays fixed while it is being
				// expanded.
				Playlist origPlaylist = currentPlaylist;
				if (origPlaylist != null) {
					String playlistId = origPlaylist.id;
					// Resource ids default to 0, so all four extras must be supplied for
					// getStringArray to find the arrays.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0x00);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0x00);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0x00);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0x00);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Needs the flag and a non-empty name. A null name passes this test, but
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = (!("".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						return;
					} else if (origPlaylist != null) {
						Resources appResources = getResources();
						if (appResources != null) {
							expander = new Playlist.PlaylistBuilder(origPlaylist.id, origPlaylist.title);
							if (expander != null) {
								final String[] files = appResources.getStringArray(filesResId);
								final String[] titles = appResources.getStringArray(titlesResId);
								final String[] descriptions = appResources.getStringArray(descriptionsResId);
								final String[] trackTypes = appResources.getStringArray(trackTypesResId);
								// The builder takes only id and title, so the other metadata is
								// copied across from the original.
								expander.description = origPlaylist.description;
								expander.imageUrl = origPlaylist.imageUrl;
								expander.author = origPlaylist.author;
								expander.category = origPlaylist.category;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancelled expansion wins over a playlist that was already built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast, and the status then moves on
						// to SAVING and SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save the current playlist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread, so the flag takes effect during current
				// work instead of waiting behind it in the queue.
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Ends the service, and onDestroy then cancels the loader and expander again.
				stopSelf();
			} 
		}
		// The CANCEL intent is still queued, but it does nothing when onHandleIntent reaches it.
		return super.onStartCommand(intent, flags, startId);
	}
}
