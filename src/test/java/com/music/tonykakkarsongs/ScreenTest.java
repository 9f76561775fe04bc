/*
 * Checks the main screen of Audio524814 right after start. The first test compares the recycler's
 * rows with the R.array.Audio524814_track_titles string array, one row per title in the same
 * order, and checks that the controls show the no-track text and the content ad slot is visible
 * with exactly one child view. The second test picks the go-to-current-track menu item with
 * nothing playing and checks the toast that follows.
 */
package com.music.tonykakkarsongs;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void startShowsOneRowPerTrackFromTheArrays() {
        // The Device is built before the activity, and settle is called after setup and before any
        // view is read.
        Device device = new Device();
        Audio524814 activity = Robolectric.buildActivity(Audio524814.class).setup().get();
        device.settle();
        String[] titles = activity.getResources().getStringArray(R.array.Audio524814_track_titles);
        RecyclerView recycler = (RecyclerView)activity.findViewById(R.id.recycler);
        // The adapter count and the array length must match, so every title gets exactly one row.
        assertEquals(titles.length, recycler.getAdapter().getItemCount());
        for (int j = 0; j < titles.length; j++) {
            // Row j is read as the recycler's j-th child, so each row must be laid out as a child
            // when this runs.
            TextView title = (TextView)recycler.getChildAt(j).findViewById(R.id.item_title);
            assertEquals(titles[j], title.getText().toString());
        }
        assertEquals(activity.getString(R.string.no_track),
                ((TextView)activity.findViewById(R.id.track_title)).getText().toString());
        // The content ad slot is filled and shown.
        LinearLayout adSlot = (LinearLayout)activity.findViewById(R.id.contentAdLayout);
        assertEquals(View.VISIBLE, adSlot.getVisibility());
        assertEquals(1, adSlot.getChildCount());
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        // The Device is kept only for its construction; settle is not needed because the toast is
        // read directly after the call.
        new Device();
        Audio524814 activity = Robolectric.buildActivity(Audio524814.class).setup().get();
        // A true result means the activity handled the item itself.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track)));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
