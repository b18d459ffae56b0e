/*
 * Covers three parts of the app. MetadataTask is run against the sample server's stream URL and
 * checked for parsed listener stats or a failure code. Tags are loaded for an asset and for a
 * remote file through metadata registered on Robolectric's retriever shadow. SetRingtoneService is
 * started once per sound type, and each run is checked through its broadcast, the default sound
 * URI and the media store row it made. A last run with a live stream item expects an ERROR
 * broadcast.
 */
package com.miritix.tatiana;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.*;

/**
 * Track info (a stream's listener stats, a file's tags) and setting a track as a sound.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The same folder is passed as AUDIO_FOLDER when setting sounds below.
     */
    static final String ASSET = "Audio542586/playlist_982542_861315_542586/sample.wav";
    private static final String STREAM = SampleServer.BASE + "stream";

    /**
     * Runs a stats request and gives what the callback heard: the stats, the page and the code.
     */
    private static Object[] stats(Host host, String uri) {
        // Slots: 0 holds the stats, 1 the page and 2 the code. A slot stays null if the callback
        // never filled it.
        final Object[] heard = new Object[3];
        new MetadataTask(new MetadataTask.Callback() {
            @Override
            public void onStats(ListenerStats stats) {
                heard[0] = stats;
            }

            @Override
            public void onResponse(String html, int code) {
                heard[1] = html;
                heard[2] = code;
            }
        }).execute(uri);
        host.settle();
        return heard;
    }

    @Test
    public void readsAStreamsListenerStats() throws Exception {
        try (SampleServer server = new SampleServer()) {
            Host host = new Host();
            final ListenerStats[] done = new ListenerStats[1];
            // This lambda form hears only the stats.
            new MetadataTask(stats -> done[0] = stats).execute(STREAM);
            host.settle();

            ListenerStats stats = done[0];
            // The default body "3,1,5,32,4,64,Night tone" maps in order to current listeners,
            // status, peak, max, unique, bitrate and title.
            assertEquals(3, stats.currentListeners);
            assertEquals(1, stats.status);
            assertEquals(5, stats.peakListeners);
            assertEquals(32, stats.maxListeners);
            assertEquals(4, stats.uniqueListeners);
            assertEquals(64, stats.bitrate);
            assertEquals("Night tone", stats.getSongTitle());

            // A comma inside the title must not split it, so only the first six commas separate
            // fields.
            server.statsBody = "3,1,5,32,4,64,Song, with a comma";
            assertEquals("Song, with a comma", ((ListenerStats) stats(host, STREAM)[0]).getSongTitle());
        }
    }

    @Test
    public void aBadStatsPageGivesNullAndSaysWhy() throws Exception {
        Host host = new Host();
        // No server is running yet, so the callback gets no stats and no page, only
        // CODE_UNREACHABLE.
        Object[] heard = stats(host, STREAM);
        assertNull(heard[0]);
        assertNull(heard[1]);
        assertEquals(MetadataTask.CODE_UNREACHABLE, heard[2]);

        try (SampleServer server = new SampleServer()) {
            // A body with no commas gives the whole page back with CODE_NOT_STATS.
            server.statsBody = "offline";
            heard = stats(host, STREAM);
            assertNull(heard[0]);
            assertEquals("<html><body>offline</body></html>", heard[1]);
            assertEquals(MetadataTask.CODE_NOT_STATS, heard[2]);

            // A non-numeric field gives CODE_BAD_NUMBER and no stats.
            server.statsBody = "3,1,many,32,4,64,Song";
            heard = stats(host, STREAM);
            assertNull(heard[0]);
            assertEquals(MetadataTask.CODE_BAD_NUMBER, heard[2]);
        }
    }

    @Test
    public void readsTheTagsOfAnAssetAndOfARemoteFile() throws Exception {
        Host host = new Host();
        AssetFileDescriptor descriptor = host.app.getAssets().openFd(ASSET);
        // The key is built from the same descriptor, offset and length the loader will open, so
        // the registered tags match its request. The tags are registered before the loaders run.
        DataSource asset = DataSource.toDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        descriptor.close();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tatiana");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        String remote = SampleServer.BASE + "files/evening.wav";
        // The remote file has only an album, so its other three tags come back null.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, new HashMap<>()), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Days");
        final List<String> tags = new ArrayList<>();
        // Joins the four tags with slashes, so a missing tag shows as "null".
        AssetInfoLoader.OnTaskCompleted listener = (title, album, artist, year) -> tags.add(title + "/" + album + "/" + artist + "/" + year);

        new AssetInfoLoader(listener).execute(host.app.getAssets().openFd(ASSET));
        new RemoteInfoLoader(listener).execute(remote);
        RemoteInfoLoader cancelled = new RemoteInfoLoader(listener);
        cancelled.execute(remote);
        // Cancelled right after execute and before settling. The test expects this loader to add
        // nothing.
        cancelled.cancel(true);
        host.settle();

        assertEquals("Tone/null/Tatiana/2026", tags.get(0));
        assertEquals("null/Days/null/null", tags.get(1));
        assertEquals("a cancelled loader reports nothing", 2, tags.size());
    }

    @Test
    public void setsATrackAsEachKindOfSound() throws Exception {
        Host host = new Host();
        // Both results are recorded, and each run below adds one broadcast, so got.get(i) belongs
        // to run i.
        List<Intent> got = host.record(SetRingtoneService.PREFIX + "RINGTONE_SET", SetRingtoneService.PREFIX + "ERROR");
        // An asset item whose file name is resolved inside AUDIO_FOLDER.
        AudioItem asset = new AudioItem("sample.wav", "Sample tone", "", AudioItem.Type.ASSET);
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        String[] columns = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };

        for (int i = 0; i < types.length; i++) {
            host.app.startService(new Intent(host.app, SetRingtoneService.class)
                    .putExtra(SetRingtoneService.PREFIX + "AUDIO_ITEM", asset)
                    .putExtra(SetRingtoneService.PREFIX + "AUDIO_FOLDER", "Audio542586/playlist_982542_861315_542586")
                    .putExtra(SetRingtoneService.PREFIX + "RINGTONE_TYPE", types[i]));
            host.settle();

            assertEquals(SetRingtoneService.PREFIX + "RINGTONE_SET", got.get(i).getAction());
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]);
            // The URI the service broadcasts must equal the default sound URI now set for that
            // type.
            assertEquals(got.get(i).getStringExtra(SetRingtoneService.PREFIX + "URI"), String.valueOf(sound));
            try (InputStream in = host.app.getContentResolver().openInputStream(sound);
                 Cursor row = host.app.getContentResolver().query(sound, new String[] { MediaStore.MediaColumns.RELATIVE_PATH, columns[i] }, null, null, null)) {
                // The whole copy, 8044 bytes, must be readable through the new URI.
                assertEquals(8044, Playlist.PlaylistLoader.readAll(in).length);
                assertTrue(row.moveToFirst());
                // RELATIVE_PATH is the type's standard folder with a trailing slash, and the
                // matching flag column must be 1.
                assertEquals(folders[i] + "/", row.getString(0));
                assertEquals(1, row.getInt(1));
            }
        }

        // A live stream item sent with no folder or type gives ERROR as the fourth broadcast.
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.PREFIX + "AUDIO_ITEM", new AudioItem(STREAM, "Radio", "", AudioItem.Type.LIVE_STREAM)));
        host.settle();
        assertEquals(SetRingtoneService.PREFIX + "ERROR", got.get(3).getAction());
    }
}
