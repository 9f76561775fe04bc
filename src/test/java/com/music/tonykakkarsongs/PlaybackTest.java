/*
 * Drives the Audio524814 screen under Robolectric with taps, menu selections and simulated time,
 * then checks which track plays, the play and pause buttons, the time labels and the activated
 * row. Each test builds a fresh Device and then launches the activity. Tests that need a saved
 * playlist write it through Playlist.FileStorage between those two steps, so the activity finds it
 * at launch. Every UI action goes through a helper that calls device.settle afterwards, and idle
 * advances the main looper clock so that timers and track ends fire. The last two tests call
 * Playlist and TimeFormatter directly, without the activity.
 */
package com.music.tonykakkarsongs;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Created anew by each test before the activity launches; its app context receives saved
     * files, and its settle call follows every action.
     */
    private Device device;
    /**
     * The screen under test, replaced on each launch.
     */
    private Audio524814 activity;

    /**
     * Builds the activity through setup, which takes it to the resumed, visible state, then calls
     * device.settle before returning, as every action helper here does.
     */
    private void launch() {
        activity = Robolectric.buildActivity(Audio524814.class).setup().get();
        device.settle();
    }

    /**
     * For tests that need no saved file; the others create the Device themselves, write the file,
     * and then call launch.
     */
    private void start() {
        device = new Device();
        launch();
    }

    private RecyclerView recycler() {
        return (RecyclerView)activity.findViewById(R.id.recycler);
    }

    /**
     * Returns the laid-out child at this index, which matches the adapter position only while the
     * list is scrolled to its first row.
     */
    private View row(int position) {
        return recycler().getChildAt(position);
    }

    private void tapRow(int position) {
        row(position).performClick();
        device.settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        device.settle();
    }

    /**
     * Calls onOptionsItemSelected directly with a fake item, so the menu need not be inflated or
     * visible.
     */
    private void menu(int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        device.settle();
    }

    private String text(int id) {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    /**
     * INVISIBLE and GONE both count as not shown.
     */
    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Advances the main looper's clock by the given time and runs the tasks that fall due in it;
     * this is how the tests let playback progress and timers fire.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Checks the title, checks that pause is shown in place of play, and checks that only the row
     * at position is activated among the laid-out rows; for example, position 1 with three rows
     * expects false, true, false.
     */
    private void assertPlaying(String title, int position) {
        assertEquals(title, text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        for (int j = 0; j < recycler().getChildCount(); j++) {
            assertEquals("row " + j, j == position, row(j).isActivated());
        }
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        start();
        // Rows follow the track arrays A, C, E, so row 1 is Tone C, and its length shows as 0:03.
        tapRow(1);
        assertPlaying("Tone C", 1);
        assertEquals("0:03", text(R.id.time_total));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        start();
        tapRow(1);
        // Plays 1.5 s before pausing, which later shows as 0:01 because the formatter drops
        // partial seconds.
        idle(1500);
        click(R.id.pause);
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        // While paused, the current time toggles every 500 ms: visible at once, hidden after 500
        // ms, and shown again after 1000 ms.
        idle(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertPlaying("Tone C", 1);
        // Resuming keeps the position, and 1500 ms displays as 0:01.
        assertEquals("0:01", text(R.id.time_current));
        // After another 500 ms the time is still visible, which shows the blinking stopped on
        // resume.
        idle(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void nextAndPreviousPlayTheNeighbouringTrack() {
        start();
        tapRow(1);
        // From row 1, next goes to row 2, and two presses of previous go back through row 1 to row
        // 0.
        click(R.id.next);
        assertPlaying("Tone E", 2);
        click(R.id.prev);
        click(R.id.prev);
        assertPlaying("Tone A", 0);
    }

    @Test
    public void refreshWhilePlayingKeepsThePlayingTrack() throws Exception {
        // The Device must exist before the file is written into its app storage, and the file must
        // exist before launch so that the activity loads it instead of the arrays.
        device = new Device();
        // A saved playlist in the order E, A, C; the arrays give A, C, E.
        Playlist saved = new Playlist.PlaylistExpander("Audio524814/playlist_0", "Songs")
                .setTracks(new String[] {"tone_e.ogg", "tone_a.ogg", "tone_c.ogg"},
                        new String[] {"Tone E", "Tone A", "Tone C"}, null,
                        new String[] {"asset", "asset", "asset"}).build();
        new Playlist.FileStorage(saved).save(device.app, "Audio524814_playlist.json");
        launch();
        // Row 1 of the saved order E, A, C is Tone A.
        tapRow(1);
        // Refresh rebuilds the list in array order A, C, E; the playing track stays Tone A, which
        // is now in row 0.
        menu(R.id.refresh);
        assertPlaying("Tone A", 0);
        // Refreshed again in the same order.
        menu(R.id.refresh);
        assertPlaying("Tone A", 0);
        // The service's playlist also has Tone A at index 0, not at the index 1 it had in the
        // saved order.
        assertEquals(0, device.service(AudioService.class).getPlaylist().getCurrentIndex());
        // When Tone A ends, playback moves on to row 1, Tone C, so the next track comes from the
        // refreshed order.
        idle(Device.TRACK_MILLIS + 100);
        assertPlaying("Tone C", 1);
    }

    @Test
    @Config(qualifiers = "w320dp-h420dp")
    public void goToCurrentTrackScrollsItsRowIntoView() {
        // A short screen leaves the third row not fully visible, so the scroll can be observed.
        start();
        tapRow(0);
        click(R.id.next);
        click(R.id.next);
        LinearLayoutManager layout = (LinearLayoutManager)recycler().getLayoutManager();
        // Playback moved to row 2 without scrolling the list, so that row is not yet completely
        // visible.
        assertTrue(layout.findLastCompletelyVisibleItemPosition() < 2);
        menu(R.id.goto_current_track);
        // Gives the scroll requested by the menu item 100 ms to run before the layout is read.
        idle(100);
        assertEquals(2, layout.findLastCompletelyVisibleItemPosition());
        assertEquals("Tone E", text(R.id.track_title));
    }

    // The service plays a playlist of another screen when this one starts.
    private AudioService playOtherPlaylist() {
        // Sets the playlist and delivers PLAY to the service before launch, so the activity starts
        // while a one-track playlist titled Other is playing; the returned service lets the test
        // check it afterwards.
        device = new Device();
        Playlist other = new Playlist.PlaylistExpander("Other/playlist", "Other")
                .setTracks(new String[] {"tone_e.ogg"}, new String[] {"Other"}, null,
                        new String[] {"asset"}).build();
        AudioService service = device.service(AudioService.class);
        service.setPlaylist(other);
        device.deliver(new Intent("com.music.tonykakkarsongs.audio.action.PLAY", null, device.app,
                AudioService.class));
        launch();
        return service;
    }

    @Test
    public void nextAndPreviousOnlyMoveTheSelectionWhileTheServicePlaysAnotherPlaylist() {
        AudioService service = playOtherPlaylist();
        // Two presses of next activate row 1 and previous activates row 0, while the title, the
        // play button and the service show that the other playlist keeps playing untouched.
        click(R.id.next);
        click(R.id.next);
        assertTrue(row(1).isActivated());
        click(R.id.prev);
        assertTrue(row(0).isActivated());
        assertFalse(row(1).isActivated());
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertEquals("Other", service.getTitle());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playStartsThisPlaylistWhileTheServicePlaysAnother() {
        playOtherPlaylist();
        // Play, unlike next and previous, replaces the other playlist and starts this one from row
        // 0.
        click(R.id.play);
        assertPlaying("Tone A", 0);
    }

    @Test
    public void draggingTheSeekBarSeeksAndTheTimeFollows() {
        start();
        tapRow(0);
        SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag to 2000 ms would, with the fromUser flag set.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        device.settle();
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(device.service(AudioService.class).getPosition() >= 2000);
        // Another 1100 ms runs past the end of Tone A, which then hands over to row 1.
        idle(1100);
        assertPlaying("Tone C", 1);
    }

    @Test
    public void aFinishedTrackMovesOnByTheRepeatMode() {
        start();
        tapRow(0);
        // With the default repeat mode, the end of row 0 starts row 1.
        idle(Device.TRACK_MILLIS + 100);
        assertPlaying("Tone C", 1);
        tapRow(2);
        // The end of the last row stops playback: the title clears and play is shown again.
        idle(Device.TRACK_MILLIS + 100);
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play));

        // Repeat all wraps from the last row back to row 0.
        menu(R.id.repeat_mode_all);
        tapRow(2);
        idle(Device.TRACK_MILLIS + 100);
        assertPlaying("Tone A", 0);

        // Repeat single replays Tone A when it ends.
        menu(R.id.repeat_mode_single);
        idle(Device.TRACK_MILLIS + 100);
        assertPlaying("Tone A", 0);
    }

    @Test
    public void aFinishedTrackMovesOnByTheShuffleOrder() {
        start();
        // The service's playlist; its shuffledItems are read again after each menu selection,
        // since each selection may reshuffle.
        Playlist playlist = device.service(AudioService.class).getPlaylist();
        ArrayList<AudioItem> order;
        int first;
        int tries = 0;
        // Shuffles until the track after the first differs from the list's next one.
        do {
            // Selecting the menu item can give a new order each time; the loop makes up to 100
            // tries, and after that the test goes on with the last order.
            menu(R.id.shuffle_mode_on);
            order = playlist.shuffledItems;
            first = playlist.items.indexOf(order.get(0));
            tries++;
        } while (tries < 100 && order.get(1) == playlist.getItem(first + 1));
        // Starts the first track of the shuffled order; its end must play the second shuffled
        // track, not the following row.
        tapRow(first);
        idle(Device.TRACK_MILLIS + 100);
        assertPlaying(order.get(1).title, playlist.items.indexOf(order.get(1)));
    }

    @Test
    public void stopFromTheMenuStopsAndClearsTheTitle() {
        start();
        tapRow(1);
        // Stop clears the title, shows play, and resets the current time to 0:00.
        menu(R.id.stop);
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shareFromTheMenuSendsTheTrackTitle() {
        start();
        tapRow(1);
        menu(R.id.share);
        // Robolectric records started activities instead of launching them, so the share intent is
        // read back here.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone C", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aTrackThatCannotBeOpenedShowsTheError() throws Exception {
        device = new Device();
        // The saved playlist names an asset the app does not have.
        Playlist saved = new Playlist.PlaylistExpander("Audio524814/playlist_0", "Songs")
                .setTracks(new String[] {"tone_a.ogg", "missing.ogg"}, new String[] {"Tone A", "Missing"},
                        new String[] {"", ""}, new String[] {"asset", "asset"}).build();
        new Playlist.FileStorage(saved).save(device.app, "Audio524814_playlist.json");
        launch();
        // Opening the track fails, so the title shows the error with the track title in quotes,
        // and play is shown.
        tapRow(1);
        assertEquals("Unable to play \"Missing\"", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        // A failed track does not stop a later tap from playing a good one.
        tapRow(0);
        assertPlaying("Tone A", 0);
    }

    @Test
    public void advanceAndPreviousFollowRepeatAndShuffle() {
        // Calls Playlist directly, without the activity.
        Playlist playlist = new Playlist.PlaylistExpander("p", "P")
                .setTracks(new String[] {"a", "b", "c"}, new String[] {"A", "B", "C"}, null,
                        new String[] {"asset", "asset", "asset"}).build();
        Playlist empty = new Playlist.PlaylistExpander("e", "E").build();
        assertFalse(empty.advance(Playlist.NextReason.MANUAL));
        assertFalse(empty.previous());

        // A new playlist starts before its first item, so the first manual advance lands on index
        // 0.
        assertTrue(playlist.advance(Playlist.NextReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // ONE_TRACK repeats only when a track ends; a manual advance still moves on, from 0 to 1.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.NextReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.NextReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        // With repeat off, neither direction goes past an end, and the index stays where it was.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(2);
        assertFalse(playlist.advance(Playlist.NextReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());

        // ALL_TRACKS wraps both ways: previous from 0 goes to 2, and a track end at 2 goes to 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.NextReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());

        // Shuffle order C, A, B.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffledItems = new ArrayList<AudioItem>();
        playlist.shuffledItems.add(playlist.getItem(2));
        playlist.shuffledItems.add(playlist.getItem(0));
        playlist.shuffledItems.add(playlist.getItem(1));
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // Index -1 puts the playlist before the first shuffled item, so advance goes to C at list
        // index 2 and previous from there fails; the order then runs through A (0) and B (1) and
        // stops at its end with repeat off.
        playlist.setCurrentIndex(-1);
        assertTrue(playlist.advance(Playlist.NextReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.previous());
        assertTrue(playlist.advance(Playlist.NextReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.NextReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        assertFalse(playlist.advance(Playlist.NextReason.MANUAL));
        // With ALL_TRACKS the shuffled order wraps from B back to C (2), and previous from C wraps
        // to B (1).
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.NextReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void timeFormatterBoundaries() {
        // Negative times clamp to 0:00 and partial seconds are dropped, so 999 ms is 0:00. Minutes
        // carry no leading zero until an hour is reached, and from then on the form is h:mm:ss;
        // for example, 36005000 ms is 10 h 0 min 5 s.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:00", TimeFormatter.format(60000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("10:00:05", TimeFormatter.format(36005000));
    }
}
