// Stand-in for the ad service: the ad SDK is not part of this build, so the slot only shows a
// small house "Ad" label. Replace this file to bring real ads back.
package com.music.tonykakkarsongs;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public final class AdHelper {
    // Weak, so a finished screen's layout is not kept alive.
    private static WeakReference<LinearLayout> lastSlot;

    private AdHelper() {
    }

    /** Fills the slot with the house label and shows it; nothing without a slot. */
    public static void load(Activity activity, LinearLayout layout) {
        if (layout == null) {
            return;
        }
        TextView label = new TextView(activity != null ? activity : layout.getContext());
        label.setText("Ad");
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        layout.removeAllViews();
        layout.addView(label);
        layout.setVisibility(View.VISIBLE);
        lastSlot = new WeakReference<LinearLayout>(layout);
    }

    /** Shows the last loaded slot again, if it still exists. */
    public static void resume() {
        LinearLayout slot = lastSlot != null ? lastSlot.get() : null;
        if (slot != null) {
            slot.setVisibility(View.VISIBLE);
        }
    }
}
