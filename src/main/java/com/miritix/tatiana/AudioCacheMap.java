/*
 * Keeps one CacheItem per track URL in a concurrent map, with only a file name stored and the
 * directory shared by every instance. Lookups never return null: an unknown or null URL yields
 * CacheItem.empty(), while each setter creates the item on first use through item(). toJson and
 * fromJson turn the map into and out of a JSON object keyed by URL, the form AudioCacheSaver
 * writes and AudioCacheLoader reads. mergeFrom folds another map into this one.
 */
package com.miritix.tatiana;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache's items by URL, with their files in one directory. Every status change is
 * told to statusListener; a file the map deletes is told to deleteListener.
 */
public class AudioCacheMap {

    public interface MapDeleteListener {
        void onMapDelete(String filename, String path, boolean ok);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Static, so every map resolves file names against the one directory given to setDirectory.
     */
    private static String directory = "";

    public AudioCacheInterface.StatusListener statusListener;
    public MapDeleteListener deleteListener;

    /**
     * ConcurrentHashMap rejects null keys, which is why contains and getItem check the URL first;
     * the setters, through item(), need a non-null URL.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(MapDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    static void setDirectory(String path) {
        directory = path;
    }

    public String getDirectory() {
        return directory;
    }

    public boolean contains(String url) {
        return url != null && items.containsKey(url);
    }

    public CacheItem getItem(String url) {
        CacheItem item = (url != null) ? items.get(url) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.CacheStatus getStatus(String url) {
        return getItem(url).status;
    }

    public boolean isAvailable(String url) {
        return getItem(url).available;
    }

    /**
     * "" for an item with no file.
     */
    public String getFilePath(String url) {
        String fileName = getItem(url).fileName;
        // For example, fileName "a.mp3" gives the directory's path followed by "/a.mp3".
        return (fileName != null && fileName.length() > 0) ? new File(directory, fileName).getPath() : "";
    }

    /**
     * A path in the directory that no file takes yet, named after the URL's last part.
     */
    public String newFilePath(String url) {
        // Takes what follows the last '/' (the whole string if there is none) and turns any other
        // character into '_': ".../a/My Song.mp3" gives "My_Song.mp3"; a URL ending in '/' leaves
        // "" and falls back to "track".
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0) {
            name = "track";
        }
        File file = new File(directory, name);

        // If My_Song.mp3 exists, tries 1_My_Song.mp3, then 2_My_Song.mp3, and so on; only the disk
        // is checked, not the map.
        for (int i = 1; file.exists(); i++) {
            file = new File(directory, i + "_" + name);
        }
        return file.getPath();
    }

    public void setPath(String url, String path) {
        // Only the name is kept; getFilePath rebuilds the full path from the shared directory.
        item(url).fileName = new File(path).getName();
    }

    public void setStatus(String url, CacheItem.CacheStatus status) {
        item(url).status = status;
        // The listener is called on the caller's thread, with the URL as its filename argument.
        if (statusListener != null) {
            statusListener.onStatusChanged(url, status);
        }
    }

    public void setAvailable(String url, boolean available) {
        item(url).available = available;
    }

    public void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    /**
     * Takes in the other map's items. An item this map lacks, or holds with no file while the
     * other has one, is taken over. Where both hold a file of the same track, this map's stays
     * and the other's is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String url = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem ours = items.get(url);

            // Theirs replaces ours when ours is absent, or when only theirs has its file; the
            // object itself is shared, not copied.
            if (ours == null || (!ours.available && theirs.available)) {
                items.put(url, theirs);
            } else if (ours.available && theirs.available && theirs.fileName != null && !theirs.fileName.equals(ours.fileName)) {
                String path = new File(directory, theirs.fileName).getPath();
                boolean ok = new File(path).delete();
                // The listener hears the URL, the path and whether the delete succeeded.
                if (deleteListener != null) {
                    deleteListener.onMapDelete(url, path, ok);
                }
            }
        }
    }

    String toJson() throws JSONException {
        JSONObject json = new JSONObject();

        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject value = new JSONObject();
            // putOpt skips a null fileName, and fromJson's optString reads the missing key back as
            // null.
            value.putOpt("fileName", item.fileName);
            value.put("available", item.available);
            value.put("status", item.status.name());
            value.put("progress", item.progress);
            json.put(entry.getKey(), value);
        }
        return json.toString();
    }

    static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        JSONObject json = new JSONObject(text);

        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String url = keys.next();
            JSONObject value = json.getJSONObject(url);
            CacheItem item = new CacheItem();
            item.fileName = value.optString("fileName", null);
            // Missing fields read back as false and 0.
            item.available = value.optBoolean("available");
            // A missing status reads as NONE; an unknown name throws IllegalArgumentException.
            item.status = CacheItem.CacheStatus.valueOf(value.optString("status", CacheItem.CacheStatus.NONE.name()));
            item.progress = value.optInt("progress");
            map.items.put(url, item);
        }
        return map;
    }

    private CacheItem item(String url) {
        // Creates and keeps the item on first use, so any setter on an unknown URL adds it to the
        // map.
        CacheItem item = items.get(url);

        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }
}
