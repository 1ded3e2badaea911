/*
 * Runs a screen that lists one audio playlist, drives playback through a bound AudioService and
 * tracks per-track download state in a bound AudioCacheService. onCreate either builds the
 * playlist from resource arrays or asks Audio619541_PlaylistManager to load or expand it. The
 * manager answers with local broadcasts, and the handler for those answers replaces the playlist,
 * reconciles it with the service's and redraws the list. onStart binds both services and registers
 * three local receivers, and onStop unbinds and unregisters them. Service broadcasts, a one-second
 * progress poll and a blink timer keep the controls current, while shuffle and repeat choices
 * persist in shared preferences.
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

/**
 * The activity registers itself as the click listener for the transport buttons and as both
 * adapter listeners. A row tap therefore reaches onTrackSelected, and a row's context-menu request
 * reaches onCreateTrackContextMenu.
 */
public class Audio619541 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.PlaylistItemListener, AudioListAdapter.PlaylistItemMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Created in onCreate and kept so saveListState and restoreListIndex can read and set the
     * scroll position.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each run flips currentTimeView between visible and invisible, so the elapsed time flashes
     * while playback is paused. A run does nothing until setCurrentTimeText has looked the view
     * up. The blink is started when the service is paused on this playlist and stopped by
     * resetBlink, which also forces the view back to visible.
     */
    private BlinkScheduler blinkHelper = new BlinkScheduler(new Runnable() {
        @Override
        public final void run() {
            if (Audio619541.this.currentTimeView != null) {
                Audio619541.this.currentTimeView.setVisibility(Audio619541.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
                Audio619541.this.blinkOn = !Audio619541.this.blinkOn;
            }
        }
    });
    private boolean blinkOn;
    private boolean cacheBound;
    private CacheConnectionHelper cacheCallback;
    private CacheSyncTask cacheSyncTask;
    private TextView currentTimeView;
    /**
     * Asks the service for its position, repaints the seek bar and elapsed label, then posts
     * itself again one second later on the seek bar. The loop ends by itself once isPlaying turns
     * false, and updateNowPlayingUi starts it again. A position of -1 is passed to the bar as it
     * is, while the label shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio619541.this.audioService != null) {
                if (Audio619541.this.seekBar != null) {
                    int position = Audio619541.this.audioService.getPosition();
                    if (position != -1) {
                        Audio619541.this.seekBar.setProgress(position);
                        Audio619541.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio619541.this.seekBar.setProgress(position);
                        Audio619541.this.setCurrentTimeText("0:00");
                    }
                    if (Audio619541.this.audioService.isPlaying()) {
                        Audio619541.this.seekBar.postDelayed(Audio619541.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };
    private Toast toast;
    private boolean alarmSoundEnabled;
    int appNameId;
    /**
     * bindRequested is set when bindService is called and cleared in onStop, so onStart does not
     * bind a second time while a connection is still on its way.
     */
    private boolean bindRequested;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private boolean needRefreshAction;
    private boolean notificationSoundEnabled;
    private boolean playlistExpandable;
    private MenuItem refreshItem;
    private boolean retainingInstance;
    /**
     * These four flags are set true in the constructor. Each flag decides whether its context-menu
     * entry is added, and it is checked again when that entry is chosen.
     */
    private boolean ringtoneEnabled;
    private boolean shareEnabled;
    private boolean showShareAction;
    /**
     * True when an expansion started before the options menu existed; onCreateOptionsMenu expands
     * the refresh item once it can find it.
     */
    private boolean startProgressWhenReady;
    private boolean startPlaybackPending;
    /**
     * Last text given to setTrackTitle, kept even without a view so it is saved in the instance
     * state and reapplied in onCreate.
     */
    private String statusText;
    private TextView totalTimeView;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the contents of dialog 2 between a lookup and onPrepareDialog.
     * They survive recreation through the instance-state bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track-info lookup is pending; onSaveInstanceState saves it so a recreated
     * activity knows a lookup was running.
     */
    AudioItem trackInfoItem;
    TrackInfoLoader trackInfoTask;
    /**
     * Declared volatile so a value written on one thread is seen on another. A live stream whose
     * uri equals this value skips the shoutcast lookup. The value is saved to and restored from
     * the instance-state bundle.
     */
    volatile String lastFailedUrl;
    /**
     * True while dialog 2 is meant to be visible; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private int swatchColor;

    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * pendingType and pendingItemId hold a ringtone request while permission dialogs or the system
     * settings screen are open. pendingType is the type (1 to 3) and pendingItemId the playlist
     * position; -1 in either means nothing is pending.
     */
    private int pendingType;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private int pendingItemId;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private PlayerType playerType;
    private int activeColor;
    private int inactiveColor;
    /**
     * Set by the audio connection callbacks and cleared in onStop; playTrack rebinds when it is
     * false.
     */
    private boolean serviceBound;
    private int lastRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. It is played once and then
     * reset to -1, which means none.
     */
    private int autoPlayTrack;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; track-info
     * results are shown through it.
     */
    private final Handler handler;

    /**
     * Adopts the bound service and reconciles this activity's playlist with the one the service
     * already holds, which may be a different playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The reference held by the binder is dereferenced here, so audioService can end up
            // null; each use below checks it.
            Audio619541.this.audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            Audio619541.this.serviceBound = true;
            Audio619541.this.updateNowPlayingUi();
            // onStop stops the blink, so a new binding that finds this playlist paused starts the
            // blink again.
            if (Audio619541.this.audioService != null && Audio619541.this.isCurrentPlaylistActive() && Audio619541.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio619541.this.blinkHelper != null) {
                    Audio619541.this.blinkHelper.start();
                }
            }
            if (Audio619541.this.playlist != null && Audio619541.this.audioService != null) {
                Playlist audioServicePlaylist = Audio619541.this.audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this activity's playlist
                // without starting playback.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    Audio619541.this.audioService.setPlaylist(Audio619541.this.playlist);
                    Audio619541.this.audioService.playerType = 0;
                    Audio619541.this.audioService.setResumeEnabled(false);
                } else if (Audio619541.this.playlist.isSamePlaylist(audioServicePlaylist)) {
                    Audio619541.this.playlist = audioServicePlaylist;
                    Audio619541.this.audioService.playerType = 0;
                    Audio619541.this.audioService.setResumeEnabled(false);
                    AudioListAdapter playlistAdapter = (AudioListAdapter) Audio619541.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(audioServicePlaylist);
                    }
                }
                // An auto-play track wins over startPlaybackPending, which would start at track 0.
                // Both are consumed here only when a playlist already exists; otherwise
                // refreshList consumes them once the playlist and service are both present.
                if (Audio619541.this.autoPlayTrack >= 0) {
                    Audio619541.this.playTrack(Audio619541.this.autoPlayTrack);
                    Audio619541.this.autoPlayTrack = -1;
                    Audio619541.this.startPlaybackPending = false;
                } else if (Audio619541.this.startPlaybackPending) {
                    Audio619541.this.playTrack(0);
                    Audio619541.this.startPlaybackPending = false;
                }
            }
            // Repaints the shuffle and repeat indicators from the resolved modes once the service
            // is known.
            Audio619541.this.updateShuffleIcon(Audio619541.this.resolvePlaybackOrder());
            Audio619541.this.updateRepeatIcon(Audio619541.this.resolveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference. onStop decides
            // whether to unbind from this flag together with bindRequested.
            Audio619541.this.serviceBound = false;
        }
    };

    /**
     * Once bound, the cache service is given "audio_cache.dat" through selectKey, and then
     * mergeAndDelete is called with this activity's own "Audio619541_cache.dat" name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio619541.this.audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            Audio619541.this.cacheBound = true;
            Audio619541.this.audioCacheService.selectKey("audio_cache.dat");
            Audio619541.this.audioCacheService.mergeAndDelete("Audio619541_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound makes the next onStart bind the cache service again.
            Audio619541.this.cacheBound = false;
            Audio619541.this.cacheCallback = null;
        }
    };

    /**
     * Fields set to -1 mean not yet known: no rotation read, no app name resolved, no ringtone
     * request pending and no auto-play track. Both tint colours start equal and are replaced in
     * applyThemeColors.
     */
    public Audio619541() {
        this.lastRotation = -1;
        this.appNameId = -1;
        this.pendingType = -1;
        this.pendingItemId = -1;
        this.autoPlayTrack = -1;

        this.playerType = PlayerType.STREAM;


        this.toast = null;

        this.activeColor = -536870913;

        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneEnabled = true;
        this.notificationSoundEnabled = true;
        this.alarmSoundEnabled = true;
        this.shareEnabled = true;
        this.showShareAction = true;
        this.blinkOn = false;

        this.handler = new Handler();
    }

    /**
     * A swatchTextColor of -1 means no swatch colour. activeColor then comes from the toolbar
     * theme's primary colour, or stays as it was when the theme attribute is missing.
     * inactiveColor starts as activeColor and is replaced by the theme's secondary colour when a
     * toolbar theme exists. Each control found in the layout is tinted, and missing views are
     * skipped.
     */
    private void applyThemeColors(int swatchTextColor) {
        if (swatchTextColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.activeColor = swatchTextColor;
        }
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
        }

        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.activeColor);
        }
        TextView currentText = findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(this.activeColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat indicators are painted inactive here. updateShuffleIcon and
        // updateRepeatIcon switch them to activeColor when their mode is on.
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalText = findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(this.activeColor);
        }
    }

    /**
     * Before Android 6.0 the write-settings permission is granted at install time, so only newer
     * versions need Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Named preferences file for the shuffle and repeat modes. Scroll position and playback state
     * go through getPreferences instead, which is a separate activity-private file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev127586.app1066667.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The OFF name is the default when the key is absent, so a non-null mode comes back whenever
     * getPrefs returns a file. valueOf throws IllegalArgumentException if the stored name is not a
     * RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            return Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Same rules as getSavedRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.PlaybackOrder getSavedPlaybackOrder() {
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            return Playlist.PlaybackOrder.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Gives the label used in the could-not-set toasts; any type other than the three
     * RingtoneManager constants throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    /**
     * Builds share text for a track. With a title, any non-empty artist, album artist and album
     * follow in that order inside parentheses: title "Song", artist "A", no album artist and album
     * "B" give "Song (A, B)". If shouldShareUri is true, the uri follows after a space. Without a
     * title the uri alone is used, or an empty string when it is missing too. The result is
     * wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String albumArtist = item.albumArtist;
                String album = item.album;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbumArtist = albumArtist != null && albumArtist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                if (hasArtist || hasAlbumArtist || hasAlbum) {
                    String metadataText = title + " (";
                    if (hasArtist) {
                        metadataText = metadataText + artist;
                        if (hasAlbumArtist) {
                            metadataText = metadataText + ", " + albumArtist;
                        }
                        if (hasAlbum) {
                            metadataText = metadataText + ", " + album;
                        }
                    } else if (hasAlbumArtist) {
                        metadataText = metadataText + albumArtist;
                        if (hasAlbum) {
                            metadataText = metadataText + ", " + album;
                        }
                    } else if (hasAlbum) {
                        metadataText = metadataText + album;
                    }
                    title = metadataText + ")";
                }
                if (item.shouldShareUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
            } else {
                title = "";
                String trackUri = item.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Takes a track and its listener statistics. Clearing trackInfoTask and trackInfoItem first
     * stops onSaveInstanceState from saving a pending lookup, so a recreated activity does not
     * fetch again. The rest runs through handler: it removes progress dialog 3, fills the
     * track-info fields and shows dialog 2, whose onPrepareDialog reads them.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats metadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio619541.this.removeDialog(3);
                    String metadataText = "";
                    // A null value or the shared empty instance, compared by reference, gives the
                    // track title alone and an empty shoutcast section, which onPrepareDialog then
                    // hides.
                    if (metadata == null || metadata == ListenerStats.empty()) {
                        Audio619541.this.trackInfoTitle = item.title;
                    } else {
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            Audio619541.this.trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            Audio619541.this.trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online. The five lines (status, current and
                        // unique listeners, peak, maximum, bitrate) are joined with the platform
                        // line separator.
                        String status = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitRate = getString(R.string.metadata_bitrate, metadata.bitrate);
                        metadataText = status + newLine + currentListeners + newLine + peakListeners + newLine + maxListeners + newLine + bitRate;
                    }
                    Audio619541.this.trackInfoShoutcast = metadataText;
                    // Artist, album and year are cleared because this path has no tag data, so
                    // onPrepareDialog hides those sections. The dialog also reopens scrolled to
                    // the top.
                    Audio619541.this.trackInfoArtist = "";
                    Audio619541.this.trackInfoAlbum = "";
                    Audio619541.this.trackInfoYear = "";
                    Audio619541.this.trackInfoDescription = item.description;
                    Audio619541.this.trackInfoScrollY = 0;
                    Audio619541.this.showingTrackInfo = true;
                    Audio619541.this.showDialog(2);
                    Audio619541.this.differsFromLastFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * Resolution order is the saved preference, then the activity's playlist, then the service,
     * then SEQUENTIAL. The saved value has a default, so the later steps run only when getPrefs
     * returns null.
     */
    private Playlist.PlaybackOrder resolvePlaybackOrder() {
        Playlist.PlaybackOrder savedPlaybackOrder = getSavedPlaybackOrder();
        if (savedPlaybackOrder != null) {
            return savedPlaybackOrder;
        }
        if (playlist != null) {
            return playlist.playbackOrder;
        }
        if (audioService != null) {
            return audioService.getPlaybackOrder();
        }
        return Playlist.PlaybackOrder.SEQUENTIAL;
    }

    /**
     * Same order as resolvePlaybackOrder, ending at OFF.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
        if (savedRepeatMode != null) {
            return savedRepeatMode;
        }
        if (playlist != null) {
            return playlist.repeatMode;
        }
        if (audioService != null) {
            return audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * SEQUENTIAL and unknown orders reset the drawable and use inactiveColor. SHUFFLE changes only
     * the tint, to activeColor, and keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.PlaybackOrder order) {
        ImageButton shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (order) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the order on the activity's playlist and on the service's playlist, which may be the
     * same object after onServiceConnected adopted it. Switching to SHUFFLE reshuffles the
     * activity's playlist first. The order is saved with commit, which writes synchronously. A
     * toast appears only for a non-empty message, so menu calls that pass null stay silent.
     */
    private void setShuffleMode(Playlist.PlaybackOrder order, String msg) {
        Playlist playlist = null;
        if (this.playlist != null) {
            this.playlist.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE) {
                boolean playlistShuffled = false;
                // Reuse the activity's shuffle order when it matches the service playlist.
                if (this.playlist != null && this.playlist != null && this.playlist.shuffleOrder != null && (playlist.items == null || playlist.items.size() == 0 || this.playlist.shuffleOrder.size() == playlist.items.size())) {
                    // For example, 10 shuffled positions copy onto a 10-item service list so both
                    // walk the same sequence, while a 12-item service list is reshuffled on its
                    // own below.
                    playlist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                    playlistShuffled = true;
                }
                if (!playlistShuffled) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIcon(order);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", order.name());
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat drawable in inactiveColor. ONE_TRACK shows the
     * repeat-one drawable in activeColor, and ALL_TRACKS the plain drawable in activeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is updated through its setter and the activity's playlist through its field;
     * when both refer to one playlist object it receives the same value twice. Saving and toasting
     * follow the same rules as setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Scrolls to the "listIndex" stored by saveListState, or to position 0 when none was stored.
     */
    private void restoreListIndex() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row. findFirstCompletelyVisibleItemPosition returns -1 when
     * no row is fully shown, for example in an empty list, and that is stored as 0. The playlist's
     * player state name and current index are stored next to it. Nothing is stored before the
     * layout manager exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1) {
                first = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", first);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * A missing TelephonyManager is treated as a phone.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE marks a device without voice telephony; on such a device the ringtone
        // entry is not offered and setRingtone refuses the ringtone type.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when the service holds the same playlist as this activity. Previous, next,
     * seeking, the pause button and the service receiver use it to ignore playback of other
     * playlists.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Shows pause instead of play only while this activity's playlist is playing; the two button
     * views are looked up once and then cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false for a null uri. When no failure has been recorded, any non-null uri counts as
     * different.
     */
    private boolean differsFromLastFailedUrl(String uri) {
        return uri != null && !uri.equals(lastFailedUrl);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu item does not exist yet, startProgressWhenReady is set so onCreateOptionsMenu
     * expands the item once the menu is built.
     */
    private void showRefreshItem() {
        boolean startWhenReady = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Collapsing also cancels any deferred expansion.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * A single Toast is created lazily and reused, so each new message replaces the text of the
     * last one instead of queuing another toast.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /**
     * Records the request, then either asks for WRITE_EXTERNAL_STORAGE or, when it is already
     * granted, sets the sound at once and clears the pending pair. The permission request code is
     * the type itself, which onRequestPermissionsResult maps back to a ringtone type. When the
     * system says a rationale is due, the request is made only after the user accepts the
     * explanation dialog.
     */
    private void requestStoragePermission(int type, int itemId) {
        pendingType = type;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is read when the button is clicked. The negative
                                // button, cancel and any other button clear the pending pair
                                // instead.
                                ActivityCompat.requestPermissions(Audio619541.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingItemId = -1;
                                return;
                            default:
                                pendingType = -1;
                                pendingItemId = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemId = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // The request type (1, 2, 3) maps to the ringtone type.
        switch (type) {
            case 1:
                setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingType = -1;
        pendingItemId = -1;
    }

    /**
     * Explains the need and, on OK, opens the system screen for this package's write-settings
     * permission with request code 50. onActivityResult checks the permission again and continues
     * with requestStoragePermission using the pending pair. Cancelling the dialog clears the pair.
     */
    private void requestWriteSettingsPermission(int type, int itemId) {
        pendingType = type;
        pendingItemId = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev127586.app1066667"));
                        startActivityForResult(settingsIntent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingItemId = -1;
                        return;
                    default:
                        pendingType = -1;
                        pendingItemId = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, index valid, track not
     * a live stream, and a phone present when the ringtone type is requested. Each failure shows a
     * long toast. On success SetRingtoneService is started with the item, the playlist folder and
     * the type. The final error_no_playlist toast is reached only when playlist is null, since
     * every other path returns.
     */
    private void setRingtone(int itemId, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(itemId)) {
                audioItem = playlist.getItem(itemId);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev127586.app1066667.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setRingtoneIntent.putExtra("com.mivorio.dev127586.app1066667.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev127586.app1066667.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Moves the playlist cursor first, so the chosen index is set even when nothing plays.
     * Playback is requested only when the adapter has an item at the index and a service reference
     * exists. In that case the playlist goes to the service and a play intent carries TRACK_INDEX.
     * trackTitleView is cleared so updateNowPlayingUi takes the title from the service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter playlistAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setResumeEnabled(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev127586.app1066667.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // If the binding was lost, the service is bound again with the same intent, and the
            // connection callback refreshes the controls instead of the call below.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * Builds an empty playlist that carries only the id, the automatic expand mode, the resolved
     * modes and this class name. It is stored with the manager through setCurrentPlaylist, and
     * then the manager's EXPAND action is started. That action carries the four resource-array
     * ids, the JSON file name and SAVE_AFTER_EXPANDING. The answer arrives as PLAYLIST_EXPANDED,
     * whose handler collapses the refresh spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev127586.app1066667.Audio619541.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio619541_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio619541/playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playbackOrder = resolvePlaybackOrder();
        builder.repeatMode = resolveRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist newPlaylist = builder.build();
        Audio619541_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.mivorio.dev127586.app1066667.PlaylistManager.extra.FILES_RES_ID", R.array.Audio619541_track_files);
        intent.putExtra("com.mivorio.dev127586.app1066667.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio619541_track_titles);
        intent.putExtra("com.mivorio.dev127586.app1066667.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio619541_track_descriptions);
        intent.putExtra("com.mivorio.dev127586.app1066667.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio619541_track_types);
        intent.putExtra("com.mivorio.dev127586.app1066667.PlaylistManager.extra.FILENAME", "Audio619541_playlist.json");
        intent.putExtra("com.mivorio.dev127586.app1066667.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll position. A pending auto-play track, or a pending start at track 0, plays
     * only if the service is stopped, or paused on a different playlist, so a track playing or
     * paused here is not interrupted. The pending value is consumed once a playlist and service
     * exist, even if nothing played.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio619541));
            } else {
                AudioListAdapter playlistAdapter = (AudioListAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            restoreListIndex();
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || ((audioService.isPaused() && !sameAsService))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || ((audioService.isPaused() && !sameAsService))) {
                        playTrack(0);
                    }
                    startPlaybackPending = false;
                }
            }
        }
    }

    // Carries the service's current track and state over to a freshly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens. When the service holds no playlist,
        // the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // If isEqualTo reports that the service's playlist matches this.playlist, the
                // index step is skipped. If isSamePlaylist reports that it is not the same
                // playlist as newPlaylist, the method returns and the service keeps its own.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only when it points at the item the
                    // service reports as current. Otherwise the new playlist is searched, first
                    // with indexOfItem and then with indexOfUri, so a reloaded entry can still be
                    // found by its uri. A result of -1 or out of range leaves the new playlist's
                    // own index.
                    int activeItemIndex = servicePlaylist.getCurrentIndex();
                    if (activeItemIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(activeItemIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            activeItemIndex = newPlaylist.indexOfItem(audioItem);
                            if (activeItemIndex == -1) {
                                activeItemIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            activeItemIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(activeItemIndex)) {
                        newPlaylist.setCurrentIndex(activeItemIndex);
                    }
                }
                // The service's playback state is copied onto the new playlist whichever branch
                // ran above.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Looks the seek bar up on every call because onStop drops the reference; without a seek bar
     * in the layout nothing is updated. When the service is missing or busy with another playlist,
     * every control is reset to the no-track state and the list is redrawn. Otherwise the bar is
     * sized to the duration and filled in, and the progress loop is scheduled while playing.
     */
    private void updateNowPlayingUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isCurrentPlaylistActive()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                return;
            }
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.isActive()) {
            seekBar.setMax(audioService.getDuration());
            // The title comes from the service only when none has been set since the view was
            // dropped, or when it still reads no_track. A title set by a broadcast or an error is
            // not overwritten.
            if (trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            String timeText = "0:00";
            if (position != -1) {
                seekBar.setProgress(position);
                timeText = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(0);
            }
            setCurrentTimeText(timeText);
            int duration = audioService.getDuration();
            setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        // A new listener replaces the old one on each call. Only user drags are handled: they seek
        // the service only while it plays this playlist, but the elapsed label follows the thumb
        // either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isCurrentPlaylistActive()) {
                        audioService.seekTo(progress);
                    }
                    Audio619541.this.setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar bar) {
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Negative indexes are ignored. The analytics event is logged with fixed category, action and
     * label strings.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index >= 0) {
            playTrack(index);

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Play", "Audio619541");
        }
    }

    /**
     * Each entry's group id selects the action and its item id is the row position, which
     * onContextItemSelected reads back. The groups are 6 for track info, 1 for ringtone, 2 for
     * notification sound, 3 for alarm sound and 4 for share. Track info needs an item at the
     * position; ringtone also needs a phone.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhone()) {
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
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio619541_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * 50 is the request code used by requestWriteSettingsPermission, and resultCode is not read.
     * If the permission is now granted and a request is pending, the chain continues to the
     * storage permission; otherwise the pending pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                pendingType = -1;
                pendingItemId = -1;
            } else if (pendingType != -1 && pendingItemId != -1) {
                requestStoragePermission(pendingType, pendingItemId);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the activity's playlist to the service and starts it at the playlist's current
     * index, or 0 without a playlist. Pause and stop send the matching action. Shuffle toggles
     * between the two orders, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
     * with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        int currentTrack;
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                if (playlist != null) {
                    currentTrack = playlist.getCurrentIndex();
                } else {
                    currentTrack = 0;
                }
                intent.putExtra("com.mivorio.dev127586.app1066667.extra.TRACK_INDEX", currentTrack);
                intent.putExtra("com.mivorio.dev127586.app1066667.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio619541");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is not playing this playlist, previous and next only move the
            // playlist cursor and redraw the list; nothing starts playing.
            if (isCurrentPlaylistActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any order other than SEQUENTIAL counts as shuffled, so this tap turns shuffle off.
            if (resolvePlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = resolveRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set in onCreateTrackContextMenu; -1 means the item
        // did not come from that menu.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            // Group 6 is the track info entry; the other groups are actions on the track.
            if (groupId != 6) {
                switch (groupId) {
                    // Groups 1 to 3 act only if that sound type is enabled. Without write-settings
                    // permission, the request goes through requestWriteSettingsPermission first,
                    // and onActivityResult resumes it at the storage step.
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(1, position);
                            } else {
                                requestWriteSettingsPermission(1, position);
                            }
                        }
                        break;
                    case 2:
                        if (notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(2, position);
                            } else {
                                requestWriteSettingsPermission(2, position);
                            }
                        }
                        break;
                    case 3:
                        if (alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(3, position);
                            } else {
                                requestWriteSettingsPermission(3, position);
                            }
                        }
                        break;
                    case 4:
                        // Shares the describeItem text as plain text, falling back to the app-name
                        // listening_to string when it is empty. Errors are toasted and nothing is
                        // started.
                        if (shareEnabled) {
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    String itemDescription = describeItem(audioItem);
                                    if (itemDescription.length() == 0) {
                                        itemDescription = getString(R.string.listening_to, AppNameHelper.getName(this, appNameId));
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, itemDescription);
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
                    // Group ids 11 to 19 are download and cache actions. They are handled here
                    // even though onCreateTrackContextMenu adds only groups 1 to 4 and 6.
                    case 11:
                        // Downloads and then plays. A play intent for AudioService carries the
                        // position, playlist id, manager action prefix, title and a PendingIntent
                        // that loads "Audio619541_playlist.json". A bound cache service gets the
                        // play PendingIntent directly; otherwise it is started with a DOWNLOAD
                        // intent that carries it as AUTOPLAY_INTENT. Live streams and items that
                        // are not downloadable are skipped without a message.
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                int playRequestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String trackTitle = track.title;
                                Intent playIntent = new Intent("com.mivorio.dev127586.app1066667.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev127586.app1066667.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev127586.app1066667.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev127586.app1066667.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev127586.app1066667.extra.PLAYLIST_MANAGER_PREFIX", Audio619541_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev127586.app1066667.extra.TITLE", trackTitle);
                                }
                                Intent loadIntent = Audio619541_PlaylistManager.createLoadIntent(this, "Audio619541_playlist.json");
                                // Each PendingIntent gets its own code from RequestCodes.next, so
                                // the load and play PendingIntents stay separate instead of
                                // matching each other.
                                playIntent.putExtra("com.mivorio.dev127586.app1066667.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent playPending = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                                if (playPending != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(track.uri, false, true, playPending);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev127586.app1066667.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev127586.app1066667.extra.FROM_URI", track.uri);
                                        downloadIntent.putExtra("com.mivorio.dev127586.app1066667.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev127586.app1066667.extra.AUTOPLAY_INTENT", playPending);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Audio", "Play", "Audio619541");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case 12:
                        // Download without playback, through the bound service or else through a
                        // DOWNLOAD intent with AUTOPLAY false.
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    Intent downloadIntent = new Intent("com.mivorio.dev127586.app1066667.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev127586.app1066667.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.mivorio.dev127586.app1066667.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                } else {
                                    audioCacheService.downloadFile(track.uri);
                                }
                            }
                        }
                        break;
                    case 13:
                        // Cancelling needs the bound cache service; without it nothing happens.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                audioCacheService.cancelDownload(track.uri);
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        playTrack(position);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Audio", "Play", "Audio619541");
                        break;
                    case 16:
                        // Pause (16) and stop (17) act only when the position is the service's
                        // current track in this playlist; other rows are left alone.
                        if (!(audioService == null || playlist == null)) {
                            boolean isCurrentTrack = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                isCurrentTrack = true;
                            }
                            if (isCurrentTrack) {
                                audioService.playerType = 0;
                                audioService.setResumeEnabled(false);
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                        break;
                    case 17:
                        if (!(audioService == null || playlist == null)) {
                            boolean isCurrentTrack = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                isCurrentTrack = true;
                            }
                            if (isCurrentTrack) {
                                audioService.playerType = 0;
                                audioService.setResumeEnabled(false);
                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                        break;
                    case 18:
                        boolean updateListItem = false;
                        // Restarts from 0. The current track is sought to the start and its stored
                        // progress reset, while for another row only the cache's stored progress
                        // is reset. The list redraws only if something was reset.
                        if (!(audioService == null || playlist == null)) {
                            boolean isCurrentTrack = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                isCurrentTrack = true;
                            }
                            if (isCurrentTrack) {
                                audioService.playerType = 0;
                                audioService.setResumeEnabled(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.updateProgress(playlist.getUri(position), 0);
                                }
                                updateListItem = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(position), 0);
                                updateListItem = true;
                            }
                        }
                        if (updateListItem) {
                            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    case 19:
                        // Deletes the cached copy through the bound service, or by starting the
                        // service with a DELETE intent.
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                if (audioCacheService == null) {
                                    Intent deleteIntent = new Intent("com.mivorio.dev127586.app1066667.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.mivorio.dev127586.app1066667.extra.FROM_URI", track.uri);
                                    startService(deleteIntent);
                                } else {
                                    audioCacheService.deleteCached(track.uri);
                                }
                            }
                        }
                        break;
                    default:
                        // Groups not listed go to the superclass.
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // Group 6 stores the track and shows progress dialog 3. That dialog's
                // onPrepareDialog starts the lookup that ends in dialog 2.
                AudioItem track = playlist.getItem(position);
                if (track != null) {
                    trackInfoItem = track;
                    showDialog(3);
                }
            }
            // Returns true for each handled group, even when its feature flag blocked the action.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Wires the views first, then reads the restored state and the intent's AutoPlayTrack, and
     * only then builds or requests the playlist. refreshList and the manager's broadcasts rely on
     * those fields being set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean gettingTrackInfo;
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio619541_activity_title);
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id the inflated controls have in their own layout.
            // onToolbarSwatchReady looks them up by R.id.music_controls.
            musicControls.setInflatedId(View.NO_ID);
            // If inflating the stub returns null, the stub area is hidden.
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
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
        ImageButton stopButton = findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        // Rows are fixed-size relative to the list, so adapter changes do not force the
        // RecyclerView itself to be measured again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppNameHelper.getNameResId(this);
        }
        // Restores the track-info dialog fields, the status text and the refresh-menu flags. A
        // saved GettingTrackInfo item means a lookup was running when the state was saved.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The fromNotification extra is read but its value is not kept.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;
        // When the manager is idle, an expandable playlist is loaded from its JSON file with an
        // age limit of 86400000 ms (24 hours), and the answer arrives by broadcast. A playlist
        // that cannot be expanded is built here directly from the four resource arrays.
        if (!Audio619541_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio619541_track_types, R.array.Audio619541_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = 86400000;
                // A shown or pending track-info dialog lowers the age limit to 0.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio619541/playlist_0";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio619541_track_files, R.array.Audio619541_track_titles, R.array.Audio619541_track_descriptions, R.array.Audio619541_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.playbackOrder = resolvePlaybackOrder();
                resourceBuilder.repeatMode = resolveRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is busy, its broadcast delivers the playlist. After a restore the
            // expandable flags come from the bundle, so they are computed only on a fresh start.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio619541_track_types, R.array.Audio619541_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio619541_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 tints from the toolbar theme until onToolbarSwatchReady supplies a colour.
        applyThemeColors(-1);
    }


    /**
     * Dialog 2 is the track-info box. Its inflated view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll position; closing it
     * clears showingTrackInfo. Dialog 3 is an indeterminate progress box. Cancelling it during a
     * lookup cancels the task and removes the dialog, so the next showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio619541.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio619541.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            Audio619541.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is forced onto the toolbar when showShareAction is set and removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when needRefreshAction is set. An expansion requested
        // before the menu existed is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running track-info lookup and drops the references to the looked-up item and the
     * service.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The shuffle entries set handled to false, so the superclass also sees them after the mode is
     * set. The repeat entries do the same only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    break;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Refresh saves the scroll state first, then expands the playlist again; the
                // answer comes back as PLAYLIST_EXPANDED.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio619541");
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                } else {
                    handled = false;
                    break;
                }
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                } else {
                    handled = false;
                    break;
                }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                } else {
                    handled = false;
                    break;
                }
            // Share prefers the service's now-playing text while the service is active, plus the
            // item's uri when shouldShareUri allows it. Otherwise it uses describeItem on the
            // playlist's current item. An empty result falls back to the app name.
            case R.id.share:
                String shareText = "";
                if (!(audioService == null || !audioService.isActive())) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShareUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                } else if (!(playlist == null || playlist.getCurrentIndex() == -1)) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppNameHelper.getName(this, appNameId));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves scroll position, player state and current index each time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, each section (artist, album, year, shoutcast, description) is hidden with its
     * heading and divider when its text is null or empty, and shown with the text otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View parent;
        TextView titleText;
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                parent = trackInfoView.findViewById(R.id.artist_heading);
                View child = trackInfoView.findViewById(R.id.artist_line);
                titleText = trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (parent != null) {
                        parent.setVisibility(View.GONE);
                    }
                    if (child != null) {
                        child.setVisibility(View.GONE);
                    }
                    if (titleText != null) {
                        titleText.setVisibility(View.GONE);
                    }
                } else {
                    if (parent != null) {
                        parent.setVisibility(View.VISIBLE);
                    }
                    if (child != null) {
                        child.setVisibility(View.VISIBLE);
                    }
                    if (titleText != null) {
                        titleText.setText(this.trackInfoArtist);
                        titleText.setVisibility(View.VISIBLE);
                    }
                }
                parent = trackInfoView.findViewById(R.id.album_heading);
                child = trackInfoView.findViewById(R.id.album_line);
                titleText = trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (parent != null) {
                        parent.setVisibility(View.GONE);
                    }
                    if (child != null) {
                        child.setVisibility(View.GONE);
                    }
                    if (titleText != null) {
                        titleText.setVisibility(View.GONE);
                    }
                } else {
                    if (parent != null) {
                        parent.setVisibility(View.VISIBLE);
                    }
                    if (child != null) {
                        child.setVisibility(View.VISIBLE);
                    }
                    if (titleText != null) {
                        titleText.setText(this.trackInfoAlbum);
                        titleText.setVisibility(View.VISIBLE);
                    }
                }
                parent = trackInfoView.findViewById(R.id.year_heading);
                child = trackInfoView.findViewById(R.id.year_line);
                titleText = trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (parent != null) {
                        parent.setVisibility(View.GONE);
                    }
                    if (child != null) {
                        child.setVisibility(View.GONE);
                    }
                    if (titleText != null) {
                        titleText.setVisibility(View.GONE);
                    }
                } else {
                    if (parent != null) {
                        parent.setVisibility(View.VISIBLE);
                    }
                    if (child != null) {
                        child.setVisibility(View.VISIBLE);
                    }
                    if (titleText != null) {
                        titleText.setText(this.trackInfoYear);
                        titleText.setVisibility(View.VISIBLE);
                    }
                }
                parent = trackInfoView.findViewById(R.id.shoutcast_heading);
                child = trackInfoView.findViewById(R.id.shoutcast_line);
                titleText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (parent != null) {
                        parent.setVisibility(View.GONE);
                    }
                    if (child != null) {
                        child.setVisibility(View.GONE);
                    }
                    if (titleText != null) {
                        titleText.setVisibility(View.GONE);
                    }
                } else {
                    if (parent != null) {
                        parent.setVisibility(View.VISIBLE);
                    }
                    if (child != null) {
                        child.setVisibility(View.VISIBLE);
                    }
                    if (titleText != null) {
                        titleText.setText(this.trackInfoShoutcast);
                        titleText.setVisibility(View.VISIBLE);
                    }
                }
                parent = trackInfoView.findViewById(R.id.description_heading);
                child = trackInfoView.findViewById(R.id.description_line);
                titleText = trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (parent != null) {
                        parent.setVisibility(View.GONE);
                    }
                    if (child != null) {
                        child.setVisibility(View.GONE);
                    }
                    if (titleText != null) {
                        titleText.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (parent != null) {
                    parent.setVisibility(View.VISIBLE);
                }
                if (child != null) {
                    child.setVisibility(View.VISIBLE);
                }
                if (titleText == null) {
                    return;
                }
                titleText.setText(this.trackInfoDescription);
                titleText.setVisibility(View.VISIBLE);
                // The saved scroll offset is reapplied after layout through post, and only when
                // the description section is shown.
                final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, Audio619541.this.trackInfoScrollY);
                        }
                    });
                    return;
                }
                return;
            }
            return;
        }
        // For dialog 3 the lookup depends on the kind of track. Live streams go to
        // ShoutcastInfoTask unless their uri equals lastFailedUrl, assets go to AssetInfoLoader
        // with an opened file descriptor, and anything else goes to StreamInfoLoader by uri. The
        // running task is kept in trackInfoTask so cancelling dialog 3 can stop it.
        if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri equals lastFailedUrl is not fetched again; its info is
                    // shown without metadata.
                    if (differsFromLastFailedUrl(item.uri)) {
                        trackInfoItem = item;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio619541_ShoutcastCallback(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, ListenerStats.empty());
                    return;
                }
                trackInfoItem = item;
                Audio619541_TrackInfoCallback infoCallback = new Audio619541_TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoLoader task = new AssetInfoLoader(infoCallback);
                    trackInfoTask = task;
                    try {
                        String assetPath = item.uri;
                        // After a restart the dialog is restored before the playlist loads again,
                        // so the manager's playlist gives the folder until then.
                        Playlist source = this.playlist != null ? this.playlist : Audio619541_PlaylistManager.getCurrentPlaylist();
                        // Asset paths sit inside the playlist folder: folder "music" with uri
                        // "a.mp3" gives "music/a.mp3". A null or empty folder leaves the uri as
                        // the path.
                        String folder = source != null ? source.folder : null;
                        if (!(folder == null || "".equals(folder))) {
                            assetPath = folder + "/" + assetPath;
                        }
                        task.execute(getAssets().openFd(assetPath));
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio619541_TrackInfoWithoutTags(this, item));
                        }
                    }
                    return;
                }
                StreamInfoLoader task = new StreamInfoLoader(infoCallback);
                trackInfoTask = task;
                task.execute(item.uri);
                return;
            }
            // With no item to look up, the failure runnable is posted.
            if (this.handler != null) {
                this.handler.post(new Audio619541_TrackInfoFailure(this));
            }
        }
    }

    /**
     * Checks the radio entries that match the resolved modes. Any order other than SEQUENTIAL
     * checks the shuffle-on entry, and any repeat mode other than ONE_TRACK and ALL_TRACKS checks
     * the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.PlaybackOrder playbackOrder;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                if (resolvePlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
                } else {
                    playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
                }
                int shuffleItemId = R.id.shuffle_mode_off;
                if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
                    shuffleItemId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleItem = subMenu.findItem(shuffleItemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from requestStoragePermission and select ringtone,
     * notification and alarm; any other code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The pending pair is cleared afterwards whatever the outcome, so a later request
                // starts from -1.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingItemId = -1;
    }

    /**
     * For an expandable playlist, a restart re-expands when the manager reports EXPANDED and
     * reloads a file up to one day old when it reports SAVED. Other statuses leave the current
     * playlist in place.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus playlistStatus = Audio619541_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * retainingInstance is set here and cleared in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise no
        // offset is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * BIND_AUTO_CREATE creates each service if it is not running yet.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while the first connection is still pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev127586.app1066667.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev127586.app1066667.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev127586.app1066667.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so each start registers it once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app1066667.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev127586.app1066667.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev127586.app1066667.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev127586.app1066667.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev127586.app1066667.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app1066667.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev127586.app1066667.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev127586.app1066667.Audio619541.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev127586.app1066667.Audio619541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev127586.app1066667.Audio619541.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev127586.app1066667.Audio619541.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev127586.app1066667.Audio619541.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        // Shows the no-track state until the service connects and onServiceConnected refreshes the
        // controls.
        updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist, cancels the cache sync task, unbinds both services and
     * unregisters the receivers. It also drops cached view references so the next start looks them
     * up again, and collapses the refresh spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only while the manager is neither saving nor expanding.
        if (playlistExpandable && !Audio619541_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested is included because a bind may still be waiting for its connection; both
        // flags are reset so onStart binds anew.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The next connection starts the blink again if the track is still paused.
        resetBlink();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        // Clearing trackTitleView also makes updateNowPlayingUi take the title from the service
        // after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * A background of -1 means no swatch. The colour is applied to the music controls container,
     * found by its own id, and then the text colour retints the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev127586.app1066667.Audio619541.PlaylistManager.action.LOAD", null, this, Audio619541_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev127586.app1066667.PlaylistManager.extra.FILENAME", "Audio619541_playlist.json");
        intent.putExtra("com.mivorio.dev127586.app1066667.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The manager takes the playlist through the static setCurrentPlaylist before the SAVE action
     * starts.
     */
    private void savePlaylistState() {
        Intent savePlaylistIntent = new Intent("com.mivorio.dev127586.app1066667.Audio619541.PlaylistManager.action.SAVE", null, this, Audio619541_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.mivorio.dev127586.app1066667.PlaylistManager.extra.FILENAME", "Audio619541_playlist.json");
        Audio619541_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Stops the blink and forces the elapsed time visible, so it is not left hidden in the middle
     * of a blink. Until the view has been looked up, nothing is done.
     */
    private void resetBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is stored even when the view is missing, so it is saved in the instance state and
     * set again in onCreate.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * The view is looked up lazily, and the first successful lookup also lets the blink runnable
     * start toggling it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service plays this activity's playlist. STATE_CHANGED
     * updates the buttons, progress and blink, then redraws the list. POSITION_CHANGED moves the
     * bar, NOW_PLAYING_TEXT_CHANGED sets the title and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistActive()) {
                if ("com.mivorio.dev127586.app1066667.broadcast.STATE_CHANGED".equals(action)) {
                    String serviceState = intent.getStringExtra("com.mivorio.dev127586.app1066667.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev127586.app1066667.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a null or unknown state name.
                    switch (AudioService.PlaybackState.valueOf(serviceState)) {
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            resetBlink();
                            // Stopped clears the title to an empty string unless it already shows
                            // no_track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                                break;
                            }
                            break;
                        // Playing runs a full refresh, which also restarts the one-second progress
                        // loop.
                        case Playing:
                            updateNowPlayingUi();
                            updatePlayPauseButtons(true);
                            resetBlink();
                            break;
                        // Paused starts the blink, and the buttons switch back to play.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null) {
                                blinkHelper.start();
                                break;
                            }
                            break;
                        // Preparing shows the service's title and the pause button at once, with
                        // progress reset to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            resetBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev127586.app1066667.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra reads as 0.
                        int position = intent.getIntExtra("com.mivorio.dev127586.app1066667.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev127586.app1066667.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nextText = intent.getStringExtra("com.mivorio.dev127586.app1066667.extra.NOW_PLAYING_TEXT");
                    if (nextText == null || nextText.length() == 0) {
                        nextText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nextText = "";
                    }
                    setTrackTitle(nextText);
                } else if (!"com.mivorio.dev127586.app1066667.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev127586.app1066667.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev127586.app1066667.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone-set and error actions; onReceive takes no action for
     * either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev127586.app1066667.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.mivorio.dev127586.app1066667.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED both take the manager's playlist, apply the resolved
     * shuffle and repeat modes, sync it with the service and redraw. PLAYLIST_NOT_LOADED starts an
     * expansion. An ERROR with ERROR_EXPANDING status collapses the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.mivorio.dev127586.app1066667.Audio619541.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // && binds tighter than ||, so the service is not updated when it is missing or
                // already holds a playlist other than the old one here. This is decided before
                // playlist is replaced.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.PlaybackOrder playbackOrder = resolvePlaybackOrder();
                Playlist newPlaylist = Audio619541_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(resolvePlaybackOrder());
                    updateRepeatIcon(resolveRepeatMode());
                    // Only the loaded branch saves the playlist again; the expand request already
                    // set SAVE_AFTER_EXPANDING.
                    savePlaylistState();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateNowPlayingUi();
                    // A service paused on this playlist starts the blink, as onServiceConnected
                    // does.
                    if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused && blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
                return;
            }
            // If no saved playlist could be loaded, the playlist is built by expansion instead.
            if ("com.mivorio.dev127586.app1066667.Audio619541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev127586.app1066667.Audio619541.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.PlaybackOrder playbackOrder = resolvePlaybackOrder();
                Playlist newPlaylist = Audio619541_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(resolvePlaybackOrder());
                    updateRepeatIcon(resolveRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The spinner is collapsed whether or not the manager returned a playlist.
                hideRefreshItem();
                return;
            }
            if (!"com.mivorio.dev127586.app1066667.Audio619541.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev127586.app1066667.Audio619541.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev127586.app1066667.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries with the files on disk and with playback, off the
     * main thread; activity must be assigned before execute. A downloaded entry loses its flag if
     * its file is missing, or if shouldVerifyDownloads returns false. A DOWNLOADED state becomes
     * the flag when the file checks pass, or is reset to NONE otherwise. The result tells
     * onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio619541 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = NetworkPrefs.shouldVerifyDownloads();
                boolean autoDownload = NetworkPrefs.isAutoDownloadEnabled();
                // With a service, queued entries are downloaded when auto-download is on. PLAYING
                // or STREAMING marks on other tracks become STOPPED, and the current track gets
                // STREAMING, PLAYING or PAUSED from the service.
                if (activity.audioService != null) {
                    boolean isActivePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Outside the service's playlist, tracks are compared with AudioItem.empty(),
                    // and the isActivePlaylist checks below keep the status updates off this
                    // playlist anyway.
                    AudioItem currentItem = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemsCount = activity.playlist.size();
                    // isCancelled is checked before each track, so cancelling in onStop ends the
                    // loop between items.
                    for (int index = 0; index < itemsCount && !isCancelled(); index++) {
                        AudioItem trackItem = activity.playlist.getItem(index);
                        if (trackItem != null) {
                            String fromUri = trackItem.uri;
                            boolean isCurrentTrack = trackItem.matches(currentItem);
                            if (activity.audioCacheService.hasEntry(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                boolean cachedOk = true;
                                if (cacheItem.downloaded) {
                                    // For example, an entry flagged downloaded with file name
                                    // "x.mp3" whose cached path does not exist is unflagged, and
                                    // changed becomes true.
                                    if (!cacheEnabled || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                        cachedOk = false;
                                    }
                                    if (!cachedOk) {
                                        activity.audioCacheService.setEntryFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!cacheEnabled || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                        cachedOk = false;
                                    }
                                    if (cachedOk) {
                                        activity.audioCacheService.setEntryFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state read here is the one fetched before any update above,
                                // so a just-reset entry is judged by its earlier state.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(trackItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isActivePlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.updateStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isActivePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.updateStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.updateStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.updateStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; a verified downloaded entry is
                    // skipped and leaves changed as it was.
                    int itemsCount = activity.playlist.size();
                    for (int index = 0; index < itemsCount && !isCancelled(); index++) {
                        AudioItem trackItem = activity.playlist.getItem(index);
                        if (trackItem != null) {
                            String fromUri = trackItem.uri;
                            if (activity.audioCacheService.hasEntry(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                boolean cachedOk = true;
                                if (cacheItem.downloaded) {
                                    if (!cacheEnabled || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                        cachedOk = false;
                                    }
                                    if (cachedOk) {
                                        continue;
                                    }
                                    activity.audioCacheService.setEntryFlag(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (!cacheEnabled || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                        cachedOk = false;
                                    }
                                    if (cachedOk) {
                                        activity.audioCacheService.setEntryFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only after a run that was not cancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
