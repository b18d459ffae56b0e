/*
 * Opens the track list screen under Robolectric with a launcher intent and acts as the user would:
 * button clicks, row taps, menu selections, seek-bar moves and a recreation. Each test then checks
 * the views, the AudioService state, stored preferences, toasts and any outgoing intent. Every
 * acting helper settles afterwards, so the asserts see the finished result. Only the first test
 * starts SampleServer; the others see the three tracks that need no fetch.
 */
package com.miritix.tatiana;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The track list screen, run as a user runs it: opened from the launcher, then its buttons, rows
 * and menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * Sends ACTION_MAIN with CATEGORY_LAUNCHER, aimed straight at the class. The controller is
     * returned so a test can recreate the activity later.
     */
    static <T extends Activity> ActivityController<T> open(Host host, Class<T> type) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, type);
        ActivityController<T> controller = Robolectric.buildActivity(type, launch).setup();
        host.settle();
        return controller;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static View row(Activity activity, int index) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Lays the list out in a 480 by 2000 area so holders exist. Without a layout,
        // findViewHolderForAdapterPosition gives null, and so does any row outside the laid-out
        // area, and .itemView then throws.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    static MenuItem menuItem(Activity activity, int id) {
        // Menu items are looked up through the toolbar's menu.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    static void select(Host host, Activity activity, int id) {
        // Calls the handler directly rather than clicking a menu view.
        activity.onOptionsItemSelected(menuItem(activity, id));
        host.settle();
    }

    static void click(Host host, Activity activity, int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private static int filterColor(Activity activity, int id) {
        // Assumes the indicator carries a PorterDuffColorFilter and returns its color, so on and
        // off states can be compared by number.
        return ((PorterDuffColorFilter) ((ImageView) activity.findViewById(id)).getColorFilter()).getColor();
    }

    @Test
    public void opensWithTheExpandedListAndSavesIt() throws Exception {
        try (SampleServer server = new SampleServer()) {
            Host host = new Host();
            Audio542586 screen = open(host, Audio542586.class).get();

            RecyclerView list = screen.findViewById(R.id.recycler);
            // With the server up the list expands to five rows.
            assertEquals(5, list.getAdapter().getItemCount());
            assertEquals("Morning one", ((TextView) row(screen, 3).findViewById(R.id.row_title)).getText().toString());
            assertEquals(PlaylistStatus.SAVED, Audio542586_PlaylistManager.readStatus(screen));
            assertTrue(new File(screen.getFilesDir(), "Audio542586_playlist.json").exists());
            // The refresh item's action view serves as the spinner, and it must be collapsed once
            // loading ends.
            assertFalse("the spinner stopped", menuItem(screen, R.id.refresh).isActionViewExpanded());
            assertEquals("No track", text(screen, R.id.track_title));
        }
    }

    @Test
    public void withTheServerDownTheTracksThatNeedNoFetchShow() {
        Host host = new Host();
        Audio542586 screen = open(host, Audio542586.class).get();

        RecyclerView list = screen.findViewById(R.id.recycler);
        // With no server only the three local tracks remain, and the stream row sits at index 2.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Radio Tatiana", ((TextView) row(screen, 2).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void theControlsPlayPauseStopAndSkip() {
        Host host = new Host();
        Audio542586 screen = open(host, Audio542586.class).get();
        AudioService service = host.service(AudioService.class);

        // The first play starts the first row.
        click(host, screen, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Sample tone", text(screen, R.id.track_title));
        assertEquals("0:10", text(screen, R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The playing row's title is prefixed with a play triangle.
        assertTrue(((TextView) row(screen, 0).findViewById(R.id.row_title)).getText().toString().startsWith("\u25B6"));

        // Moves the main looper's clock by 3000 ms, so the elapsed time reads 0:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("the time follows the track", "0:03", text(screen, R.id.time_current));

        click(host, screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // While paused, the visibility is sampled 500 ms apart and must differ.
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals("the time blinks while paused", before, time.getVisibility());

        click(host, screen, R.id.next);
        assertEquals("Evening", service.getNowPlayingText());
        assertEquals("Evening", text(screen, R.id.track_title));
        click(host, screen, R.id.prev);
        assertEquals("Sample tone", service.getNowPlayingText());

        // After stop, play shows again.
        click(host, screen, R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // A row tap plays that row, here the stream at index 2.
        row(screen, 2).performClick();
        host.settle();
        assertEquals("a tapped row plays", "Radio Tatiana", text(screen, R.id.track_title));
        // Stop also works from the menu.
        select(host, screen, R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void skippingWhileStoppedMarksTheNewCurrentRow() {
        Host host = new Host();
        Audio542586 screen = open(host, Audio542586.class).get();
        click(host, screen, R.id.play);
        click(host, screen, R.id.stop);

        // Two skips while stopped move the current index from 0 to 2 without playing anything.
        click(host, screen, R.id.next);
        click(host, screen, R.id.next);
        Typeface first = ((TextView) row(screen, 0).findViewById(R.id.row_title)).getTypeface();
        // A row counts as unmarked when its typeface is null or not bold.
        assertTrue("the played row is no longer marked", first == null || first.getStyle() != Typeface.BOLD);
        assertEquals(Typeface.BOLD, ((TextView) row(screen, 2).findViewById(R.id.row_title)).getTypeface().getStyle());

        // Play then starts at the index the skips reached.
        click(host, screen, R.id.play);
        assertEquals("Radio Tatiana", host.service(AudioService.class).getNowPlayingText());
    }

    @Test
    public void movingTheSeekBarSeeksTheTrack() {
        Host host = new Host();
        Audio542586 screen = open(host, Audio542586.class).get();
        click(host, screen, R.id.play);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);

        // Calls the listener directly with 7000 ms and fromUser true, which should put the service
        // at 7000 and the label at 0:07.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        host.settle();

        assertEquals(7000, host.service(AudioService.class).getCurrentPosition());
        assertEquals("0:07", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreSetAndKept() {
        Host host = new Host();
        Audio542586 screen = open(host, Audio542586.class).get();
        // The repeat indicator's starting color is taken as "off" and used for the shuffle
        // indicator as well.
        int off = filterColor(screen, R.id.indicator_repeat);
        String[] toasts = { "Repeating the current song", "Repeating all songs", "Repeat is off" };
        Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };

        // Three clicks cycle ONE_TRACK, ALL_TRACKS, OFF. Each step shows its toast and stores
        // REPEAT_MODE, and the color returns to "off" only on OFF.
        for (int i = 0; i < 3; i++) {
            click(host, screen, R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i].name(), screen.getSharedPreferences("com.miritix.tatiana.AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", ""));
            assertEquals(modes[i] == Playlist.RepeatMode.OFF, filterColor(screen, R.id.indicator_repeat) == off);
        }

        click(host, screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, filterColor(screen, R.id.indicator_shuffle));
        // Turning shuffle off from the menu is expected to store PLAYLIST_MODE as SEQUENTIAL.
        select(host, screen, R.id.shuffle_mode_off);
        assertEquals(off, filterColor(screen, R.id.indicator_shuffle));
        select(host, screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.currentPlaylist.repeatMode);
        assertEquals("SEQUENTIAL", screen.getSharedPreferences("com.miritix.tatiana.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", ""));
    }

    @Test
    public void shareSendsWhatIsListenedTo() {
        Host host = new Host();
        Audio542586 screen = open(host, Audio542586.class).get();
        // Sets album and year on the screen's own first item so the shared text can include them.
        AudioItem first = screen.currentPlaylist.getItem(0);
        first.album = "Tones";
        first.year = "2026";

        select(host, screen, R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // With album and year set, the text reads "Listening to <title> (<album>, <year>)".
        assertEquals("Listening to Sample tone (Tones, 2026)", sent.getStringExtra(Intent.EXTRA_TEXT));

        click(host, screen, R.id.next);
        click(host, screen, R.id.play);
        select(host, screen, R.id.share);
        // For the second track, whose album and year were not set here, the expected text is its
        // title followed by its URI.
        assertEquals("Listening to Evening " + SampleServer.BASE + "files/evening.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerTurning() {
        Host host = new Host();
        Audio542586 screen = open(host, Audio542586.class).get();

        // Selected without settling, so the spinner can be seen turning while the work is still
        // pending.
        screen.onOptionsItemSelected(menuItem(screen, R.id.refresh));
        assertTrue(menuItem(screen, R.id.refresh).isActionViewExpanded());
        host.settle();
        assertFalse(menuItem(screen, R.id.refresh).isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio542586_PlaylistManager.readStatus(screen));

        select(host, screen, R.id.goto_current_track);
        // Nothing has been played, so asking for the current track gives a toast instead.
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsTheScreensState() {
        Host host = new Host();
        ActivityController<Audio542586> controller = open(host, Audio542586.class);
        click(host, controller.get(), R.id.indicator_repeat);
        click(host, controller.get(), R.id.next);
        click(host, controller.get(), R.id.play);

        // Recreate rebuilds the activity. The one repeat click (ONE_TRACK), the skip to index 1
        // and the playing state must all survive.
        controller.recreate();
        host.settle();

        Audio542586 screen = controller.get();
        assertEquals("Evening", text(screen, R.id.track_title));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.currentPlaylist.repeatMode);
        assertEquals(1, screen.currentPlaylist.getCurrentIndex());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void timesAreMinutesAndSeconds() {
        // Negative times clamp to 0:00. 75999 ms truncates to 75 s, giving 1:15. 3661000 ms is
        // 3661 s, giving 61:01, so minutes never roll over into hours.
        assertEquals("0:00", TimeFormatter.format(-5));
        assertEquals("1:15", TimeFormatter.format(75999));
        assertEquals("61:01", TimeFormatter.format(3661000));
    }
}
