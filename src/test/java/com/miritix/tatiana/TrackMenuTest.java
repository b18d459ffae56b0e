/*
 * Robolectric tests for the track context menu of the Audio542586 screen. Each test opens the
 * screen through ScreenTest with a Host, builds the context menu of one row, and selects an entry
 * by its title. It then calls host.settle() so queued work finishes before anything is checked.
 * Row 0 carries the tags added to the bundled asset, row 1 is the EVENING file, and row 2 is the
 * live stream. Tests that need the network open a SampleServer in try-with-resources and change
 * its statsBody or fileDelayMillis mid-test to vary what the screen receives.
 */
package com.miritix.tatiana;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The track context menu of the list screen: a long press on a row, then an entry.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackMenuTest {
    /**
     * URL of row 1's file. It is also the key the download cache is checked with, and the text
     * expected in the share message and the album tag.
     */
    private static final String EVENING = SampleServer.BASE + "files/evening.wav";

    /**
     * The titles of the entries a long press on the row offers.
     */
    static List<String> entries(Activity screen, int index) {
        // A fresh builder on each call, so the titles match the row's state at that moment, for
        // example after a download adds or removes entries.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ScreenTest.row(screen, index).createContextMenu(menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /**
     * Selects the first entry whose title matches exactly, then settles so the action and any work
     * it starts complete before the caller asserts.
     */
    static void choose(Host host, Activity screen, int index, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ScreenTest.row(screen, index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(title)) {
                screen.onContextItemSelected(item);
                host.settle();
                return;
            }
        }
        // Reached only when no entry matched, so a misspelt title or an entry the row no longer
        // offers fails the test here rather than passing silently.
        fail(title + " is not offered");
    }

    /**
     * The user closes the info dialog. Robolectric prepares a managed dialog only when it makes
     * it, where Android prepares it at each show, so the closed dialog is dropped for the next.
     */
    static void closeInfo(Activity screen) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        screen.removeDialog(2);
    }

    /**
     * Reads a field of the latest dialog; a hidden view yields "", so an absent tag and an empty
     * one compare equal.
     */
    static String info(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails at once if the latest dialog was already closed, instead of reading stale text
        // from it.
        assertTrue(dialog.isShowing());
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /**
     * The shadow retriever looks metadata up by DataSource, so each source built here has to equal
     * the one the screen hands to setDataSource, or no tags are found.
     */
    static void addTags(Host host) throws Exception {
        AssetFileDescriptor descriptor = host.app.getAssets().openFd(TrackInfoTest.ASSET);
        // Built from the asset's descriptor, start offset and length, matching how a bundled asset
        // is opened by file descriptor.
        DataSource asset = DataSource.toDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        descriptor.close();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tatiana");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        // The stream source for EVENING uses an empty header map; only an album tag is given, so
        // the other fields of row 1 stay empty.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EVENING, new HashMap<>()), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Days");
    }

    @Test
    public void trackInfoShowsTagsOrStreamStats() throws Exception {
        try (SampleServer server = new SampleServer()) {
            Host host = new Host();
            addTags(host);
            ActivityController<Audio542586> controller = ScreenTest.open(host, Audio542586.class);
            Audio542586 screen = controller.get();

            // Row 0 gets artist and year from addTags but no album, hence the empty album field.
            choose(host, screen, 0, "Track info");
            assertEquals("Sample tone", info(R.id.title_text));
            assertEquals("Tatiana", info(R.id.artist_text));
            assertEquals("2026", info(R.id.year_text));
            assertEquals("", info(R.id.album_text));
            closeInfo(screen);

            choose(host, screen, 1, "Track info");
            assertEquals("Days", info(R.id.album_text));
            assertEquals("A file from the server.", info(R.id.description_text));
            closeInfo(screen);

            // For the stream, the title joins the station name, a blank line and the current song,
            // using the platform line separator.
            choose(host, screen, 2, "Track info");
            String line = System.getProperty("line.separator");
            assertEquals("Radio Tatiana" + line + line + "Night tone", info(R.id.title_text));
            assertEquals("Stream is online" + line + "Listeners: 3 (4 unique)" + line + "Peak listeners: 5" + line
                    + "Max listeners: 32" + line + "Bitrate: 64 kbps", info(R.id.shoutcast_text));

            // recreate() rebuilds the activity as a rotation would; settling lets the managed
            // dialog be restored before it is read.
            controller.recreate();
            host.settle();
            assertEquals("the dialog survives a rotation", "Radio Tatiana" + line + line + "Night tone", info(R.id.title_text));
            closeInfo(controller.get());

            // An unparseable stats body makes the screen show only the station name and remember
            // the stream URL in lastBadHtml.
            server.statsBody = "offline";
            choose(host, controller.get(), 2, "Track info");
            assertEquals("Radio Tatiana", info(R.id.title_text));
            assertEquals(SampleServer.BASE + "stream", controller.get().lastBadHtml);
            closeInfo(controller.get());
            // Valid stats are restored, yet the next info shows none, which shows that the URL
            // stays marked bad and is not fetched again.
            server.statsBody = "3,1,5,32,4,64,Night tone";
            choose(host, controller.get(), 2, "Track info");
            assertEquals("a bad stream is not asked again", "", info(R.id.shoutcast_text));
        }
    }

    @Test
    public void cancellingTheFetchStopsTheLoader() {
        Host host = new Host();
        Audio542586 screen = ScreenTest.open(host, Audio542586.class).get();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ScreenTest.row(screen, 1).createContextMenu(menu);

        // Picks item 0 by position, not by title. This assumes row 1's first entry starts the
        // metadata fetch whose dialog is cancelled next.
        screen.onContextItemSelected(menu.getItem(0));
        // Kept before cancelling, because the screen clears its field once the loader is stopped.
        MetadataLoader loader = screen.metadataLoader;
        // Cancelled before settling, so the loader is still running when the cancel arrives.
        ShadowDialog.getLatestDialog().cancel();
        host.settle();

        assertTrue(loader.isCancelled());
        assertNull(screen.metadataLoader);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * The user answers the system's storage permission request.
     */
    private static void answerStorageRequest(Host host, ShadowActivity screen, int answer) {
        // Robolectric records a permission request as a started activity. Answering it with the
        // system's request-permissions extras delivers the given answer to the screen's result
        // callback.
        Intent request = screen.getNextStartedActivity();
        // Checks that storage is the only permission asked for.
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, screen.getLastRequestedPermission().requestedPermissions);
        screen.receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE })
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { answer }));
        host.settle();
    }

    @Test
    public void setsASoundAfterTheSettingsAndStorageSteps() {
        Host host = new Host();
        Audio542586 activity = ScreenTest.open(host, Audio542586.class).get();
        ShadowActivity screen = shadowOf(activity);
        AppOpsManager ops = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // With the write-settings op errored, the app may not change system settings, so the
        // screen first explains this and then opens the system settings page.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);

        choose(host, activity, 0, "Set as alarm sound");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = screen.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Allowed before the result comes back, because the screen checks the permission again
        // when it returns.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        screen.receiveResult(settings, Activity.RESULT_OK, null);

        // A refused storage request must leave the alarm sound unset.
        answerStorageRequest(host, screen, PackageManager.PERMISSION_DENIED);
        assertNull("refused: nothing is set", RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));

        // Write-settings is allowed now, so this goes straight to the storage request with no
        // explanation dialog.
        choose(host, activity, 0, "Set as notification sound");
        answerStorageRequest(host, screen, PackageManager.PERMISSION_GRANTED);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));

        // The phone goes while the storage request is open: the ringtone is refused then.
        choose(host, activity, 0, "Set as ringtone");
        // The phone type changes after the request opens, so the check happens when the answer
        // arrives, not when the entry is chosen.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        answerStorageRequest(host, screen, PackageManager.PERMISSION_GRANTED);
        assertEquals("This device has no phone, so it has no ringtone to set.", ShadowToast.getTextOfLatestToast());
        // Once the device has no phone, the ringtone entry is no longer offered.
        assertFalse(entries(activity, 0).contains("Set as ringtone"));

        // Granted in advance so no request opens; the stream is refused on its own grounds with a
        // toast.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(host, activity, 2, "Set as alarm sound");
        assertEquals("A live stream can't be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareThisTrackSendsItsText() {
        Host host = new Host();
        Audio542586 screen = ScreenTest.open(host, Audio542586.class).get();

        choose(host, screen, 1, "Share this track");

        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is "Listening to", then the track title, then its URL.
        assertEquals("Listening to Evening " + EVENING, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsAndPlaybackFromTheMenu() throws Exception {
        try (SampleServer server = new SampleServer()) {
            Host host = new Host();
            Audio542586 screen = ScreenTest.open(host, Audio542586.class).get();
            AudioCacheService cache = host.service(AudioCacheService.class);
            AudioService player = host.service(AudioService.class);
            // Checked before any download, so row 2's entries reflect only the fact that it is a
            // stream.
            assertFalse("a live stream is not downloaded", entries(screen, 2).contains("Download"));

            choose(host, screen, 1, "Download");
            assertTrue(cache.isCached(EVENING));
            List<String> downloaded = entries(screen, 1);
            assertTrue(downloaded.contains("Play") && downloaded.contains("Delete download"));
            assertFalse("a downloaded track is not downloaded again", downloaded.contains("Download") || downloaded.contains("Download and play"));
            choose(host, screen, 1, "Delete download");
            assertFalse(cache.isCached(EVENING));

            // The delay keeps the download running long enough for the cancel to reach it.
            server.fileDelayMillis = 1500;
            ContextMenuBuilder menu = new ContextMenuBuilder(screen);
            ScreenTest.row(screen, 1).createContextMenu(menu);
            // Selected without settling, so the download is still in flight when "Cancel download"
            // is chosen. The index comes from a second menu built for the same row, which assumes
            // both menus list entries in the same order.
            screen.onContextItemSelected(menu.getItem(entries(screen, 1).indexOf("Download")));
            choose(host, screen, 1, "Cancel download");
            assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getItem(EVENING).status);
            // Reset so that the later download finishes without waiting.
            server.fileDelayMillis = 0;

            choose(host, screen, 1, "Download and play");
            assertTrue(cache.isCached(EVENING));
            assertEquals("Evening", player.getNowPlayingText());
            assertTrue(player.isPlaying());

            choose(host, screen, 1, "Pause");
            assertTrue(player.isPaused());
            choose(host, screen, 1, "Start over");
            // Start over rewinds to position 0.
            assertEquals(0, player.getCurrentPosition());
            choose(host, screen, 1, "Stop");
            assertTrue(player.isStopped());
            choose(host, screen, 0, "Play");
            assertEquals("Sample tone", player.getNowPlayingText());
            choose(host, screen, 2, "Play now");
            assertEquals("Radio Tatiana", player.getNowPlayingText());
            // Row 2 is playing now, so row 0, which is not the current track, offers no Pause.
            assertFalse("pause is for the current track", entries(screen, 0).contains("Pause"));
        }
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFileWithTheServerDown() throws Exception {
        Host host = new Host();
        Audio542586 screen;
        // The server closes once the download ends, so playback can only succeed from the cached
        // file.
        try (SampleServer server = new SampleServer()) {
            screen = ScreenTest.open(host, Audio542586.class).get();
            choose(host, screen, 1, "Download");
        }
        AudioService player = host.service(AudioService.class);

        // A plain click on the row, not a menu entry, starts playback.
        ScreenTest.row(screen, 1).performClick();
        host.settle();

        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());
        // The service's MediaPlayer is read from its private field "player" by reflection, so
        // renaming that field breaks this test.
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "player");
        // The player's source must be the cached file path, not the EVENING URL.
        assertEquals(DataSource.toDataSource(host.service(AudioCacheService.class).getFilePath(EVENING)), shadowOf(mediaPlayer).getDataSource());
    }
}
