/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread and reports each
 * outcome through local broadcasts. LOAD reads a file through a Playlist.PlaylistLoader and keeps
 * the result in the static currentPlaylist. EXPAND builds a new playlist from that one plus
 * string-array resources and replaces it. SAVE writes currentPlaylist to a file, so a LOAD must
 * come before EXPAND or SAVE. Every stage change goes through setStatus, which stores the status
 * in a field and in private shared preferences that the static helpers read. A CANCEL intent is
 * caught in onStartCommand on the main thread; it sets volatile flags and cancels the running
 * loader or expander, which the worker checks after each step.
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

public class Audio542586_PlaylistManager extends IntentService {
  private static final String ACTION_LOAD = "com.miritix.tatiana.Audio542586.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.miritix.tatiana.Audio542586.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.miritix.tatiana.Audio542586.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.miritix.tatiana.Audio542586.PlaylistManager.action.CANCEL";

  private static final String BROADCAST_PLAYLIST_LOADED = "com.miritix.tatiana.Audio542586.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.miritix.tatiana.Audio542586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.miritix.tatiana.Audio542586.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.miritix.tatiana.Audio542586.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = "com.miritix.tatiana.Audio542586.PlaylistManager.broadcast.ERROR";

  private static final String EXTRA_FILENAME = "com.miritix.tatiana.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.miritix.tatiana.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.miritix.tatiana.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.miritix.tatiana.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.miritix.tatiana.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.miritix.tatiana.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.miritix.tatiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.miritix.tatiana.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.miritix.tatiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * 24 hours (24 × 60 × 60 × 1000). It applies when a LOAD intent has no max-age extra.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

  private static final String SHARED_PREFS_NAME = "com.miritix.tatiana.Audio542586.PlaylistManager";
  private static final String STATUS = "STATUS";

  /**
   * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
   * worker.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so the playlist outlives a single service instance and the next queued EXPAND or SAVE
   * can read it.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;

  /**
   * Volatile so that onStartCommand and onDestroy, on the main thread, see the instance the worker
   * created and can cancel it.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Once set by CANCEL, this flag stays true for the rest of this service instance.
   */
  private volatile boolean cancelled;
  
  public Audio542586_PlaylistManager() {
    super("Audio542586_PlaylistManager");
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // The loader is left alone while SAVING. At that point it holds the instance created by
    // savePlaylist, so marking it cancelled would act on the save.
    if ((status != PlaylistStatus.SAVING)
      && (loader != null)
      && (loader.isRunning() || loader.isPending())) {
      loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    }
    if (expander != null && (
      expander.isRunning() || expander.isPending()
      )) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        
        setStatus(PlaylistStatus.LOADING);
        Playlist playlist = null;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        
        if (filename != null && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAgeMillis);
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        // Cancellation is checked after loading returns. A CANCEL can arrive on the main thread
        // while the load runs, and then the result is dropped even if it is non-null.
        if (cancelled || (!((loader == null) || !loader.isCancelled()) || !((expander == null) || !expander.isCancelled()))) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        else if (playlist != null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

          currentPlaylist = playlist; //Keep reference to the loaded Playlist for EXPAND
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
        else {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist sourcePlaylist = currentPlaylist;
        Playlist playlist;
        String sourcePlaylistId;
        String filename;
        
        if (sourcePlaylist != null) {
          sourcePlaylistId = sourcePlaylist.id;
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // The four ids select parallel string arrays. 0 is the value used when an extra is absent,
        // so callers must supply all four.
        int filesResource = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResource = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionResource = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResource = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes the empty-string test. savePlaylist then rejects it and reports
        // ERROR_SAVING.
        boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        
        if (cancelled) {
          playlist = null;
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylist.id);
          return;
        }
        else {
          if (sourcePlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The expander copies the source's id, name, title, category, tags and keywords. It
              // then appends one track per index of the four arrays before build produces the new
              // playlist.
              expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
              if (expander != null) {
                String[] files = resources.getStringArray(filesResource);
                String[] titles = resources.getStringArray(titlesResource);
                String[] descriptions = resources.getStringArray(descriptionResource);
                String[] trackTypes = resources.getStringArray(trackTypesResource);
                
                expander.title = sourcePlaylist.title;
                expander.playlistCategory = sourcePlaylist.category;
                expander.playlistTags = sourcePlaylist.tags;
                expander.playlistKeywords = sourcePlaylist.keywords;
                playlist = expander
                  .addTracks(files, titles, descriptions, trackTypes)
                  .build();
              }
              else {
                playlist = null;
              }
            }
            else {
              playlist = null;
            }
          }
          else {
            playlist = null;
          }
        }
        
        // Checked after build because CANCEL can interrupt the expander from the main thread. A
        // cancelled build is reported even if it produced a playlist.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylistId);
          return;
        }
        else if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);

          // AudioService keeps the expanded playlist in place of the source.
          AudioService.onPlaylistExpanded(playlist);
          
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          
          // Replacing currentPlaylist here makes a later SAVE, or the save just below, write the
          // expanded playlist rather than the loaded one.
          currentPlaylist = playlist; //Keep reference to the expanded Playlist for SAVE
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
          if (saveAfterExpand) {
            savePlaylist(playlist, filename);
          }
          return;
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, sourcePlaylistId);
          return;
        }
      }
    }
  }
    
  /**
   * Returns null on cancel, loader error, stale data or an exception, and sets a status for each
   * case except cancel and loader error. Only the fresh path passes the playlist on to
   * AudioService.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;      
    loader = new Playlist.PlaylistLoader();

    if (loader == null) {
      return playlist;
    }
    try {
      // The time is taken before load, so time spent reading does not count toward the file's age.
      long timeNow = System.currentTimeMillis();
      loader.load(this, filename);
      if (loader.isCancelled() || loader.hasError()) {
        return playlist;
      }
      long age = timeNow - loader.timestamp;
      // A maxAgeMillis of 0 or less disables the check. With the default, a timestamp 90,000,000
      // ms old gives an age over 86,400,000, so the result is STALE. A timestamp in the future
      // gives a negative age and is also STALE.
      if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
        setStatus(PlaylistStatus.STALE);
        return playlist;
      }
      
      playlist = loader.createPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(playlist);
    }
    catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * Reports SAVED and broadcasts on success. A null playlist, an empty or null filename, or an
   * IOException all fall through to ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null &&	filename != null &&	!"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      
      // This replaces the field that a LOAD set, so CANCEL and onDestroy now act on this saving
      // instance.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      
      try {
        loader.save(this, filename);

        setStatus(PlaylistStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
        return;
      }
      catch (IOException e) {
        e.printStackTrace();
      }  
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * commit writes synchronously, so a readStatus call from another component after this returns
   * sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(STATUS, newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The status name is read from the field at send time, so callers must call setStatus first. For
   * example, ERROR_EXPANDING is set before broadcastError(null, id).
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }


  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The CANCEL intent is still queued here, and onHandleIntent ignores it when it comes up.
    return super.onStartCommand(intent, flags, startId);
  }
  
  /**
   * Returns UNKNOWN when the key is absent. A stored string must be a PlaylistStatus name, or
   * valueOf throws IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status =  PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences =
        contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    
    if (sharedPreferences != null) {
      if (sharedPreferences.contains(STATUS)) {
        status =
          PlaylistStatus.valueOf(
            sharedPreferences.getString(
              STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    
    return status;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return playlistStatus == PlaylistStatus.LOADING
      || playlistStatus == PlaylistStatus.EXPANDING;
  }

  /**
   * Reads the status the same way readStatus does.
   */
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences =
        contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            
    if (sharedPreferences != null) {
      if (sharedPreferences.contains(STATUS)) {
        playlistStatus =
          PlaylistStatus.valueOf(
            sharedPreferences.getString(
              STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return playlistStatus == PlaylistStatus.SAVING
      || playlistStatus == PlaylistStatus.EXPANDING;
  }
  
  public static String getActionPrefix() {
    // Matches the ACTION_ and BROADCAST_ constants, but not the EXTRA_ keys, which lack the
    // Audio542586 segment.
    return "com.miritix.tatiana.Audio542586.PlaylistManager.";
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Builds an explicit intent for this service. A max age of 0 disables the staleness check, so a
   * saved playlist of any age loads.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent loadIntent = new Intent(Audio542586_PlaylistManager.ACTION_LOAD, null,
    context, Audio542586_PlaylistManager.class);
        
    loadIntent.putExtra(EXTRA_FILENAME, filename);
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return loadIntent;
  }
}
