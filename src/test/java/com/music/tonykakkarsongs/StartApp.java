/*
 * Starts Audio524814 with the launch intent the package manager gives for this package, then
 * measures and lays out the window at 720 by 1280 pixels. It prints the toolbar title, each
 * laid-out row's title and description, the track title, the two time fields and whether play and
 * pause are shown. Finally it draws the window into a bitmap and writes it as target/screen.png.
 * The native graphics mode makes Robolectric draw real pixels, so the PNG shows the actual screen.
 */
package com.music.tonykakkarsongs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does and shows what its screen holds; see the README.
 * Run with: mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Device device = new Device();
        Intent launch = device.app.getPackageManager().getLaunchIntentForPackage(device.app.getPackageName());
        // Passing the launch intent starts the activity with the same intent the launcher would
        // send.
        Audio524814 activity = Robolectric.buildActivity(Audio524814.class, launch).setup().get();
        device.settle();

        View root = activity.getWindow().getDecorView();
        // Both specs are EXACTLY, so the root takes the full 720 by 1280 size; without measure and
        // layout the views have no size and draw nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);

        System.out.println("Title: " + ((Toolbar)activity.findViewById(R.id.toolbar)).getTitle());
        RecyclerView recycler = (RecyclerView)activity.findViewById(R.id.recycler);
        // Only the rows the recycler has attached are printed, which can be fewer than the
        // playlist holds.
        for (int j = 0; j < recycler.getChildCount(); j++) {
            View row = recycler.getChildAt(j);
            System.out.println("Row " + (j + 1) + ": " + text(row, R.id.item_title) + " - "
                    + text(row, R.id.item_description));
        }
        System.out.println("Controls: " + text(root, R.id.track_title) + " | "
                + text(root, R.id.time_current) + " / " + text(root, R.id.time_total) + " | play "
                + visibility(root, R.id.play) + ", pause " + visibility(root, R.id.pause));

        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is the project root under Maven.
        File file = new File("target/screen.png");
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * Returns an empty string when the parent has no view with that id, so a missing field prints
     * as blank.
     */
    private static String text(View parent, int id) {
        TextView view = (TextView)parent.findViewById(id);
        return view != null ? String.valueOf(view.getText()) : "";
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both print as hidden.
     */
    private static String visibility(View parent, int id) {
        return parent.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
