package com.music.tonykakkarsongs;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for callers without a Context; the app context comes from ActivityThread.
 */
public final class NetworkChecker {
    private NetworkChecker() {
    }

    /** True when the active network is connected. */
    public static boolean isAvailable() {
        ConnectivityManager manager = getConnectivityManager();
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True when connected and the active network is not metered. */
    public static boolean isAutoDownloadAllowed() {
        ConnectivityManager manager = getConnectivityManager();
        return manager != null && isAvailable() && !manager.isActiveNetworkMetered();
    }

    private static ConnectivityManager getConnectivityManager() {
        Application application = ActivityThread.currentApplication();
        if (application == null) {
            return null;
        }
        return (ConnectivityManager)application.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
