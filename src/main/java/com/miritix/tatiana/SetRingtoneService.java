/*
 * Runs each request on IntentService's worker thread, one intent at a time. onHandleIntent reads
 * the track, its assets folder and the sound type from extras keyed with PREFIX, setSound writes
 * the track into MediaStore and makes it the default, and the outcome goes back as a
 * LocalBroadcastManager broadcast within this process. If copying the track fails, the row just
 * inserted is deleted again.
 */
package com.miritix.tatiana;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound (RINGTONE_TYPE, a
 * RingtoneManager type): the track is added to MediaStore as that kind of sound, in the shared
 * folder of that kind, copied in, and set as the default. It answers RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The prefix of every action and extra key, in requests and replies alike.
     */
    static final String PREFIX = "com.miritix.tatiana.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type given, the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent reply;

        try {
            Uri uri = setSound(item, folder, type);
            reply = new Intent(PREFIX + "RINGTONE_SET");
            reply.putExtra(PREFIX + "URI", uri.toString());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            reply = new Intent(PREFIX + "ERROR");
            // String.valueOf turns a null message into "null" rather than leaving the extra null.
            reply.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Both replies carry the requested type, so a receiver can tell which sound the result is
        // for.
        reply.putExtra(PREFIX + "RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        // Live streams are refused, since their audio can't be copied into a file.
        if (item == null || item.type.isLiveStream()) {
            throw new IOException("Not a track that can be a sound");
        }
        String directory;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                throw new IOException("Unknown sound type " + type);
        }
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null && item.title.length() > 0) ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Exactly one of the three flags is true, the one matching type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

        if (uri == null) {
            throw new IOException("MediaStore took no " + name);
        }
        // Assets are read from the folder path; any other item is opened as a URL.
        try (InputStream in = item.isAsset() ? getAssets().open(item.assetPath(folder))
                : new URL(item.uri).openStream();
             OutputStream out = getContentResolver().openOutputStream(uri)) {
            out.write(Playlist.PlaylistLoader.readAll(in));
        } catch (IOException | RuntimeException e) {
            // Removes the row inserted above so a failed copy leaves no empty entry, then
            // rethrows.
            getContentResolver().delete(uri, null, null);
            throw e;
        }
        // Reached only once the copy has succeeded.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri;
    }
}
