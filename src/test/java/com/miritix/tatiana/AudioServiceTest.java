/*
 * Tests AudioService as the screens drive it, through intents under the audio action prefix
 * carrying TRACK_INDEX and through direct calls, on a sample playlist built from resources.
 * Recorded local broadcasts show the order of states, the now-playing text, the track index and
 * the seek position. Host makes every source a TRACK_MILLIS track, so idling the main looper for
 * that long carries a track to its end. The last two tests check Playlist on its own: cursor
 * movement and shuffling, then reading M3U and PLS lists.
 */
package com.miritix.tatiana;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioService as the screens drive it, and the playlist rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String BROADCAST = "com.miritix.tatiana.broadcast.";

    /**
     * The playlist comes from four parallel resource arrays of files, titles, descriptions and
     * types; the tests use its four tracks, index 1 titled "Evening" and index 2 a stream.
     */
    static Playlist samplePlaylist(Host host) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.name = "Audio542586/playlist_982542_861315_542586";
        return expander.loadResources(host.app, R.array.Audio542586_track_files, R.array.Audio542586_track_titles,
                R.array.Audio542586_track_descriptions, R.array.Audio542586_track_types).build();
    }

    private static Intent intent(Host host, String action) {
        return new Intent("com.miritix.tatiana.audio.action." + action, null, host.app, AudioService.class);
    }

    /**
     * Starts the service with PLAY for the given index and settles so the command and the player's
     * preparation run.
     */
    private static void play(Host host, int index) {
        host.app.startService(intent(host, "PLAY").putExtra("com.miritix.tatiana.extra.TRACK_INDEX", index));
        host.settle();
    }

    /**
     * Keeps only the STATE extras of STATE_CHANGED broadcasts, in the order sent.
     */
    private static List<String> states(List<Intent> broadcasts) {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + "STATE_CHANGED")) {
                states.add(intent.getStringExtra("com.miritix.tatiana.extra.STATE"));
            }
        }
        return states;
    }

    @Test
    public void playsPausesSkipsAndStops() {
        Host host = new Host();
        // Recording begins before any play, so "Preparing" is caught; the checks below rely on the
        // now-playing text being the second broadcast and the track change the third.
        List<Intent> got = host.record(BROADCAST + "STATE_CHANGED", BROADCAST + "NOW_PLAYING_TEXT_CHANGED",
                BROADCAST + "TRACK_CHANGED", BROADCAST + "POSITION_CHANGED");
        AudioService service = host.service(AudioService.class);
        service.setPlaylist(samplePlaylist(host));

        play(host, 1);
        assertTrue(service.isPlaying());
        assertEquals("Evening", service.getNowPlayingText());
        // TRACK_MILLIS comes from Host's media info for every source.
        assertEquals(Host.TRACK_MILLIS, service.getDuration());
        assertEquals(Arrays.asList("Preparing", "Playing"), states(got));
        assertEquals("Evening", got.get(1).getStringExtra("com.miritix.tatiana.extra.NOW_PLAYING_TEXT"));
        assertEquals(1, got.get(2).getIntExtra("com.miritix.tatiana.extra.TRACK_INDEX", -1));

        // After settling, the last recorded broadcast carries the new position in SEEK_POSITION.
        service.seekTo(4000);
        host.settle();
        assertEquals(4000, service.getCurrentPosition());
        assertEquals(4000, got.get(got.size() - 1).getIntExtra("com.miritix.tatiana.extra.SEEK_POSITION", -1));

        host.app.startService(intent(host, "PAUSE"));
        host.settle();
        assertTrue(service.isPaused());
        // PLAY for the paused track resumes it at 4000 rather than starting over.
        play(host, 1);
        assertEquals("the paused track goes on where it was", 4000, service.getCurrentPosition());

        // NEXT from 1 reaches the stream at 2; the two PREVIOUS calls then bring the cursor back
        // to 0, which is not a stream.
        host.app.startService(intent(host, "NEXT"));
        host.settle();
        assertEquals("Radio Tatiana", service.getNowPlayingText());
        assertTrue(service.isStreaming());
        host.app.startService(intent(host, "PREVIOUS"));
        host.app.startService(intent(host, "PREVIOUS"));
        host.settle();
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertFalse(service.isStreaming());

        // With no track, the duration is -1 and the last state broadcast is "Stopped".
        host.app.startService(intent(host, "STOP"));
        host.settle();
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getDuration());
        assertEquals("Stopped", states(got).get(states(got).size() - 1));
    }

    @Test
    public void aTrackEndAdvancesAsTheRepeatModeSays() {
        Host host = new Host();
        AudioService service = host.service(AudioService.class);
        Playlist playlist = samplePlaylist(host);
        service.setPlaylist(playlist);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(host, 3);
        // Idling for one track length lets the player reach its end; with ONE_TRACK the cursor
        // stays on 3 and plays again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MILLIS));
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, the end of track 3, the last, wraps to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MILLIS));
        assertEquals("past the last it wraps", 0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, the end of the last track stops playback and leaves the cursor on 3.
        play(host, 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MILLIS));
        assertTrue("past the last it stops", service.isStopped());
        assertEquals(3, playlist.getCurrentIndex());
    }

    @Test
    public void aPlayerErrorBroadcastsItsMessage() {
        Host host = new Host();
        List<Intent> got = host.record(BROADCAST + "ERROR");
        AudioService service = host.service(AudioService.class);
        service.setPlaylist(samplePlaylist(host));
        // The shadow player throws for this source when it is set, so playing track 1 stops the
        // service and broadcasts an error naming the track.
        ShadowMediaPlayer.addException(DataSource.toDataSource(SampleServer.BASE + "files/evening.wav"), new IllegalArgumentException("unreadable"));

        play(host, 1);

        assertTrue(service.isStopped());
        assertEquals("Unable to play Evening", got.get(0).getStringExtra("com.miritix.tatiana.extra.ERROR_MESSAGE"));
    }

    @Test
    public void focusLostForAWhileResumesOnlyWithAutoResume() {
        Host host = new Host();
        AudioService service = host.service(AudioService.class);
        service.setPlaylist(samplePlaylist(host));
        play(host, 0);

        // A passing focus loss pauses, and regaining focus resumes while auto-resume has not been
        // turned off.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        service.setAutoResume(false);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void playNamingAnUnheldListLoadsItThenPlays() throws Exception {
        Host host = new Host();
        AudioService service = host.service(AudioService.class);
        Playlist saved = samplePlaylist(host);
        saved.id = "downloaded-list";
        // The list is saved under its own id, so the PLAY intent names a list the service doesn't
        // hold, along with a PendingIntent that loads it; the service runs the load and then plays
        // index 2 of the loaded list.
        new Playlist.PlaylistLoader(saved).save(host.app, "later.json");
        Intent load = Audio542586_PlaylistManager.createLoadIntent(host.app, "later.json");
        Intent play = intent(host, "PLAY")
                .putExtra("com.miritix.tatiana.extra.TRACK_INDEX", 2)
                .putExtra("com.miritix.tatiana.extra.PLAYLIST_ID", "downloaded-list")
                .putExtra("com.miritix.tatiana.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0));

        host.app.startService(play);
        host.settle();

        assertEquals("downloaded-list", service.getPlaylist().id);
        assertEquals("Radio Tatiana", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playlistCursorRules() {
        Host host = new Host();
        Playlist playlist = samplePlaylist(host);

        // Traced on four tracks: a manual next from 3 returns true and wraps to 0, previous from 0
        // wraps back to 3, and a next for a track's end at 3 returns false.
        playlist.setCurrentIndex(3);
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals("a manual skip wraps", 0, playlist.getCurrentIndex());
        playlist.moveToPrevious();
        assertEquals(3, playlist.getCurrentIndex());
        assertFalse(playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
        assertFalse(playlist.isValidIndex(4));
        assertNull(playlist.getItem(-1));

        AudioItem current = playlist.getItem(2);
        playlist.setCurrentIndex(2);
        // Shuffled five times, the current item stays the same object and the size stays 4.
        for (int i = 0; i < 5; i++) {
            playlist.shuffle();
            assertSame("shuffling keeps the current track current", current, playlist.getCurrentItem());
        }
        assertEquals(4, playlist.size());
    }

    @Test
    public void readsM3uAndPlsPlaylists() throws Exception {
        URL base = new URL("http://localhost:8642/lists/set.m3u");
        // In M3U, # lines and blank lines are skipped, an EXTINF title goes to the next entry,
        // relative entries resolve against the list's directory, and an entry with no title takes
        // its file name.
        List<AudioItem> m3u = Playlist.PlaylistExpander.readPlaylist(base,
                Arrays.asList("#EXTM3U", "#EXTINF:12,First song", "one.mp3", "", "http://other/two.mp3"), "d");
        assertEquals(2, m3u.size());
        assertEquals("First song", m3u.get(0).title);
        assertEquals("http://localhost:8642/lists/one.mp3", m3u.get(0).uri);
        assertEquals("two.mp3", m3u.get(1).title);
        assertEquals(AudioItem.Type.FILE, m3u.get(1).type);

        // In PLS, entries follow their numbers rather than line order, so File1 comes first;
        // Title1 goes to entry 1, and entry 2, with no title, takes its file name.
        List<AudioItem> pls = Playlist.PlaylistExpander.readPlaylist(base,
                Arrays.asList("[playlist]", "File2=b.mp3", "Title1=Song A", "File1=a.mp3", "NumberOfEntries=2"), "d");
        assertEquals(2, pls.size());
        assertEquals("Song A", pls.get(0).title);
        assertEquals("http://localhost:8642/lists/b.mp3", pls.get(1).uri);
        assertEquals("b.mp3", pls.get(1).title);
    }
}
