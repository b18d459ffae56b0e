/*
 * Runs playlist work on a single background worker thread: loading a playlist file, expanding the
 * current playlist with tracks taken from string-array resources, and saving it. Requests arrive
 * as intents with ACTION_* values and are handled one at a time in onHandleIntent. Results go out
 * as local broadcasts with EXTRA_* keys. Each step also writes a PlaylistStatus to shared
 * preferences, so other components can query progress through the static is* helpers. The static
 * currentPlaylist is set by a load and replaced by an expand, and a save writes that same
 * playlist, so an expand or save needs an earlier successful load. Cancellation is handled in
 * onStartCommand on the main thread, because it has to reach work that is already running.
 */
package com.miritix.tatiana;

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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio542603_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.miritix.tatiana.Audio542603.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * These keys are used both on incoming request intents and on the outgoing broadcasts;
     * receivers read EXTRA_STATUS as a PlaylistStatus name.
     */
    public static final String EXTRA_PREFIX = "com.miritix.tatiana.PlaylistManager.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    public static final String BROADCAST_PREFIX = "com.miritix.tatiana.Audio542603.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String PLAYLIST_MANAGER_PREFS = "com.miritix.tatiana.Audio542603.PlaylistManager";
    private static final String PLAYLIST_MANAGER_PREF_STATUS = "STATUS";

    /**
     * Set from the main thread in onStartCommand and read on the worker thread, hence volatile;
     * once true it stays true for the life of this service instance, so a later expand queued to
     * the same instance ends as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and save and read by onDestroy and onStartCommand from the main
     * thread, so it always refers to the most recent operation.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Shared across the process through the static accessors; it is replaced after a successful
     * load or expand and is the playlist used by ACTION_EXPAND and ACTION_SAVE.
     */
    private static Playlist currentPlaylist;

    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio542603_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so any existing file
        // is accepted; without this extra, onHandleIntent uses its 24-hour default.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }


    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audio542603_PlaylistManager() {
        super("Audio542603_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status, not the instance field, so they work from any
     * context without a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null on cancellation, a loader error, staleness, a missing file or an I/O failure;
     * the null case sets a status (except on cancel or loader error) that onHandleIntent then
     * sends with the not-loaded broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            try {
                // The time is taken before loading, so the file's age is measured from when the
                // request started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasError())
                    return null;

                long ageOfFile = now - loader.timestamp;
                // For example, with the 86,400,000 ms default, a file stamped 90,000,000 ms before
                // now is STALE; a timestamp in the future gives a negative age and is also treated
                // as stale.
                if (maxAgeMillisecs > 0 && (ageOfFile < 0 || ageOfFile > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // cache this playlist;
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException fileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
     * broadcast, and nothing is written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader is rebuilt around the playlist to be written, replacing any loader left
            // over from an earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // broadcast playlist was saved
                    Intent playlistSavedBroadcast = new Intent();
                    playlistSavedBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    playlistSavedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedBroadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistSavedBroadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit() writes synchronously, so once this returns, readStatus in another component sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // sync the status with a pref so that it can be accessed anywhere
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MANAGER_PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored value must be a PlaylistStatus
     * name, because valueOf throws IllegalArgumentException for any other string.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_MANAGER_PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    /**
     * Sends the current status field, so every caller sets the failure status before calling this;
     * a null filename or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            error.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(error);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // get application's broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not marked cancelled while the status is SAVING, so a save in progress can
        // finish; otherwise a pending or running load is stopped when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;

        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing the maximum age is 86,400,000 ms, which is 24 hours.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist pl = loadPlaylist(filename, maxAgeMillisecs);

                    // A cancel that arrives during the load wins over its result, even if a
                    // playlist was produced.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (pl != null) {
                            /**
                             * broadcast intent
                             * playlist loaded successfully
                             */
                            Intent playlistLoadedBroadcast = new Intent();
                            playlistLoadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published before the broadcast, so receivers that
                            // call getCurrentPlaylist get the new one.
                            Audio542603_PlaylistManager.setCurrentPlaylist(pl);
                            playlistLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                            playlistLoadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcastManager.sendBroadcast(playlistLoadedBroadcast);
                        } else {
                            Intent playlistNotLoadedBroadcast = new Intent();
                            playlistNotLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status says why nothing loaded, for example STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            playlistNotLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(playlistNotLoadedBroadcast);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // expand the current playlist with the tracks from the given resource arrays
                final Playlist pl = Audio542603_PlaylistManager.currentPlaylist;
                if (pl != null) {
                    final String playlistId = pl.id;
                    // All four resource ids must name string arrays; 0 is the fallback when an
                    // extra is missing, and getStringArray fails for an id that does not exist.
                    final int resIdForPlaylistFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int resIdForPlaylistTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int resIdForPlaylistDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int resIdForPlaylistTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expanding happens only when the caller asks for it and the
                    // filename is not empty.
                    final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                    Playlist expandedPlaylist = null;

                    // A cancel received before expansion starts ends the request here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else if (pl != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // The expander starts from the current playlist's id, name, title,
                            // subtitle, description and cover image, and builds a new playlist
                            // with the added tracks.
                            expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(resIdForPlaylistFiles);
                                String[] titles = res.getStringArray(resIdForPlaylistTitles);
                                String[] descriptions = res.getStringArray(resIdForPlaylistDescriptions);
                                String[] trackTypes = res.getStringArray(resIdForPlaylistTrackTypes);
                                expander.title = pl.title;
                                expander.subtitle = pl.subtitle;
                                expander.description = pl.description;
                                expander.coverImage = pl.coverImage;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }

                    }

                    // Cancellation during expansion is checked first, so a playlist built while
                    // being cancelled is dropped and currentPlaylist keeps its old value.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        /**
                         * broadcast intent
                         * playlist expanded successfully
                         */
                        Intent playlistExpandedBroadcast = new Intent();
                        playlistExpandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // As with loading, the expanded playlist becomes current before receivers
                        // are told.
                        Audio542603_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                        playlistExpandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(playlistExpandedBroadcast);

                        // save the playlist
                        if (saveAfterExpanding) {
                            // The save runs after the expanded broadcast, so receivers get
                            // EXPANDED first and then SAVED or an error.
                            savePlaylist(expandedPlaylist, filename);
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
                // Sets SAVING before savePlaylist validates its input, so a rejected save still
                // moves the status through SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio542603_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            // Runs on the main thread before the intent is queued, so it reaches a load or expand
            // that is blocking the worker thread; the cancel intent itself is still queued and
            // does nothing when it arrives in onHandleIntent.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // Asks the service to stop; the queued work is then dropped when the service is
                // destroyed, and onDestroy cancels any loader or expander that is still running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
