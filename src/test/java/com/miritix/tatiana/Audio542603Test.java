/*
 * Robolectric tests that drive the Audio542603 screen through a fresh Host each, so no broadcasts,
 * services or cache maps carry over from one test to the next. They check that the screen has its
 * own launcher entry and plays, that a track's info menu shows stream stats or keeps a page it
 * couldn't use, that file entries show their tags or fall back to the description, and that a
 * toast shows when the info dialog is shown with no track. Tests that need network content open a
 * SampleServer and close it through try-with-resources.
 */
package com.miritix.tatiana;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.*;

/**
 * The second audio screen, opened from its own launcher entry, and its track-info callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio542603Test {

    @Test
    public void opensFromItsLauncherEntryAndPlays() {
        Host host = new Host();
        // Only MAIN/LAUNCHER activities of the app's own package are queried, so another app's
        // entry can't satisfy the check.
        List<ResolveInfo> entries = host.app.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName()), 0);
        assertTrue(entries.stream().anyMatch(entry -> entry.activityInfo.name.equals(Audio542603.class.getName())));
        Audio542603 screen = ScreenTest.open(host, Audio542603.class).get();

        ScreenTest.click(host, screen, R.id.play);

        assertEquals("Sample tone", ScreenTest.text(screen, R.id.track_title));
        // Host keeps one instance per service class and settle runs started intents on that same
        // instance, so this reads the service the click started.
        assertTrue(host.service(AudioService.class).isPlaying());
    }

    @Test
    public void streamStatsComeThroughTheCallbackAndABadPageIsKept() throws Exception {
        try (SampleServer server = new SampleServer()) {
            Host host = new Host();
            Audio542603 screen = ScreenTest.open(host, Audio542603.class).get();

            // On the first request the server's stats give text starting "Stream is online", and
            // nothing is kept as a bad page.
            TrackMenuTest.choose(host, screen, 2, "Track info");
            assertTrue(TrackMenuTest.info(R.id.shoutcast_text).startsWith("Stream is online"));
            assertNull(screen.lastBadHtml);
            TrackMenuTest.closeInfo(screen);

            // Unlike the later body, the third field here is not a number; the screen keeps the
            // body wrapped in html and body tags as lastBadHtml, and the title still shows.
            server.statsBody = "3,1,many,32,4,64,Song";
            TrackMenuTest.choose(host, screen, 2, "Track info");
            assertEquals("<html><body>3,1,many,32,4,64,Song</body></html>", screen.lastBadHtml);
            assertEquals("Radio Tatiana", TrackMenuTest.info(R.id.title_text));
            TrackMenuTest.closeInfo(screen);

            // A valid body now, yet the stats text stays empty: after the bad page the stats are
            // not asked for again, as the assertion message says.
            server.statsBody = "3,1,5,32,4,64,Night tone";
            TrackMenuTest.choose(host, screen, 2, "Track info");
            assertEquals("not asked again", "", TrackMenuTest.info(R.id.shoutcast_text));
        }
    }

    @Test
    public void fileTagsShowOrTheBasicInfo() throws Exception {
        try (SampleServer server = new SampleServer()) {
            Host host = new Host();
            Audio542603 screen = ScreenTest.open(host, Audio542603.class).get();

            // Before tags are added, entry 0's artist is empty and the description from the
            // playlist resources shows instead.
            TrackMenuTest.choose(host, screen, 0, "Track info");
            assertEquals("tags that can't be read", "", TrackMenuTest.info(R.id.artist_text));
            assertEquals("A short tone packaged with the app.", TrackMenuTest.info(R.id.description_text));
            TrackMenuTest.closeInfo(screen);

            // Once tags are added, entry 0 shows its tagged title and artist, while entry 1 shows
            // an album but an empty artist.
            TrackMenuTest.addTags(host);
            TrackMenuTest.choose(host, screen, 0, "Track info");
            assertEquals("Sample tone", TrackMenuTest.info(R.id.title_text));
            assertEquals("Tatiana", TrackMenuTest.info(R.id.artist_text));
            TrackMenuTest.closeInfo(screen);

            TrackMenuTest.choose(host, screen, 1, "Track info");
            assertEquals("Days", TrackMenuTest.info(R.id.album_text));
            assertEquals("", TrackMenuTest.info(R.id.artist_text));
        }
    }

    @Test
    public void withNoTrackToAskAboutAToastShows() {
        Host host = new Host();
        Audio542603 screen = ScreenTest.open(host, Audio542603.class).get();

        // As when Android brings the fetch dialog back after its track was let go.
        screen.showDialog(3);
        // Runs the main looper so the dialog's setup and the work it posts finish before the toast
        // is read.
        host.settle();

        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }
}
