/*
 * Runs one MediaPlayer at a time. onStartCommand routes each action to play, pause, stop or skip,
 * and prepare builds a new player for each track; its callbacks, onPrepared, onCompletion and
 * onError, take the next steps. The state field is assigned only through setState, which copies it
 * into the current list and broadcasts it, while broadcastTrack announces each new track. The
 * static map and the static running reference let onPlaylistLoaded, which has no instance, pass a
 * list to the live service on the main thread. The prepared flag guards every use of the player
 * that needs a prepared track.
 */
package com.miritix.tatiana;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the tracks of one playlist through MediaPlayer and tells the screens what it does with
 * local broadcasts. A PLAY intent may name a list by id that it doesn't hold: it then sends the
 * intent's PLAYLIST_LOAD_INTENT and plays once the manager hands the list over through
 * onPlaylistLoaded. A remote track that the download cache holds plays from its file.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * setState sends these names through name(), so renaming a constant changes what receivers
     * get.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * onStartCommand has no branch for ACTION_START, so such an intent only brings the service up.
     */
    static final String ACTION_START = "com.miritix.tatiana.audio.action.START";
    static final String ACTION_PLAY = "com.miritix.tatiana.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.miritix.tatiana.audio.action.PAUSE";
    static final String ACTION_STOP = "com.miritix.tatiana.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.miritix.tatiana.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.miritix.tatiana.audio.action.NEXT";

    /**
     * Each is sent through LocalBroadcastManager, with CATEGORY_DEFAULT added by broadcast().
     */
    static final String BROADCAST_STATE_CHANGED = "com.miritix.tatiana.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.miritix.tatiana.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.miritix.tatiana.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.miritix.tatiana.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.miritix.tatiana.broadcast.ERROR";

    static final String EXTRA_TRACK_INDEX = "com.miritix.tatiana.extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = "com.miritix.tatiana.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.miritix.tatiana.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_PLAYER_TYPE = "com.miritix.tatiana.extra.PLAYER_TYPE";
    static final String EXTRA_STATE = "com.miritix.tatiana.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.miritix.tatiana.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.miritix.tatiana.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.miritix.tatiana.extra.ERROR_MESSAGE";

    /**
     * Lists the playlist managers loaded, by id, for PLAY intents that name a list.
     */
    private static final Map<String, Playlist> loadedPlaylists = new ConcurrentHashMap<>();
    /**
     * Set in onCreate and cleared in onDestroy. It is volatile because onPlaylistLoaded may read
     * it from any thread.
     */
    private static volatile AudioService running;

    /**
     * Where the next prepared track starts, in ms. It is used once, then goes back to 0.
     */
    public int startPosition;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private AudioManager audioManager;
    private MediaPlayer player;
    /**
     * True from onPrepared until releasePlayer. The position, duration, seek and resume paths
     * check it before they touch the player.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Set for each track in prepare. isStreaming reads it to tell a cached file from a stream.
     */
    private boolean playingCachedFile;
    /**
     * Null until cacheConnection connects and again after it disconnects; prepare then plays
     * remote tracks from their URI.
     */
    private AudioCacheService audioCache;
    private boolean autoResume = true;
    /**
     * Set only when a passing focus loss pauses playback, and cleared on every focus gain.
     */
    private boolean resumeOnFocusGain;
    /**
     * The list id and track index a PLAY waits for while its manager loads the list. Only the id
     * is cleared on arrival; a later wait sets the index again.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            audioCache = (AudioCacheService) ((ServiceBinder) iBinder).service.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            audioCache = null;
        }
    };

    /**
     * Keeps a list a manager loaded, and plays it if a PLAY intent is waiting for it.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        if (loaded == null || loaded.id == null) {
            return;
        }
        // Kept even when nothing waits, so a later PLAY that names this id plays at once, with no
        // load.
        loadedPlaylists.put(loaded.id, loaded);
        final AudioService service = running;

        if (service != null) {
            // Posted to the main looper, where onStartCommand and the player run, so the pending
            // fields and the player are used on one thread.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the list still awaited plays. A later PLAY for another id has replaced
                    // pendingPlaylistId, so a late answer for the old id is only kept.
                    if (loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.playTrack(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * An expanded list replaces the kept copy, so the next PLAY that names it plays the new tracks.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        // This neither wakes a waiting PLAY nor changes the list the service holds now.
        if (expanded != null && expanded.id != null) {
            loadedPlaylists.put(expanded.id, expanded);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published so that the static onPlaylistLoaded can reach this instance.
        running = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The bind completes asynchronously, so tracks prepared before onServiceConnected play
        // from their URI.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unbindService(cacheConnection);
        // Cleared only if it is still this instance, so a newer instance that has already set
        // itself here keeps its place.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no branch and does nothing.
        String action = (intent != null) ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            skip(true);
        } else if (ACTION_PREVIOUS.equals(action)) {
            skip(false);
        }
        // After the process is killed, the system does not restart the service with a null intent.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * With no list the mode is dropped, not kept for a later list.
     */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Whether playback paused by a passing loss of audio focus goes on when focus comes back.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        // True only while playing a remote item from its URI and not from its cached file.
        return isPlaying() && currentItem != null && currentItem.isRemote() && !playingCachedFile;
    }

    public boolean hasTrack() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // The title when it is not empty, else the item's uri.
        return (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.uri;
    }

    /**
     * -1 while no track is prepared.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * -1 while no track is prepared, and for a stream of no known length.
     */
    public int getDuration() {
        int duration = prepared ? player.getDuration() : -1;
        // A duration of 0 also becomes -1.
        return (duration > 0) ? duration : -1;
    }

    /**
     * Before the track is prepared, the position is kept for when it is.
     */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        } else {
            startPosition = position;
        }
        // The broadcast goes out even when there is no player to seek.
        Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcaster.sendBroadcast(intent);
    }

    private void play(Intent intent) {
        // A missing index gives -1, which playTrack turns into the list's current track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

        // The map is searched only when the intent names an id other than the current list's. With
        // no id, or the same id, the current list plays.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            Playlist loaded = loadedPlaylists.get(playlistId);

            // Without a load intent the PLAY is dropped; with one, playback waits for
            // onPlaylistLoaded.
            if (loaded == null) {
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

                if (loadIntent != null) {
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = index;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // Nothing waits any more, so a later load of this id is only kept.
                        pendingPlaylistId = null;
                    }
                }
                return;
            }
            setPlaylist(loaded);
        }
        playTrack(index);
    }

    /**
     * An index that is not in the list plays the list's current track. The paused current track
     * goes on where it was.
     */
    private void playTrack(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: index -1 with current index 3 valid plays track 3; with the current index
            // invalid it plays track 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // The resume case: the same index and item, paused and prepared, starts the player again
        // at its position. In any other case, even the same track is prepared again from
        // startPosition.
        if (prepared && state == PlaybackState.Paused && playlist.isCurrentIndex(index)
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            startPlayer();
            return;
        }
        playlist.setCurrentIndex(index);
        prepare(playlist.getCurrentItem());
    }

    private void prepare(AudioItem item) {
        // The old player goes first, so only one exists, and prepared stays false until
        // onPrepared.
        releasePlayer();
        currentItem = item;
        String cachedPath = (item.isRemote() && audioCache != null && audioCache.isCached(item.uri)) ? audioCache.getFilePath(item.uri) : "";
        // A cache entry whose file is gone still plays from the URI.
        playingCachedFile = cachedPath.length() > 0 && new File(cachedPath).exists();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            if (item.isAsset()) {
                // The list's folder is passed so the item can build its asset path. The asset is
                // then read through a descriptor with its offset and length.
                AssetFileDescriptor descriptor = getAssets().openFd(item.assetPath((playlist != null) ? playlist.folder : null));
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // Closing the descriptor once setDataSource has returned does not affect the
                // player.
                descriptor.close();
            } else {
                player.setDataSource(playingCachedFile ? cachedPath : item.uri);
            }
            // The state and track are announced before prepareAsync, so the screens show Preparing
            // and the new title while it loads.
            setState(PlaybackState.Preparing);
            broadcastTrack();
            // Returns at once. onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
        }
    }

    private void startPlayer() {
        // Focus is requested on every start, both first play and resume, so that
        // onAudioFocusChange hears of later losses.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlaybackState.Playing);
    }

    private void pause() {
        // Nothing happens while Preparing, so the track still starts once it is prepared.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // currentItem is kept, so getNowPlayingText still gives the last track, while hasTrack
        // turns false.
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /**
     * A stopped service only moves the cursor; otherwise the new track plays.
     */
    private void skip(boolean forward) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (forward) {
            // Whether the cursor moved is not checked here, so the item at the cursor is used in
            // both cases.
            playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
        } else {
            playlist.moveToPrevious();
        }
        if (state == PlaybackState.Stopped) {
            broadcaster.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
            // The screens redraw their rows on a state change, so the new current track shows.
            setState(state);
        } else {
            // Any state but Stopped prepares the new track, so a paused service starts playing.
            prepare(playlist.getCurrentItem());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;

        // Only a positive position seeks. The reset makes the next track start at its beginning.
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
        }
        startPosition = 0;
        startPlayer();
    }

    /**
     * The end of a track moves on as the repeat mode says, and stops past the last track with
     * repeat off.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // moveToNext, under the list's repeat mode, says whether a track follows. Otherwise stop
        // also ends the service through stopSelf.
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED)) {
            prepare(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Playback resumes only if a passing loss paused it, and the flag is cleared on every
            // gain.
            if (resumeOnFocusGain && state == PlaybackState.Paused) {
                startPlayer();
            }
            resumeOnFocusGain = false;
        } else if (state == PlaybackState.Playing) {
            // A permanent AUDIOFOCUS_LOSS never resumes. Example: AUDIOFOCUS_LOSS_TRANSIENT with
            // autoResume true sets the flag. A loss while paused or preparing is ignored.
            resumeOnFocusGain = autoResume && focusChange != AudioManager.AUDIOFOCUS_LOSS;
            pause();
        }
    }

    private void fail() {
        String text = getNowPlayingText();
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = broadcast(BROADCAST_ERROR);
        // The message names the track by its title or URI, as getNowPlayingText gives it.
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, text));
        broadcaster.sendBroadcast(intent);
    }

    private void releasePlayer() {
        // Cleared first, so the position and duration getters return -1 from here on. A second
        // call with no player only clears the flag.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The current list gets a copy of each state as well.
            playlist.playerState = newState;
        }
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // This service always sends player type 0.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastTrack() {
        broadcaster.sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        Intent intent = broadcast(BROADCAST_TRACK_CHANGED);
        // With no list, the index is -1 and the id is null.
        intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist != null ? playlist.id : null);
        broadcaster.sendBroadcast(intent);
    }

    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
