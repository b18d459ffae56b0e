/*
 * Tests AudioCacheService the two ways the screen reaches it: by calling the bound instance and by
 * starting it with action intents that carry the url in FROM_URI. Most tests first make a named
 * cache file current through the cache helper, so each works in its own map. Outcomes are read
 * from item status, isCached, files on disk and the local broadcasts that Host.record collects in
 * send order. Host.settle runs the downloads, loads and saves, so no test waits on real time.
 */
package com.miritix.tatiana;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download cache through AudioCacheService, as the screen reaches it: bound, or by intent.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the service's local broadcast actions; the tests append DOWNLOADED,
     * ALREADY_IN_CACHE, STATUS_CHANGE, DELETED, SAVED, LOADED or ERROR.
     */
    private static final String BROADCAST = "com.miritix.tatiana.AudioCache.broadcast.";
    private static final String EVENING = SampleServer.BASE + "files/evening.wav";

    /**
     * Gets or creates the one service instance Host keeps, makes the named file its cache and
     * settles, so whatever the switch starts has finished before the test acts.
     */
    private static AudioCacheService cache(Host host, String file) {
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.switchCache(file);
        host.settle();
        return cache;
    }

    @Test
    public void downloadsIntoTheCacheAndAutoplays() throws Exception {
        try (SampleServer server = new SampleServer()) {
            Host host = new Host();
            // Recording starts before the download, so every broadcast it sends is caught.
            List<Intent> got = host.record(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "STATUS_CHANGE");
            AudioCacheService cache = cache(host, "download.dat");
            // With flags 0 this is a plain broadcast; when it is sent it shows up among the app's
            // global broadcasts, not the local ones recorded above.
            PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 1, new Intent("test.AUTOPLAY"), 0);

            assertTrue(cache.startDownload(EVENING, false, true, autoplay));
            // Runs the download's background work and the broadcasts it posts.
            host.settle();

            CacheItem item = cache.getItem(EVENING);
            assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
            assertTrue(cache.isCached(EVENING));
            // The cached copy must be exactly as long as the stub file the server serves.
            assertEquals(new File("stubs/server/files/evening.wav").length(), new File(cache.getFilePath(EVENING)).length());
            // The last intent is read, so status broadcasts sent before it don't matter.
            Intent downloaded = got.get(got.size() - 1);
            assertEquals(BROADCAST + "DOWNLOADED", downloaded.getAction());
            assertEquals(cache.getFilePath(EVENING), downloaded.getStringExtra("com.miritix.tatiana.extra.TO_PATH"));
            assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

            // The same url asked again by intent: the service answers ALREADY_IN_CACHE and marks
            // the item READY instead of fetching it, and with no download left the foreground
            // notification is stopped.
            Intent again = new Intent("com.miritix.tatiana.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class);
            host.app.startService(again.putExtra("com.miritix.tatiana.extra.FROM_URI", EVENING));
            host.settle();
            assertEquals(BROADCAST + "ALREADY_IN_CACHE", got.get(got.size() - 1).getAction());
            assertEquals(CacheItem.CacheStatus.READY, cache.getItem(EVENING).status);
            assertTrue("no download is left in the notification", shadowOf(cache).isForegroundStopped());
        }
    }

    @Test
    public void aFailedOrUnacceptableDownloadEndsInError() throws Exception {
        try (SampleServer server = new SampleServer()) {
            Host host = new Host();
            AudioCacheService cache = cache(host, "errors.dat");
            String missing = SampleServer.BASE + "files/missing.wav";
            String page = SampleServer.BASE + "7.html";

            // Both are queued before settling; the missing file and the html page each end in
            // ERROR, and the page is never cached.
            cache.download(missing);
            cache.download(page);
            host.settle();

            assertEquals(CacheItem.CacheStatus.ERROR, cache.getItem(missing).status);
            assertEquals(CacheItem.CacheStatus.ERROR, cache.getItem(page).status);
            assertFalse(cache.isCached(page));
        }
    }

    @Test
    public void offlineNothingIsQueued() {
        Host host = new Host();
        AudioCacheService cache = cache(host, "offline.dat");
        // A null active network makes the device look offline: download then returns false and
        // adds no item.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        assertFalse(cache.download(EVENING));
        assertFalse(cache.hasItem(EVENING));
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        try (SampleServer server = new SampleServer()) {
            Host host = new Host();
            AudioCacheService cache = cache(host, "cancel.dat");
            String endless = SampleServer.BASE + "stream";

            cache.download(endless);
            // Read before any settle, so the download has been queued but not yet run.
            assertEquals(CacheItem.CacheStatus.QUEUED, cache.getItem(endless).status);
            cache.cancelDownload(endless);
            host.settle();

            assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getItem(endless).status);
            assertFalse(cache.isCached(endless));
            // Cancelling leaves no partial file in the cache directory.
            assertFalse(new File(cache.cacheMap.getDirectory()).list().length > 0);
        }
    }

    @Test
    public void deleteRemovesTheFileOrSaysItCant() throws Exception {
        Host host = new Host();
        AudioCacheService cache = cache(host, "delete.dat");
        List<Intent> got = host.record(BROADCAST + "DELETED", BROADCAST + "ERROR");
        // A cached item made by hand: newFilePath gives a path in the cache directory, and setPath
        // plus setItemAvailable mark it cached without a download.
        File file = new File(cache.cacheMap.newFilePath(EVENING));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        cache.cacheMap.setPath(EVENING, file.getPath());
        cache.setItemAvailable(EVENING, true);

        Intent delete = new Intent("com.miritix.tatiana.AudioCache.action.DELETE", null, host.app, AudioCacheService.class);
        host.app.startService(delete.putExtra("com.miritix.tatiana.extra.FROM_URI", EVENING));
        host.settle();

        assertFalse(file.exists());
        assertFalse(cache.isCached(EVENING));
        assertEquals(BROADCAST + "DELETED", got.get(0).getAction());

        // A directory that holds a file can't be deleted.
        String stuck = SampleServer.BASE + "files/stuck.wav";
        File dir = new File(cache.cacheMap.newFilePath(stuck));
        assertTrue(new File(dir, "inside").mkdirs());
        cache.cacheMap.setPath(stuck, dir.getPath());
        cache.setItemAvailable(stuck, true);
        // The method form of the DELETE intent; on failure it broadcasts ERROR with the path in
        // ERROR_MESSAGE, and the item stays cached.
        cache.deleteItem(stuck);
        host.settle();
        assertEquals(BROADCAST + "ERROR", got.get(1).getAction());
        assertEquals("Unable to delete " + dir.getPath(), got.get(1).getStringExtra("com.miritix.tatiana.extra.ERROR_MESSAGE"));
        assertTrue(cache.isCached(stuck));
    }

    @Test
    public void savesLoadsAndMergesCacheFiles() throws Exception {
        Host host = new Host();
        List<Intent> got = host.record(BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR");
        // The service exists here with no cache file chosen yet.
        AudioCacheService cache = host.service(AudioCacheService.class);
        // An item set before the first file is chosen goes into that file.
        cache.setItemStatus(EVENING, CacheItem.CacheStatus.PAUSED);
        cache.switchCache("saved.dat");
        host.settle();
        // saved.dat doesn't exist yet, so switching to it broadcasts ERROR instead of LOADED, and
        // the PAUSED item stays in the map.
        assertEquals("no file yet", BROADCAST + "ERROR", got.get(0).getAction());
        cache.setItemProgress(EVENING, 1500);

        // SAVE_CACHE writes the current map; reading the file back with AudioCacheLoader checks
        // the status and the progress of 1500 apart from the service.
        host.app.startService(new Intent("com.miritix.tatiana.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.settle();
        assertEquals(BROADCAST + "SAVED", got.get(1).getAction());
        AudioCacheMap read = AudioCacheLoader.read(host.app, "saved.dat");
        assertEquals(CacheItem.CacheStatus.PAUSED, read.getStatus(EVENING));
        assertEquals(1500, read.getItem(EVENING).progress);

        // Another file becomes current, then the saved one is read back.
        cache.switchCache("other.dat");
        host.settle();
        assertFalse(cache.hasItem(EVENING));
        // Drops the map held in memory for saved.dat, so the switch below has to read the file,
        // which the LOADED broadcast bears out.
        AudioCacheService.putCacheMap("saved.dat", null);
        cache.switchCache("saved.dat");
        host.settle();
        // anyMatch is used because other broadcasts can follow LOADED.
        assertTrue(got.stream().anyMatch(intent -> intent.getAction().equals(BROADCAST + "LOADED")));
        assertEquals(CacheItem.CacheStatus.PAUSED, cache.getItem(EVENING).status);

        // An older shared file is folded into the current map and deleted.
        AudioCacheMap shared = new AudioCacheMap(null);
        shared.setStatus(SampleServer.BASE + "files/morning1.wav", CacheItem.CacheStatus.QUEUED);
        AudioCacheSaver.write(host.app, "shared.dat", shared);
        // The merge adds the QUEUED item, keeps the current PAUSED one and deletes the shared file
        // from the app's files.
        cache.mergeAndDeleteCache("shared.dat");
        host.settle();
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.getItem(SampleServer.BASE + "files/morning1.wav").status);
        assertEquals(CacheItem.CacheStatus.PAUSED, cache.getItem(EVENING).status);
        assertFalse(host.app.getFileStreamPath("shared.dat").exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsWrittenIntoThatFile() throws Exception {
        try (SampleServer server = new SampleServer()) {
            Host host = new Host();
            AudioCacheService cache = cache(host, "first.dat");

            // The download is queued for first.dat but runs after the switch to second.dat, yet
            // its result is saved into first.dat: available, DOWNLOADED and with its file on disk.
            cache.download(EVENING);
            cache.switchCache("second.dat");
            host.settle();

            AudioCacheMap first = AudioCacheLoader.read(host.app, "first.dat");
            assertTrue(first.isAvailable(EVENING));
            assertEquals(CacheItem.CacheStatus.DOWNLOADED, first.getStatus(EVENING));
            assertTrue(new File(first.getFilePath(EVENING)).exists());

            // A download that fails after a switch leaves its url free to be fetched again.
            String missing = SampleServer.BASE + "files/missing.wav";
            // The same order with a download that fails: once it has settled under third.dat, a
            // new download of the url is accepted and adds an item.
            cache.download(missing);
            cache.switchCache("third.dat");
            host.settle();
            cache.download(missing);
            assertTrue(cache.hasItem(missing));
        }
    }

    @Test
    public void mapMergeKeepsOneFilePerTrack() throws Exception {
        Host host = new Host();
        File ours = new File(host.app.getFilesDir(), "ours.wav");
        File theirs = new File(host.app.getFilesDir(), "theirs.wav");
        assertTrue(ours.createNewFile() && theirs.createNewFile());
        final String[] deleted = new String[1];
        // The listener keeps the path of the last file the map deleted, or null when that delete
        // reported failure.
        AudioCacheMap map = new AudioCacheMap((filename, path, ok) -> deleted[0] = ok ? path : null);
        AudioCacheMap other = new AudioCacheMap(null);
        // A static setting shared by every map.
        AudioCacheMap.setDirectory(host.app.getFilesDir().getPath());
        map.setPath("a", ours.getPath());
        map.setAvailable("a", true);
        other.setPath("a", theirs.getPath());
        other.setAvailable("a", true);
        // b has a path in the other map but is not marked available.
        other.setPath("b", theirs.getPath());
        // c holds no file here but has one in the other map.
        map.setStatus("c", CacheItem.CacheStatus.NONE);
        other.setPath("c", theirs.getPath());
        other.setAvailable("c", true);

        // Traced: a is available in both, so ours stays and theirs is deleted through the
        // listener; b exists only in the other map and is copied; c takes the other map's entry,
        // which has a file.
        map.mergeFrom(other);

        assertEquals(ours.getPath(), map.getFilePath("a"));
        assertEquals(theirs.getPath(), deleted[0]);
        assertTrue(map.contains("b"));
        assertTrue("an item with its file wins over one without", map.isAvailable("c"));
        // An unknown key yields an empty path, not null.
        assertEquals("", map.getFilePath("none"));
    }
}
