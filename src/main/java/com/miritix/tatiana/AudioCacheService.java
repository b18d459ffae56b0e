/*
 * Runs as an Android service that keeps one in-memory audio cache map for the current cache file,
 * starts downloads into it, and hands loading, saving and per-item updating to separate helper
 * services started by intent. The downloader and those helpers report back through local
 * broadcasts. The four inner receivers registered in onCreate turn these into status changes on
 * the map, pending-download bookkeeping and the service's own AudioCache broadcasts. A static
 * name-to-map registry lets the saver be given only a filename, because the map is registered
 * under that name first. activeDownloads counts started downloads so that the foreground
 * notification ends, and the map is saved, once the count drops back to zero.
 */
package com.miritix.tatiana;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach the item methods through the ServiceBinder returned by onBind. Started
 * clients send actions that onStartCommand dispatches to the same methods.
 */
public class AudioCacheService extends Service implements AudioCacheInterface {

    /**
     * Static, so it outlives any one service instance. putCacheMap creates it lazily as a
     * ConcurrentHashMap, and until then getCacheMap treats every name as having no map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Assigned in onCreate. Every broadcast helper sends through it, so none of them can run
     * before onCreate.
     */
    LocalBroadcastManager localBroadcaster;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so content text and progress set by one update stay on the builder
     * for the next notification built from it.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Millisecond timestamps compared by isChanged. lastChangeTime is stamped by status callbacks
     * and by completed loads or merges, and lastSaveTime only by a SAVED reply for the file being
     * saved. Both start at 0, so nothing counts as changed until the first stamp.
     */
    private long lastChangeTime, lastSaveTime;
    /**
     * currentFile is the name the active map belongs to, and "" means no file has been chosen yet.
     * savingFile and loadingFile hold the one name being saved or loaded. The saver receivers
     * start a load for pendingFile when a save ends, and startLoader clears it once a load for it
     * starts.
     */
    private String currentFile = "", savingFile, loadingFile, pendingFile = "";
    /**
     * URLs with a download in flight. The set is created on first add and set back to null by
     * removePending when emptied, so the null check in isPending also covers the empty case.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised once by each startDownload call that gets past the pending check, and lowered by
     * finishDownload, which clamps it at zero.
     */
    private int activeDownloads;
    /**
     * When non-null, receives each status change after the local STATUS_CHANGE broadcast has been
     * sent.
     */
    private StatusListener externalListener;

    /**
     * Given to every map this service creates or adopts. A successful delete becomes a DELETED
     * broadcast, and a failed one becomes an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.MapDeleteListener mapListener = new AudioCacheMap.MapDeleteListener() {
        @Override
        public final void onMapDelete(String filename, String path, boolean ok) {
            if (ok) {
                broadcastDeleted(filename, path);
            } else {
                broadcastFileError(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Exists from construction, so onCreate replaces it only when it is null or the EMPTY map. It
     * starts without a status listener, because statusListener is declared further down and is
     * still null when this initializer runs; onCreate attaches it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Names that are null or empty are ignored. A null map removes the entry, so passing null
     * unregisters a name.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Saves currentFile only when a change is newer than the last recorded save. lastSaveTime
     * moves only on a matching SAVED reply, so after a cancelled or failed save the map still
     * counts as changed and the next call retries.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Writes a "notfound_" flag into the service's private preferences. mergeAndDeleteCache reads
     * the same key and skips such names, so a file the loader could not find is not requested
     * again. apply() writes in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the name before the saver starts, because the intent carries
     * only the filename. A second request for the name already in savingFile is dropped until a
     * saver reply clears it. For example, two saves of "a" in a row start one saver.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (map != null && !filename.equals(savingFile)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(filename, map);
                saveIntent.putExtra (
                        "com.miritix.tatiana.extra.FILENAME",
                        filename
                );
                savingFile = filename;
                // ContextCompat uses startForegroundService on API 26 and up, and plain
                // startService below that.
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * With no registered map, a placeholder is registered at once and a load is started: the
     * current map when merging, else an empty one. Later lookups for this name therefore find the
     * placeholder. With a registered map, its listeners are re-pointed at this service, and with
     * the merge flag the current map's entries are folded into it.
     */
    private void setCurrentFile(String filename, boolean merge) {
        // A registered map wins over the current one. A registered map exists, for example, after
        // a placeholder was stored by an earlier call for this name, or after switchCache stored
        // the outgoing map.
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            // When merging, the existing in-memory map is kept and registered under the new name,
            // so entries gathered before any file was chosen survive. When LOADED for this name
            // arrives, this method runs again with merge and takes the other branch.
            cacheMap = (merge && cacheMap != null) ? cacheMap : new AudioCacheMap(mapListener);
            // Attaching the listener makes status changes on this map stamp lastChangeTime and
            // reach the STATUS_CHANGE broadcast.
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            // The registered map may carry listeners from elsewhere or none. Re-pointing them
            // makes its delete results and status changes reach this service.
            map.deleteListener = mapListener;
            map.statusListener = statusListener;
            // The identity check keeps a map from being merged into itself, which is the case when
            // the placeholder registered above comes back on LOADED.
            if (merge && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        // Updated in both branches. FileDownloaderReceiver compares incoming AUDIO_CACHE_FILENAME
        // extras against this value.
        currentFile = filename;
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the recorded save counts as
     * saved. For example, a change at 1000 and a save at 1000 give false, and a change at 1001
     * gives true.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Handles a merge-and-delete load. The current map's entries go into the loaded map, which
     * becomes the current map. The source file is then deleted and marked not found, and its
     * registry entry is dropped. Returns false, changing nothing, when the name is current or has
     * no registered map.
     */
    private boolean mergeCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
            AudioCacheMap map = getCacheMap(filename);
            if (map != null) {
                map.deleteListener = mapListener;
                map.statusListener = statusListener;
                if (map != cacheMap && cacheMap != null) {
                    map.mergeFrom(cacheMap);
                }
                cacheMap = map;
                // Registers the adopted map under currentFile so later lookups for the current
                // name find it. If currentFile is still "", putCacheMap ignores the call.
                putCacheMap(currentFile, cacheMap);
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The delete runs as a FileDeleteTask whose result is ignored.
                File file = getFileStreamPath(filename);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleteResult(boolean result) {
                        }
                    });
                    deleteTask.execute(path);
                }
                // Marking the name stops a later mergeAndDeleteCache from requesting the same file
                // again, whether or not the delete succeeds.
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0) {
                    // After removal, the merged map stays reachable only under currentFile.
                    if (cacheMaps != null) {
                        cacheMaps.remove(filename);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Posts on the "audio_cache" channel that onCreate creates on API 26 and up. Because the
     * notification is ongoing and alerts only once, the repeated notify calls from progress
     * updates change it silently.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder (
                    getApplicationContext(),
                    "audio_cache"
            )
                .setContentTitle (
                        getString(R.string.status_downloading)
                )
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Asks AudioCacheUpdater to record a finished download in a cache file other than the current
     * one. Nothing is sent unless filename, url and path are all non-empty. The downloader
     * broadcast's extras are copied first, so its autoplay flag and pending intent travel with the
     * request, and the explicit extras below then overwrite any keys they share.
     */
    private void startUpdater(String filename, String url, String path, Intent autoplayIntent) {
        if (filename != null && !filename.isEmpty() && url != null && !url.isEmpty() && path != null && !path.isEmpty()) {
            Intent intent = new Intent (
                    "com.miritix.tatiana.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null,
                    getApplicationContext(),
                    AudioCacheUpdater.class
            );
            if (autoplayIntent != null) {
                intent.putExtras(autoplayIntent.getExtras());
            }
            intent.putExtra (
                    "com.miritix.tatiana.extra.AUDIO_CACHE_FILENAME",
                    filename
            );
            intent.putExtra("com.miritix.tatiana.extra.KEY", url);
            intent.putExtra("com.miritix.tatiana.extra.PATH", path);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Setting the emptied set back to null keeps the meaning of the null check in isPending and
     * addPending.
     */
    private void removePending(String url) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(url);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Pairs with the increment in startDownload. For example, two started downloads give a count
     * of 2: the first finish leaves 1 and the notification stays, and the second reaches 0, which
     * saves a changed map and removes the foreground notification. The clamp keeps extra calls,
     * such as those for current-file results with no counted start, from driving the count
     * negative.
     */
    private void finishDownload() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns the part after the last '/'; a backslash is looked for only when there is no slash.
     * For example, "x/y/a.mp3" gives "a.mp3", "a.mp3" is returned as is, and null gives "".
     */
    private static String fileName(String source) {
        if (source != null) {
            int pos = source.lastIndexOf('/');
            if (pos < 0) {
                pos = source.lastIndexOf('\\');
            }
            if (pos >= 0) {
                return source.substring(pos + 1);
            }
            return source;
        }
        return "";
    }

    /**
     * Saves the current map under the given name, which can differ from currentFile. switchCache
     * uses this to store the outgoing map under its old name.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Set semantics mean adding the same URL twice keeps one entry, which a single removePending
     * then clears.
     */
    private void addPending(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * Sends a generic ERROR with an empty FILE extra and no message. Used when a save or a load
     * fails, and when a download error carries no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.miritix.tatiana.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.tatiana.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Started with plain startService. A request for the name already in loadingFile is dropped;
     * the loader receiver clears loadingFile on CANCELLED, on FILE_NOT_FOUND or ERROR for that
     * name, and on LOADED for the current file. Clearing a matching pendingFile stops the saver
     * receivers from starting a second load of it.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra (
                    "com.miritix.tatiana.extra.FILENAME",
                    filename
            );
            loadingFile = filename;
            startService(loadIntent);
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Like the other item setters, this forwards to the current map and does nothing after
     * onDestroy has set the map to null.
     */
    @Override
    public final void setItemProgress(String url, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(url, progress);
        }
    }

    @Override
    public final void setItemStatus(String url, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(url, status);
        }
    }

    /**
     * Uses the same FROM_URI and TO_PATH keys the downloader broadcasts carry, so listeners read
     * both kinds the same way.
     */
    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.miritix.tatiana.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.tatiana.extra.FROM_URI", url);
        intent.putExtra("com.miritix.tatiana.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    @Override
    public final void setItemAvailable(String url, boolean available) {
        if (cacheMap != null) {
            cacheMap.setAvailable(url, available);
        }
    }

    /**
     * Returns true when the URL is already pending, already cached with its file present, or
     * queued for download. Returns false for a null map, an empty URL or no network. Every call
     * past the pending check counts a download and enters the foreground. The non-queued paths
     * call finishDownload at once, while queued ones are released by a receiver.
     */
    public final boolean startDownload(String url, boolean update, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(url)) {
            return true;
        }
        // The shared builder may still hold a file name from an earlier progress update, so the
        // text is reset.
        Notification notification = getNotificationBuilder().setContentText("").build();
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap != null && url != null && url.length() > 0) {
            // update skips this check and forces a new download. An entry marked available whose
            // file has disappeared also falls through to a fresh download.
            if (!update && cacheMap.isAvailable(url)) {
                String path = cacheMap.getFilePath(url);
                if (new File(path).exists()) {
                    cacheMap.setStatus(url, CacheItem.CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.miritix.tatiana.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra (
                            "com.miritix.tatiana.extra.FROM_URI",
                            url
                    );
                    intent.putExtra("com.miritix.tatiana.extra.TO_PATH", path);
                    localBroadcaster.sendBroadcast(intent);
                    finishDownload();
                    return true;
                }
            }
            if (NetworkUtil.isConnected()) {
                cacheMap.setStatus(url, CacheItem.CacheStatus.QUEUED);
                // mkdirs returns false when the directory already exists, so its result is not
                // checked.
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                // The new path is stored on the item before the intent is built, so TO_PATH reads
                // it back from the map.
                String path = cacheMap.newFilePath(url);
                cacheMap.setPath(url, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(
                        "com.miritix.tatiana.extra.FROM_URI",
                        url
                );
                intent.putExtra (
                        "com.miritix.tatiana.extra.TO_PATH",
                        cacheMap.getFilePath(url)
                );
                intent.putExtra (
                        "com.miritix.tatiana.extra.ACCEPT_HEADER",
                        "audio/*"
                );
                intent.putExtra (
                        "com.miritix.tatiana.extra.AUTOPLAY",
                        autoplay
                );
                // FileDownloaderReceiver compares the AUDIO_CACHE_FILENAME extra of the downloader
                // broadcasts with currentFile to decide whether a result belongs to the active
                // map.
                intent.putExtra (
                        "com.miritix.tatiana.extra.AUDIO_CACHE_FILENAME",
                        currentFile
                );
                intent.putExtra (
                        "com.miritix.tatiana.extra.TIMESTAMP",
                        System.currentTimeMillis()
                );
                if (autoplayIntent != null) {
                    intent.putExtra("com.miritix.tatiana.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // Always false, even when update is true. The update flag only governs the
                // cached-file check above.
                intent.putExtra("com.miritix.tatiana.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra
                (
                        "com.miritix.tatiana.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptable
                );
                startService(intent);
                // Recorded after the downloader is started. Until a receiver removes the URL, a
                // repeated startDownload for it returns true early without counting.
                addPending(url);
                return true;
            }
        }
        // Reached for a null map, an empty URL or no network. The count taken above is released
        // immediately.
        finishDownload();
        return false;
    }

    /**
     * FROM_URI carries either an item URL, from deleteItem, or a cache filename, from mapListener.
     */
    final void broadcastDeleted(String filename, String path) {
        Intent intent = new Intent();
        intent.setAction("com.miritix.tatiana.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra (
                "com.miritix.tatiana.extra.FROM_URI",
                filename
        );
        intent.putExtra("com.miritix.tatiana.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Skips names flagged not found and the current name. The load carries MERGE_AND_DELETE, so
     * its LOADED reply goes to mergeCache. loadingFile is not set, so this load is not blocked by,
     * and does not block, a startLoader request.
     */
    public final void mergeAndDeleteCache(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(currentFile)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.miritix.tatiana.extra.FILENAME", filename);
                loadIntent.putExtra("com.miritix.tatiana.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Unlike broadcastError, this carries the file and a message.
     */
    final void broadcastFileError(String filename, String error) {
        Intent intent = new Intent();
        intent.setAction("com.miritix.tatiana.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.tatiana.extra.ERROR_MESSAGE", error);
        intent.putExtra (
                "com.miritix.tatiana.extra.FILE",
                filename
        );
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Three cases. If the name is already current, nothing happens. If a map exists but no file
     * was chosen, that map is adopted under the new name, so for example entries gathered before
     * switchCache("x") end up under "x". Otherwise the outgoing map is registered and saved under
     * its old name, and the switch proceeds without merging, which starts a load when the new name
     * has no registered map.
     */
    public final void switchCache(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    setCurrentFile(filename, true);
                    return;
                }
                putCacheMap(currentFile, cacheMap);
                saveCache(currentFile);
            }
            setCurrentFile(filename, false);
        }
    }

    /**
     * True only for a non-null URL currently in the pending set.
     */
    final boolean isPending(String url) {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    /**
     * Plain download: the cached copy is used when its file exists, with no autoplay.
     */
    public final boolean download(String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * Acts only on QUEUED or DOWNLOADING items. The pending set and download count are not touched
     * here; the downloader's CANCELLED broadcast releases them through FileDownloaderReceiver.
     */
    public final void cancelDownload(String url) {
        if (cacheMap != null && url != null && url.length() > 0) {
            CacheItem.CacheStatus status = cacheMap.getStatus(url);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent cancelIntent = new Intent (
                        "com.miritix.tatiana.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class
                );
                cancelIntent.putExtra("com.miritix.tatiana.extra.FROM_URI", url);
                cancelIntent.putExtra("com.miritix.tatiana.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.miritix.tatiana.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns false when there is no map, no URL, no network or no available item. Returns true
     * once the item is available, even if its path is empty and nothing is deleted. When the file
     * is already gone, the item is marked unavailable without a broadcast.
     */
    public final boolean deleteItem(String url) {
        if (cacheMap != null && url != null && url.length() > 0) {
            if (NetworkUtil.isConnected()) {
                if (cacheMap.isAvailable(url)) {
                    final String path = cacheMap.getFilePath(url);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onDeleteResult(boolean result) {
                                    if (result) {
                                        // Reads the cacheMap field when the task completes, not
                                        // when it was started.
                                        cacheMap.setAvailable(url, false);
                                        cacheMap.setStatus(url, CacheItem.CacheStatus.READY);
                                        broadcastDeleted(url, path);
                                    } else {
                                        broadcastFileError(url, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleteTask.execute(path);
                        } else {
                            cacheMap.setAvailable(url, false);
                            cacheMap.setStatus(url, CacheItem.CacheStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * These lookups read the current map. After onDestroy nulls it, they return an empty item,
     * false or "" instead.
     */
    public final CacheItem getItem(String url) {
        if (cacheMap != null) {
            return cacheMap.getItem(url);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String url) {
        if (cacheMap != null) {
            return cacheMap.contains(url);
        }
        return false;
    }

    public final boolean isCached(String url) {
        if (cacheMap != null) {
            return cacheMap.isAvailable(url);
        }
        return false;
    }

    public final String getFilePath(String url) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(url);
        }
        return "";
    }

    /**
     * Sent after a regular load of the current file and after a successful merge-and-delete.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.miritix.tatiana.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.tatiana.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Shared by saver and loader cancellations, with FILENAME naming whichever file was affected.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.miritix.tatiana.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.tatiana.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // The channel must exist before startDownload posts its foreground notification on API 26
        // and up. Creating the same channel on a later onCreate is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel (
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaced only when missing or the EMPTY map, so a map kept from construction stays.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusListener;
        // The null checks register each receiver once per instance. onDestroy unregisters them and
        // sets them back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.tatiana.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.miritix.tatiana.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.miritix.tatiana.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.miritix.tatiana.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.miritix.tatiana.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.tatiana.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.miritix.tatiana.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.miritix.tatiana.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, filter);
                // Cleared so that no leftover name can block the first save.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.tatiana.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.miritix.tatiana.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.miritix.tatiana.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.miritix.tatiana.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, filter);
                // Cleared so that no leftover name can block the first load.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.tatiana.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.miritix.tatiana.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.miritix.tatiana.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no replies arrive during teardown. The save that
     * follows therefore cannot update lastSaveTime in this instance. Detaching the listeners stops
     * a map that the static registry may still hold from calling back into this service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Only calls the superclass, so cached maps are kept under memory pressure.
        super.onLowMemory();
    }

    /**
     * START is a no-op that only brings the service up. SAVE_CACHE and LOAD_CACHE fall back to
     * currentFile when no name is given. SAVE_CACHE with ONLY_IF_CHANGED saves only when isChanged
     * is true. DOWNLOAD passes OVERWRITE as the update flag. START_NOT_STICKY keeps the system
     * from restarting the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.miritix.tatiana.AudioCache.action.START")) {
            if (action.equals("com.miritix.tatiana.AudioCache.action.SAVE_CACHE")) {
                boolean onlyIfChanged;
                String filename = intent.getStringExtra("com.miritix.tatiana.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
                onlyIfChanged = intent.getBooleanExtra("com.miritix.tatiana.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || isChanged()) {
                    // If both the extra and currentFile are empty, startSaver ignores the empty
                    // name.
                    saveCache(filename);
                }
            } else if (action.equals("com.miritix.tatiana.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.miritix.tatiana.extra.FILENAME");

                if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }

                startLoader(filename);
            } else if (action.equals("com.miritix.tatiana.AudioCache.action.SET_ITEM")) {
                // no handling for this action
            } else if (action.equals("com.miritix.tatiana.AudioCache.action.DOWNLOAD")) {
                startDownload (
                        intent.getStringExtra("com.miritix.tatiana.extra.FROM_URI"),
                        intent.getBooleanExtra("com.miritix.tatiana.extra.OVERWRITE", false),
                        intent.getBooleanExtra("com.miritix.tatiana.extra.AUTOPLAY", false),
                        intent.getParcelableExtra("com.miritix.tatiana.extra.AUTOPLAY_INTENT")
                );
            } else if (action.equals("com.miritix.tatiana.AudioCache.action.DELETE")) {
                deleteItem(intent.getStringExtra("com.miritix.tatiana.extra.FROM_URI"));
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only calls the superclass, so removing the app task does not stop downloads here.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    //saving
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Replies whose FILENAME differs from savingFile are ignored. All three outcomes clear
            // savingFile and start any pending load. Only SAVED moves lastSaveTime, so after a
            // cancel or an error the map still counts as changed.
            String action = intent.getAction();
            if ("com.miritix.tatiana.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.miritix.tatiana.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.miritix.tatiana.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra (
                            "com.miritix.tatiana.extra.FILENAME",
                            filename
                    );
                    localBroadcaster.sendBroadcast(broadcastIntent);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.miritix.tatiana.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.miritix.tatiana.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.miritix.tatiana.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.miritix.tatiana.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    //loading
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A merge-and-delete LOADED goes to mergeCache. A regular LOADED is used only when it
            // names the current file, so a load for a file switched away from is ignored. The
            // setCurrentFile call then folds the current map into the loaded one.
            String action = intent.getAction();
            if ("com.miritix.tatiana.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.miritix.tatiana.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.miritix.tatiana.extra.MERGE_AND_DELETE", false)) {
                        if (mergeCache(filename)) {
                            // Stamping a change makes the merged map count as unsaved, so the next
                            // saveIfChanged writes it under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.miritix.tatiana.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.miritix.tatiana.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.miritix.tatiana.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.miritix.tatiana.extra.FILENAME");
                // For a merge-and-delete load, a missing file is only flagged so that
                // mergeAndDeleteCache does not request it again; no error is broadcast.
                if (intent.getBooleanExtra("com.miritix.tatiana.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.miritix.tatiana.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.miritix.tatiana.extra.FILENAME");
                // Errors from merge-and-delete loads are dropped without a broadcast.
                if (!intent.getBooleanExtra("com.miritix.tatiana.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    //updating
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // SAVED fires the autoplay intent when requested and always broadcasts DOWNLOADED.
            // Only a URL still pending releases a counted download. CANCELLED and ERROR release
            // pending URLs without a broadcast.
            String action = intent.getAction();
            if ("com.miritix.tatiana.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.miritix.tatiana.extra.KEY");
                if (url != null && url.length() > 0) {
                    String path = intent.getStringExtra("com.miritix.tatiana.extra.PATH");
                    if (intent.getBooleanExtra("com.miritix.tatiana.extra.AUTOPLAY", false)) {

                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.miritix.tatiana.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }
                    if (isPending(url)) {
                        removePending(url);
                        broadcastDownloaded(url, path);
                        finishDownload();
                    } else {
                        broadcastDownloaded(url, path);
                    }
                }
            } else if ("com.miritix.tatiana.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.miritix.tatiana.extra.KEY");
                if (url != null && url.length() > 0 && isPending(url)) {
                    removePending(url);
                    finishDownload();
                }
            } else if ("com.miritix.tatiana.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.miritix.tatiana.extra.KEY");
                if (url != null && url.length() > 0 && isPending(url)) {
                    removePending(url);
                    finishDownload();
                }
            }
        }
    }

    //downloading
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A result belongs to the active map when its AUDIO_CACHE_FILENAME matches
            // currentFile, or when the current map already holds the URL.
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.miritix.tatiana.extra.AUDIO_CACHE_FILENAME");
            boolean sameFile = (filename != null && filename.equals(currentFile));
            if ("com.miritix.tatiana.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.miritix.tatiana.extra.FROM_URI");
                if (url != null && url.length() > 0 && (sameFile || cacheMap.contains(url))) {
                    String path = intent.getStringExtra("com.miritix.tatiana.extra.TO_PATH");
                    cacheMap.setStatus(url, CacheItem.CacheStatus.DOWNLOADING);
                    // A URL started by startDownload is already in the set, so adding it again
                    // changes nothing. A download started elsewhere becomes pending here.
                    addPending(url);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.miritix.tatiana.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra (
                            "com.miritix.tatiana.extra.FROM_URI",
                            url
                    );
                    broadcastIntent.putExtra("com.miritix.tatiana.extra.TO_PATH", path);
                    localBroadcaster.sendBroadcast(broadcastIntent);
                }
            }
            if ("com.miritix.tatiana.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String url = intent.getStringExtra("com.miritix.tatiana.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (sameFile || cacheMap.contains(url)) {
                        String path = intent.getStringExtra("com.miritix.tatiana.extra.TO_PATH");
                        cacheMap.setAvailable(url, true);
                        cacheMap.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.miritix.tatiana.extra.AUTOPLAY", false)) {

                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.miritix.tatiana.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }
                        // For the current file, finishDownload runs even when the URL is no longer
                        // pending; the clamp in finishDownload keeps the count at zero or above.
                        boolean fileIsPending = sameFile || isPending(url);
                        removePending(url);
                        broadcastDownloaded(url, path);
                        if (fileIsPending) {
                            finishDownload();
                        }
                    }
                    // Results for another cache file also go to the updater, even when the current
                    // map held the URL and was updated above. For example, a download started
                    // under "a" that finishes after a switch to "b" updates "b" if it contains the
                    // URL, and is also recorded into "a".
                    if (!sameFile) {
                        String path = intent.getStringExtra("com.miritix.tatiana.extra.TO_PATH");
                        startUpdater(filename, url, path, intent);
                    }
                }
            } else if ("com.miritix.tatiana.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.miritix.tatiana.extra.FROM_URI");
                if (url != null && url.length() > 0 && (sameFile || cacheMap.contains(url))) {
                    long bytes = intent.getLongExtra("com.miritix.tatiana.extra.PROGRESS_BYTES", 0);
                    // The default of 0 gives setProgress(0, 0, false), which shows no progress
                    // bar. Both values are cast to int for the builder.
                    long total = intent.getLongExtra("com.miritix.tatiana.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.miritix.tatiana.extra.TO_PATH");
                    String name = path != null ? fileName(path) : "";
                    Notification notification = getNotificationBuilder().setContentText(name).setProgress(((int)total), (int)bytes, false).build();
                    // Uses the id passed to startForeground, so the foreground notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.miritix.tatiana.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.miritix.tatiana.extra.FROM_URI");
                if (url != null && url.length() > 0 && (sameFile || cacheMap.contains(url))) {
                    cacheMap.setStatus(url, CacheItem.CacheStatus.CANCELLED);
                }
                // The status is set only for URLs belonging to the map, but the count is released
                // for any current-file result or pending URL.
                if (url != null && url.length() > 0 && (sameFile || isPending(url))) {
                    removePending(url);
                    finishDownload();
                }
            } else if ("com.miritix.tatiana.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.miritix.tatiana.extra.FROM_URI");
                if (url != null && url.length() > 0 && (sameFile || cacheMap.contains(url))) {
                    cacheMap.setStatus(url, CacheItem.CacheStatus.ERROR);
                    String message = intent.getStringExtra("com.miritix.tatiana.extra.ERROR_MESSAGE");
                    // A non-empty message produces an ERROR broadcast with the message and no FILE
                    // extra; otherwise the generic broadcastError is used.
                    if (message != null && message.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.miritix.tatiana.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra (
                                "com.miritix.tatiana.extra.ERROR_MESSAGE",
                                message
                        );
                        localBroadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        broadcastError();
                    }
                }
                if (url != null && url.length() > 0 && (sameFile || isPending(url))) {
                    removePending(url);
                    finishDownload();
                }
            }
        }
    }

    /**
     * Every map status change stamps lastChangeTime, which is what makes isChanged true and
     * triggers the save in finishDownload or onDestroy. STATUS carries the enum constant's name as
     * a string, and FILE carries the filename the map reports.
     */
    private AudioCacheInterface.StatusListener statusListener = new AudioCacheInterface.StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent statusBroadcast = new Intent();
            statusBroadcast.setAction("com.miritix.tatiana.AudioCache.broadcast.STATUS_CHANGE");
            statusBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            statusBroadcast.putExtra("com.miritix.tatiana.extra.STATUS", status.name());
            statusBroadcast.putExtra("com.miritix.tatiana.extra.FILE", filename);
            localBroadcaster.sendBroadcast(statusBroadcast);
            if (externalListener != null) {
                externalListener.onStatusChanged(filename, status);
            }
        }
    };
}
