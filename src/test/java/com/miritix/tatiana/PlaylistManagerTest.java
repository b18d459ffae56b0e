/*
 * Drives the two playlist manager services with the same start intents the screens send, then
 * checks each manager's static playlist slot, the broadcasts recorded, the stored status and the
 * saved files. The Manager table lets one test body run against both classes in turn. Only the
 * first test opens SampleServer, so elsewhere any remote part of the list cannot be fetched. The
 * CANCEL test queues a cancel ahead of the work and expects later work to report cancelled too.
 */
package com.miritix.tatiana;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import static org.junit.Assert.*;

/**
 * Both playlist managers, started with their intents as the screens start them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every intent here builds its extra keys from this one prefix. Only action and broadcast
     * names take a per-manager prefix.
     */
    private static final String EXTRA = "com.miritix.tatiana.PlaylistManager.extra.";

    /**
     * One manager: its action prefix, class and static playlist slot.
     */
    private static final class Manager {
        final String prefix;
        final Class<?> type;
        /**
         * current reads the manager's static slot and setCurrent writes it. Tests clear or seed
         * the slot through these before starting the service.
         */
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        /**
         * Reads the status the manager last stored, using the host's application context.
         */
        final Function<Host, PlaylistStatus> status;

        Manager(String prefix, Class<?> type, Supplier<Playlist> current, Consumer<Playlist> setCurrent, Function<Host, PlaylistStatus> status) {
            this.prefix = prefix;
            this.type = type;
            this.current = current;
            this.setCurrent = setCurrent;
            this.status = status;
        }

        /**
         * The action is prefix + "action." + name, for example the prefix followed by
         * "action.LOAD". FILENAME is always put, even as null for CANCEL.
         */
        Intent intent(Host host, String action, String filename) {
            return new Intent(prefix + "action." + action, null, host.app, type).putExtra(EXTRA + "FILENAME", filename);
        }
    }

    /**
     * Order matters: single-manager tests pick entries by index 0 and 1.
     */
    private static final Manager[] MANAGERS = {
            new Manager("com.miritix.tatiana.Audio542586.PlaylistManager.", Audio542586_PlaylistManager.class,
                    Audio542586_PlaylistManager::getCurrentPlaylist, Audio542586_PlaylistManager::setCurrentPlaylist,
                    host -> Audio542586_PlaylistManager.readStatus(host.app)),
            new Manager("com.miritix.tatiana.Audio542603.PlaylistManager.", Audio542603_PlaylistManager.class,
                    Audio542603_PlaylistManager::getCurrentPlaylist, Audio542603_PlaylistManager::setCurrentPlaylist,
                    host -> Audio542603_PlaylistManager.readStatus(host.app))
    };

    /**
     * Both managers are given the same four resource arrays. SAVE_AFTER_EXPANDING is why a
     * PLAYLIST_SAVED broadcast follows PLAYLIST_EXPANDED and why the file then exists.
     */
    static Intent expandIntent(Host host, Manager manager, String filename) {
        return manager.intent(host, "EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio542586_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio542586_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio542586_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio542586_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Gives the expand a starting list that has only an id and a title, so the test can see that
     * both survive the expansion.
     */
    private static Playlist skeleton() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list-id", "Audio542586/list");
        expander.title = "Sample list";
        return expander.build();
    }

    @Test
    public void expandFetchesTheRemotePlaylistAndSaves() throws Exception {
        // One server serves both loop passes. It binds a fixed port, so a second instance could
        // not open while this one is up.
        try (SampleServer server = new SampleServer()) {
            for (Manager manager : MANAGERS) {
                Host host = new Host();
                // Recording starts before the service does, so both broadcasts are caught: got
                // holds EXPANDED first, then SAVED.
                List<Intent> got = host.record(manager.prefix + "broadcast.PLAYLIST_EXPANDED", manager.prefix + "broadcast.PLAYLIST_SAVED");
                manager.setCurrent.accept(skeleton());

                host.app.startService(expandIntent(host, manager, "list.json"));
                host.settle();

                Playlist playlist = manager.current.get();
                // Five items here against three in the next test with no server: the remote list
                // accounts for the other two.
                assertEquals(5, playlist.size());
                assertEquals("list-id", playlist.id);
                assertEquals("Sample list", playlist.title);
                assertEquals("Morning one", playlist.getItem(3).title);
                // The fifth item's URI points at the sample server, which shows it came from the
                // fetch.
                assertEquals(SampleServer.BASE + "files/morning2.wav", playlist.getItemUri(4));
                assertEquals(2, got.size());
                assertEquals(manager.prefix + "broadcast.PLAYLIST_SAVED", got.get(1).getAction());
                assertEquals(PlaylistStatus.SAVED, manager.status.apply(host));
                assertTrue(new File(host.app.getFilesDir(), "list.json").exists());

                // The service keeps the expanded list for a PLAY that names it.
                host.app.startService(new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
                        .putExtra("com.miritix.tatiana.extra.PLAYLIST_ID", "list-id"));
                host.settle();
                // assertSame requires the service to return the very object the manager holds, not
                // a copy read back from the file.
                assertSame(playlist, host.service(AudioService.class).getPlaylist());
            }
        }
    }

    @Test
    public void aRemotePlaylistThatCantBeFetchedIsLeftOut() {
        // No server is running here, so the fetch fails. The expansion still ends and saves,
        // leaving only the three local items.
        Host host = new Host();
        MANAGERS[0].setCurrent.accept(skeleton());

        host.app.startService(expandIntent(host, MANAGERS[0], "list.json"));
        host.settle();

        assertEquals(3, MANAGERS[0].current.get().size());
        assertEquals(PlaylistStatus.SAVED, MANAGERS[0].status.apply(host));
    }

    @Test
    public void loadReadsBackTheSavedListWhileFresh() {
        for (Manager manager : MANAGERS) {
            Host host = new Host();
            // Built from the same arrays without any fetch. A non-default id and current index are
            // set so the round trip also checks fields beyond the items.
            Playlist saved = new Playlist.PlaylistExpander(host.app).loadResources(host.app, R.array.Audio542586_track_files,
                    R.array.Audio542586_track_titles, R.array.Audio542586_track_descriptions, R.array.Audio542586_track_types).build();
            saved.id = "saved-id";
            saved.setCurrentIndex(2);
            manager.setCurrent.accept(saved);
            host.app.startService(manager.intent(host, "SAVE", "saved.json"));
            host.settle();
            // Clearing the slot means that what is asserted below can only have come from the
            // file.
            manager.setCurrent.accept(null);
            // Recording starts after SAVE, so got.size() of 1 counts the LOAD's broadcast alone.
            List<Intent> got = host.record(manager.prefix + "broadcast.PLAYLIST_LOADED");

            host.app.startService(manager.intent(host, "LOAD", "saved.json"));
            host.settle();

            Playlist loaded = manager.current.get();
            assertEquals(1, got.size());
            assertEquals("saved-id", got.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertTrue(loaded.isEqualTo(saved));
            assertEquals(2, loaded.getCurrentIndex());
            assertEquals(AudioItem.Type.LIVE_STREAM, loaded.getItem(2).type);
            // No MAX_AGE_MILLISECS extra is given, and the status is FRESH.
            assertEquals(PlaylistStatus.FRESH, manager.status.apply(host));
        }
    }

    @Test
    public void loadGivesNotLoadedForAStaleOrMissingFile() throws Exception {
        Host host = new Host();
        Manager manager = MANAGERS[1];
        List<Intent> got = host.record(manager.prefix + "broadcast.PLAYLIST_NOT_LOADED");

        // No file of this name exists, so the first NOT_LOADED broadcast carries NOT_FOUND.
        host.app.startService(manager.intent(host, "LOAD", "none.json"));
        host.settle();
        assertEquals(PlaylistStatus.NOT_FOUND.name(), got.get(0).getStringExtra(EXTRA + "STATUS"));

        // Saves directly through PlaylistLoader, without the service, to make a file whose age the
        // next LOAD will check.
        new Playlist.PlaylistLoader(skeleton()).save(host.app, "old.json");
        // After sleeping 5 ms the file is older than the 1 ms limit below, so the load counts it
        // as stale.
        Thread.sleep(5);
        host.app.startService(manager.intent(host, "LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        host.settle();
        assertEquals(PlaylistStatus.STALE.name(), got.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, manager.status.apply(host));

        // Age 0 turns the check off.
        host.app.startService(manager.intent(host, "LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        host.settle();
        // The same old file that was STALE a moment ago now loads as FRESH.
        assertEquals(PlaylistStatus.FRESH, manager.status.apply(host));
    }

    @Test
    public void cancelStopsTheRunningWork() {
        for (Manager manager : MANAGERS) {
            Host host = new Host();
            List<Intent> got = host.record(manager.prefix + "broadcast.ERROR");
            manager.setCurrent.accept(skeleton());

            // CANCEL is queued ahead of EXPAND, and both start before settle.
            host.app.startService(manager.intent(host, "CANCEL", null));
            host.app.startService(expandIntent(host, manager, "list.json"));
            host.settle();

            // The expand reports CANCELLED_EXPANDING in an ERROR broadcast.
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), got.get(0).getStringExtra(EXTRA + "STATUS"));
            // No new CANCEL is sent, yet the test expects this later LOAD to end as
            // CANCELLED_LOADING, read from the latest ERROR broadcast.
            host.app.startService(manager.intent(host, "LOAD", "list.json"));
            host.settle();
            assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), got.get(got.size() - 1).getStringExtra(EXTRA + "STATUS"));
        }
    }
}
