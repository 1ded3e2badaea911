package com.mivorio.dev127586.app1066667;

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
 * Implements the adapter's row tap and context menu callbacks and View.OnClickListener for the
 * playback buttons, so refreshPlaylistView can hand this activity to the adapter as both
 * listeners.
 */
public class Radio266767 extends MivorioActivity
    implements View.OnClickListener, AudioListAdapter.PlaylistItemListener, AudioListAdapter.PlaylistItemMenuListener {

  private static boolean firstRunPending = true;
  /**
   * Static, so one checker is shared by every instance of the activity; isParentReachable passes
   * it this activity and the "material" argument.
   */
  private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  /**
   * Ids for the managed dialogs: DIALOG_TRACK_INFO_ID shows collected track details and
   * DIALOG_GETTING_TRACK_INFO is the progress dialog whose preparation starts the fetch.
   * onCreateDialog builds them, onPrepareDialog fills or starts them, and removeDialog forces the
   * progress one to be rebuilt.
   */
  static final int DIALOG_TRACK_INFO_ID = 2;
  static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Set in audioConnection.onServiceConnected from the binder and cleared in onDestroy; it stays
   * null until binding completes, which is why each use is null-checked.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Cancelled and dropped in onStop; its onPostExecute redraws rows only when it was not
   * cancelled.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * True between the cache connection's connect callback and either its disconnect callback or
   * onStop's unbind; onStart binds the cache service again only while it is false.
   */
  private boolean cacheServiceBound;
  private AudioCacheService cacheService;
  private CacheConnectionHelper cacheConnectionHolder;

  /**
   * Inflated in onCreateDialog for the track info dialog and kept so onPrepareDialog can fill its
   * sections and onSaveInstanceState can read its scroll position.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the track info scroll view: captured in onSaveInstanceState, read back in
   * onCreate with default 0, reset to 0 for each new result in showTrackInfo, and applied by a
   * posted scrollTo in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * Texts shown by the track info dialog; onPrepareDialog hides the heading, divider and text of
   * any section whose value is null or empty, and all of them are saved and restored through the
   * instance bundle.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * -1 means not resolved yet; onCreate fills it from AppNameHelper.getNameResId, and both share
   * paths use it for the app-name fallback text.
   */
  int fallbackNameId = -1;

  /**
   * Track whose details are being fetched. Set by the track info context item, saved in the bundle
   * while non-null, and cleared by showTrackInfo, by cancelling the progress dialog and in
   * onDestroy. A restored non-null value makes onCreate load the playlist with an age limit of 0.
   */
  AudioItem pendingTrackItem;
  /**
   * The running fetch (ShoutcastInfoTask, AssetInfoLoader or StreamInfoLoader), kept so the
   * progress dialog's cancel and onDestroy can cancel it.
   */
  TrackInfoLoader trackInfoTask;

  /**
   * volatile, so a write made on another thread is seen by the next differsFromLastFailedUrl check.
   */
  volatile String lastFailedUrl;

  /**
   * Whether the playlist is produced by the playlist manager rather than built directly from
   * resources; it decides saving in onStop and reloading in onRestart, and survives recreation
   * through the bundle.
   */
  private boolean playlistExpandable;

  /**
   * When true and no autoPlayTrack is pending, the next service connection or playlist refresh
   * with a bound service starts row 0; both paths clear it afterwards.
   */
  private boolean expandPending;

  /**
   * Sound-type code (1 ringtone, 2 notification, 3 alarm) and row index of a set-as request
   * waiting on a permission step. Both are set together and reset to -1 together; onActivityResult
   * retries only when neither is -1.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;

  /**
   * Refreshed from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * One Toast reused by showToast, so a new message replaces the text of the one already on screen
   * instead of queueing another.
   */
  private Toast toast = null;

  /**
   * Overwritten by applyToolbarColors, which onCreate calls with -1 and onToolbarSwatchReady calls
   * again; primaryColor tints the play, pause and stop icons and the title and time text.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;

  /**
   * Last text given to setTrackTitle. Saved and restored with the instance bundle, and compared
   * with the no_track string before the title is cleared on stop.
   */
  private String statusText;

  /**
   * serviceBound turns true only once the connection reports in, bindRequested as soon as
   * bindService is called. onStart binds only when both are false and onStop unbinds when either
   * is true, so a bind still in flight is neither repeated nor skipped at unbind time.
   */
  private boolean serviceBound = false;

  private boolean bindRequested = false;

  /**
   * Gate which set-as and share entries onCreateTrackContextMenu adds and whether
   * onContextItemSelected acts on them; shareActionEnabled instead decides whether the share
   * action stays in the options menu.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareActionEnabled = true;

  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingInstance;

  /**
   * refreshActionNeeded keeps the refresh item in the options menu, refreshItem holds that item
   * once the menu exists, and refreshAnimating records an animation asked for before the item
   * existed so onCreateOptionsMenu can start it. The first and third survive recreation through
   * the bundle.
   */
  private boolean refreshActionNeeded;
  private MenuItem refreshItem;
  private boolean refreshAnimating;

  /**
   * Last swatch colour received, applied as background of the music controls container.
   */
  private int swatchColor;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * True while the track info dialog should be on screen; cleared by its OK button or cancel,
   * saved in the bundle, and it makes onCreate load the playlist with an age limit of 0.
   */
  boolean showingTrackInfo;

  /**
   * The playlist this screen shows. After onServiceConnected adopts the service's instance it can
   * be the same object as the service's playlist, so changes to its index or modes reach playback
   * directly.
   */
  private Playlist playlist;

  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * Flipped on each blink tick so the time view alternates between visible and invisible.
   */
  private boolean timeVisible = false;

  /**
   * Created on the thread that constructs the activity, the main thread, so work posted from fetch
   * callbacks runs where views may be touched.
   */
  private final Handler handler = new Handler();

  /**
   * Display rotation recorded in onCreate.
   */
  private int lastRotation = -1;

  /**
   * Row to start playing, read from the launching intent's AutoPlayTrack extra; -1 means none. It
   * is consumed once, either when the service connects or when refreshPlaylistView runs with the
   * service bound.
   */
  private int autoPlayTrack = -1;

  /**
   * Connection for AudioService. On connect it adopts the service, refreshes the controls and then
   * decides whether this screen's playlist or the service's own stays in charge.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder is the service's LocalBinder and serviceRef.get() supplies the instance; the
      // null check below covers a reference that yields null.
      Radio266767.this.audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
      Radio266767.this.serviceBound = true;

      // Runs before any playlist is handed over, so it only updates when the service already plays
      // this playlist.
      syncPlaybackUi();

      AudioService svc = Radio266767.this.audioService;
      if (svc != null) {
        // Restores the paused-time blink, which onStop stops when the activity goes to the
        // background.
        if (Radio266767.this.isPlayingCurrentPlaylist()) {
          AudioService.PlaybackState state = svc.getState();
          if (state == AudioService.PlaybackState.Paused) {
            Radio266767.this.startBlinking();
          }
        }
      }
      // The service gets this playlist only if it holds none or an empty one. If it holds the same
      // playlist, the activity switches to the service's instance and points the adapter at it so
      // both share current index and state. A different playlist is left alone, so playback of it
      // continues.
      if ((Radio266767.this.playlist != null) && (Radio266767.this.audioService != null)) {
        Playlist svcPlaylist = Radio266767.this.audioService.getPlaylist();
        if ((svcPlaylist == null) || (svcPlaylist.size() == 0)) {
          Radio266767.this.audioService.setPlaylist(Radio266767.this.playlist);
          Radio266767.this.audioService.playerType = 3;
          Radio266767.this.audioService.setResumeEnabled(false);
        } else if (Radio266767.this.playlist.isSamePlaylist(svcPlaylist)) {
          Radio266767.this.playlist = svcPlaylist;
          Radio266767.this.audioService.playerType = 3;
          Radio266767.this.audioService.setResumeEnabled(false);
          AudioListAdapter adapter = (AudioListAdapter) Radio266767.this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(svcPlaylist);
          }
        }
        // An autoplay request wins over expandPending and each branch clears its flag so the start
        // happens once. Example: AutoPlayTrack 2 plays row 2 and leaves autoPlayTrack at -1.
        if (Radio266767.this.autoPlayTrack >= 0) {
          Radio266767.this.playTrackAt(Radio266767.this.autoPlayTrack);
          Radio266767.this.autoPlayTrack = -1;
          Radio266767.this.expandPending = false;
        } else if (Radio266767.this.expandPending) {
          Radio266767.this.playTrackAt(0);
          Radio266767.this.expandPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // bindRequested stays true here, so onStart does not bind again until onStop has unbound.
      Radio266767.this.serviceBound = false;
    }
  };

  /**
   * Connection for AudioCacheService; the reference it stores is read by the download, delete and
   * cache sync paths.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      Radio266767.this.cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
      Radio266767.this.cacheServiceBound = true;

      // The shared key is selected first, then the activity-specific cache file name is passed to
      // mergeAndDelete.
      Radio266767.this.cacheService.selectKey("audio_cache.dat");
      Radio266767.this.cacheService.mergeAndDelete("Radio266767_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      Radio266767.this.cacheServiceBound = false;
      // Drops cacheConnectionHolder along with the bound flag.
      Radio266767.this.cacheConnectionHolder = null;
    }
  };

  // Toggles the elapsed time view on and off while playback is paused
  private BlinkScheduler timeBlinker = new BlinkScheduler(new Runnable() {
    @Override
    public final void run() {
      // A null time view skips the tick without flipping timeVisible. After setting VISIBLE or
      // INVISIBLE the flag flips, so consecutive ticks alternate; stopBlinking forces the view
      // back to VISIBLE.
      if (Radio266767.this.timeCurrentView != null) {
        int visibility;
        if (Radio266767.this.timeVisible) {
          visibility = View.VISIBLE;
        } else {
          visibility = View.INVISIBLE;
        }
        Radio266767.this.timeCurrentView.setVisibility(visibility);
        Radio266767.this.timeVisible = !Radio266767.this.timeVisible;
      }
    }
  });

  /**
   * Polls the service once a second and shows the position on the seek bar and the time view. It
   * reposts itself only while the service reports playing, so pausing or stopping ends the loop;
   * syncPlaybackUi posts it the first time.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (Radio266767.this.audioService != null) {
        if (Radio266767.this.seekBar != null) {
          int ms = Radio266767.this.audioService.getPosition();
          // -1 stands for no known position: the seek bar receives it unchanged, which ProgressBar
          // clamps into its range, and the text falls back to 0:00.
          if (ms != -1) {
            Radio266767.this.seekBar.setProgress(ms);
            Radio266767.this.setTimeText(TimeFormatter.format(ms));
          } else {
            Radio266767.this.seekBar.setProgress(ms);

            Radio266767.this.setTimeText("0:00");
          }
          if (Radio266767.this.audioService.isPlaying()) {
            Radio266767.this.seekBar.postDelayed(this, 1000L);
          }
        } else {
          // Without a seek bar only the time text is updated, and the next poll is posted on the
          // time view instead.
          int ms = Radio266767.this.audioService.getPosition();
          if (ms != -1) {
            Radio266767.this.setTimeText(TimeFormatter.format(ms));
          } else {
            Radio266767.this.setTimeText("0:00");
          }
          if (Radio266767.this.audioService.isPlaying()) {
            Radio266767.this.timeCurrentView.postDelayed(this, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds the share text: the title, then whichever of album, artist and year exist in
   * parentheses, then the uri when shouldShareUri allows, all wrapped in the listening_to string.
   * Example: title Morning Show, no album, artist Jazz Trio, year 2001 gives "Morning Show (Jazz
   * Trio, 2001)"; a title alone stays bare. An untitled item uses its uri alone and skips the
   * share-uri step.
   */
  private String buildNowPlayingText(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if ((title == null) || (title.length() <= 0)) {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text = item.uri;
        }
      } else {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;

        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);

        text = title;
        // The album opens the list with artist and year following after ", "; without an album the
        // artist opens it; a year alone stands in the parentheses. Example: album Live, year 1999
        // and no artist gives " (Live, 1999)" after the title.
        if (hasAlbum || hasArtist || hasYear) {
          text = title + " (";
          if (hasAlbum) {
            text = text + album;
            if (hasArtist) {
              text += ", " + artist;
            }
            if (hasYear) {
              text += ", " + year;
            }
          } else if (hasArtist) {
            text = text + artist;
            if (hasYear) {
              text += ", " + year;
            }
          } else if (hasYear) {
            text += year;
          }
          text += ")";
        }
        // A space separates the uri only when some text already exists.
        if (item.shouldShareUri()) {
          String link = item.uri;
          if (text.length() > 0) {
            text += " ";
          }
          text += link;
        }
      }
    }
    // Runs even for a null item, so the format string is then applied to an empty text.
    text = getString(R.string.listening_to, text);

    return text;
  }

  /**
   * Records the request before anything else because both the permission callback and the
   * write-settings return read the pending pair. Without storage permission it either explains
   * first, when Android says a rationale is due, or asks straight away using typeCode as the
   * request code matched in onRequestPermissionsResult; either way it returns and the work resumes
   * there. With permission it applies the sound at once.
   */
  private void applySoundWithPermission(int typeCode, int listItemIndex) {
    pendingRequestCode = typeCode;
    pendingTrackIndex = listItemIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // Any other button, or cancelling, drops the pending request.
            switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
              Radio266767.this.pendingRequestCode = -1;
              Radio266767.this.pendingTrackIndex = -1;
              break;
            case DialogInterface.BUTTON_POSITIVE:
              // OK asks for the permission with the stored request code; the pending pair stays
              // set for onRequestPermissionsResult.
              ActivityCompat.requestPermissions(Radio266767.this, new String[] {
              "android.permission.WRITE_EXTERNAL_STORAGE" },
              Radio266767.this.pendingRequestCode);
              break;
            default:
              Radio266767.this.pendingRequestCode = -1;
              Radio266767.this.pendingTrackIndex = -1;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            Radio266767.this.pendingRequestCode = -1;
            Radio266767.this.pendingTrackIndex = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
          typeCode);

      return;
    }
    // Codes 1, 2 and 3 select ringtone, notification and alarm; any other code does nothing, and
    // the pending pair is cleared either way.
    switch (typeCode) {
    case 1:
      setRingtoneFromItem(listItemIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      setRingtoneFromItem(listItemIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      setRingtoneFromItem(listItemIndex, RingtoneManager.TYPE_ALARM);
      break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Asks the playlist manager service to load Radio266767_playlist.json under an age limit in
   * milliseconds. The outcome returns through PlaylistManagerReceiver: a loaded playlist replaces
   * the current one and a not-loaded reply starts expandPlaylist.
   */
  private void loadPlaylistIfStale(long maxAgeMillis) {
    Intent intent = new Intent("com.mivorio.dev127586.app1066667.Radio266767.PlaylistManager.action.LOAD", null, this,
        Radio266767_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev127586.app1066667.PlaylistManager.extra.FILENAME", "Radio266767_playlist.json");

    intent.putExtra("com.mivorio.dev127586.app1066667.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

    startService(intent);
  }

  /**
   * Receives fetch results, possibly off the main thread, so all dialog work is posted to the
   * handler. Task and pending item are cleared at once, so onSaveInstanceState stops saving the
   * request and the progress dialog's cancel has nothing left to cancel.
   */
  private void showTrackInfo(final AudioItem trackItem, final ListenerStats info) {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          // removeDialog rather than dismiss, so the next request builds a fresh progress dialog
          // and onPrepareDialog runs again.
          Radio266767.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

          String shoutcast = "";
          // Null info or the shared empty stats object, compared by reference, keeps just the
          // item's title. With stats, a non-empty song title is appended after two line
          // separators, so Station and Song become Station, a blank line, then Song.
          if ((info != null) && (info != ListenerStats.empty())) {
            String delim = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
              Radio266767.this.trackInfoTitle = (trackItem.title + delim + delim + info
                  .getSongTitle());
            } else {
              Radio266767.this.trackInfoTitle = trackItem.title;
            }
            // Status 0 shows offline and any other value online; current and unique listeners,
            // peak, maximum and bitrate follow, one per line.
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online
                : R.string.metadata_status_offline) + delim +

                getString(R.string.metadata_current_listeners,
                info.currentListeners, info.uniqueListeners) + delim +

                getString(R.string.metadata_peak_listeners, info.peakListeners) + delim +

                getString(R.string.metadata_max_listeners, info.maxListeners) + delim +

                getString(R.string.metadata_bitrate, info.bitrate);
          } else {
            Radio266767.this.trackInfoTitle = trackItem.title;
          }
          Radio266767.this.trackInfoShoutcast = shoutcast;
          // Artist, album and year are blanked so their sections stay hidden; only title, stats
          // and description are shown.
          Radio266767.this.trackInfoArtist = "";
          Radio266767.this.trackInfoAlbum = "";
          Radio266767.this.trackInfoYear = "";
          Radio266767.this.trackInfoDescription = trackItem.description;

          Radio266767.this.trackInfoScrollY = 0;

          Radio266767.this.showingTrackInfo = true;
          // showDialog reuses the dialog built once by onCreateDialog, and onPrepareDialog fills
          // it from the fields just set.
          Radio266767.this.showDialog(DIALOG_TRACK_INFO_ID);
          Radio266767.this.differsFromLastFailedUrl(trackItem.uri);
        }
      });
    }
  }

  /**
   * Applies the order to the activity's and the service's playlist, which can be one object,
   * stores its name under PLAYLIST_MODE with a synchronous commit, and shows the toast only for a
   * non-empty message; options menu callers pass null for no toast.
   */
  private void setShuffleMode(Playlist.PlaybackOrder mode, String toast) {
    if (this.playlist != null) {
      this.playlist.playbackOrder = mode;
    }
    Playlist svcPlayList = null;
    if (this.audioService != null) {
      svcPlayList = this.audioService.getPlaylist();
    }
    if (svcPlayList != null) {
      svcPlayList.playbackOrder = mode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((toast != null) && (toast.length() > 0)) {
      showToast(toast);
    }
  }

  /**
   * Same pattern as setShuffleMode for the repeat mode: the service through setRepeatMode, then
   * the local playlist, then REPEAT_MODE in preferences, which onClick reads to pick the next mode
   * of its cycle.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((toast != null) && (toast.length() > 0)) {
      showToast(toast);
    }
  }

  /**
   * Both buttons share one listener, so it must switch on which; pressing back or touching outside
   * reaches onCancel instead.
   */
  private void showChoiceDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
  }

  /**
   * Playing counts only when the service plays this playlist; then pause is shown and play hidden,
   * otherwise the reverse. Each button field is looked up on first use while still null.
   */
  private void updatePlayPauseButtons(boolean playing) {
    playing = (playing) && (isPlayingCurrentPlaylist());
    if (this.playButton == null) {
      this.playButton = findViewById(R.id.play);
    }
    if (this.playButton != null) {
      if (playing) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      if (playing) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * False without a cache service or without a non-empty name; otherwise checks whether the path
   * from getCachedPath exists on disk. Called from the cache sync task's background thread.
   */
  private boolean cachedFileExists(String fileName) {
    return (this.cacheService != null) && (fileName != null) && (fileName.length() > 0)
        && new File(this.cacheService.getCachedPath(fileName)).exists();
  }

  /**
   * A null url never differs, so a live stream without a uri gets its dialog from empty stats and
   * no fetch starts. A url equal to lastFailedUrl also returns false, which skips the query for
   * the stream that failed last.
   */
  private boolean differsFromLastFailedUrl(String url) {
    if (url != null) {
      return !url.equals(this.lastFailedUrl);
    }
    return false;
  }

  /**
   * From Android 6.0 (API 23) writing system settings needs the user-granted access checked by
   * Settings.System.canWrite; earlier versions need no check.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Stores the pending pair, then asks the user. OK opens the system write-settings screen for
   * this package with request code 50, and onActivityResult retries applySoundWithPermission if
   * access was granted; cancel, back or any other button clears the pair.
   */
  private void requestWriteSettingsAccess(int typeCode, int listItemIndex) {
    pendingRequestCode = typeCode;
    pendingTrackIndex = listItemIndex;
    showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which) {
        case DialogInterface.BUTTON_NEGATIVE:
          Radio266767.this.pendingRequestCode = -1;
          Radio266767.this.pendingTrackIndex = -1;
          break;
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");

          intent.setData(Uri.parse("package:com.mivorio.dev127586.app1066667"));
          Radio266767.this.startActivityForResult(intent, 50);
          break;
        default:
          Radio266767.this.pendingRequestCode = -1;
          Radio266767.this.pendingTrackIndex = -1;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialogInterface)
      {
        Radio266767.this.pendingRequestCode = -1;
        Radio266767.this.pendingTrackIndex = -1;
      }
    });
  }

  // Hands the given playlist to the audio service, keeping the service's current track selected
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Does nothing until the service is bound and a playlist is given; a null service playlist
    // skips straight to setPlaylist.
    if ((this.audioService != null) && (newPlaylist != null)) {
      Playlist svcPlaylist = this.audioService.getPlaylist();
      if (svcPlaylist != null) {
        Playlist.isDebugEnabled();
        // Callers have already stored newPlaylist in this.playlist. When the service's playlist is
        // not isEqualTo it but is not the same playlist by isSamePlaylist either, the method
        // returns and the service keeps its own; a same playlist has its current track carried
        // over.
        if (!svcPlaylist.isEqualTo(this.playlist)) {
          if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's index is trusted only if its item still matches the service's current
          // item by isSameTrack; otherwise the current item is looked up in the new list, first as
          // an item, then by uri. Example: index 4 now names another track and the playing track
          // sits at row 2 of the new list, so index becomes 2.
          int index = svcPlaylist.getCurrentIndex();
          if ((index == -1) || !AudioItem.isSameTrack(svcPlaylist.getItem(index), this.audioService.getCurrentItem())) {
            AudioItem current = this.audioService.getCurrentItem();
            if (current != null) {
              index = newPlaylist.indexOfItem(current);
              if (index == -1) {
                index = newPlaylist.indexOfUri(current.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index of -1 or out of range leaves the new list's own current index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copies the service's playback state into the new playlist before handing it over.
        newPlaylist.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 3;
    }
  }

  /**
   * Ignores null or empty messages.
   */
  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * Restores visibility, since stopping mid-blink could leave the time hidden; does nothing while
   * timeCurrentView is still null.
   */
  private void stopBlinking() {
    if ((this.timeBlinker != null) && (this.timeCurrentView != null)) {
      this.timeBlinker.stop();
      this.timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  private void startBlinking() {
    if (this.timeBlinker != null) {
      this.timeBlinker.start();
    }
  }

  /**
   * Looks up the seek bar if needed, zeroes it and shows 0:00.
   */
  private void resetProgress() {
    if (this.seekBar == null) {
      this.seekBar = findViewById(R.id.seekbar);
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  /**
   * Many UI updates are gated on this, so playback of a different playlist leaves these controls
   * alone.
   */
  private boolean isPlayingCurrentPlaylist() {
    if ((this.audioService != null) && (this.playlist != null)) {
      return this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    return false;
  }

  /**
   * Refreshes controls from the service, only when it plays this playlist. An inactive service
   * just shows 0:00. An active one sets the title only if trackTitleView is null, which
   * playTrackAt and onStop arrange to force a refresh, shows the position and starts
   * progressUpdater after one second while playing.
   */
  private void syncPlaybackUi() {
    if ((audioService != null) && (isPlayingCurrentPlaylist())) {
      if (!audioService.isActive()) {
        setTimeText("0:00");
      } else {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int ms = audioService.getPosition();

        if (ms != -1) {
          setTimeText(TimeFormatter.format(ms));
        } else {
          setTimeText("0:00");
        }
        if ((audioService.isPlaying()) &&
          (timeCurrentView != null)) {
          timeCurrentView.postDelayed(progressUpdater, 1000L);
        }
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * -1 means take the colour from the theme named by the toolbar_theme attribute; without that
   * attribute primaryColor keeps its earlier value. secondaryColor starts as primaryColor and is
   * replaced by the theme's derived secondary colour when the attribute exists. Icons are tinted
   * with SRC_IN, which keeps each icon's shape filled with the colour.
   */
  private void applyToolbarColors(int color) {
    if (color == -1) {
      int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (id != 0) {
        Context context = ThemeUtils.getThemedContext(this, id);
        color = ThemeUtils.getPrimaryColor(context);
        this.primaryColor = color;
      }
    } else {
      this.primaryColor = color;
    }
    this.secondaryColor = this.primaryColor;
    int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (id != 0) {
      Context context = ThemeUtils.getThemedContext(this, id);
      this.secondaryColor = ThemeUtils.getSecondaryColor(context, this.primaryColor);
    }
    ImageView play = findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView title = findViewById(R.id.track_title);
    if (title != null) {
      title.setTextColor(this.primaryColor);
    }
    TextView timer = findViewById(R.id.time_current);
    if (timer != null) {
      timer.setTextColor(this.primaryColor);
    }
    ImageView stop = findViewById(R.id.stop);
    if (stop != null) {
      stop.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and for
   * ringtones a phone-capable device; each failure shows a long toast. On success
   * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type, and its
   * result comes back as a broadcast to SetRingtoneReceiver.
   */
  private void setRingtoneFromItem(int whichItem, int type) {
    if (isExternalStorageMounted()) {
      if (this.playlist != null) {
        AudioItem item = null;
        if (this.playlist.isValidIndex(whichItem)) {
          item = this.playlist.getItem(whichItem);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
          } else if ((!isPhoneAvailable()) && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev127586.app1066667.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev127586.app1066667.SetRingtoneService.AUDIO_FOLDER", this.playlist
                .folder);
            intent.putExtra("com.mivorio.dev127586.app1066667.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(
          this,
          getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Looks up the time view on first use and does nothing if the layout has none.
   */
  private void setTimeText(String text) {
    if (this.timeCurrentView == null) {
      this.timeCurrentView = findViewById(R.id.time_current);
    }
    if (this.timeCurrentView != null) {
      this.timeCurrentView.setText(text);
    }
  }

  /**
   * Moves the playlist's current index first, then takes the item from the adapter; without an
   * adapter item or a bound service nothing is sent, though the index has already moved. The play
   * intent is started as a service before any bind, so the service stays started apart from the
   * binding onStop releases. Clearing trackTitleView makes syncPlaybackUi reread the title; when
   * unbound, the same intent binds and onServiceConnected refreshes instead.
   */
  private void playTrackAt(int position) {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(position);
    }
    AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = adapter.getItem(position);
    }
    if (item != null) {
      if (this.audioService != null) {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 3;
        this.audioService.setResumeEnabled(false);

        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.mivorio.dev127586.app1066667.extra.TRACK_INDEX", position);
        startService(intent);
        this.trackTitleView = null;
        if (!this.serviceBound) {
          this.bindRequested = true;
          bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        } else {
          syncPlaybackUi();
        }
      }
    }
  }

  /**
   * statusText is stored even when no title view exists, so onSaveInstanceState still keeps it.
   */
  private void setTrackTitle(String title) {
    this.statusText = title;
    if (this.trackTitleView == null) {
      this.trackTitleView = findViewById(R.id.track_title);
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(title);
    }
  }

  /**
   * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int type) {
    switch (type) {
    case RingtoneManager.TYPE_RINGTONE:
      return getString(R.string.ringtone);
    case RingtoneManager.TYPE_NOTIFICATION:
      return getString(R.string.notification_sound);
    case RingtoneManager.TYPE_ALARM:
      return getString(R.string.alarm_sound);
    }
    throw new IllegalArgumentException("Invalid type: " + type);
  }

  /**
   * Only a read-write mount counts; MEDIA_MOUNTED_READ_ONLY and absent storage both return false.
   */
  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment
        .getExternalStorageState());
  }

  /**
   * Returns "radio_event": the lower-cased "Radio" followed by "_event".
   */
  private static String getAnalyticsEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Sends the playlist manager an EXPAND request built from the activity's track resource arrays.
   * A template playlist with this screen's id, automatic expand mode, the stored playback order,
   * repeat off and this class name is stored through setCurrentPlaylist before the service starts.
   * The extras also carry the file name and SAVE_AFTER_EXPANDING set to true. The refresh
   * animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev127586.app1066667.Radio266767.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio266767_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = ("Radio266767/radio_playlist_1");
    builder.expandMode = (Playlist.ExpandMode.AUTOMATIC);
    builder.playbackOrder = (getPlaylistMode());
    builder.repeatMode = (Playlist.RepeatMode.OFF);
    builder.ownerClassName = (getClass().getName());
    Radio266767_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev127586.app1066667.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio266767_track_files);
    intent.putExtra("com.mivorio.dev127586.app1066667.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio266767_track_titles);
    intent.putExtra("com.mivorio.dev127586.app1066667.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio266767_track_descriptions);

    intent.putExtra("com.mivorio.dev127586.app1066667.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio266767_track_types);
    intent.putExtra("com.mivorio.dev127586.app1066667.PlaylistManager.extra.FILENAME",
        "Radio266767_playlist.json");
    intent.putExtra("com.mivorio.dev127586.app1066667.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter on first call, with this activity as both listeners, and later just swaps
   * its playlist, then restores the saved scroll. With a bound service it starts a pending
   * autoplay row, or row 0 when expandPending is set, only if the service is stopped or paused on
   * another playlist, so playback on this list is not restarted. autoPlayTrack is cleared whether
   * or not it played; without a service both flags wait for onServiceConnected.
   */
  private void refreshPlaylistView() {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null) {
      AudioListAdapter adapter = new AudioListAdapter(this, this,
          this, this.playlist, R.layout.audio_list_row_radio266767);
      this.recyclerView.setAdapter(adapter);
    } else {
      AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    restoreListScroll();
    if ((this.playlist != null) && (this.audioService != null)) {
      boolean samePlaylist;
      if (this.autoPlayTrack >= 0) {
        samePlaylist = this.playlist.isSamePlaylist(this.audioService
            .getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) &&

          (!samePlaylist))) {
          playTrackAt(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      } else if (this.expandPending) {
        samePlaylist = this.playlist.isSamePlaylist(this.audioService
            .getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService
            .isPaused()) && (!samePlaylist))) {
          playTrackAt(0);
        }
      } else {
        return;
      }
      this.expandPending = false;
    }
  }

  /**
   * A fixed-name preference file, unlike getPreferences, which is keyed to the activity class; it
   * holds PLAYLIST_MODE and REPEAT_MODE.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.mivorio.dev127586.app1066667.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Reads the stored order name, defaulting to SEQUENTIAL; a stored string that is not a constant
   * of the enum makes valueOf throw IllegalArgumentException.
   */
  private Playlist.PlaybackOrder getPlaylistMode()
  {
    Playlist.PlaybackOrder mode = Playlist.PlaybackOrder.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
    if (mode == null) {
      if (this.playlist != null) {
        mode = this.playlist.playbackOrder;
      } else if (this.audioService != null) {
        mode = this.audioService.getPlaybackOrder();
      } else {
        mode = Playlist.PlaybackOrder.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Reads listIndex from this activity's own preferences, default 0, as written by saveListState,
   * and scrolls there.
   */
  private void restoreListScroll() {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int position = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(position);
      }
    }
  }

  /**
   * Stores the first fully visible row; -1, as when no row is fully visible, is stored as 0. With
   * a playlist, its player state name and current index are saved as well.
   */
  private void saveListState() {
    if (this.layoutManager != null) {
      int index;

      index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * A missing telephony service counts as available.
   */
  private boolean isPhoneAvailable() {
    TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * With the refresh item present its action view expands now and the flag ends false; otherwise
   * the flag is set so onCreateOptionsMenu starts the animation once the item exists.
   */
  private void startRefreshAnimation() {
    boolean needStart = true;
    if (this.refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
      needStart = false;
    }
    this.refreshAnimating = needStart;
  }

  /**
   * Collapses the action view when the item exists and clears the flag in both cases, so a
   * recreated menu does not restart the animation.
   */
  private void stopRefreshAnimation() {
    if (this.refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
    }
    this.refreshAnimating = false;
  }

  /**
   * The playlist is stored as the manager's current playlist before the SAVE request starts; the
   * PLAYLIST_SAVED reply falls through PlaylistManagerReceiver without action.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent("com.mivorio.dev127586.app1066667.Radio266767.PlaylistManager.action.SAVE", null,
        this, Radio266767_PlaylistManager.class);
    saveIntent.putExtra("com.mivorio.dev127586.app1066667.PlaylistManager.extra.FILENAME", "Radio266767_playlist.json");
    Radio266767_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(saveIntent);
  }

  /**
   * Negative positions are ignored; otherwise the row plays and a Play analytics event is
   * recorded.
   */
  @Override
  public void onTrackSelected(int position) {
    if (position < 0) {
      return;
    }
    playTrackAt(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
    Analytics.trackEvent("Radio", "Play", "Radio266767");
  }

  /**
   * Each entry uses its group id as the action code and the row position as item id, which
   * onContextItemSelected decodes. Track info (group 6) appears only when the row has an item;
   * ringtone (1) also needs a phone-capable device; notification (2), alarm (3) and share (4)
   * follow their flags. A null playlist or invalid row adds nothing.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if ((this.playlist == null) || (!this.playlist.isValidIndex(position))) {
      return;
    }
    AudioItem item = this.playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if ((this.ringtoneAllowed) && (isPhoneAvailable())) {
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (this.notificationAllowed) {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (this.alarmAllowed) {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (this.shareAllowed) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio266767_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(
        R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared static checker.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request code 50 is the return from the write-settings screen opened by
   * requestWriteSettingsAccess. If access was granted and a request is pending,
   * applySoundWithPermission runs again and moves on to the storage permission; without access the
   * pending pair is cleared. Every result also reaches super.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
    case 50:
      if (canWriteSettings()) {
        if ((this.pendingRequestCode != -1) &&
          (this.pendingTrackIndex != -1)) {
          applySoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
        }
      } else {
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
      }
      break;

    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play hands this playlist to the service and starts it at the playlist's current index, or 0
   * without a playlist. Pause and stop only send their actions. Previous and next go to the
   * service while it plays this playlist; otherwise they move this playlist's cursor and redraw
   * the rows without starting playback. The two indicators toggle shuffle and step the repeat
   * mode.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 3;

          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          int trackIndex = 0;
          if (this.playlist != null) {
            trackIndex = this.playlist.getCurrentIndex();
          }
          intent.putExtra("com.mivorio.dev127586.app1066667.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.mivorio.dev127586.app1066667.extra.PLAYER_TYPE", 3);

          startService(intent);

          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          Analytics.trackEvent("Radio", "Play", "Radio266767");
        }
      } else if (id == R.id.pause) {
        if (this.audioService != null) {
          Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (this.audioService != null) {
          Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // isPlayingCurrentPlaylist being true also means audioService is non-null for the intent
        // below.
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
          startService(intent);
        } else if (this.playlist != null) {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
          startService(intent);
        } else if (this.playlist != null) {
          this.playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Sequential switches to shuffle, and any other stored order switches back to sequential.
        Playlist.PlaybackOrder mode = getPlaylistMode();
        if (mode == Playlist.PlaybackOrder.SEQUENTIAL) {
          setShuffleMode(Playlist.PlaybackOrder.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, starting from the stored value with
        // OFF as default, and each step shows its own toast.
        Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        switch (mode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
            getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
            getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF,
            getString(R.string.repeat_is_off));
          break;
        default:
          break;
        }
      }
    }
  }

  /**
   * The item id is the row position set in onCreateTrackContextMenu and the group id picks the
   * action; an id of -1 and the unhandled groups go to super, and handled groups return true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    if (position != -1) {
      int group = item.getGroupId();
      switch (group) {
      // Set-as entries first need write-settings access; without it the user is asked and
      // onActivityResult continues later. A type whose flag is off is consumed with no action.
      case 1:
        if (this.ringtoneAllowed) {
          if (canWriteSettings()) {
            applySoundWithPermission(1, position);
          } else {
            requestWriteSettingsAccess(1, position);
          }
        }
        break;
      case 2:
        if (this.notificationAllowed) {
          if (canWriteSettings()) {
            applySoundWithPermission(2, position);
          } else {
            requestWriteSettingsAccess(2, position);
          }
        }
        break;
      case 3:
        if (this.alarmAllowed) {
          if (canWriteSettings()) {
            applySoundWithPermission(3, position);
          } else {
            requestWriteSettingsAccess(3, position);
          }
        }
        break;
      // Shares the row's now-playing text; an empty text falls back to listening_to with the app
      // name. A missing playlist or item shows a toast and no intent starts.
      case 4:
        if (this.shareAllowed) {
          Intent shareIntent = null;
          if (this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
              String text = buildNowPlayingText(audioItem);
              if (text.length() == 0) {
                String name = AppNameHelper.getName(this, this.fallbackNameId);

                text = getString(R.string.listening_to, name);
              }
              shareIntent = new Intent("android.intent.action.SEND");
              shareIntent.setType("text/plain");
              shareIntent.putExtra("android.intent.extra.TEXT", text);
            } else {
              Toast.makeText(this,
                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      // Stores the item and shows the progress dialog; its onPrepareDialog starts the fetch, and
      // showTrackInfo swaps in the result dialog.
      case 6:
        if (this.playlist != null) {
          AudioItem audioItem = this.playlist.getItem(position);
          if (audioItem != null) {
            this.pendingTrackItem = audioItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;
      // Download then play: live streams are consumed with no action. A PendingIntent for the play
      // action carries the row, playlist id, manager prefix, optional title and a nested
      // PendingIntent that loads Radio266767_playlist.json, each with its own RequestCodes value.
      // It goes to the bound cache service's startDownload, or inside a DOWNLOAD intent with
      // AUTOPLAY set when the cache service is not bound.
      case 11:
        if (this.playlist != null) {
          AudioItem audioItem = this.playlist.getItem(position);
          if ((audioItem != null) && (audioItem.isDownloadable())) {
            if (audioItem.type.isLiveStream()) {
              return true;
            }
            int code = RequestCodes.next();
            Playlist pl = this.playlist;

            String title = audioItem.title;

            Intent playIntent = new Intent("com.mivorio.dev127586.app1066667.audio.action.PLAY", null, this,
                AudioService.class);
            playIntent.putExtra("com.mivorio.dev127586.app1066667.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.mivorio.dev127586.app1066667.extra.PLAYER_TYPE", 3);
            if (pl != null) {
              playIntent.putExtra("com.mivorio.dev127586.app1066667.extra.PLAYLIST_ID", pl.id);
            }
            playIntent.putExtra("com.mivorio.dev127586.app1066667.extra.PLAYLIST_MANAGER_PREFIX",
              Radio266767_PlaylistManager.getActionPrefix());
            if ((title != null) && (!title.isEmpty())) {
              playIntent.putExtra("com.mivorio.dev127586.app1066667.extra.TITLE", title);
            }
            Intent loadIntent =
              Radio266767_PlaylistManager.createLoadIntent(this, "Radio266767_playlist.json");

            playIntent.putExtra("com.mivorio.dev127586.app1066667.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(),
                loadIntent, 0));

            PendingIntent pendingIntent = PendingIntent.getService(this, code,
              playIntent, 0);
            if (pendingIntent != null) {
              if (this.cacheService != null) {
                this.cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
              } else {
                Intent intent = new Intent("com.mivorio.dev127586.app1066667.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);

                intent.putExtra("com.mivorio.dev127586.app1066667.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev127586.app1066667.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev127586.app1066667.extra.AUTOPLAY_INTENT", pendingIntent);

                startService(intent);
              }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
              Analytics.trackEvent("Radio", "Play", "Radio266767");
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      // Download only: uses the bound cache service when available, otherwise a DOWNLOAD intent
      // with AUTOPLAY false; live streams and non-downloadable items are skipped.
      case 12:
        if (this.playlist != null) {
          AudioItem audioItem = this.playlist.getItem(position);
          if ((audioItem != null) && (audioItem.isDownloadable())) {
            if (audioItem.type.isLiveStream()) {
              return true;
            }
            if (this.cacheService == null) {
              Intent intent = new Intent("com.mivorio.dev127586.app1066667.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);

              intent.putExtra("com.mivorio.dev127586.app1066667.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.mivorio.dev127586.app1066667.extra.AUTOPLAY", false);
              startService(intent);
            } else {
              this.cacheService.downloadFile(audioItem.uri);
            }
          }
        }
        break;
      // Both groups simply play the row.
      case 14:
      case 15:
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio266767");
        break;
      // Pause here and stop in group 17 act only when the row is the current track of the playlist
      // the service is playing.
      case 16:
        if ((this.audioService != null) && (this.playlist != null) &&
          (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist
          .isCurrentIndex(position))) {
          this.audioService.playerType = 3;
          this.audioService.setResumeEnabled(false);
          Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          startService(intent);
        }
        break;
      case 17:
        if ((this.audioService != null) && (this.playlist != null) &&
          (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist
          .isCurrentIndex(position))) {
          this.audioService.playerType = 3;
          this.audioService.setResumeEnabled(false);
          Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(intent);
        }
        break;
      // Restart from the beginning: for the current track the service seeks to 0 and any cached
      // progress is reset; for another row only the cached progress is reset, which needs the
      // cache service. Rows are redrawn only when one of these happened.
      case 18:
        if ((this.audioService != null) && (this.playlist != null)) {
          boolean notify = false;
          if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) &&
            (this.playlist.isCurrentIndex(position))) {
            this.audioService.playerType = 3;
            this.audioService.setResumeEnabled(false);
            this.audioService.seekTo(0);
            if (this.cacheService != null) {
              this.cacheService.updateProgress(this.playlist.getUri(position), 0);
            }
            notify = true;
          } else if (this.cacheService != null) {
            this.cacheService.updateProgress(this.playlist.getUri(position), 0);
            notify = true;
          }
          if (notify) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // Deletes the cached copy through the bound cache service, or by a DELETE intent to
      // AudioCacheService when it is not bound.
      case 19:
        if (this.playlist != null) {
          AudioItem audioItem = this.playlist.getItem(position);
          if (audioItem != null) {
            if (this.cacheService == null) {
              Intent intent = new Intent("com.mivorio.dev127586.app1066667.AudioCache.action.DELETE",
                null, getApplicationContext(), AudioCacheService.class);

              intent.putExtra("com.mivorio.dev127586.app1066667.extra.FROM_URI", audioItem.uri);
              startService(intent);
            } else {
              this.cacheService.deleteCached(audioItem.uri);
            }
          }
        }
        break;
      // Cancelling a download needs the bound cache service; without it the entry is consumed with
      // no action.
      case 13:
        if ((this.playlist != null) && (this.cacheService != null)) {
          AudioItem audioItem = this.playlist.getItem(position);
          if (audioItem != null) {
            this.cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      // These groups and any unknown ones are left to super.
      case 5:
      case 7:
      case 8:
      case 9:
      case 10:
      default:
        return super.onContextItemSelected(item);
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Inflates the controls, wires the buttons and sets up the list, restores saved state, then
   * picks the playlist source; the restore comes first because showingTrackInfo and
   * pendingTrackItem change the load's age limit.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    this.broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio266767_activity_title);

    // Inflates the radio_controls layout into the music controls stub; if inflation yields no view
    // the stub is hidden.
    ViewStub stub = findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // The inflated root keeps the id from its own layout.
      stub.setInflatedId(View.NO_ID);
      View v = stub.inflate();
      if (v == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // The play, pause and stop buttons send their clicks to onClick.
    if (this.playButton == null) {
      this.playButton = findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    if (this.stopButton == null) {
      this.stopButton = findViewById(R.id.stop);
    }
    if (this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }
    // setHasFixedSize lets RecyclerView skip relayout of itself when only the items' contents
    // change.
    this.recyclerView = findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);

    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(layoutManager);

    if (this.fallbackNameId == -1) {
      this.fallbackNameId = AppNameHelper.getNameResId(this);
    }
    boolean showingInfo;
    // Restores the dialog, fetch, title and menu state written by onSaveInstanceState, so the keys
    // must match those there. A restored pending fetch counts as showing info.
    if (savedInstanceState != null) {
      showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = showingInfo;

      this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");

      this.pendingTrackItem = savedInstanceState
          .getParcelable("GettingTrackInfo");
      if (this.pendingTrackItem != null) {
        showingInfo = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.refreshAnimating = savedInstanceState
          .getBoolean("StartProgressWhenActionReady");

      this.refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      showingInfo = false;
    }
    // AutoPlayTrack picks a row to start once the service and the list are ready; -1 means none.
    Intent intent = getIntent();
    if (intent != null) {
      this.autoPlayTrack =
        intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.expandPending = false;
    // When the manager is idle, an expandable playlist is loaded from its file with an age limit
    // of 86400000 ms, 24 hours, or 0 when track info was on screen, while a fixed playlist is
    // built from the resource arrays and shown at once. When the manager is busy its broadcast
    // will bring the playlist, so only the flags are set on a fresh start and the animation shown
    // while expanding.
    if (!Radio266767_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio266767_track_types, R.array.Radio266767_track_files);
      if (playlistExpandable) {
        this.refreshActionNeeded = true;
        long maxAge = 86400000L;
        if ((this.showingTrackInfo) || (showingInfo)) {
          maxAge = 0L;
        }
        loadPlaylistIfStale(maxAge);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = ("Radio266767/radio_playlist_1");
        Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Radio266767_track_files,
            R.array.Radio266767_track_titles, R.array.Radio266767_track_descriptions,
            R.array.Radio266767_track_types);
        tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        tracksBuilder.playbackOrder = getPlaylistMode();
        tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
        tracksBuilder.ownerClassName = getClass().getName();
        playlist = tracksBuilder.build();
        refreshPlaylistView();
      }
    } else {
      if (savedInstanceState == null) {
        refreshActionNeeded = (playlistExpandable = Playlist.isExpandable(this, R.array.Radio266767_track_types, R.array.Radio266767_track_files));
      }
      if (Radio266767_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // Volume keys adjust media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

    // Stores the current display rotation in lastRotation.
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      this.lastRotation = display.getRotation();
    }
    // -1 asks applyToolbarColors to take the colour from the toolbar theme.
    applyToolbarColors(-1);
  }

  /**
   * Builds each dialog once; later showDialog calls reuse it until removeDialog. The info dialog's
   * OK and cancel both clear showingTrackInfo so a recreated activity does not reopen it.
   * Cancelling the progress dialog cancels the running fetch, forgets the pending track and
   * removes the dialog, but only when a fetch exists.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
    case DIALOG_TRACK_INFO_ID:
      this.trackInfoView = LayoutInflater.from(this).inflate(
          R.layout.audio_track_info, null);

      dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            Radio266767.this.showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Radio266767.this.showingTrackInfo = false;
          }
        }).create();
      break;
    case DIALOG_GETTING_TRACK_INFO:
      ProgressDialog ringProgressDialog = new ProgressDialog(this);
      ringProgressDialog.setMessage(getString(R.string.getting_track_info));
      ringProgressDialog.setIndeterminate(true);

      ringProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          if (Radio266767.this.trackInfoTask != null) {
            Radio266767.this.trackInfoTask.cancel(true);
            Radio266767.this.trackInfoTask = null;
            Radio266767.this.pendingTrackItem = null;
            Radio266767.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
      });
      dialog = ringProgressDialog;
      break;
    default:
      return super.onCreateDialog(id);
    }
    return dialog;
  }

  /**
   * When enabled, the share action is pinned to the action bar with a share icon, otherwise
   * removed. The refresh item is kept and remembered only when refreshActionNeeded, and an
   * animation requested before the menu existed starts here. The final call goes to a
   * MivorioActivity overload that also takes the inflater.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (this.shareActionEnabled) {
      MenuItem item = menu.findItem(R.id.share);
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
    if (this.refreshActionNeeded) {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.refreshAnimating) {
        startRefreshAnimation();
      }
    } else {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Loads the content ad again into the same layout when the base class reports a delayed load.
    AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels a running fetch and clears the pending track and the service reference; unbinding
   * already happened in onStop.
   */
  @Override
  public void onDestroy() {
    if (this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingTrackItem = null;

    audioService = null;
    super.onDestroy();
  }

  /**
   * Refresh saves the scroll position, re-expands the playlist and logs an event. Share prefers
   * the service's now-playing text and, when allowed, its stream uri; without an active service it
   * uses this playlist's current item; an empty result falls back to the app name. Shuffle items
   * return false so super also sees them, and repeat items count as handled only when a playlist
   * exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    Playlist.RepeatMode mode;
    Playlist.PlaybackOrder order;
    switch (item.getItemId()) {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh:
      saveListState();
      expandPlaylist();
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Radio", "Refresh", "Radio266767");
      handled = true;
      break;
    case R.id.share:
      String text = "";
      if ((this.audioService != null) && (this.audioService.isActive())) {
        String title = this.audioService.getNowPlayingText();
        // A title equal to the no_track placeholder is treated like no title, leaving the text
        // empty for the uri or the fallback.
        if ((title != null) && (title.length() > 0) &&
          (!title.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, title);
        }
        AudioItem audioItem = this.audioService.getCurrentItem();
        if ((audioItem != null) && (audioItem.shouldShareUri())) {
          String stream = audioItem.uri;
          if (text.length() > 0) {
            text += " ";
          }
          text += stream;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
        AudioItem audioItem = this.playlist.getCurrentItem();
        text = buildNowPlayingText(audioItem);
      }
      if (text.length() == 0) {
        String appName = AppNameHelper.getName(this, this.fallbackNameId);
        text = getString(R.string.listening_to, appName);
      }
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", text);
      startActivity(intent);
      handled = true;
      break;
    case R.id.stop:
      if (this.audioService != null) {
        Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(i);
      }
      handled = true;
      break;

    case R.id.shuffle_mode_off:
      order = Playlist.PlaybackOrder.SEQUENTIAL;
      setShuffleMode(order, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      order = Playlist.PlaybackOrder.SHUFFLE;
      setShuffleMode(order, null);
      handled = false;
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null) {
        mode = Playlist.RepeatMode.ALL_TRACKS;
        setRepeatMode(mode, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null) {
        mode = Playlist.RepeatMode.OFF;
        setRepeatMode(mode, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null) {
        mode = Playlist.RepeatMode.ONE_TRACK;
        setRepeatMode(mode, null);
        handled = true;
      }
      break;
    }
    return (handled) || (super.onOptionsItemSelected(item));
  }

  /**
   * Saves scroll position, player state and current track each time the screen leaves the
   * foreground.
   */
  @Override
  public void onPause() {
    super.onPause();

    saveListState();

    this.retainingInstance = false;
  }

  /**
   * For the info dialog each section (artist, album, year, shoutcast, description) shows its
   * heading, divider and text only when the text is non-empty, and an empty title shows
   * track_has_no_title. Nothing is filled unless showingTrackInfo is set and the view exists.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO_ID) {
      if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
        TextView titleText = this.trackInfoView
            .findViewById(R.id.title_text);
        if (titleText != null) {
          String title = this.trackInfoTitle;
          if ((title == null) || (title.length() <= 0)) {
            title = getString(R.string.track_has_no_title);
          }
          titleText.setText(title);
        }
        View heading = this.trackInfoView.findViewById(R.id.artist_heading);
        View line = this.trackInfoView.findViewById(R.id.artist_line);
        TextView text = this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(this.trackInfoArtist);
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
        heading = this.trackInfoView.findViewById(R.id.album_heading);
        line = this.trackInfoView.findViewById(R.id.album_line);
        text = this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(this.trackInfoAlbum);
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
        heading = this.trackInfoView.findViewById(R.id.year_heading);
        line = this.trackInfoView.findViewById(R.id.year_line);
        text = this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(this.trackInfoYear);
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
        heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        line = this.trackInfoView.findViewById(R.id.shoutcast_line);
        text = this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(this.trackInfoShoutcast);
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
        heading = this.trackInfoView.findViewById(R.id.description_heading);
        line = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // Posted so the scroll runs after the dialog content has been laid out with the new
            // text.
            ScrollView scroller = this.trackInfoView
                .findViewById(R.id.scrollview);
            if (scroller != null) {
              final ScrollView theScroller = scroller;
              scroller.post(new Runnable()
              {
                @Override
                public final void run() {
                  theScroller.scrollTo(0,
                      Radio266767.this.trackInfoScrollY);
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
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      // This dialog starts the fetch each time it is prepared. The result arrives in showTrackInfo,
      // which swaps it for the track info dialog.
      final AudioItem trackItem = this.pendingTrackItem;
      if (trackItem != null) {
        // Live streams query stream statistics by url unless that url failed last time, in which
        // case the dialog opens at once with empty stats. A failed query records the url in
        // lastFailedUrl and opens the dialog with the title only.
        if (trackItem.type.isLiveStream())
        {
          if (differsFromLastFailedUrl(trackItem.uri)) {
            this.pendingTrackItem = trackItem;

            ShoutcastInfoTask.ResolveCallback cb = new ShoutcastInfoTask.ResolveCallback() {
              @Override
              public final void onTrackResolved(ListenerStats result) {
                Radio266767.this.showTrackInfo(trackItem, result);
              }

              @Override
              public final void onResolveError(String streamUrl, int responseCode) {
                Radio266767.this.lastFailedUrl = trackItem.uri;

                Radio266767.this.showTrackInfo(trackItem, null);
              }
            };
            this.trackInfoTask = new ShoutcastInfoTask(cb);
            this.trackInfoTask.execute(new String[] { trackItem.uri });
          } else {
            showTrackInfo(trackItem, ListenerStats.empty());
          }
        } else {
          // Other tracks: assets are read through a file descriptor, others by uri. A loaded
          // result is not passed on, so the dialog opens with title and description only, while a
          // failed load posts a toast.
          this.pendingTrackItem = trackItem;

          TrackInfoListener cb = new TrackInfoListener() {
            @Override
            public final void onInfoLoaded(TrackInfo result) {
              Radio266767.this.showTrackInfo(trackItem, null);
            }

            public final void taskFailed() {
              handler.post(new Runnable() {
                @Override
                public final void run() {
                  Toast.makeText(Radio266767.this,
                      R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
              });
            }
          };

          if (trackItem.isAsset()) {
            this.trackInfoTask = new AssetInfoLoader(cb);
            try {
              String path = trackItem.uri;
              String activityAssetsDir = this.playlist
                  .folder;
              if ((activityAssetsDir != null) &&
                (!"".equals(activityAssetsDir))) {
                // Example: folder radio and uri intro.mp3 open radio/intro.mp3 from the app's
                // assets.
                path = activityAssetsDir + "/" + path;
              }
              AssetFileDescriptor afd = getAssets().openFd(path);
              this.trackInfoTask.execute(new AssetFileDescriptor[] { afd });
            } catch (IOException ex) {
              // An unreadable asset drops the task and the pending track and posts a toast.
              ex.printStackTrace();

              this.trackInfoTask = null;
              this.pendingTrackItem = null;
              if (this.handler != null) {
                this.handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    Toast.makeText(Radio266767.this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
                });
              }
            }
          } else {
            this.trackInfoTask = new StreamInfoLoader(cb);
            this.trackInfoTask.execute(new String[] { trackItem.uri });
          }
        }
      } else if (this.handler != null) {
        // With no pending track the progress dialog only posts a toast.
        this.handler.post(new Runnable() {
          @Override
          public final void run() {
            Toast.makeText(Radio266767.this, R.string.error_no_current_track_info, Toast.LENGTH_LONG).show();
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1, 2 and 3 match the typeCode passed to requestPermissions, and a grant applies the
   * sound to the stored row. A denial, an empty result from an interrupted request, or another
   * code applies nothing, and the pending pair is cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Only for expandable playlists: a manager status of EXPANDED starts a new expansion, SAVED a
   * reload of a file older than 86400000 ms, and any other status nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    PlaylistStatus status;
    if (this.playlistExpandable) {
      AdManager.onActivityRestart();
      status = Radio266767_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylistIfStale(
            86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that a configuration change is retaining the instance; onPause clears it.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the keys read back in onCreate. The scroll position is taken from the live view and
   * saved only while the info dialog is showing; otherwise onCreate falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    }
    outState.putString("LastBad7Html", this.lastFailedUrl);

    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
      View scroller = this.trackInfoView
          .findViewById(R.id.scrollview);
      if (scroller != null) {
        this.trackInfoScrollY = scroller.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady",
      this.refreshAnimating);
    outState.putBoolean("NeedRefreshAction", this.refreshActionNeeded);

    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Binds the audio service once per start with its START action, and the cache service when not
   * bound. Each receiver is created and registered with the local broadcast manager only if
   * absent, matching onStop, which unregisters and clears them. The closing syncPlaybackUi uses
   * any service reference kept from before; on a first start it is null and the call returns at
   * once.
   */
  @Override
  public void onStart() {
    super.onStart();

    this.playerType = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.bindRequested)) {
      this.bindRequested = true;
      Intent intent = new Intent("com.mivorio.dev127586.app1066667.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.mivorio.dev127586.app1066667.extra.PLAYER_TYPE", 3);

      bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!this.cacheServiceBound) {
      bindService(new Intent("com.mivorio.dev127586.app1066667.AudioCache.action.START", null, this,
          AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (this.audioServiceReceiver == null) {
      IntentFilter filter =
        new IntentFilter("com.mivorio.dev127586.app1066667.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev127586.app1066667.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev127586.app1066667.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev127586.app1066667.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev127586.app1066667.broadcast.ERROR");

      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }

    if (this.ringtoneReceiver == null) {
      IntentFilter filter =
        new IntentFilter("com.mivorio.dev127586.app1066667.SetRingtoneService.RINGTONE_SET");

      filter.addAction("com.mivorio.dev127586.app1066667.SetRingtoneService.ERROR");

      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }
    if (this.playlistReceiver == null) {
      IntentFilter filter =
        new IntentFilter("com.mivorio.dev127586.app1066667.Radio266767.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev127586.app1066667.Radio266767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev127586.app1066667.Radio266767.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev127586.app1066667.Radio266767.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev127586.app1066667.Radio266767.PlaylistManager.broadcast.ERROR");

      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }

    syncPlaybackUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
   * the cache sync. Both services are unbound and their flags cleared, and the receivers are
   * unregistered and nulled so onStart registers fresh ones. The title view and seek bar are
   * dropped to be looked up again, and the refresh animation stops.
   */
  @Override
  public void onStop() {
    super.onStop();

    if ((this.playlistExpandable) && (!Radio266767_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if (this.serviceBound || this.bindRequested) {
      unbindService(this.audioConnection);
      this.serviceBound = false;
      this.bindRequested = false;
    }
    // The next connection starts the blink again if the track is still paused.
    stopBlinking();
    if (this.cacheServiceBound) {
      unbindService(this.cacheConnection);
      this.cacheServiceBound = false;
    }
    if (this.audioServiceReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    this.trackTitleView = null;
    this.seekBar = null;

    stopRefreshAnimation();
  }

  /**
   * A swatch of -1 means none and leaves the controls background as it was; toolbarColor is passed
   * on, where -1 again means the theme colour.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchDarkMutedColor, int toolbarColor) {
    if (swatchDarkMutedColor != -1) {
      this.swatchColor = swatchDarkMutedColor;
      LinearLayout layout = findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(this.swatchColor);
      }
    }
    applyToolbarColors(toolbarColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Receives the RINGTONE_SET and ERROR broadcasts it is registered for in onStart.
   */
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.dev127586.app1066667.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev127586.app1066667.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Handles the playlist manager's replies. A loaded or expanded playlist replaces the field with
   * repeat OFF and the stored playback order, is synced into the service and shown, and after a
   * load is saved again. PLAYLIST_NOT_LOADED falls back to expansion, and an ERROR carrying
   * ERROR_EXPANDING stops the refresh animation.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String statusAsString;
      if ("com.mivorio.dev127586.app1066667.Radio266767.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before this.playlist is replaced below. That way it compares the service's list
        // with the playlist shown until now. It is also true when the service holds no playlist
        // yet, so a first load is handed to the service below.
        boolean handToService = (Radio266767.this.audioService != null)
            && ((Radio266767.this.audioService.getPlaylist() == null)
            || (Radio266767.this.audioService.getPlaylist().isSamePlaylist(Radio266767.this.playlist)));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlaybackOrder playbackOrder = Radio266767.this.getPlaylistMode();
        Playlist loadedPlaylist = Radio266767_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          Radio266767.this.playlist = loadedPlaylist;
          Radio266767.this.playlist.repeatMode = repeatMode;
          Radio266767.this.playlist.playbackOrder = playbackOrder;

          // syncServicePlaylist carries the current track over when the service holds the same
          // playlist and returns early when it holds another.
          Radio266767.this.syncServicePlaylist(Radio266767.this.playlist);

          Radio266767.this.refreshPlaylistView();

          Radio266767.this.savePlaylist();
          if (handToService)
          {
            Radio266767.this.audioService.setPlaylist(Radio266767.this.playlist);
            Radio266767.this.audioService.playerType = 3;
          }
          // Refreshes the controls and resumes the blink when the service is paused on this
          // playlist.
          Radio266767.this.syncPlaybackUi();
          if ((Radio266767.this.audioService != null) &&
            (Radio266767.this.isPlayingCurrentPlaylist())) {
            AudioService.PlaybackState state = Radio266767.this.audioService.getState();
            if (state == AudioService.PlaybackState.Paused) {
              Radio266767.this.startBlinking();
            }
          }
        }
      }
      else if ("com.mivorio.dev127586.app1066667.Radio266767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Radio266767.this.expandPlaylist();
      }
      else if ("com.mivorio.dev127586.app1066667.Radio266767.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean handToService = (Radio266767.this.audioService != null)
            && ((Radio266767.this.audioService.getPlaylist() == null)
            || (Radio266767.this.audioService.getPlaylist().isSamePlaylist(Radio266767.this.playlist)));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlaybackOrder playbackOrder = Radio266767.this.getPlaylistMode();
        Playlist loadedPlaylist = Radio266767_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          Radio266767.this.playlist = loadedPlaylist;
          Radio266767.this.playlist.repeatMode = repeatMode;
          Radio266767.this.playlist.playbackOrder = playbackOrder;

          Radio266767.this.syncServicePlaylist(Radio266767.this.playlist);

          Radio266767.this.refreshPlaylistView();
          if (handToService)
          {
            Radio266767.this.audioService.setPlaylist(Radio266767.this.playlist);
            Radio266767.this.audioService.playerType = 3;
          }
        }
        // Runs even when no playlist came back, so the animation ends with the expansion reply
        // either way.
        Radio266767.this.stopRefreshAnimation();
      }
      else if (!"com.mivorio.dev127586.app1066667.Radio266767.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev127586.app1066667.Radio266767.PlaylistManager.broadcast.ERROR".equals(action))
      {
        statusAsString = intent.getStringExtra("com.mivorio.dev127586.app1066667.PlaylistManager.extra.STATUS");
        if (statusAsString != null) {
          // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING acts.
          PlaylistStatus status = PlaylistStatus.valueOf(statusAsString);
          switch (status)
          {
          case ERROR_EXPANDING:
            Radio266767.this.stopRefreshAnimation();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }

  /**
   * Turns AudioService broadcasts into UI updates, ignoring all of them while the service plays
   * another playlist.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!Radio266767.this.isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.mivorio.dev127586.app1066667.broadcast.STATE_CHANGED".equals(action)) {
        // The state arrives as a name parsed with valueOf. Preparing shows the new title, the
        // pause button and a zeroed position; Stopped zeroes the position and clears a title other
        // than no_track; Playing resyncs, which restarts the progress poll; Paused starts the
        // blink. The rows are then redrawn.
        String extraState = intent.getStringExtra("com.mivorio.dev127586.app1066667.extra.STATE");
        intent.getIntExtra("com.mivorio.dev127586.app1066667.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extraState);
        switch (state) {
        case Preparing:
          if (Radio266767.this.audioService != null) {
            Radio266767.this.setTrackTitle(Radio266767.this.audioService.getNowPlayingText());
          }
          Radio266767.this.updatePlayPauseButtons(true);
          Radio266767.this.stopBlinking();
          if (Radio266767.this.seekBar != null) {
            Radio266767.this.seekBar.setProgress(0);
          }
          Radio266767.this.setTimeText("0:00");
          break;
        case Stopped:
          Radio266767.this.resetProgress();

          Radio266767.this.updatePlayPauseButtons(false);
          Radio266767.this.stopBlinking();
          if ((Radio266767.this.statusText != null) &&
            (!Radio266767.this.statusText.equals(Radio266767.this
            .getString(R.string.no_track)))) {
            Radio266767.this.setTrackTitle("");
          }
          break;
        case Playing:
          Radio266767.this.syncPlaybackUi();
          Radio266767.this.updatePlayPauseButtons(true);
          Radio266767.this.stopBlinking();
          break;
        case Paused:
          Radio266767.this.updatePlayPauseButtons(false);
          Radio266767.this.startBlinking();
          break;
        default:
          break;
        }
        RecyclerView.Adapter adapter = Radio266767.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev127586.app1066667.broadcast.POSITION_CHANGED".equals(action)) {
        // SEEK_POSITION defaults to 0; it goes to the seek bar when one exists and to the time
        // text in both branches.
        if (Radio266767.this.seekBar != null) {
          int seekPosition = intent.getIntExtra("com.mivorio.dev127586.app1066667.extra.SEEK_POSITION",
            0);
          Radio266767.this.seekBar.setProgress(seekPosition);

          Radio266767.this.setTimeText(TimeFormatter.format(seekPosition));
        } else {
          int seekPosition = intent.getIntExtra("com.mivorio.dev127586.app1066667.extra.SEEK_POSITION",
            0);
          Radio266767.this.setTimeText(TimeFormatter.format(seekPosition));
        }
      } else if ("com.mivorio.dev127586.app1066667.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText =
          intent.getStringExtra("com.mivorio.dev127586.app1066667.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no_track placeholder; a real text arriving while the service is
        // stopped and a title other than no_track is shown clears the title instead.
        if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
          nowPlayingText = Radio266767.this.getString(R.string.no_track);
        } else if ((Radio266767.this.audioService != null) &&
          (Radio266767.this.audioService.getState() == AudioService.PlaybackState.Stopped) &&
          (Radio266767.this.statusText != null) &&
          (!Radio266767.this.statusText.equals(Radio266767.this.getString(R.string.no_track)))) {
          nowPlayingText = "";
        }
        Radio266767.this.setTrackTitle(nowPlayingText);
      } else if (!"com.mivorio.dev127586.app1066667.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev127586.app1066667.broadcast.ERROR".equals(action)) {
        // An ERROR broadcast shows its message in the title slot; TRACK_CHANGED matches none of
        // the branches.
        String errorMessage = intent.getStringExtra("com.mivorio.dev127586.app1066667.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          Radio266767.this.setTrackTitle(errorMessage);
        }
      }
    }
  }

  // Brings the cache entries of the playlist's tracks in line with the files on disk and the player state
  final class CacheSyncTask
    extends AsyncTask
  {
    /**
     * Activity whose playlist, services and list the task reads and updates.
     */
    Radio266767 activity;

    /**
     * Runs on a background thread. For each row with a cache entry it reconciles the downloaded
     * flag with the file on disk, starts queued downloads when auto-download is on and marks stale
     * playing or streaming entries as stopped, then writes the live state of the current track.
     * Returns whether any entry changed.
     */
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = this.activity.playlist;
      boolean updateList = false;
      if ((currentPlaylist != null) && (this.activity.cacheService != null))
      {
        boolean verifyDownloads = NetworkPrefs.shouldVerifyDownloads();
        boolean queueDownloads = NetworkPrefs.isAutoDownloadEnabled();
        if (this.activity.audioService != null)
        {
          boolean isPlayingCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
          // When the service plays another playlist, AudioItem.empty() is what each row is
          // compared with.
          AudioItem currentTrack = isPlayingCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.playlist.size();
          // isCancelled is checked on each row so onStop's cancel ends the loop early.
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem trackItem = this.activity.playlist.getItem(i);
            if (trackItem != null)
            {
              String url = trackItem.uri;

              boolean isCurrentTrack = trackItem.matches(currentTrack);
              if (this.activity.cacheService.hasEntry(url))
              {
                CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                // A downloaded flag is kept only while verification is enabled and the file is still on
                // disk; otherwise the flag is cleared.
                if (cacheItem.downloaded)
                {
                  if (!(verifyDownloads && this.activity.cachedFileExists(cacheItem.fileName)))
                  {
                    this.activity.cacheService.setEntryFlag(url, false);
                    updateList = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // An entry in DOWNLOADED state without the flag gets the flag when its file
                  // verifies and falls back to NONE otherwise; the list is redrawn either way.
                  if (verifyDownloads && this.activity.cachedFileExists(cacheItem.fileName)) {
                    this.activity.cacheService.setEntryFlag(url, true);
                  } else {
                    this.activity.cacheService.updateStatus(url, CacheItem.CacheState.NONE);
                  }
                  updateList = true;
                }
                CacheItem.CacheState cacheStatus = cacheItem.state;
                // Queued entries start downloading only when auto-download is on and the track is
                // downloadable and not live; a PLAYING or STREAMING entry that is not the current
                // track of the played playlist becomes STOPPED.
                if ((queueDownloads) && (cacheStatus == CacheItem.CacheState.QUEUED))
                {
                  if ((trackItem.isDownloadable()) &&
                    (!trackItem.type.isLiveStream()))
                  {
                    this.activity.cacheService.downloadFile(trackItem.uri);
                  }
                }
                else if (((cacheStatus == CacheItem.CacheState.PLAYING) ||
                  (cacheStatus == CacheItem.CacheState.STREAMING)) && (
                    (!isPlayingCurrentPlaylist) || (!isCurrentTrack)))
                {
                  this.activity.cacheService.updateStatus(url, CacheItem.CacheState.STOPPED);
                  updateList = true;
                }
              }
              // The current track follows the service: playing while streaming gives STREAMING,
              // playing otherwise PLAYING, paused PAUSED, and any other state leaves the entry as
              // it was.
              if ((isPlayingCurrentPlaylist) && (isCurrentTrack))
              {
                CacheItem.CacheState state;
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming()) {
                    state = CacheItem.CacheState.STREAMING;
                  } else {
                    state = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!this.activity.audioService.isPaused()) {
                    continue;
                  }
                  state = CacheItem.CacheState.PAUSED;
                }
                this.activity.cacheService.updateStatus(url, state);
                updateList = true;
              }
            }
          }
        }
        else
        {
          // Without a bound audio service only the downloaded flags are reconciled, by the same
          // rules as above.
          int count = this.activity.playlist.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem trackItem = this.activity.playlist.getItem(i);
            if (trackItem != null)
            {
              String url = trackItem.uri;
              if (this.activity.cacheService.hasEntry(url))
              {
                CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                // A flagged entry whose file still verifies is skipped; otherwise its flag is
                // cleared.
                if (cacheItem.downloaded)
                {
                  if (verifyDownloads && this.activity.cachedFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  this.activity.cacheService.setEntryFlag(url, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (verifyDownloads && this.activity.cachedFileExists(cacheItem.fileName)) {
                    this.activity.cacheService.setEntryFlag(url, true);
                  } else {
                    this.activity.cacheService.updateStatus(url, CacheItem.CacheState.NONE);
                  }
                }
                // Reached only after one of the updates above, so the list is marked for a redraw.
                updateList = true;
              }
            }
          }
        }
      }
      else if (this.activity.playlist != null) {
        AudioCacheService service = this.activity.cacheService;
      }
      return updateList;
    }

    @Override
    protected final void onCancelled() {}

    /**
     * Runs on the main thread and redraws rows only if the task was not cancelled and reported a
     * change; the cast expects the Boolean returned by doInBackground.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean hasChanges = (Boolean) result;
      if ((!isCancelled()) && (hasChanges) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
