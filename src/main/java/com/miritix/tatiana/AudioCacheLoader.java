/*
 * Runs on the IntentService's worker thread, one request at a time. It reads the named file from
 * the app's private files as UTF-8 text, parses it with AudioCacheMap.fromJson and registers the
 * map with AudioCacheService. On every outcome it sends a local broadcast whose action is
 * BROADCAST_PREFIX plus the result word, so a receiver tells outcomes apart by action alone.
 */
package com.miritix.tatiana;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the cache file FILENAME into a new map and registers it under that name
 * (AudioCacheService.putCacheMap). It answers LOADED, FILE_NOT_FOUND or ERROR with the name and
 * the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST_PREFIX = "com.miritix.tatiana.AudioCacheLoader.broadcast.";
    static final String EXTRA_MERGE_AND_DELETE = "com.miritix.tatiana.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result;

        try {
            AudioCacheService.putCacheMap(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent(BROADCAST_PREFIX + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename);
        // The flag is passed back unchanged, false when the request carried none.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        try (InputStream in = context.openFileInput(filename)) {
            return AudioCacheMap.fromJson(new String(Playlist.PlaylistLoader.readAll(in), StandardCharsets.UTF_8));
        }
    }
}
