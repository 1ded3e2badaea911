/*
 * Shows a radio track list in a RecyclerView and drives playback through a bound AudioService,
 * keeping the buttons, seek bar, time and title in step with the service's local broadcasts. The
 * list is either built from array resources or, when it is expandable, loaded, expanded and saved
 * by Radio266768_PlaylistManager, whose broadcasts replace the playlist and pass it to the
 * service. A bound AudioCacheService serves the download, delete and progress actions from the
 * track context menu. Track details come from background loaders through a progress dialog and
 * then an info dialog. Setting a sound first passes through write-settings and storage permission
 * checks, and binding and receiver registration happen in onStart and are undone in onStop.
 */
package com.mivorio.dev127586.app1066667;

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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

/**
 * Besides being the activity, it is the click listener for the control bar and the adapter's
 * listener for row taps and row menus, so AudioListAdapter calls back into onTrackSelected and
 * onCreateTrackContextMenu. Most state is rebuilt on each start: service references come from the
 * connections, views are looked up lazily and cleared in onStop, and a few fields are carried
 * through recreation in the saved-instance bundle.
 */
public class Radio266768 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.PlaylistItemListener, AudioListAdapter.PlaylistItemMenuListener {
	private static boolean firstRun = true;
    /**
     * Static, so one instance serves every Radio266768; isParentReachable passes it this activity
     * and the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Set only when onToolbarSwatchReady receives a colour other than -1, and then used as the
	 * control bar background.
	 */
	private int toolbarSwatchColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view was not found. It is saved
	 * as "StatusText" and restored in onCreate. The Stopped and now-playing handlers compare it
	 * with the no_track string to decide whether to blank the title.
	 */
	private String statusText;
	//Service objects and state
	private AudioService audioService;
	/**
	 * Non-null exactly while registered with localBroadcastManager: onStart creates and registers
	 * it, and onStop unregisters it and sets it back to null. The ringtone and playlist-manager
	 * receivers below follow the same pattern.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set by cacheServiceConnection on connect and cleared on disconnect or in onStop, so onStart
	 * binds the cache service again only when this is false.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop; the isCancelled checks in its loops end the pass early.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog. onSaveInstanceState
	 * reads its scroll view to keep the description position.
	 */
	private View trackInfoView;
	/**
	 * trackInfoScrollY is the vertical scroll of the info dialog, saved and restored with the
	 * instance state. fallbackNameId starts at -1, meaning not yet looked up; onCreate fills it
	 * from AppNameHelper, and the share paths use it when no track text is available.
	 */
	int trackInfoScrollY, fallbackNameId = -1;
	/**
	 * Texts shown by the info dialog. onPrepareDialog hides the heading, separator and text of any
	 * row whose value is null or empty, and every one of them survives recreation through the
	 * saved state.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * The track whose details are being fetched. It is set before showDialog(3) and parceled in
	 * onSaveInstanceState, so a recreated activity knows a fetch was under way. It is cleared when
	 * the result is shown, when the fetch fails or when the progress dialog is cancelled.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running details loader, held so that the progress dialog's cancel and onDestroy can stop
	 * it.
	 */
	TrackInfoLoader trackInfoTask;
	/**
	 * Volatile, so a write from another thread is seen by the main thread.
	 * differsFromLastFailedUrl compares stream URIs against it, and it is saved and restored with
	 * the instance state.
	 */
	volatile String lastFailedUrl;
	/**
	 * playlistExpandable selects the playlist-manager path over the resource-built list and makes
	 * onStop and onRestart save or reload the list. autoPlayOnStart asks for track 0 once, on a
	 * fresh launch. retainedForConfigChange is set when the instance is retained for a
	 * configuration change and reset in each onPause.
	 */
	private boolean playlistExpandable, autoPlayOnStart, retainedForConfigChange;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh item of the options menu, or null while the menu is not built or the item was
	 * removed; the refresh animation methods depend on it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * startProgressWhenReady records a refresh animation requested while refreshMenuItem was still
	 * null, so onCreateOptionsMenu can start it later. needRefreshAction decides whether the
	 * refresh item stays in the menu. Both are saved with the instance state.
	 */
	private boolean startProgressWhenReady, needRefreshAction;
	/**
	 * True while dialog 2 is shown. onPrepareDialog fills the dialog only when it is set, and the
	 * OK button and the cancel listener clear it.
	 */
	boolean showingTrackInfo;

	/**
	 * The list the adapter shows. It is replaced by the manager's loaded playlist, and by the
	 * service's own instance when the service already holds the same playlist, so that both share
	 * the current index and state.
	 */
	private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnectionHelper cacheHandle;

    /**
     * The seek bar, title, time and button views are looked up on first use. seekBar and
     * trackTitleView are set back to null in onStop, so the next use looks them up again.
     */
    private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * A sound assignment waiting on a permission: type 1 is ringtone, 2 notification and 3 alarm,
	 * together with the track index. -1 in either field means nothing is pending. They carry the
	 * request across the permission dialog or the system settings screen and are reset once it is
	 * answered.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One toast is reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queuing another.
	 */
	private Toast toast = null;

	/**
	 * Tint for the control bar icons and texts until applyToolbarColor replaces it from the theme
	 * or the toolbar colour.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	
	//State
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * The three sound flags are false here, so the context menu gets no ringtone, notification or
	 * alarm entries and those groups do nothing in onContextItemSelected. Sharing is on for both
	 * the context menu and the options menu.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareActionEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Flipped on each blink tick; it holds whether the next tick shows or hides the time.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so it posts to the main thread; loader callbacks go through it
	 * before touching views.
	 */
	private final Handler handler = new Handler();
	/**
	 * displayRotation is the display rotation read in onCreate, -1 until then. autoPlayTrack is
	 * the "AutoPlayTrack" intent extra, -1 for none; the first place that starts it sets it back
	 * to -1, so it plays once.
	 */
	private int displayRotation = -1, autoPlayTrack = -1;

	/**
	 * Does not call the superclass, so whatever the base activity does on a leave hint is skipped
	 * for this screen.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Supplies audio_main as this screen's layout.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio266768_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

    /**
     * Defers to the shared parentChecker with the "material" key instead of deciding here.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Turns the audio service's local broadcasts into UI updates. State changes set the buttons,
	 * seek bar, time and blinking; position ticks set the seek bar and time; now-playing text and
	 * error messages go into the title line. It is registered in onStart for exactly the five
	 * actions compared here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are dropped while the service holds a different playlist or is not
			// connected, so playback started elsewhere does not drive this screen's controls.
			if (!isServicePlaylist()) {
				return;
			}
			final String AudioServiceBroadcastStateChanged = "com.mivorio.dev127586.app1066667.broadcast.STATE_CHANGED";
			final String AudioServiceBroadcastNowPlayingTextChanged = "com.mivorio.dev127586.app1066667.broadcast.NOW_PLAYING_TEXT_CHANGED";
			final String AudioServiceBroadcastPositionChanged = "com.mivorio.dev127586.app1066667.broadcast.POSITION_CHANGED";
			final String AudioServiceBroadcastTrackChanged = "com.mivorio.dev127586.app1066667.broadcast.TRACK_CHANGED";
			final String AudioServiceBroadcastError = "com.mivorio.dev127586.app1066667.broadcast.ERROR";
			if (AudioServiceBroadcastStateChanged.equals(action)) {
				final String state = intent.getStringExtra("com.mivorio.dev127586.app1066667.extra.STATE");
				intent.getIntExtra("com.mivorio.dev127586.app1066667.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the STATE extra is missing or is not a PlaybackState
				// name, so the service must send the constant's exact name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch(playbackState) {
					// Stopped resets the seek bar and time to zero, shows the play button, ends
					// blinking with the time visible, and blanks the title unless it already reads
					// no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Paused keeps the time blinking until Playing, Preparing, Stopped or onStop
					// stops it.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					// updatePlaybackUi posts progressUpdater again, because progressUpdater stops
					// re-posting itself while the service is not playing.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
						break;
					// Preparing shows the pause button before sound starts and resets the seek bar
					// and time, so the new track starts from 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
						break;
					default:
						break;
				}
				// Every state change redraws all rows of the list.
				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();	
				}
			} else if (AudioServiceBroadcastPositionChanged.equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev127586.app1066667.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev127586.app1066667.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if (AudioServiceBroadcastNowPlayingTextChanged.equals(action)) {
				String track = intent.getStringExtra("com.mivorio.dev127586.app1066667.extra.NOW_PLAYING_TEXT");
				if (track == null || track.length() == 0) {
					track = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					track = "";
				}
				setTrackTitle(track);
			} else if (AudioServiceBroadcastTrackChanged.equals(action)) {
			} else if (AudioServiceBroadcastError.equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev127586.app1066667.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Registered in onStart for the two results of SetRingtoneService; neither branch changes
	 * anything on screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			final String SetRingtoneServiceBroadcastRingtoneSet = "com.mivorio.dev127586.app1066667.SetRingtoneService.RINGTONE_SET";
			final String SetRingtoneServiceBroadcastError = "com.mivorio.dev127586.app1066667.SetRingtoneService.ERROR";
			if (SetRingtoneServiceBroadcastRingtoneSet.equals(action)) {
			} else if (SetRingtoneServiceBroadcastError.equals(action)) {
			}
		}
	}

	/**
	 * Receives the playlist manager's answers. A loaded or expanded playlist replaces the shown
	 * one and is synced to the service. A failed load starts an expansion, and an expansion error
	 * ends the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			final String PlaylistManagerBroadcastPlaylistLoaded = "com.mivorio.dev127586.app1066667.Radio266768.PlaylistManager.broadcast.PLAYLIST_LOADED";
			final String PlaylistManagerBroadcastPlaylistNotLoaded = "com.mivorio.dev127586.app1066667.Radio266768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
			final String PlaylistManagerBroadcastPlaylistSaved = "com.mivorio.dev127586.app1066667.Radio266768.PlaylistManager.broadcast.PLAYLIST_SAVED";
			final String PlaylistManagerBroadcastPlaylistExpanded = "com.mivorio.dev127586.app1066667.Radio266768.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
			final String PlaylistManagerBroadcastError = "com.mivorio.dev127586.app1066667.Radio266768.PlaylistManager.broadcast.ERROR";
			final String EXTRA_PLAYLIST_STATUS = "com.mivorio.dev127586.app1066667.PlaylistManager.extra.STATUS";
			if (PlaylistManagerBroadcastPlaylistLoaded.equals(action)) {
                // Evaluated before playlist is replaced: true when the service has no playlist or
                // holds the one being replaced. Only then is the new list pushed to the service
                // below.
                boolean bSynced = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat mode always starts OFF and the order comes from the stored shuffle
                // preference, whatever the loaded file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
                Playlist loadedPlaylist = Radio266768_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Load in the preferences
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    // Moves the service's current track and state onto the new list and hands the
                    // list to the service before the adapter shows it.
                    syncPlaylist(playlist);

                    refreshPlaylistAdapter();
                    // After a load, the list is saved straight back through the manager.
                    savePlaylist();
                    if (bSynced) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Resumes blinking when the reloaded list is the one paused in the service.
                    if (audioService != null && isServicePlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
			} else if (PlaylistManagerBroadcastPlaylistNotLoaded.equals(action)) {
				// With nothing stored to load, the list is rebuilt from resources through an
				// expansion.
				expandPlaylist();
			} else if (PlaylistManagerBroadcastPlaylistExpanded.equals(action)) {
                // Same steps as a load, but without saving here, because the expansion request
                // already asks the manager to save. The refresh animation ends even when no
                // playlist came back.
                boolean bSynced = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
                Playlist loadedPlaylist = Radio266768_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Load in the preferences
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    syncPlaylist(playlist);

                    refreshPlaylistAdapter();
                    if (bSynced) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
			} else if (PlaylistManagerBroadcastPlaylistSaved.equals(action)) {
			} else if (PlaylistManagerBroadcastError.equals(action)) {
				String status = intent.getStringExtra(EXTRA_PLAYLIST_STATUS);
				if (status != null) {
					// valueOf throws on a status string that is not a PlaylistStatus name. Only
					// ERROR_EXPANDING has an effect; other error statuses are ignored.
					PlaylistStatus stat = PlaylistStatus.valueOf(status);
					switch(stat) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
                        default:
                            break;
					}
				}
			}
		}
	}
	
	/**
	 * Connection to AudioService. On connect it refreshes the controls, resumes blinking for a
	 * paused matching track, aligns this screen's playlist with the service's, and runs any
	 * pending auto-play once.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName cName, IBinder iBinder) {
			LocalBinder binder = (LocalBinder)iBinder;
			// audioService can still be null after this cast; each following step checks it.
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
            if (audioService != null && isServicePlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty service takes this list. If the service already holds the same
                // playlist, this screen adopts the service's instance and gives it to the adapter,
                // so the current index and state are shared. A service playing a different
                // playlist is left as it is.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setResumeEnabled(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setResumeEnabled(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // A requested track wins over plain auto-play, and both are cleared so a later
                // reconnect does not start playback again. For example, launching with
                // AutoPlayTrack 3 plays track 3 and sets autoPlayTrack back to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    playTrack(0);
                    autoPlayOnStart = false;
                }
            }
		}
		@Override
		public void onServiceDisconnected(ComponentName cName) {
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName cName, IBinder iBinder) {
			// Right after binding, selectKey and then mergeAndDelete are called on the cache
			// service with the two cache file names, in that order.
			LocalBinder binder = (LocalBinder)iBinder;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;
            audioCacheService.selectKey("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio266768_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName cName) {
			// Also drops cacheHandle, and clears the flag so that the next onStart binds again.
			cacheServiceBound = false;
            cacheHandle = null;
		}
	};
	
	/**
	 * Refreshes the time and buttons from the service, but only while it holds this screen's
	 * playlist. A position of -1 shows "0:00". When playing, progressUpdater is posted one second
	 * ahead and keeps re-posting itself while playback lasts.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isServicePlaylist()) {
			if (audioService.isActive()) {
				// The title is written from the service only while trackTitleView is unset, which
				// is after onStop or playTrack cleared it; otherwise broadcasts keep the title
				// current.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String sCurrentTime = "0:00";
				if (position != -1) {
					sCurrentTime = TimeFormatter.format(position);
				}
				setTimeText(sCurrentTime);
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.postDelayed(progressUpdater, 1000);	
					}
				}
			} else {
				String sCurrentTime = "0:00";
				setTimeText(sCurrentTime);
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Exactly one of play and pause is visible. Pause shows only when the service plays this
	 * screen's playlist; otherwise play shows, even if the service is busy with another list.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean play = isPlaying && isServicePlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (play) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Each tick flips the time view's visibility, so the time blinks while paused. Callers that
	 * stop the timer set the view visible again, because it could stop mid-blink with the view
	 * hidden.
	 */
	private BlinkScheduler blinkTimer = new BlinkScheduler(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Runs once a second while the service plays, copying the position to the seek bar and time,
	 * with -1 shown as "0:00". It re-posts itself only while isPlaying is true, so it ends on its
	 * own after pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Maps a RingtoneManager type to its display name for error messages. Any other value throws
	 * IllegalArgumentException; setTrackAsSound passes only the three handled types.
	 */
	private String getSoundTypeName(int type) {
		int nameId;
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(nameId);
	}
	
	/**
	 * Builds "radio_event": "Radio" in lower case followed by "_event".
	 */
	private static String getEventName() {
		StringBuilder sb = new StringBuilder();
		String className = "Radio";
		sb.append(className.toLowerCase());
		sb.append("_event");
		return sb.toString(); 
	}
	
	/**
	 * When sharing is on, the share item is pinned to the action bar with its icon; otherwise it
	 * is removed. The refresh item is kept only when needRefreshAction is set, and a refresh
	 * animation requested before the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	/**
	 * Dialog 2 shows track details and dialog 3 is the indeterminate progress shown while they
	 * load; other ids go to the superclass. Both are managed dialogs, so their contents are set in
	 * onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// Both closing paths clear showingTrackInfo so the dialog is not reopened after
				// recreation.
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the wait stops the loader and forgets the item. removeDialog(3) drops
				// the managed dialog, so the next request builds a new one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
			    dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

    /**
     * Fills the details dialog each time it is shown. For the progress dialog it starts the
     * loader, whose callback later calls showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // A missing title shows track_has_no_title. The artist, album, year, stream
                // statistics and description rows each hide their heading, separator and text
                // together when their value is empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title.setText(trackInfoTitle);
                        } else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll to trackInfoScrollY is posted so it runs after the new
                            // text is laid out, restoring the position saved before recreation.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Reads the item that was set before showDialog(3).
                final AudioItem item = pendingInfoItem;
                if (item != null) {
                    // Live streams skip tag reading. If the URI differs from lastFailedUrl, stream
                    // statistics are fetched; otherwise the details show with empty stats.
                    if (item.type.isLiveStream()) {
                        if (differsFromLastFailedUrl(item.uri)) {
                            pendingInfoItem = item;
                            ShoutcastInfoTask infoTask = new ShoutcastInfoTask(new Radio266768_ShoutcastCallback(this, item));
                            trackInfoTask = infoTask;
                            infoTask.execute(item.uri);
                            return;
                        }
                        showTrackInfo(item, ListenerStats.empty());
                        return;
                    }
                    pendingInfoItem = item;
                    TrackInfoListener callback = new Radio266768_TrackInfoCallback(this, item);
                    // Bundled assets are opened by path, prefixed with the playlist folder when
                    // one is set: folder "radio" with uri "a.mp3" opens "radio/a.mp3". If opening
                    // fails, the details are shown without tags instead.
                    if (item.isAsset()) {
                        AssetInfoLoader infoTask = new AssetInfoLoader(callback);
                        trackInfoTask = infoTask;
                        try {
                            String name = item.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                name = folder + "/" + name;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(name);
                            infoTask.execute(afd);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio266768_TrackInfoWithoutTags(this, item));
                            }
                        }
                    } else {
                        // Any other item is read as a stream from its URI.
                        StreamInfoLoader infoTask = new StreamInfoLoader(callback);
                        trackInfoTask = infoTask;
                        infoTask.execute(item.uri);
                    }
                } else {
                    // With no pending item, the failure runnable is posted instead of starting a
                    // loader.
                    if (handler != null) {
                        handler.post(new Radio266768_TrackInfoFailure(this));
                    }
                }
                break;
        }
    }

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * A main colour of -1 means none was found: the control bar background stays unchanged and
	 * only the theme colour is applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int mainColour, int themeColor) {
		if (mainColour != -1) {
			toolbarSwatchColor = mainColour;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
		}
		applyToolbarColor(themeColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * -1 takes the primary colour from the toolbar theme attribute, keeping the current colour if
	 * no theme is set. The secondary colour is derived from the primary through the same theme.
	 * The primary colour tints the play, pause and stop icons and colours the title and time
	 * texts.
	 */
	private void applyToolbarColor(int toolbarColor) {
		if (toolbarColor == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			primaryColor = toolbarColor;
		}
		secondaryColor = primaryColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
		}
		ImageView pb = findViewById(R.id.play);
		if (pb != null) {
			pb.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		pb = findViewById(R.id.pause);
		if (pb != null) {
			pb.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

        TextView tv = findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
        tv = findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
		pb = findViewById(R.id.stop);
		if (pb != null) {
			pb.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}


	/**
	 * Builds the controls and list, restores the saved state and decides on auto-play. It then
	 * either requests the expandable playlist from the manager or builds the fixed list from
	 * resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Stays false; it is the auto-play value used when the activity is recreated or opened
		// from a notification.
		boolean autoPlay = false;
		boolean gettingTrackInfo = false;
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio266768_activity_title);
		// The control bar is inflated from a stub. setInflatedId(View.NO_ID) keeps the id from the
		// inflated layout instead of replacing it.
		final ViewStub controlsStub = findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			// When inflation returns null, the stub is hidden instead.
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		// Listeners are attached once here, before the playback methods use these views.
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
		if (stopButton == null) {
			stopButton = findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (fallbackNameId == -1) {
			fallbackNameId = AppNameHelper.getNameResId(this);
		}
		// Restores what onSaveInstanceState stored under the same keys. A pending item means a
		// details fetch was under way, which counts like a visible details dialog for the playlist
		// age chosen below.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restoring the title through setTrackTitle also sets statusText again.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean resume = false;
		if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			resume = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play happens only on a fresh launch that does not come from the notification. For
		// example, a rotation passes a saved bundle, so autoPlayOnStart becomes the constant
		// false.
		autoPlayOnStart = savedInstanceState == null && !resume ? true : autoPlay;

        // When the manager is not already loading, expandability is decided from the track type
        // and file arrays. While it is loading, the earlier value restored from the bundle is
        // kept, and the refresh animation resumes if the manager is expanding.
        if (!Radio266768_PlaylistManager.isLoading(this)) {
	        playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio266768_track_types,
					R.array.Radio266768_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// Load the stored playlist immediately while track info is being shown; otherwise only when older than a day.
				long maxAgePlaylistNoAutoSave = (!showingTrackInfo && !gettingTrackInfo) ? 24 * 3600000L : 0L;
				loadPlaylistIfStale(maxAgePlaylistNoAutoSave);
			} else {
                // A fixed list gets the same id, modes and owner that expandPlaylist uses, and it
                // is shown at once without a round trip to the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio266768/radio_playlist_2";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Radio266768_track_files,
                        R.array.Radio266768_track_titles,
                        R.array.Radio266768_track_descriptions,
                        R.array.Radio266768_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.playbackOrder = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
	        if (savedInstanceState == null) {
		        playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio266768_track_types,
						R.array.Radio266768_track_files);
		        needRefreshAction = playlistExpandable;
	        }
			if (Radio266768_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
        applyToolbarColor(-1);
	}

	/**
	 * Asks the manager to load the saved playlist file, with maxAgeMilliSecs as the age limit. The
	 * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which playlistManagerReceiver
	 * handles.
	 */
	private void loadPlaylistIfStale(long maxAgeMilliSecs) {
		Intent intent = new Intent("com.mivorio.dev127586.app1066667.Radio266768.PlaylistManager.action.LOAD", null, this, Radio266768_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev127586.app1066667.PlaylistManager.extra.FILENAME", "Radio266768_playlist.json");
		intent.putExtra("com.mivorio.dev127586.app1066667.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Binds the audio and cache services and registers the three receivers, each only when that is
	 * not already done. It then refreshes the controls from whatever the service already knows.
	 */
	@Override
	public void onStart() {
		super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START intent carries player type 3, the same value this screen writes into
            // playerType whenever it hands the service a playlist.
            Intent intent = new Intent("com.mivorio.dev127586.app1066667.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev127586.app1066667.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
		if (!cacheServiceBound) {
			bindService(new Intent("com.mivorio.dev127586.app1066667.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}
		// Each filter lists exactly the actions its receiver compares against, with the DEFAULT
		// category added.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev127586.app1066667.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev127586.app1066667.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev127586.app1066667.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev127586.app1066667.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev127586.app1066667.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev127586.app1066667.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev127586.app1066667.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev127586.app1066667.Radio266768.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev127586.app1066667.Radio266768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev127586.app1066667.Radio266768.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev127586.app1066667.Radio266768.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev127586.app1066667.Radio266768.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		updatePlaybackUi();
	}
	
	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is already saving, stops
	 * the cache pass, unbinds both services and unregisters the receivers. It also clears the
	 * cached views so they are looked up again, and ends the refresh animation.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio266768_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// bindRequested counts too, so a bind that is still pending is released.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// The next connection starts the blink again if the track is still paused.
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	
	/**
	 * Stops the details loader and clears the pending item before the superclass runs, and drops
	 * the service reference.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingInfoItem = null;
		
		audioService = null;

		super.onDestroy();
	}
	
	/**
	 * Stores the list scroll position and current track in the activity's preferences, which
	 * refreshPlaylistAdapter reads back.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		retainedForConfigChange = false;
	}
	
	/**
	 * Called by the loader callbacks, possibly off the main thread, so the dialog work is posted
	 * to handler. With stream statistics, the title becomes the item title, two line separators
	 * and the song title. For example, "Station A" and "Song B" give "Station A", a blank line,
	 * then "Song B". Status 0 shows offline and any other value online, followed by listener
	 * counts and bitrate.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		trackInfoTask = null;
		pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String streamStats;
                    // The empty statistics are recognised by identity with ListenerStats.empty();
                    // in that case only the title and description show.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        int resId = stats.status == 0? R.string.metadata_status_offline: R.string.metadata_status_online;
                        streamStats = getString(resId) +
                                separator +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        streamStats = "";
                    }

                    trackInfoShoutcast = streamStats;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastFailedUrl(item.uri);
                }
            });
        }
	}

	/**
	 * The item id is the track index and the group id picks the action, as added in
	 * onCreateTrackContextMenu and by the adapter. Handled groups return true even when a guard
	 * stops them, while unknown groups and a -1 id go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemIndex = item.getItemId();
		if (itemIndex != -1) {
			int group = item.getGroupId();
			AudioItem audioItem;
			switch (group) {
				// Groups 1 to 3 set the track as ringtone, notification or alarm sound. Without
				// permission to write system settings, the user is first sent to the settings
				// screen while the choice waits in the pending fields.
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setAsSoundWithPermission(1, itemIndex);
						} else {
							promptWriteSettings(1, itemIndex);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setAsSoundWithPermission(2, itemIndex);
						} else {
							promptWriteSettings(2, itemIndex);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setAsSoundWithPermission(3, itemIndex);
						} else {
							promptWriteSettings(3, itemIndex);
						}
					}
					break;
				// Groups 14 and 15 both play the row.
				case 14:
				case 15:
                    playTrack(itemIndex);
                    String event = getEventName();
                    String screen = getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio266768");
					break;
				// Group 11 downloads a track that is not a live stream and plays it afterwards.
				// The play intent, wrapped in a PendingIntent, carries the track index, player
				// type, playlist id, manager prefix, title and a PendingIntent for reloading the
				// saved playlist.
				case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code for each PendingIntent keeps getService from
                            // returning an earlier one, because extras do not make two intents
                            // distinct.
                            int requestCode = RequestCodes.next();
                            Playlist list = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev127586.app1066667.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev127586.app1066667.extra.TRACK_INDEX", itemIndex);
                            playIntent.putExtra("com.mivorio.dev127586.app1066667.extra.PLAYER_TYPE", 3);
                            if (list != null) {
                                playIntent.putExtra("com.mivorio.dev127586.app1066667.extra.PLAYLIST_ID", list.id);
                            }
                            playIntent.putExtra("com.mivorio.dev127586.app1066667.extra.PLAYLIST_MANAGER_PREFIX", Radio266768_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev127586.app1066667.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio266768_PlaylistManager.newLoadIntent(this, "Radio266768_playlist.json");
                            PendingIntent playlistLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev127586.app1066667.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
                            PendingIntent retryIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (retryIntent != null) {
                                // With the cache service bound, the download starts directly;
                                // otherwise a DOWNLOAD intent with autoplay set carries the same
                                // retry intent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, retryIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev127586.app1066667.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev127586.app1066667.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev127586.app1066667.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev127586.app1066667.extra.AUTOPLAY_INTENT", retryIntent);
                                    startService(cacheIntent);
                                }
                                String playEvent = getEventName();
                                String playScreen = getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio266768");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
				break;
				// Group 12 only downloads. Group 13 cancels a running download and needs the bound
				// cache service.
				case 12:
					if (playlist != null) {
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
								Intent cacheIntent = new Intent("com.mivorio.dev127586.app1066667.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev127586.app1066667.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev127586.app1066667.extra.AUTOPLAY", false);
								startService(cacheIntent);
							} else {
                                audioCacheService.downloadFile(audioItem.uri);
							}
                        }
                    }
					break;
				case 13:
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
				// Group 19 deletes the cached copy, directly or through a DELETE intent when the
				// cache service is not bound.
				case 19:
					if (playlist != null) {
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.mivorio.dev127586.app1066667.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev127586.app1066667.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.deleteCached(audioItem.uri);
                            }
                        }
                    }
					break;
				// Groups 17, 18 and 16 stop, rewind and pause. They act on the service only when
				// it plays this list and the row is its current track.
				case 17:
					if (audioService != null && playlist != null) {
						if (isServicePlaylist() && playlist.isCurrentIndex(itemIndex)) {
                            audioService.playerType = 3;
                            audioService.setResumeEnabled(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
						}
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						if (isServicePlaylist() && playlist.isCurrentIndex(itemIndex)) {
                            audioService.playerType = 3;
                            audioService.setResumeEnabled(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(itemIndex), 0);
                            }
                            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();	
							}
						} else if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(itemIndex), 0);
                            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
					}
					break;
				case 16:
					if (audioService != null && playlist != null) {
						if (isServicePlaylist() && playlist.isCurrentIndex(itemIndex)) {
                            audioService.playerType = 3;
                            audioService.setResumeEnabled(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
						}
					}
					break;
				// Group 6 records the item and opens the progress dialog; onPrepareDialog then
				// starts the loader.
				case 6:
					if (playlist != null) {
						audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
                            pendingInfoItem = audioItem;
                            // The track info dialog loads its data in the background.
							showDialog(3);
						}
					}
					break;
                // Group 4 shares the track description as plain text. When the description is
                // empty, it falls back to the listening_to text with the app name.
                case 4:
                    String shareText;
                    Intent shareIntent = null;
                    if (shareActionEnabled) {
                        if (playlist != null) {
                            audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                shareText = describeTrack(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppNameHelper.getName(this, fallbackNameId));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
								shareIntent.setType("text/plain");
								shareIntent.putExtra("android.intent.extra.TEXT", shareText);
							} else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                   break;
                default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Writes the keys that onCreate reads back. The details scroll position is captured only while
	 * the dialog is showing; otherwise it is not written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

	/**
	 * For an expandable list, the manager's stored status decides. EXPANDED expands again and
	 * SAVED reloads with a one-day limit of 86,400,000 ms; other statuses leave the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();
            PlaylistStatus status = Radio266768_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24 * 3600000);
            }
		}
	}

    /**
     * Seeds the manager with a playlist built from only this screen's id, order, repeat mode and
     * owner. It then asks the manager to fill it from the four array resources and save the result
     * to the JSON file. The result arrives as PLAYLIST_EXPANDED or an ERROR broadcast, which ends
     * the animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev127586.app1066667.Radio266768.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio266768_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio266768/radio_playlist_2";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playbackOrder = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio266768_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev127586.app1066667.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio266768_track_files);
        intent.putExtra("com.mivorio.dev127586.app1066667.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio266768_track_titles);
        intent.putExtra("com.mivorio.dev127586.app1066667.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio266768_track_descriptions);
        intent.putExtra("com.mivorio.dev127586.app1066667.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio266768_track_types);
        intent.putExtra("com.mivorio.dev127586.app1066667.PlaylistManager.extra.FILENAME",
        "Radio266768_playlist.json");
        intent.putExtra("com.mivorio.dev127586.app1066667.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Play hands this list to the service and starts it at the list's current index, or at 0
     * without a list. Pause and stop go to the service as intents. Previous and next go through
     * the service when it plays this list; otherwise they only move the current index and redraw.
     */
    @Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int startIndex = playlist != null ? playlist.getCurrentIndex(): 0;
                    intent.putExtra("com.mivorio.dev127586.app1066667.extra.TRACK_INDEX", startIndex);
                    intent.putExtra("com.mivorio.dev127586.app1066667.extra.PLAYER_TYPE", 3);
					startService(intent);
                    String event = getEventName();
                    String screen = getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio266768");
                }
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				if (isServicePlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();	
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isServicePlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();	
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			// Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
			// ALL_TRACKS and back to OFF. Both start from the stored preference.
			case R.id.indicator_shuffle:
				Playlist.PlaybackOrder order = getPlaylistMode();
				if (order == Playlist.PlaybackOrder.SEQUENTIAL) {
					String message = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, message);
				} else {
					String message = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, message);
				}
				break;
			case R.id.indicator_repeat:
				Playlist.RepeatMode newMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				switch (newMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
	}

	// The playlist mode saved by setShuffleMode, sequential until one is saved.
	private Playlist.PlaybackOrder getPlaylistMode() {
		Playlist.PlaybackOrder mode = Playlist.PlaybackOrder.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playbackOrder;
			} else if (audioService != null) {
				mode = audioService.getPlaybackOrder();
			} else {
				mode = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * The SAVE intent carries only the file name; the playlist itself is handed over through
	 * setLoadedPlaylist before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev127586.app1066667.Radio266768.PlaylistManager.action.SAVE", null, this, Radio266768_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev127586.app1066667.PlaylistManager.extra.FILENAME", "Radio266768_playlist.json");
		Radio266768_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible, plus the player
	 * state and current track. commit writes synchronously before onPause returns.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * False for null. Also false for the URI last recorded in lastFailedUrl, so that stream is not
	 * queried for stats again.
	 */
	private boolean differsFromLastFailedUrl(String uri) {
		return uri != null && !uri.equals(lastFailedUrl);
	}
	
	/**
	 * Sets the mode on the service, on this playlist and in the stored preference. A toast shows
	 * only when message is non-empty; the options menu passes null, so it stays silent.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
    }

    /**
     * A negative position is ignored; any other tap plays that row.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        String event = getEventName();
        String screen = getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio266768");
    }

	/**
	 * Preferences file holding the repeat and shuffle choices under REPEAT_MODE and PLAYLIST_MODE.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev127586.app1066667.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The order is written both to this playlist and to the service's playlist, which can be a
	 * different object when the service plays another list. It is also stored for getPlaylistMode.
	 */
	private void setShuffleMode(Playlist.PlaybackOrder mode, final String message) {
		if (playlist != null) {
			playlist.playbackOrder = mode;
		}
		Playlist p = audioService != null ? audioService.getPlaylist(): null;
		if (p != null) {
			p.playbackOrder = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
    }

    /**
     * Builds the row menu: the group ids are the actions that onContextItemSelected handles and
     * the item id is the row index. Track info needs a real item, and the ringtone entry also
     * needs a phone.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        AudioItem item;
		if (playlist != null && playlist.isValidIndex(index)) {
			item = playlist.getItem(index);
            if (item != null) {
				menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneSupported()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareActionEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
	}

    /**
     * A device without a TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE makes
     * this false.
     */
    private boolean isPhoneSupported() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Before Android M, writing system settings needs no runtime grant, so this is true there.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}
	
	/**
	 * Remembers the request and asks before opening the system screen for this package's
	 * write-settings grant. The answer returns to onActivityResult with request code 50. Cancel,
	 * back or dismissal clear the pending request.
	 */
	private void promptWriteSettings(int ringtoneType, int trackIndex) {
		this.pendingPermissionType = ringtoneType;
		this.pendingPermissionTrack = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
	            case DialogInterface.BUTTON_POSITIVE:
		            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		            intent.setData(Uri.parse("package:com.mivorio.dev127586.app1066667"));
		            startActivityForResult(intent, 50);
		            break;
	            case DialogInterface.BUTTON_NEGATIVE:
	            default:
                        pendingPermissionType = -1;
		            pendingPermissionTrack = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
	        @Override
	        public void onCancel(DialogInterface dialog) {
		        pendingPermissionType = -1;
		        pendingPermissionTrack = -1;
	        }
        });
    }
	
	/**
	 * Needs external storage permission. The sound type doubles as the permission request code, so
	 * onRequestPermissionsResult can tell which sound was asked for. With the permission already
	 * granted, the sound is assigned at once and the pending fields are cleared.
	 */
	private void setAsSoundWithPermission(int soundType, int trackIndex) {
		this.pendingPermissionType = soundType;
		this.pendingPermissionTrack = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),  new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio266768.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(Radio266768.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
			}
		} else {
			switch (pendingPermissionType) {
				case 1:
					setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
					break;
                default:
                    break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Refuses when external storage is not mounted, for live streams, and for a ringtone on a
	 * device without a phone, each time with a toast. Otherwise SetRingtoneService receives the
	 * item, the playlist folder and the sound type, and reports back through the ringtone
	 * broadcasts.
	 */
	private void setTrackAsSound(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
	                if (item.type.isLiveStream()) {
		                String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
		                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		                return;
	                }
	                if (!isPhoneSupported() && type == RingtoneManager.TYPE_RINGTONE) {
		                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		                return;
	                }
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev127586.app1066667.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev127586.app1066667.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev127586.app1066667.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		} else {
			String errorMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * The time view is looked up lazily, and a missing view is skipped silently.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the title view is missing, so the text still reaches the
	 * saved state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

    /**
     * Marks the row current, then starts it through the service only when the adapter has an item
     * there and the service is connected. Clearing trackTitleView lets updatePlaybackUi write the
     * new title. If the service is not bound yet, the same intent is used to bind.
     */
    private void playTrack(int itemIndex) {
	    if (playlist != null) {
		    playlist.setCurrentIndex(itemIndex);
	    }
	    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
	    AudioItem item = adapter != null ? adapter.getItem(itemIndex) : null;
	    if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setResumeEnabled(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		    intent.putExtra("com.mivorio.dev127586.app1066667.extra.TRACK_INDEX", itemIndex);
		    startService(intent);

		    trackTitleView = null;
		    if (!serviceBound) {
			    bindRequested = true;
			    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		    } else {
			    updatePlaybackUi();
		    }
	    }
    }

	/**
	 * Prepares a loaded list for the service. If the service's list differs from the one shown so
	 * far but is the same playlist as the new one, its current track is carried over. The service
	 * list's index is reused while it points at the service's current item; otherwise that item is
	 * looked up in the new list, first as an item and then by URI. For example, index 4 with a
	 * matching item makes index 4 current. A service on another playlist is left untouched.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.isDebugEnabled();
				if (!audioPlaylist.isEqualTo(this.playlist)) {
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Carry the service's current track over to the new list.
					int index = audioPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOfItem(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
		}
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then restores the
	 * scroll. Auto-play starts only when the service is stopped, or paused on a different
	 * playlist, so a paused track of this list is not restarted. The flags are cleared in every
	 * case.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio266768));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
		restoreScrollPosition();
		if (this.playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
                boolean bSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !bSame)) {
                    playTrack(autoPlayTrack);
				}
                autoPlayTrack = -1;
				autoPlayOnStart = false;
			} else if (autoPlayOnStart) {
                boolean bSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !bSame)) {
					playTrack(0);
				}
				autoPlayOnStart = false;
			}
		}
	}

	/**
	 * True only when both the service and the playlist exist and the service holds this same
	 * playlist.
	 */
	private boolean isServicePlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Scrolls to the row saved by saveScrollPosition, or to the top when none was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Ignores null or empty messages; otherwise it creates the shared toast once and swaps its
	 * text.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Builds the share text from the title, then artist, album and year in brackets, then the URI
	 * when the item allows sharing it, all wrapped in listening_to. For example, title "Song",
	 * artist "A" and year "1999" give "Song (A, 1999)". An empty result returns "", so callers use
	 * their own fallback.
	 */
	private String describeTrack(AudioItem item) {
        String trackInfo = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
			trackInfo = item.title;
            if (hasArtist || hasAlbum || hasYear) {
                trackInfo += " (";
                if (hasArtist) {
                    trackInfo += artist;
                    if (hasAlbum) {
                        trackInfo += ", " + album;
                    }
                    if (hasYear) {
                        trackInfo += ", " + year;
                    }
                } else if (hasAlbum) {
                    trackInfo += album;
                    if (hasYear) {
                        trackInfo += ", " + year;
                    }
                } else if (hasYear) {
                    trackInfo += year;
                }
                trackInfo += ")";
            }
            if (item.shouldShareUri()) {
                if (trackInfo.length() > 0) {
                    trackInfo += " ";
                }
				trackInfo += item.uri;
            }
        } else {
			// An item with no title is described by its URI. If both are empty, the description
			// is empty and the callers fall back to the app name.
			if (item != null && item.uri != null && item.uri.length() > 0) {
                trackInfo = item.uri;
            }
        }
        return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
    }

	/**
	 * The request code is the sound type from setAsSoundWithPermission: 1 ringtone, 2
	 * notification, 3 alarm. The pending fields are cleared whatever the result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case 1:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Code 50 is the return from the write-settings screen. If the grant is now present, the
	 * pending request goes on to the storage permission step; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					setAsSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
			}
	    }
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Expands the refresh action view as the progress indicator when the menu item exists.
	 * Otherwise it records the request so that onCreateOptionsMenu starts it.
	 */
	private void startRefreshAnimation() {
        boolean bStartLater;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            bStartLater = false;
		} else {
            bStartLater = true;
		}
		startProgressWhenReady = bStartLater;
	}

	/**
	 * Collapses the action view when present and drops any deferred start.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by the button argument;
	 * cancelHandler covers back and taps outside the dialog.
	 */
	private void showConfirmDialog(final String question, final DialogInterface.OnClickListener okHandler, final DialogInterface.OnCancelListener cancelHandler) {
	    new android.support.v7.app.AlertDialog.Builder(this).setMessage(question)
        .setPositiveButton(android.R.string.ok, okHandler)
        .setNegativeButton(android.R.string.cancel, okHandler)
        .setOnCancelListener(cancelHandler)
        .create().show();
    }

	/**
	 * Returns true for handled items. The shuffle items leave success false, so they also reach
	 * the superclass. Refresh saves the scroll position first because the expansion replaces the
	 * list.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;
		switch (item.getItemId()) {
		case R.id.refresh:
			saveScrollPosition();
			expandPlaylist();
			String event = getEventName();
            String screen = getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Refresh", "Radio266768");
			success = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			success = true;
			break;
		case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                success = true;
            }
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                success = true;
            }
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                success = true;
            }
			break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            success = true;
            break;
        // While the service is active, the share text comes from its now-playing text unless that
        // reads no_track, plus the current item's URI when allowed. Otherwise the current list
        // item is described, and the app name is the last fallback.
        case R.id.share:
			AudioItem currentItem;
			String shareText = "";
			if (audioService != null && audioService.isActive()) {
			    String alt = audioService.getNowPlayingText();
				if (alt != null && alt.length() > 0 && !alt.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, alt);
				}
				currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.shouldShareUri()) {
					if (shareText.length() > 0)
						shareText = shareText + " ";
					shareText += currentItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppNameHelper.getName(this, fallbackNameId));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sendIntent);
	        success = true;
            break;
		default:
			break;
			}
		return success || super.onOptionsItemSelected(item);
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
	
	/**
	 * Loads the content ad into the same layout that onCreate used.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
	    AdManager.loadContentAd(this, contentAdLayout);
	}
	
	/**
	 * Marks the retained case; onPause clears it again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Background pass that reconciles cache entries with the cached files and with the service's
	 * playback state. It returns true when any entry changed, so that onPostExecute redraws the
	 * list. The activity field must be set before execute, because every step reads the activity's
	 * playlist and services.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio266768 activity;

		@Override
		protected final Object doInBackground(Object[] parameters) {
			Playlist playlist = activity.playlist;
			boolean result = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Both network settings are read once per pass.
                boolean checkForDownloadedFiles = NetworkPrefs.shouldVerifyDownloads();
                boolean updateQueue = NetworkPrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean serviceMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem serviceItem;
                    if (serviceMatch) {
                        serviceItem = activity.audioService.getCurrentItem();
                    } else {
                        // AudioItem.empty() is used when the service plays another list, so no row
                        // counts as the service's current track.
                        serviceItem = AudioItem.empty();
                    }
                    int trackCount = activity.playlist.size();
                    AudioItem item;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            boolean itemMatch = item.matches(serviceItem);
                            // Synchronize cache database and cached files
                            if (activity.audioCacheService.hasEntry(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);
                                // An entry marked downloaded keeps its flag only when its cached
                                // file is confirmed to exist; otherwise the flag is cleared.
                                if (cacheItem.downloaded) {
                                    boolean available = false;
                                    if (checkForDownloadedFiles) {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File f = new File(activity.audioCacheService.getCachedPath(cacheItem.fileName));
                                            if (f.exists()) {
                                                available = true;
                                            }
                                        }
                                    }
                                    if (!available) {
                                        activity.audioCacheService.setEntryFlag(trackUri, false);
                                        result = true;
                                    }
                                } else {
                                    // An entry in DOWNLOADED state without the flag gets the flag
                                    // when its file is confirmed, and is reset to NONE otherwise.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean available = false;
                                        if (checkForDownloadedFiles) {
                                            if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File f = new File(activity.audioCacheService.getCachedPath(cacheItem.fileName));
                                                if (f.exists()) {
                                                    available = true;
                                                }
                                            }
                                        }
                                        if (available) {
                                            activity.audioCacheService.setEntryFlag(trackUri, true);
                                        } else {
                                            activity.audioCacheService.updateStatus(trackUri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued tracks that are downloadable and not live streams start
                                // downloading when auto-download is on. PLAYING or STREAMING
                                // entries that are not the service's current track are set to
                                // STOPPED.
                                if (updateQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (serviceMatch && itemMatch) {
                                        // Leave alone
                                    } else {
                                        activity.audioCacheService.updateStatus(trackUri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while it
                            // plays, and PAUSED while paused.
                            if (serviceMatch && itemMatch) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.updateStatus(trackUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.updateStatus(trackUri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.updateStatus(trackUri, CacheItem.CacheState.PAUSED);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run and play states are left as they
                    // are.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            if (activity.audioCacheService.hasEntry(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);
                                if (cacheItem.downloaded) {
                                    boolean available = false;
                                    if (checkForDownloadedFiles) {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File f = new File(activity.audioCacheService.getCachedPath(cacheItem.fileName));
                                            if (f.exists()) {
                                                available = true;
                                            }
                                        }
                                    }
                                    if (!available) {
                                        activity.audioCacheService.setEntryFlag(trackUri, false);
                                        result = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean available = false;
                                        if (checkForDownloadedFiles) {
                                            if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File f = new File(activity.audioCacheService.getCachedPath(cacheItem.fileName));
                                                if (f.exists()) {
                                                    available = true;
                                                }
                                            }
                                        }
                                        if (available) {
                                            activity.audioCacheService.setEntryFlag(trackUri, true);
                                        } else {
                                            activity.audioCacheService.updateStatus(trackUri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return Boolean.valueOf(result);
        }

        /**
         * Redraws the list on the main thread only when the pass changed something and was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object arg1) {
            Boolean result = (Boolean)arg1;
			if (!isCancelled() && result.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
