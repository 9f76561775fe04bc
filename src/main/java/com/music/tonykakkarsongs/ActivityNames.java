/*
 * Turns an index into the resource array of screen class names into a title. The entry becomes a
 * full component name whose manifest label is read, and any failure falls back to the application
 * label, then to the app_name string.
 */
package com.music.tonykakkarsongs;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * Titles of the app's screens listed in R.array.activity_000_classes.
 */
public final class ActivityNames {
    private ActivityNames() {
    }

    /** The manifest label of the screen at index, or the app name when there is none. */
    public static String getTitle(Context context, int index) {
        PackageManager packageManager = context.getPackageManager();
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        // A negative or too-large index, such as 5 for a three-entry array, skips the lookup and
        // gives the app name.
        if (index >= 0 && index < classNames.length && packageManager != null) {
            // Entries are relative to the package: "Audio524814" names com.music.tonykakkarsongs.Audio524814.
            String packageName = context.getPackageName();
            ComponentName component = new ComponentName(packageName, packageName + "." + classNames[index]);
            try {
                ActivityInfo info = packageManager.getActivityInfo(component, 0);
                CharSequence label = info.loadLabel(packageManager);
                // An empty label counts as none and falls through to the app name.
                if (label != null && label.length() > 0) {
                    return label.toString();
                }
            } catch (PackageManager.NameNotFoundException exception) {
                // An entry with no matching activity in the manifest is logged and falls through
                // to the app name.
                exception.printStackTrace();
            }
        }
        return getAppName(context);
    }

    private static String getAppName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        CharSequence label = packageManager != null
                ? context.getApplicationInfo().loadLabel(packageManager) : null;
        if (label != null && label.length() > 0) {
            return label.toString();
        }
        // Reached when there is no package manager or the application label is empty.
        return context.getString(R.string.app_name);
    }
}
