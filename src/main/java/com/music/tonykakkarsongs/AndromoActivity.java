package com.music.tonykakkarsongs;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base class of the app's screens: content view, toolbar, Up navigation, toolbar colours
 * and the delayed reload of the ad slot.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    Toolbar toolbar;
    boolean adReloadPending;
    private boolean swatchDelivered;
    private final Handler adHandler = new Handler();
    private final Runnable adReloadRunner = new Runnable() {
        @Override
        public final void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Checks the family of the app's theme by the theme's resource entry name.
     */
    public static class ThemeChecker {
        public boolean matches(Context context, String family) {
            if (context == null || family == null || family.length() == 0) {
                return false;
            }
            int themeResId = context.getApplicationInfo().theme;
            if (themeResId == 0) {
                return false;
            }
            String name;
            try {
                name = context.getResources().getResourceEntryName(themeResId);
            } catch (android.content.res.Resources.NotFoundException exception) {
                return false;
            }
            // "Theme.Material.Light" matches "material", ignoring case.
            return name != null && name.toLowerCase(Locale.ROOT).contains(family.toLowerCase(Locale.ROOT));
        }
    }

    /** Sets the layout of the screen; called first in onCreate. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Class names, relative to the package, whose first entry is the parent screen. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    /** True when the screen paints its own window background. */
    protected abstract boolean getHandleCustomWindowColor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // Unless the screen does it, the window takes the theme's background colour.
        if (!getHandleCustomWindowColor()) {
            int windowColor = ThemeUtils.getColorAttr(this, android.R.attr.colorBackground);
            if (windowColor != 0) {
                getWindow().setBackgroundDrawable(new ColorDrawable(windowColor));
            }
        }
        if (isToolbarEnabled()) {
            toolbar = (Toolbar)findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        // The Up arrow shows only when a parent other than this screen can be reached.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable() && getParentClassName() != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Delivered after the subclass's onCreate, so the views it inflates there exist.
        if (!swatchDelivered) {
            swatchDelivered = true;
            int color = ThemeUtils.getColorAttr(this, R.attr.colorPrimary, -1);
            int secondaryColor = ThemeUtils.getColorAttr(this, R.attr.colorAccent, -1);
            onToolbarSwatchReady(color, secondaryColor);
        }
    }

    /**
     * Called once with the toolbar colour (colorPrimary) and the second colour (colorAccent);
     * -1 for a colour the theme does not define.
     */
    protected void onToolbarSwatchReady(int color, int secondaryColor) {
        if (color != -1 && toolbar != null) {
            toolbar.setBackgroundColor(color);
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else if (toolbar != null) {
            toolbar.setTitle(resId);
        }
    }

    /**
     * Full class name of the parent screen, the first entry of getParentClassNamesArray, or
     * null when there is none or it is this screen.
     */
    String getParentClassName() {
        String[] classNames = getParentClassNamesArray();
        if (classNames == null || classNames.length == 0 || classNames[0] == null || classNames[0].length() == 0) {
            return null;
        }
        String parentName = getPackageName() + "." + classNames[0];
        if (parentName.equals(getClass().getName())) {
            return null;
        }
        return parentName;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String parentName = getParentClassName();
            // A detail screen goes back to the screen that opened it.
            if (!isDetailActivity() && parentName != null) {
                Intent intent = new Intent();
                intent.setClassName(this, parentName);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finishes a menu the subclass inflated: unless keepIconColors is set, the top-level icons
     * and the overflow icon take the toolbar's text colour.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean keepIconColors) {
        if (!keepIconColors && menu != null) {
            Context toolbarContext = toolbar != null ? toolbar.getContext() : this;
            int textColor = ThemeUtils.getColorAttr(toolbarContext, android.R.attr.textColorPrimary);
            if (textColor != 0) {
                int count = menu.size();
                for (int j = 0; j < count; j++) {
                    MenuItem item = menu.getItem(j);
                    Drawable icon = item.getIcon();
                    if (icon != null) {
                        icon = DrawableCompat.wrap(icon.mutate());
                        DrawableCompat.setTint(icon, textColor);
                        item.setIcon(icon);
                    }
                }
                if (toolbar != null && toolbar.getOverflowIcon() != null) {
                    Drawable overflow = DrawableCompat.wrap(toolbar.getOverflowIcon().mutate());
                    DrawableCompat.setTint(overflow, textColor);
                    toolbar.setOverflowIcon(overflow);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called a moment after the screen comes back from the background, when the ad slot
     * should load again.
     */
    public void onDelayedAdLoad() {
        adReloadPending = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adReloadPending) {
            adHandler.postDelayed(adReloadRunner, 1000L);
        }
    }

    @Override
    protected void onPause() {
        // A reload that has not run yet is asked for again on the next resume.
        adHandler.removeCallbacks(adReloadRunner);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        adReloadPending = true;
    }
}
