package com.music.tonykakkarsongs;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void startShowsOneRowPerTrackFromTheArrays() {
        Device device = new Device();
        Audio524814 activity = Robolectric.buildActivity(Audio524814.class).setup().get();
        device.settle();
        String[] titles = activity.getResources().getStringArray(R.array.Audio524814_track_titles);
        RecyclerView recycler = (RecyclerView)activity.findViewById(R.id.recycler);
        assertEquals(titles.length, recycler.getAdapter().getItemCount());
        for (int j = 0; j < titles.length; j++) {
            TextView title = (TextView)recycler.getChildAt(j).findViewById(R.id.item_title);
            assertEquals(titles[j], title.getText().toString());
        }
        assertEquals(activity.getString(R.string.no_track),
                ((TextView)activity.findViewById(R.id.track_title)).getText().toString());
    }
}
