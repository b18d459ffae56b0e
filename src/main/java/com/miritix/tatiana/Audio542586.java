package com.miritix.tatiana;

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

/**
 * Serves as the click listener for every transport button and as the adapter's track-click and
 * track-menu callback, so onClick, onTrackClick and onCreateTrackMenu all work on the same
 * playlist and service fields below.
 */
public class Audio542586
        extends AndromoActivity
        implements AudioListAdapter.OnTrackClickListener, 
                   AudioListAdapter.OnTrackMenuListener, View.OnClickListener    {

    /**
     * Static, so every instance shares it; in the shown code only isParentReachable consults it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    private static boolean enabled = true;

    /**
     * Its adapter is the AudioListAdapter that refreshList installs. Many paths call
     * notifyDataSetChanged on it after a playlist index, cache status or playback state changes,
     * so the rows redraw.
     */
    protected RecyclerView recyclerView;

    /**
     * In-process broadcaster with which the three receivers below are registered in onStart and
     * unregistered in onStop.
     */
    private LocalBroadcastManager localBroadcaster;
    /**
     * Each receiver field doubles as a registration flag. Non-null means it is registered, which
     * is why onStart only registers when the field is null and onStop nulls it after
     * unregistering.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Looked up again on every updateControls call and nulled in onStop. Its max is set to the
     * service's track duration and its progress to the current position, in whatever units
     * getDuration and getCurrentPosition return.
     */
    private SeekBar seekBar;
    /**
     * Set by cacheConnection once the cache service is bound and nulled in onStop. Code that needs
     * it falls back to starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService audioCache;
    /**
     * Holds the boolean that bindService returned, so it stays false when the bind could not be
     * made, and onStop then skips unbindService.
     */
    private boolean cacheBound = false;
    private ImageButton playButton, pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * with the instance state and compared with the no_track string to decide whether a
     * now-playing update may overwrite the title.
     */
    private String statusText;
    private int toolbarColor;

    /**
     * Refresh action of the options menu. It is null before the menu is created or when
     * needRefresh removed the item; startRefresh then records the request in progressOnReady
     * instead.
     */
    private MenuItem refreshItem;
    /**
     * Set when a non-configuration instance is retained, and cleared again in onPause.
     */
    private boolean retaining;
    /**
     * Playlist shown in the list. The manager's loaded or expanded playlist replaces it, and so
     * does the service's own playlist when onServiceConnected finds that one matches.
     */
    Playlist currentPlaylist;

    protected LinearLayoutManager layoutManager;

    /**
     * True when the refresh menu item should be kept. It follows playlistExpandable when the
     * playlist is first set up and survives recreation through the saved instance state.
     */
    private boolean needRefresh;
    /**
     * Whether the track resources describe a playlist that Audio542586_PlaylistManager must load
     * or expand, rather than one built directly. It gates playlist saving in onStop and re-syncing
     * in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set when a refresh spinner was requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner when it finds this set, and stopRefresh clears it.
     */
    private boolean progressOnReady;
    /**
     * Request to play track 0 once both a playlist and the service are available; refreshList and
     * onServiceConnected consume it.
     */
    private boolean autoPlayFirst;

    /**
     * Background pass that starts after the cache service connects and is cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheInterface cacheInterface;

    /**
     * Scroll offset of the track info dialog. onSaveInstanceState captures it and onPrepareDialog
     * applies it again, so a recreated dialog opens where it was left.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog. The asset, remote or live-stream loaders fill them,
     * they are saved and restored across recreation, and only onPrepareDialog reads them; a null
     * or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog is up. When it is non-null after
     * recreation, onCreate treats the recreation as an orientation change.
     */
    AudioItem pendingTrackItem;
    /**
     * True while the track info dialog is open. Its OK button and cancel listener clear it, so a
     * closed dialog is not restored.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Info loader task currently running, if any. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and each completion path clears it.
     */
    MetadataLoader metadataLoader;
    /**
     * URI of the last live stream whose metadata fetch returned no stats; isNewHtml uses it to
     * skip fetching that stream again. It is volatile, so a write made on another thread is
     * visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * String resource id of the app name, used in share texts when nothing better is known; it
     * stays -1 until onCreate resolves it.
     */
    int fallbackTitle = -1;

    /**
     * Pending sound action (one of the SET_*_PERMISSION_REQUEST_CODE values) and the track index
     * it applies to. Both are kept across the write-settings screen and the permission dialog; -1
     * means nothing is pending, and each path that finishes or abandons the request resets both.
     */
    private int requestCode = -1, pendingIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * A single toast is reused, so each new message replaces the text instead of queuing another
     * toast.
     */
    private Toast toast = null;
    /**
     * Tints for active and inactive controls; these starting values hold until applyToolbarColors
     * recomputes them from the theme or the toolbar swatch.
     */
    private int colorOn = 0xDFFFFFFF;
    private int colorOff = 0xDFFFFFFF;
    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop. serviceBinding
     * marks a bindService call whose connection has not arrived yet, so onStart does not bind
     * twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context menu entries; onContextItemSelected checks them again before it
     * acts.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    /**
     * onCreateOptionsMenu uses it to show the share action in the toolbar or remove it from the
     * menu.
     */
    private boolean showShareAction = true;

    /**
     * Visibility that the next blink tick applies to the current-time label; it flips after each
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Makes the current-time label blink while playback is paused: each tick shows or hides the
     * label and flips blinkVisible. It starts on Paused, and stopBlink stops it and makes the
     * label visible again.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created when the activity is constructed, so runnables posted to it run on the main thread.
     * It is used to swap the track info dialogs after loader callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service once a second for the playback position and mirrors it on the seek bar and
     * the current-time label. It only reschedules itself while the service is playing, so a pause
     * or stop ends the loop until updateControls posts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();

                // A position of -1 means the service has none; the label then shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Posting through the seek bar runs the next poll on the UI thread.
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra of the launching intent, or -1 when that extra is
     * absent. It is played once and then reset, so a later refresh does not play it again.
     */
    private int autoPlayTrack = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio542586_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Class names of the parent activities, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Routes clicks from the transport bar by view id. Each branch that talks to the service does
     * nothing while audioService is still null.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            // Play first hands the activity's playlist to the service and resets the start
            // position. It then sends the play action with the playlist's current index, or with 0
            // when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.miritix.tatiana.extra.TRACK_INDEX", ((currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0));
                intent.putExtra("com.miritix.tatiana.extra.PLAYER_TYPE", 0);
                startService(intent);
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
            // When the service plays this playlist, it handles previous and next itself. Otherwise
            // only the local selection moves, and the list redraws so the highlighted row follows.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (currentPlaylist != null) {
                currentPlaylist.moveToPrevious();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (currentPlaylist != null) {
                currentPlaylist.moveToNext(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes and announces the new one in a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per click.
            switch (repeatMode) {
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

    /**
     * Builds the share text for a track: the title, then whichever of album, artist and year are
     * present, in parentheses, then the link. For title Song, no album, artist Band and year 1999
     * it gives Song (Band, 1999). An untitled item falls back to its URI.
     */
    private String describeItem(AudioItem audioItem) {
        String description = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parentheses are added only when at least one of album, artist or year is
                // present, and the parts are joined with commas in that fixed order.
                if (hasAlbum || hasArtist || hasYear) {
                    String info = title + " (";

                    if (hasAlbum) {
                        info += album;

                        if (hasArtist) {
                            info += ", " + artist;

                            if (hasYear) {
                                info += ", " + year;
                            }
                        } else if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasArtist) {
                        info += artist;

                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasYear) {
                        info += year;
                    }

                    info += ")";
                    title = info;
                }

                // Items that have a link get their URI appended after a space.
                if (audioItem.hasLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    description = title + audioItem.uri;
                } else {
                    description = title;
                }
            } else {
                String uri = audioItem.uri;

                if (uri != null && uri.length() > 0) {
                    description = uri;
                }
            }
        }

        // The description is always wrapped in the listening_to format, even when it is empty
        // because the item was null or had neither a title nor a URI.
        return getString(R.string.listening_to, description);
    }

    /**
     * Saves the list's scroll position and the playlist state each time the activity leaves the
     * foreground, so refreshList can scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retaining = false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state; onPause clears the mark
        // again.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and the list and restores saved state. It then decides how the playlist
     * is obtained: wait for a load or expand already under way, start a load through the manager,
     * or build the playlist at once from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcaster = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio542586_activity_title);

        // The transport bar is inflated from a stub. With NO_ID as the inflated id, the inflated
        // root keeps the id from its own layout; the stub is hidden if nothing was inflated.
        ViewStub musicControls = findViewById(R.id.music_controls);

        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controls = musicControls.inflate();

            if (controls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons switches
        // their visibility on every state change.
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

        ImageButton prevButton = findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleModeButton = findViewById(R.id.indicator_shuffle);

        if (shuffleModeButton != null) {
            shuffleModeButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; a value kept from an earlier call is not looked up again.
        if (fallbackTitle == -1) {
            fallbackTitle = AppInfo.getAppNameResId(this);
        }

        boolean hasOrientationChanged = false;

        // A dialog that was showing, or a track info fetch in progress, marks the recreation as a
        // configuration change. That later forces the saved playlist to load with a max age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hasOrientationChanged = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null) {
                hasOrientationChanged = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // The restored title goes back on screen at once, before the service has reconnected.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // An index of -1 means no track is to be played automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayFirst = false;

        // When the manager is already loading or expanding, no new request starts; the result
        // arrives through PlaylistManagerReceiver. On a fresh start the expandable flag is still
        // computed, and an expansion in progress shows the refresh spinner.
        if (Audio542586_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio542586_track_types, R.array.Audio542586_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio542586_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio542586_track_types, R.array.Audio542586_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // The default max age is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day; after a
                // recreation 0 is passed instead.
                long playlistExpiryTime = 1000L * 60L * 60L * 24L; // 24 hours
                loadPlaylist((showingTrackInfo || hasOrientationChanged) ? 0L : playlistExpiryTime);
            } else {
                // A playlist that is not expandable is built synchronously from the four resource
                // arrays under a fixed name. It carries the stored shuffle and repeat modes and
                // this class name, and is shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio542586/playlist_982542_861315_542586";
                expander.loadResources(this,
                        R.array.Audio542586_track_files,
                        R.array.Audio542586_track_titles,
                        R.array.Audio542586_track_descriptions,
                        R.array.Audio542586_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                currentPlaylist = expander.build();

                refreshList();
            }
        }

        // While this activity is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContentLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adContentLayout);

        // The current display rotation is recorded when a display is available.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any info loader still running so it does not outlive the activity; its dialogs
        // belong to this instance.
        if (metadataLoader != null) {
            metadataLoader.cancel(true);
            metadataLoader = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService, so a second onStart before onServiceConnected
        // does not bind again. The connection callback then finishes the setup.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // Binding with the START action and player type 0 also creates the service if needed.
            Intent intent = new Intent("com.miritix.tatiana.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.miritix.tatiana.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // The cache service is bound separately. A failed bind leaves cacheBound false, so the
            // next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // The service's state, now-playing text, position, track-change and error broadcasts
            // all go to one receiver. That receiver ignores them unless the service plays this
            // playlist.
            IntentFilter intentFilter = new IntentFilter("com.miritix.tatiana.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.miritix.tatiana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.miritix.tatiana.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.miritix.tatiana.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.miritix.tatiana.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcaster.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Results from SetRingtoneService arrive on their own receiver.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.miritix.tatiana.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.miritix.tatiana.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcaster.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // The playlist manager's load, not-loaded, save, expand and error results decide how
        // currentPlaylist is replaced.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.miritix.tatiana.Audio542586.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.miritix.tatiana.Audio542586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.miritix.tatiana.Audio542586.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.miritix.tatiana.Audio542586.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.miritix.tatiana.Audio542586.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcaster.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // The controls are refreshed even before the service connects; with audioService still
        // null they show the empty no-track state.
        updateControls();
    }

    /**
     * A vibrant value of -1 means no swatch was found. The control bar then keeps its background,
     * and only the text colors are applied again.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrant, int textColor) {
        if (vibrant != -1) {
            toolbarColor = vibrant;

            LinearLayout musicControls = findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    /**
     * Takes the active tint from the given text color, or from the toolbar theme when textColor is
     * -1. The inactive tint is a secondary color of the theme text against the active tint.
     * Transport buttons, title and time labels get the active tint; shuffle and repeat start with
     * the inactive tint until their indicators are updated.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                colorOn = ThemeUtils.toPrimaryColor(ThemeUtils.getTextColor(this, toolbarTheme));
            }
        } else {
            colorOn = textColor;
        }

        // colorOff stays equal to colorOn when no toolbar theme attribute resolves.
        colorOff = colorOn;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            colorOff = ThemeUtils.toSecondaryColor(ThemeUtils.getTextColor(this, toolbarTheme), colorOn);
        }

        ImageView playView = findViewById(R.id.play);

        if (playView != null) {
            playView.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = findViewById(R.id.pause);

        if (pauseView != null) {
            pauseView.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setTextColor(colorOn);
        }

        TextView currentView = findViewById(R.id.time_current);

        if (currentView != null) {
            currentView.setTextColor(colorOn);
        }

        ImageView prevView = findViewById(R.id.prev);

        if (prevView != null) {
            prevView.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = findViewById(R.id.next);

        if (nextView != null) {
            nextView.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {
            shuffleView.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            repeatView.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = findViewById(R.id.time_total);

        if (totalView != null) {
            totalView.setTextColor(colorOn);
        }
    }

    /**
     * Inflates the list menu, then shows or removes the share and refresh items. The refresh item
     * is stored before startRefresh is called, because startRefresh needs it to expand the spinner
     * rather than defer again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // If progressOnReady is set, a refresh began before this menu existed, so the spinner
        // starts now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressOnReady) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored shuffle and
     * repeat modes. Repeat uses the off entry for OFF and for any value other than ONE_TRACK and
     * ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();

            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int currentModeId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem currentModeMenuItem = shuffleModeSubMenu.findItem(currentModeId);

                if (currentModeMenuItem != null) {
                    currentModeMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();

            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int currentModeId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        currentModeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        currentModeId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem currentModeMenuItem = repeatModeSubMenu.findItem(currentModeId);

                if (currentModeMenuItem != null) {
                    currentModeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the mode, stop, share, refresh and go-to-track items; any item left unhandled goes
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String title;
        Intent intent;
        String description;

        switch (item.getItemId()) {
            // Repeat items count as handled only when a playlist is present; otherwise the
            // superclass sees them too.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Shuffle items change the mode without a toast but leave handled false, so the
            // superclass is also called for them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;

            // The share text comes from the service's now-playing text and current link when the
            // service has a track. Failing that it comes from describeItem on the selected track,
            // and finally from the app name.
            case R.id.share:
                description = "";

                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();

                    // The no_track placeholder is not shared; it is skipped like an empty title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasLink()) {
                        if (description.length() > 0) {
                            description += " ";
                        }

                        description += audioItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    description = describeItem(currentPlaylist.getCurrentItem());
                }

                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTitle));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                handled = true;
                break;

            // Refresh saves the scroll position first, then has the manager rebuild the playlist
            // from the resource arrays.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                handled = true;
                break;

            // Only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Finishes a storage-permission request. Codes 1 to 3 map to ringtone, notification and alarm,
     * applied to the index remembered in pendingIndex. A denied or empty result does nothing, and
     * the pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case SET_NOTIFICATION_PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case SET_ALARM_PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        this.requestCode = -1;
        pendingIndex = -1;
    }

    /**
     * Runs on return from the system write-settings screen. The result code is not used; instead
     * the code checks directly whether writing is now allowed, and only then continues the
     * remembered action with the storage-permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SET_WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if ((this.requestCode != -1) && (pendingIndex != -1)) {
                    requestStorageAndSet(this.requestCode, pendingIndex);
                }
            } else {
                this.requestCode = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onTrackClick(int index) {
        // Negative indexes from the adapter are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
    }

    /**
     * The group id of each entry names the action, and the item id carries the track index that
     * onContextItemSelected decodes. An invalid index gets no entries at all.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu contextMenu, int index) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(index)) {
            AudioItem audioItem = currentPlaylist.getItem(index);

            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(EVENT_ID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices that have a phone radio.
            if (canSetRingtone && hasPhoneService()) {
                contextMenu.add(EVENT_ID_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (canSetNotification) {
                contextMenu.add(EVENT_ID_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarm) {
                contextMenu.add(EVENT_ID_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (canShare) {
                contextMenu.add(EVENT_ID_SHARE_TRACK, index, 0, R.string.audio_context_menu_share);
            }

            // The download, play and playback entries are offered under the conditions that
            // onContextItemSelected checks for them. A track the cache holds is not downloaded again.
            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()
                    && (audioCache == null || !audioCache.isCached(audioItem.uri))) {
                contextMenu.add(EVENT_ID_DOWNLOAD_AND_THEN_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(EVENT_ID_QUEUE_DOWNLOAD, index, 0, R.string.audio_context_menu_queue_download);
            }

            // Cancel is offered for queued or downloading tracks, and delete for tracks the cache
            // holds.
            if (audioItem != null && audioCache != null) {
                CacheItem.CacheStatus cacheStatus = audioCache.getItem(audioItem.uri).status;

                if (cacheStatus == CacheItem.CacheStatus.QUEUED || cacheStatus == CacheItem.CacheStatus.DOWNLOADING) {
                    contextMenu.add(EVENT_ID_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                }

                if (audioCache.isCached(audioItem.uri)) {
                    contextMenu.add(EVENT_ID_DELETE_DOWNLOAD, index, 0, R.string.audio_context_menu_delete_download);
                }
            }

            // The label depends on whether anything is playing, but both entries lead to
            // playTrack.
            if (audioService != null && audioService.isPlaying()) {
                contextMenu.add(EVENT_ID_PLAY_IF_PLAYING, index, 0, R.string.audio_context_menu_play_now);
            } else {
                contextMenu.add(EVENT_ID_PLAY, index, 0, R.string.audio_context_menu_play);
            }

            // Pause and stop apply only to the track the service is on, in a playlist that matches
            // this one.
            boolean isCurrentTrack = audioService != null && currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index);

            if (isCurrentTrack) {
                contextMenu.add(EVENT_ID_IF_PLAYING_PAUSE, index, 0, R.string.audio_context_menu_pause);
                contextMenu.add(EVENT_ID_IF_PLAYING_STOP, index, 0, R.string.audio_context_menu_stop);
            }

            // Start over needs either the current track or the cache, whose stored progress it
            // resets.
            if (isCurrentTrack || audioCache != null) {
                contextMenu.add(EVENT_ID_IF_PLAYING_START_OVER, index, 0, R.string.audio_context_menu_start_over);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateTrackMenu; -1 marks items that did not
        // come from that menu.
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            // Track info stores the item and opens the progress dialog; onPrepareDialog then
            // starts the loader that fits the track.
            case EVENT_ID_TRACK_INFO:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);

                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(GET_TRACK_INFO_DIALOG_ID);
                    }
                }

                return true;

            // Each sound action first needs write-settings access, then storage permission, then
            // setAsSound; the index travels along in pendingIndex.
            case EVENT_ID_SET_RINGTONE: {
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(SET_RINGTONE_PERMISSION_REQUEST_CODE, index);
                    } else {
                        requestWriteSettings(SET_RINGTONE_PERMISSION_REQUEST_CODE, index);
                    }
                }

                return true;
            }

            case EVENT_ID_SET_NOTIFICATION_SOUND: {
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(SET_NOTIFICATION_PERMISSION_REQUEST_CODE, index);
                    } else {
                        requestWriteSettings(SET_NOTIFICATION_PERMISSION_REQUEST_CODE, index);
                    }
                }

                return true;
            }

            case EVENT_ID_SET_ALARM_SOUND: {
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(SET_ALARM_PERMISSION_REQUEST_CODE, index);
                    } else {
                        requestWriteSettings(SET_ALARM_PERMISSION_REQUEST_CODE, index);
                    }
                }

                return true;
            }

            case EVENT_ID_SHARE_TRACK: {
                if (canShare) {
                    Intent intent = null;

                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(index);

                        if (audioItem != null) {
                            String message = describeItem(audioItem);

                            // Falls back to the app name when the built text is empty.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTitle));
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

                return true;
            }

            // Download-and-play builds a play intent for this track and playlist and wraps it in a
            // pending intent. That pending intent is handed to the cache service as the autoplay
            // intent of the download.
            case EVENT_ID_DOWNLOAD_AND_THEN_PLAY:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);

                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Each pending intent gets its own request code from IdGenerator, so it is
                        // kept apart from other pending intents built from an equal intent.
                        int pendingIntentRequestCode = IdGenerator.nextId();

                        Intent playTrackIntent = new Intent("com.miritix.tatiana.audio.action.PLAY", null, this, AudioService.class);
                        playTrackIntent.putExtra("com.miritix.tatiana.extra.TRACK_INDEX", index);
                        playTrackIntent.putExtra("com.miritix.tatiana.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playTrackIntent.putExtra("com.miritix.tatiana.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playTrackIntent.putExtra("com.miritix.tatiana.extra.PLAYLIST_MANAGER_PREFIX", Audio542586_PlaylistManager.getActionPrefix());

                        if (audioItem.title != null && !audioItem.title.isEmpty()) {
                            playTrackIntent.putExtra("com.miritix.tatiana.extra.TITLE", audioItem.title);
                        }

                        // The manager's load intent for the saved playlist file is wrapped in a
                        // pending intent of its own and travels inside the play intent.
                        Intent loadPlaylistIntent = Audio542586_PlaylistManager.createLoadIntent(this, "Audio542586_playlist.json");

                        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(
                                this,
                                IdGenerator.nextId(),
                                loadPlaylistIntent,
                                0);

                        playTrackIntent.putExtra("com.miritix.tatiana.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, pendingIntentRequestCode, playTrackIntent, 0);

                        if (autoPlayIntent != null) {
                            // When the cache service is bound, the download starts with a direct
                            // call; otherwise the same request goes out as a DOWNLOAD intent.
                            if (audioCache != null) {
                                audioCache.startDownload(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent intent = new Intent("com.miritix.tatiana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.miritix.tatiana.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.miritix.tatiana.extra.AUTOPLAY", true);
                                intent.putExtra("com.miritix.tatiana.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }

                            // Breaking out of the switch leads to the final return true.
                            break;
                        }

                        // Without a pending intent no autoplay can be set up, so the user is told
                        // and nothing is downloaded.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }

                return true;

            // Queue download asks for a plain download without autoplay, either directly or
            // through a DOWNLOAD intent.
            case EVENT_ID_QUEUE_DOWNLOAD:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);

                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCache != null) {
                            audioCache.download(audioItem.uri);
                            return true;
                        }

                        Intent intent = new Intent("com.miritix.tatiana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.miritix.tatiana.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.miritix.tatiana.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }

                return true;

            case EVENT_ID_CANCEL_DOWNLOAD:
                if (currentPlaylist != null && audioCache != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);

                    if (audioItem != null) {
                        audioCache.cancelDownload(audioItem.uri);
                        return true;
                    }
                }

                return true;

            case EVENT_ID_PLAY_IF_PLAYING:
            case EVENT_ID_PLAY: {
                playTrack(index);
                break;
            }

            // Pause and stop first clear the start position and auto-resume, then send the action,
            // but only when the service is on this exact track.
            case EVENT_ID_IF_PLAYING_PAUSE:
                if (audioService != null && currentPlaylist != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();

                    boolean currentlyPlayingThisPlaylistAndTrack = currentPlaylist.matches(audioServicePlaylist) && currentPlaylist.isCurrentIndex(index);

                    if (currentlyPlayingThisPlaylistAndTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }

                return true;

            case EVENT_ID_IF_PLAYING_STOP:
                if (audioService != null && currentPlaylist != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();

                    boolean currentlyPlayingThisPlaylistAndTrack = currentPlaylist.matches(audioServicePlaylist) && currentPlaylist.isCurrentIndex(index);

                    if (currentlyPlayingThisPlaylistAndTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }

                return true;

            // Start over on the current track seeks to 0 and resets the stored progress; on
            // another track it only resets the stored progress. The list redraws in either case
            // that did something.
            case EVENT_ID_IF_PLAYING_START_OVER:
                if (audioService != null && currentPlaylist != null) {
                    boolean handled = false;
                    Playlist audioServicePlaylist = audioService.getPlaylist();

                    boolean currentlyPlayingThisPlaylistAndTrack = currentPlaylist.matches(audioServicePlaylist) && currentPlaylist.isCurrentIndex(index);

                    if (currentlyPlayingThisPlaylistAndTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCache != null) {
                            audioCache.setItemProgress(currentPlaylist.getItemUri(index), 0);
                        }

                        handled = true;
                    } else if (audioCache != null) {
                        audioCache.setItemProgress(currentPlaylist.getItemUri(index), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;

            // Delete goes straight to the bound cache service, or through a DELETE intent when the
            // service is not bound.
            case EVENT_ID_DELETE_DOWNLOAD:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);

                    if (audioItem != null) {
                        if (audioCache != null) {
                            audioCache.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.miritix.tatiana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.miritix.tatiana.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }

                return true;

            default:
                return super.onContextItemSelected(item);
        } // switch (groupId)

        return true;
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast(String text) {
        if (text == null || text.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast == null) {
            return;
        }

        toast.setText(text);
        toast.show();
    }

    /**
     * Starts the manager's EXPAND service. First an empty playlist with the fixed name, the stored
     * modes and this class name goes over through setCurrentPlaylist. Then the intent passes the
     * four resource array ids and asks for the result to be saved to the playlist file. A
     * PLAYLIST_EXPANDED or ERROR broadcast later stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.miritix.tatiana.Audio542586.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio542586_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio542586/playlist_982542_861315_542586";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio542586_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.miritix.tatiana.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542586_track_files);
        intent.putExtra("com.miritix.tatiana.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542586_track_titles);
        intent.putExtra("com.miritix.tatiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542586_track_descriptions);
        intent.putExtra("com.miritix.tatiana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542586_track_types);
        intent.putExtra("com.miritix.tatiana.PlaylistManager.extra.FILENAME", "Audio542586_playlist.json");
        intent.putExtra("com.miritix.tatiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefresh();
    }

    /**
     * The mode preferences live in a named file, separate from getPreferences, which holds the
     * list scroll position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.miritix.tatiana.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the repeat mode stored under REPEAT_MODE, or OFF when none is stored. valueOf throws
     * IllegalArgumentException if the stored name matches no constant. The playlist, service and
     * OFF fallbacks below are reached only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
                return mode;
            }

            if (audioService != null) {
                mode = audioService.getRepeatMode();
                return mode;
            }

            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the activity's playlist, the
     * indicator and the preferences. commit writes synchronously, so an immediate getRepeatMode
     * already sees the new value. A null message, as the menu passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Returns the shuffle mode stored under PLAYLIST_MODE, or SEQUENTIAL when none is stored, with
     * the same fallbacks and valueOf rule as getRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
                return mode;
            }

            if (audioService != null) {
                mode = audioService.getShuffleMode();
                return mode;
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Sets the shuffle mode on the activity's playlist and on the service's playlist, shuffling
     * when the mode turns on. It then updates the indicator and the preferences and shows the
     * optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        Playlist playlist = null;

        if (currentPlaylist != null) {
            // Switching to SEQUENTIAL only changes the mode field here; no reordering call is
            // made.
            currentPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }

        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // If not using the same playlist, shuffle
                if (currentPlaylist != null) {
                    if (!playlist.isSame(currentPlaylist)) {
                        playlist.shuffle();
                    }
                } else {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Picks icon and tint by mode: OFF shows the plain repeat icon with the inactive tint,
     * ONE_TRACK the repeat-one icon, and ALL_TRACKS the plain icon, both of these with the active
     * tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            int colorFilter;

            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = colorOff;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = colorOn;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorFilter = colorOn;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and gives it the inactive tint. SHUFFLE keeps the current
     * icon and only takes the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            int colorFilter;

            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = colorOff;
                    break;

                case SHUFFLE:
                    colorFilter = colorOn;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Remembers the action and index, then asks the user to open the system write-settings screen
     * for this package. OK starts that screen for a result under request code 50, which
     * onActivityResult handles. Cancel, or dismissing the dialog, clears the pending state.
     */
    private void requestWriteSettings(int action, int index) {
        requestCode = action;
        pendingIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.miritix.tatiana"));
                                startActivityForResult(intent, SET_WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                                break;
                            }

                            default: {
                                requestCode = -1;
                                pendingIndex = -1;
                                break;
                            }

                        } // switch (which)
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        requestCode = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Runs the remembered sound action when writing to storage is already granted. Otherwise it
     * asks for the permission, first showing an explanation dialog when the system says one is
     * due. The outcome arrives in onRequestPermissionsResult with the action as request code, and
     * the pending state stays set until then.
     */
    private void requestStorageAndSet(int action, int index) {
        requestCode = action;
        pendingIndex = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio542586.this, new String[] {
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                requestCode);
                                        break;

                                    default:
                                        requestCode = -1;
                                        pendingIndex = -1;
                                        break;

                                } // switch (which)
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                requestCode = -1;
                                pendingIndex = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        action);
            }

            return;
        }

        // The action code picks the RingtoneManager type; any other code does nothing.
        switch (action) {
            case SET_RINGTONE_PERMISSION_REQUEST_CODE:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case SET_NOTIFICATION_PERMISSION_REQUEST_CODE:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case SET_ALARM_PERMISSION_REQUEST_CODE:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;

        }

        requestCode = -1;
        pendingIndex = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * Before Android M no special permission is needed, so the check counts as granted.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Counts as a phone unless the telephony service reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as a phone.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();

            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Names a RingtoneManager sound type for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int which) {
        String result = "";

        switch (which) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + which);
        }

        return result;
    }

    /**
     * Selects the index on the activity's playlist, hands that playlist to the service and sends
     * the play action with the index. It needs both an adapter item at the index and a connected
     * service; without either, nothing plays.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter == null) ? null : (AudioItem) adapter.getItem(index);

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.miritix.tatiana.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view lets updateControls overwrite the title with the
                // service's now-playing text.
                trackTitleView = null;

                // When the connection has dropped, the service is bound again with the same
                // intent; otherwise the controls are refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    private void stopBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * player state and current track, in the activity's own preferences. refreshList scrolls back
     * to listIndex.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks in turn that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and that a ringtone is set only on a phone; each failure shows
     * its own toast. Otherwise SetRingtoneService receives the item, the playlist folder and the
     * sound type.
     */
    private void setAsSound(int index, int soundType) {
        final String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Playlist playlist = currentPlaylist;

            if (playlist != null) {
                AudioItem selectedAudioItem;

                if (playlist.isValidIndex(index)) {
                    selectedAudioItem = playlist.getItem(index);
                } else {
                    selectedAudioItem = null;
                }

                if (selectedAudioItem != null) {
                    if (selectedAudioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.miritix.tatiana.SetRingtoneService.AUDIO_ITEM", selectedAudioItem);
                            intent.putExtra("com.miritix.tatiana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.miritix.tatiana.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows currentPlaylist in the list, creating the adapter the first time and swapping its
     * playlist afterwards. It then scrolls back to the saved row and handles any pending
     * auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio542586));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        boolean shouldPlay;

        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = currentPlaylist.matches(audioServicePlaylist);
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist, so a pause on this playlist is kept. For example, a service paused on
                // another playlist plays the requested track, while one paused here stays paused.
                shouldPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);

                if (shouldPlay) {
                    playTrack(autoPlayTrack);
                }

                // The requested track is used up whether or not it was played.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = currentPlaylist.matches(audioServicePlaylist);
                shouldPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);

                if (shouldPlay) {
                    playTrack(0);
                }
            } else {
                // With no auto-play request, nothing more is done.
                return;
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Shows exactly one of play and pause: pause only while the service plays and its playlist
     * matches this one.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisPlaylist = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the text even when the view cannot be found, so it is still saved with the instance
     * state.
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

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Expands the refresh item into its progress view or, when the menu does not exist yet,
     * records the request for onCreateOptionsMenu.
     */
    private void startRefresh() {
        progressOnReady = (refreshItem == null);

        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private void stopRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressOnReady = false;
    }

    /**
     * Rebuilds the transport bar from the service. Without a service, or while the service plays
     * another playlist, everything resets to 0:00 and no_track. Otherwise the seek bar range,
     * title, position and total time come from the service, and polling starts while it is
     * playing.
     */
    private void updateControls() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());

            // The title is replaced only when the view was dropped, or when the saved text is null
            // or the no_track placeholder, so a title set by a broadcast is kept.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            } else if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getCurrentPosition();
            String timeString = "0:00";

            // -1 from the service means no position or duration is known, and 0:00 is shown.
            if (position != -1) {
                seekBar.setProgress(position);
                timeString = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(0);
            }

            setCurrentTime(timeString);
            int duration = audioService.getDuration();
            timeString = "0:00";

            if (duration != -1) {
                timeString = TimeFormatter.format(duration);
            }

            setTotalTime(timeString);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // A user drag seeks the service only while it plays this playlist, but the time label
        // follows the drag either way; progress changes made by code are ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                if (fromUser) {
                    if (audioService == null) {
                        return;
                    }

                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(position);
                    }

                    setCurrentTime(TimeFormatter.format(position));
                }
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Receives the playback service after binding, refreshes the controls and starts the blink
     * when paused. It then reconciles the playlists: an empty service playlist gets the activity's
     * playlist, and a matching service playlist replaces the activity's. Any pending auto-play
     * runs last, then the mode indicators are refreshed.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;

            updateControls();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            Playlist newPlaylist = null;

            if (currentPlaylist != null && audioService != null) {
                newPlaylist = audioService.getPlaylist();

                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (currentPlaylist.matches(newPlaylist)) {
                    currentPlaylist = newPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(newPlaylist);
                    }
                }

                // A pending auto-play request is handled here when the playlist was already in
                // place before the service connected.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it is told to merge and delete the shared audio_cache.dat
     * and to switch to this activity's Audio542586_cache.dat. After that a CacheSyncTask
     * reconciles the cache entries with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCache = (AudioCacheService) binder.service.get();
            cacheBound = true;
            audioCache.mergeAndDeleteCache("audio_cache.dat");
            audioCache.switchCache("Audio542586_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's fields through this reference.
            cacheSyncTask.activity = Audio542586.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheInterface = null;
        }
    };


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Mirrors service broadcasts on the transport bar, but only while the service plays this
     * playlist; broadcasts about another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.miritix.tatiana.broadcast.STATE_CHANGED".equals(action)) {
                String playStateName = intent.getStringExtra("com.miritix.tatiana.extra.STATE");
                // The state extra holds the name of a PlaybackState constant.
                AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(playStateName);

                switch (playState) {
                    // Preparing shows the new title, the pause button and a position of zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    // Stopped resets the position and buttons and blanks a real title, while the
                    // no_track placeholder stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // Playing reads everything from the service again, which also restarts
                    // position polling.
                    case Playing:
                        updateControls();

                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkController != null) {
                            blinkController.start();
                        }

                        break;
                }

                // The rows redraw after any state change, so the playing marker follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.miritix.tatiana.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.miritix.tatiana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.miritix.tatiana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.miritix.tatiana.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track placeholder. New text that arrives while stopped
                // blanks a real title instead of showing it.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            } else if ("com.miritix.tatiana.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.miritix.tatiana.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title
                // unchanged.
                String error = intent.getStringExtra("com.miritix.tatiana.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Both result actions are received without further handling.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.miritix.tatiana.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.miritix.tatiana.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the dialog and transport-bar state that onCreate reads back; the dialog's scroll
     * offset is taken from its scroll view at this moment.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressOnReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sync and releases both bindings and all three receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio542586_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still in progress is released too, so none outlives the activity.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCache = null;
        }

        if (audioReceiver != null) {
            localBroadcaster.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcaster.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcaster.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so that the next updateControls looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefresh();
    }

    /**
     * For the info dialog, fills each section and hides its heading, line and text when the value
     * is empty. For the progress dialog, starts the loader that fits the pending track; each
     * completion posts to the handler to replace the progress dialog with the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = trackInfoView.findViewById(R.id.title_text);

                    if (titleView != null) {
                        // An empty title is shown as track_has_no_title.
                        titleView.setText((trackInfoTitle == null || trackInfoTitle.length() == 0) ?
                                getString(R.string.track_has_no_title) :
                                trackInfoTitle);
                    }

                    View artistLabelView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDividerView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (artistLabelView != null) {
                            artistLabelView.setVisibility(View.GONE);
                        }

                        if (artistDividerView != null) {
                            artistDividerView.setVisibility(View.GONE);
                        }

                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistLabelView != null) {
                            artistLabelView.setVisibility(View.VISIBLE);
                        }

                        if (artistDividerView != null) {
                            artistDividerView.setVisibility(View.VISIBLE);
                        }

                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumLabelView = trackInfoView.findViewById(R.id.album_heading);
                    View albumDividerView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (albumLabelView != null) {
                            albumLabelView.setVisibility(View.GONE);
                        }

                        if (albumDividerView != null) {
                            albumDividerView.setVisibility(View.GONE);
                        }

                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumLabelView != null) {
                            albumLabelView.setVisibility(View.VISIBLE);
                        }

                        if (albumDividerView != null) {
                            albumDividerView.setVisibility(View.VISIBLE);
                        }

                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearLabelView = trackInfoView.findViewById(R.id.year_heading);
                    View yearDividerView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (yearLabelView != null) {
                            yearLabelView.setVisibility(View.GONE);
                        }

                        if (yearDividerView != null) {
                            yearDividerView.setVisibility(View.GONE);
                        }

                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearLabelView != null) {
                            yearLabelView.setVisibility(View.VISIBLE);
                        }

                        if (yearDividerView != null) {
                            yearDividerView.setVisibility(View.VISIBLE);
                        }

                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastLabelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (shoutcastLabelView != null) {
                            shoutcastLabelView.setVisibility(View.GONE);
                        }

                        if (shoutcastDividerView != null) {
                            shoutcastDividerView.setVisibility(View.GONE);
                        }

                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastLabelView != null) {
                            shoutcastLabelView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastDividerView != null) {
                            shoutcastDividerView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionLabelView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDividerView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (descriptionLabelView != null) {
                            descriptionLabelView.setVisibility(View.GONE);
                        }

                        if (descriptionDividerView != null) {
                            descriptionDividerView.setVisibility(View.GONE);
                        }

                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionLabelView != null) {
                            descriptionLabelView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionDividerView != null) {
                            descriptionDividerView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The scroll is posted, so it runs after the current setup pass, once
                            // the text is in place.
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
                    }
                }

                break;

            case GET_TRACK_INFO_DIALOG_ID:
                if (pendingTrackItem != null) {
                    final AudioItem audioItem = pendingTrackItem;

                    // Live streams fetch listener stats, unless this stream is the one whose last
                    // fetch found none; then only the title and description are shown.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;

                            MetadataTask.OnTaskCompleted onTaskCompleted = new MetadataTask.OnTaskCompleted() {
                                @Override
                                public void onTaskCompleted(ListenerStats listenerStats) {
                                    if (listenerStats == null) {
                                        // A null result records the URI, so the next request for
                                        // this stream skips the fetch.
                                        lastBadHtml = audioItem.uri;
                                    }

                                    showTrackInfo(audioItem, listenerStats);
                                }
                            };

                            MetadataTask metadataTask = new MetadataTask(onTaskCompleted);
                            metadataLoader = metadataTask;
                            metadataTask.execute(new String[] { audioItem.uri });
                        } else {
                            showTrackInfo(audioItem, ListenerStats.empty());
                        }

                        return;
                    }

                    pendingTrackItem = audioItem;

                    AssetInfoLoader.OnTaskCompleted onTaskCompleted = new AssetInfoLoader.OnTaskCompleted() {
                        @Override
                        public void onTaskCompleted(final String title, final String album, final String artist, final String year) {
                            // Clears the loader and the pending item first, then swaps the dialogs
                            // on the main thread; an empty loader title falls back to the item's
                            // title.
                            metadataLoader = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG_ID);
                                        trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG_ID);
                                    }
                                });
                            }
                        }
                    };

                    // Assets are read relative to the playlist folder: folder audio and uri a.mp3
                    // give audio/a.mp3, and an empty folder uses the uri as it is.
                    if (audioItem.isAsset()) {
                        AssetInfoLoader assetInfoLoader = new AssetInfoLoader(onTaskCompleted);
                        metadataLoader = assetInfoLoader;

                        try {
                            String assetFolder = currentPlaylist.folder;
                            String assetFilename;

                            if (assetFolder == null || "".equals(assetFolder)) {
                                assetFilename = audioItem.uri;
                            } else {
                                assetFilename = assetFolder + "/" + audioItem.uri;
                            }

                            assetInfoLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFilename) });
                        } catch (IOException e) {
                            // When the asset cannot be opened, the info dialog still opens with
                            // the title and description, and the tag fields are empty.
                            e.printStackTrace();
                            metadataLoader = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        trackInfoTitle = audioItem.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;

                                        if (trackInfoDescription == null) {
                                            trackInfoDescription = "";
                                        }

                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        removeDialog(GET_TRACK_INFO_DIALOG_ID);
                                        showDialog(TRACK_INFO_DIALOG_ID);
                                    }
                                });
                            }
                        }

                        return;
                    }

                    // Any other track is read from its URI by RemoteInfoLoader.
                    RemoteInfoLoader remoteInfoLoader = new RemoteInfoLoader(onTaskCompleted);
                    metadataLoader = remoteInfoLoader;
                    remoteInfoLoader.execute(new String[] { audioItem.uri });

                    return;
                } else {
                    // Without a pending track the progress dialog is simply removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GET_TRACK_INFO_DIALOG_ID);
                            }
                        });
                    }
                }

                break;
        } // switch (id)
    }

    /**
     * Replaces the progress dialog with the info dialog for a live stream. Null stats, or the
     * ListenerStats.empty() instance, give the item title only. Otherwise the song title is
     * appended after a blank line, and status, listeners, peak, maximum and bitrate go into the
     * shoutcast section.
     */
    void showTrackInfo(final AudioItem audioItem, final ListenerStats listenerStats) {
        metadataLoader = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);

                    String extra = "";

                    // The comparison is by identity, so only the instance that empty() returns
                    // counts as empty.
                    if (listenerStats == null || listenerStats == ListenerStats.empty()) {
                        trackInfoTitle = audioItem.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = listenerStats.getSongTitle().length() > 0 ?
                                audioItem.title + lineSeparator + lineSeparator + listenerStats.getSongTitle() :
                                audioItem.title;

                        // Status 0 is reported as offline and any other value as online.
                        extra = getString((listenerStats.status == 0) ? R.string.metadata_status_offline : R.string.metadata_status_online) + lineSeparator;
                        extra += getString(R.string.metadata_current_listeners, listenerStats.currentListeners, listenerStats.uniqueListeners) + lineSeparator;
                        extra += getString(R.string.metadata_peak_listeners, listenerStats.peakListeners) + lineSeparator;
                        extra += getString(R.string.metadata_max_listeners, listenerStats.maxListeners) + lineSeparator;
                        extra += getString(R.string.metadata_bitrate, listenerStats.bitrate);
                    }

                    trackInfoShoutcast = extra;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                }
            });
        }
    }

    /**
     * True for any non-null URL other than lastBadHtml; false for null.
     */
    private boolean isNewHtml(String url) {
        boolean result = false;

        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Builds each of the two dialogs once per id; onPrepareDialog fills them each time they are
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case GET_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running loader and drops the pending
                // item, so no result dialog follows.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataLoader != null) {
                            metadataLoader.cancel(true);
                            metadataLoader = null;
                            pendingTrackItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            case TRACK_INFO_DIALOG_ID:
                // The inflated view is kept for onPrepareDialog and for saving the scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.audio_context_menu_track_info);
                builder.setView(trackInfoView);
                // Closing the dialog either way clears showingTrackInfo, so it is not restored
                // after recreation.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Hands currentPlaylist to the manager through setCurrentPlaylist, then asks its SAVE service
     * to write it to the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.miritix.tatiana.Audio542586.PlaylistManager.action.SAVE", null, this, Audio542586_PlaylistManager.class);
        intent.putExtra("com.miritix.tatiana.PlaylistManager.extra.FILENAME", "Audio542586_playlist.json");
        Audio542586_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Asks the manager to load the playlist file, passing maxAgeMillis as the allowed age. The
     * outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.miritix.tatiana.Audio542586.PlaylistManager.action.LOAD", null, this, Audio542586_PlaylistManager.class);
        intent.putExtra("com.miritix.tatiana.PlaylistManager.extra.FILENAME", "Audio542586_playlist.json");
        intent.putExtra("com.miritix.tatiana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * True only when a service is connected and its playlist matches currentPlaylist; most
     * controls use it to decide whether live values apply.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (currentPlaylist != null) && (currentPlaylist.matches(audioService.getPlaylist())));
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist playlist) {
        // Playlist.beginMerge is called before the comparison. When the service's playlist is not
        // equal to the activity's but matches the given one, the service's track is looked up in
        // the given playlist: its own index if that still points at the service's current item,
        // else a search by item and then by URI. The service's state is copied, and the playlist
        // is handed over.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.beginMerge();

                if (!servicePlaylist.isEqualTo(currentPlaylist)) {
                    // A service playlist that does not match is left alone, and the method returns
                    // without handing anything over.
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }

                    int trackIndex = servicePlaylist.getCurrentIndex();

                    if ((trackIndex == -1) || !(AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))) {
                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null) {
                            trackIndex = playlist.indexOf(audioItem);

                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1, or one out of range, leaves the playlist's current index
                    // unchanged.
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }

                playlist.playerState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Applies playlist manager results. For LOADED and EXPANDED, the manager's playlist replaces
     * currentPlaylist with the stored modes applied again, is synced into the service and shown.
     * It is also given to the service when the service had no playlist or a matching one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.miritix.tatiana.Audio542586.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced, so it compares against the playlist
                // the activity showed until now.
                boolean useLoadedPlaylistForAudioService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio542586_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved back right away.
                    savePlaylist();

                    if (useLoadedPlaylistForAudioService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.miritix.tatiana.Audio542586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the playlist is rebuilt from the
                // resources.
                expandPlaylist();
            } else if ("com.miritix.tatiana.Audio542586.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean useLoadedPlaylistForAudioService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio542586_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (useLoadedPlaylistForAudioService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops after an expansion whether or not a playlist arrived.
                stopRefresh();
            } else if ("com.miritix.tatiana.Audio542586.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.miritix.tatiana.Audio542586.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.miritix.tatiana.PlaylistManager.extra.STATUS");

                if (statusString == null) {
                    return;
                }

                // The status extra must be the name of a PlaylistStatus constant; only an
                // expansion error needs the spinner stopped.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                switch (status) {
                    case ERROR_SAVING:
                        break;

                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefresh();
                        break;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        // After a restart, an expandable playlist is synced again with the manager's last status.
        // EXPANDED expands again, and SAVED loads the file again with a max age of 86,400,000 ms,
        // one day.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Audio542586_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dialog ids for showDialog: the progress dialog shown while track info is fetched, and the
     * info dialog itself.
     */
    static final int GET_TRACK_INFO_DIALOG_ID = 3;
    static final int TRACK_INFO_DIALOG_ID = 2;

    // Context menu group ids
    private static final int EVENT_ID_SET_RINGTONE = 1, EVENT_ID_SET_NOTIFICATION_SOUND = 2, EVENT_ID_SET_ALARM_SOUND = 3;
    private static final int EVENT_ID_SHARE_TRACK = 4, EVENT_ID_TRACK_INFO = 6;
    private static final int EVENT_ID_DOWNLOAD_AND_THEN_PLAY = 11, EVENT_ID_QUEUE_DOWNLOAD = 12, EVENT_ID_CANCEL_DOWNLOAD = 13;
    private static final int EVENT_ID_PLAY_IF_PLAYING = 14, EVENT_ID_PLAY = 15, EVENT_ID_IF_PLAYING_PAUSE = 16;
    private static final int EVENT_ID_IF_PLAYING_STOP = 17, EVENT_ID_IF_PLAYING_START_OVER = 18, EVENT_ID_DELETE_DOWNLOAD = 19;

    /**
     * Request codes 1 to 3 also select the action in requestStorageAndSet and
     * onRequestPermissionsResult; 50 marks the return from the write-settings screen.
     */
    private static final int SET_RINGTONE_PERMISSION_REQUEST_CODE = 1, SET_WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
    private static final int SET_NOTIFICATION_PERMISSION_REQUEST_CODE = 2, SET_ALARM_PERMISSION_REQUEST_CODE = 3;
    
    /**
     * In the background, reconciles each playlist track's cache entry with the files and the
     * service's state, returning whether anything changed so onPostExecute can redraw the list. It
     * reads the activity's fields through activity and stops between tracks once cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        Audio542586 activity;

        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean doUpdate = false;

            if (activity.currentPlaylist != null && activity.audioCache != null) {
                boolean haveNetwork = NetworkUtil.isConnected();
                boolean onWifi = NetworkUtil.isOnWifi();

                if (activity.audioService != null) {
                    Playlist audioServicePlaylist = activity.audioService.getPlaylist();
                    boolean isCurrentPlaylist = activity.currentPlaylist.matches(audioServicePlaylist);
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item, so no track counts as current.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.currentPlaylist.size();

                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.currentPlaylist.getItem(i);

                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCache.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCache.getItem(fromUri);

                                // A DOWNLOADED entry marked unavailable becomes available again
                                // when its file exists; otherwise it goes back to NONE.
                                if (cacheItem.available == false) {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        // The file is checked only when a network is connected and
                                        // the entry names a file; otherwise the file counts as
                                        // absent.
                                        boolean fileAvailable = (haveNetwork && activity.audioCache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) ?
                                                    (new File(activity.audioCache.getFilePath(fromUri))).exists() :
                                                    false;
                                        if (fileAvailable) {
                                            activity.audioCache.setItemAvailable(fromUri, true);
                                        } else {
                                            activity.audioCache.setItemStatus(fromUri, CacheItem.CacheStatus.NONE);
                                        }

                                        doUpdate = true;
                                    }
                                } else {
                                    // An available entry whose file is not found is marked
                                    // unavailable.
                                    boolean fileAvailable = (haveNetwork && activity.audioCache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) ?
                                            (new File(activity.audioCache.getFilePath(fromUri))).exists() :
                                            false;
                                    if (fileAvailable == false) {
                                        activity.audioCache.setItemAvailable(fromUri, false);
                                        doUpdate = true;
                                    }
                                }

                                CacheItem.CacheStatus cacheStatus = cacheItem.status;

                                // Queued downloads start only on Wi-Fi, and only for remote tracks
                                // that are not live streams.
                                if (onWifi && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    boolean isRemote = item.isRemote();
                                    boolean isLiveStream = item.type.isLiveStream();

                                    if (isRemote && !isLiveStream) {
                                        activity.audioCache.download(item.uri);
                                    }
                                } else if (cacheStatus == CacheItem.CacheStatus.PLAYING ||
                                            cacheStatus == CacheItem.CacheStatus.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        activity.audioCache.setItemStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                        doUpdate = true;
                                    }
                                }
                            } // hasItem

                            // The current track's entry is set from the service: STREAMING or
                            // PLAYING while it plays, PAUSED while it is paused.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCache.setItemStatus(fromUri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCache.setItemStatus(fromUri, CacheItem.CacheStatus.PLAYING);
                                    }

                                    doUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCache.setItemStatus(fromUri, CacheItem.CacheStatus.PAUSED);
                                    doUpdate = true;
                                }
                            }
                        } // item is not null
                    }
                } else {
                    // Without a service only availability is reconciled, with the same rules as
                    // above.
                    int trackCount = activity.currentPlaylist.size();

                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.currentPlaylist.getItem(i);

                        if (item != null) {
                            String fromUri = item.uri;

                            if (activity.audioCache.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCache.getItem(fromUri);

                                if (cacheItem.available) {
                                    boolean fileAvailable = (haveNetwork && activity.audioCache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) ?
                                                (new File(activity.audioCache.getFilePath(fromUri))).exists() :
                                                false;
                                    if (fileAvailable == false) {
                                        activity.audioCache.setItemAvailable(fromUri, false);
                                        doUpdate = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean fileAvailable = (haveNetwork && activity.audioCache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) ?
                                                    (new File(activity.audioCache.getFilePath(fromUri))).exists() :
                                                    false;
                                        if (fileAvailable) {
                                            activity.audioCache.setItemAvailable(fromUri, true);
                                        } else {
                                            activity.audioCache.setItemStatus(fromUri, CacheItem.CacheStatus.NONE);
                                        }

                                        doUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return doUpdate;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task leaves the list alone; otherwise the list redraws only when
            // something changed.
            if (!isCancelled()) {
                if (result && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

}
