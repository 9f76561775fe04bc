/*
 * Shows one playlist of audio tracks and controls their playback through a bound playback service.
 * onCreate either builds the playlist straight from four resource arrays or asks a playlist
 * manager service to load or expand it; onStart binds the playback and cache services and
 * registers local broadcast receivers, and onStop undoes all of that. The connection callbacks
 * reconcile the activity's playlist with the service's one, and the receivers feed state,
 * position, title and error changes back into the seek bar, time labels and play and pause
 * buttons. The playlist and audioService fields are the shared state that nearly every method
 * reads, and CacheSyncTask reconciles cache entries with that playlist off the main thread.
 * Context menus add track info dialogs, sharing, and a permission chain that ends in setting a
 * track as ringtone, notification or alarm sound.
 */
package com.music.tonykakkarsongs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Audio activity that shows the tracks of a playlist and controls their playback
 * through the {@link AudioService}.
 *
 * <p>This activity relies on contents of the following resources:<br/>
 * R.array.activity_000_classes<br/>
 * R.array.Audio524814_track_files<br/>
 * R.array.Audio524814_track_titles<br/>
 * R.array.Audio524814_track_descriptions<br/>
 * R.array.Audio524814_track_types<br/>
 * R.string.Audio524814_activity_title<br/>
 * </p>
 */
public class Audio524814 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {
    /**
     * Position of this class in R.array.activity_000_classes, found once in onCreate and left at
     * -1 when no entry matches; the share fallbacks pass it to ActivityNames.getTitle.
     */
    int activityIndex = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) waiting on a permission step, and the
     * playlist position it is for. Both are set together and both are reset to -1 together once
     * the request is granted, refused or dismissed.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtonePosition = -1;
    /**
     * Assigned in onCreate; onStart registers the three receivers on it and onStop unregisters
     * them.
     */
    private LocalBroadcastManager localBroadcastManager;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one already on
     * screen instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Initial tints only; applyThemeColors, called at the end of onCreate, replaces them before
     * the controls are first shown.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect. bindRequested is
     * true from any bindService call until onStop, so onStart and playTrack don't bind the same
     * connection twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Gates for the context menu entries and for placing the share item in the toolbar; all are
     * true here and nothing below changes them.
     */
    private boolean ringtoneMenu = true;
    private boolean notificationMenu = true;
    private boolean alarmMenu = true;
    private boolean shareMenu = true;
    private boolean shareAction = true;
    /**
     * True when the playlist comes from the playlist manager's JSON file instead of being built in
     * place; it decides whether onStop saves and onRestart reloads. It is restored from instance
     * state.
     */
    private boolean playlistExpandable;
    /**
     * Set when the refresh progress must be shown but the menu item does not exist yet, so
     * onCreateOptionsMenu shows it later.
     */
    private boolean progressActive;
    /**
     * Keeps the refresh item in the options menu; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * When set and no autoPlayTrack is waiting, the first track is played once both the playlist
     * and the service are ready; each consumer clears it.
     */
    private boolean pendingRefresh;
    private int displayRotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;
    private boolean cacheServiceBound;
    /**
     * The list the adapter shows. It can be null until the playlist manager broadcasts a loaded
     * playlist, and it may be swapped for the service's own instance when both describe the same
     * playlist.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheApi cacheItemHolder;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private MenuItem refreshMenuItem;
    /**
     * At most one sync task is kept; startCacheSync cancels the previous one before starting the
     * next.
     */
    private Audio524814.CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Compared by isNewHtml: a live item whose uri equals this value gets no stream metadata
     * fetch. It is saved in and restored from instance state even when null.
     */
    volatile String lastBad7HtmlUri;
    /**
     * Track info shown by dialog 2; onPrepareDialog reads these fields and onSaveInstanceState
     * stores them, so the dialog comes back with the same text after a rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track info description, captured at save time and reapplied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; non-null while progress dialog 3 is loading. It is saved
     * as a parcelable so the fetch restarts after a rotation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    private View trackInfoView;
    private int toolbarColor;
    private String statusText;
    /**
     * Track index passed in the launching intent as "AutoPlayTrack", or -1. It is used at most
     * once, either when the service connects or when the playlist view is refreshed, whichever
     * finds both playlist and service present.
     */
    private int autoPlayTrack = -1;
    /**
     * Adopts the bound playback service, refreshes the controls, then reconciles playlists: a
     * matching non-empty service playlist replaces the activity's instance, an empty or missing
     * one receives the activity's playlist, and a different one is left alone, so playback the
     * user started elsewhere continues.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and the service read from its serviceReference;
            // if get() yields null, the null checks below skip the playlist work.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs after audioService is set, because it enables the seek bar only when
            // isCurrentPlaylistPlaying sees the service.
            updatePlaybackControls();
            // If our playlist is paused, blink the current time.
            if (audioService != null && isCurrentPlaylistPlaying() &&
                    audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startTitleBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    // Current service playlist is valid.
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        // This playlist corresponds to the current service playlist.
                        playlist = audioServicePlaylist;
                        // startIndex 0 and autoplay off keep attaching to the service from
                        // starting playback on its own.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // There is no service playlist assigned.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // autoPlayTrack wins over pendingRefresh and both are cleared, so a later
                // reconnect does not play again. Launched with AutoPlayTrack 3, this plays track 3
                // and resets the field to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // getShuffleMode and getRepeatMode read the stored preferences first, so the
            // indicators follow the saved settings and not the service's playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Makes "audio_cache.dat" the open cache of the cache service, merges this activity's own
     * cache file into it, then starts a sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio524814.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio524814.this.cacheServiceBound = true;
            AudioCacheService cacheService = Audio524814.this.audioCacheService;
            if ("audio_cache.dat".length() > 0) {
                // With a cache open under another name, that cache is saved and closed first; with
                // no name recorded the switch gets true; with no cache at all it gets false. The
                // meaning of that flag lies in AudioCacheService.
                if (cacheService.cache != null) {
                    if (!"audio_cache.dat".equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.switchCache("audio_cache.dat", true);
                        } else {
                            // Save and close the current cache before switching to the shared one.
                            cacheService.saveCache(cacheService.currentFilename);
                            cacheService.closeCache(cacheService.currentFilename);
                            cacheService.switchCache("audio_cache.dat", false);
                        }
                    }
                } else {
                    cacheService.switchCache("audio_cache.dat", false);
                }
            }
            // The per-activity file is merged into the shared cache only once. It is skipped when
            // isNotFound reports it done, or when that file is itself the open cache.
            if ("Audio524814_cache.dat".length() > 0
                    && !AudioCacheService.isNotFound(cacheService, "Audio524814_cache.dat")
                    && !"Audio524814_cache.dat".equals(cacheService.currentFilename)) {
                // Merge this activity's own cache file into the shared cache.
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.music.tonykakkarsongs.extra.FILENAME", "Audio524814_cache.dat");
                intent.putExtra("com.music.tonykakkarsongs.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // Runs after the cache switch so the playlist rows are checked against the shared
            // cache.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // cacheItemHolder is dropped with the binding; audioCacheService itself is not cleared
            // here.
            cacheItemHolder = null;
        }
    };

    /**
     * Reconciles cache entries of every playlist item on a worker thread. Kept items whose file is
     * gone lose the keep flag; DOWNLOADED items become kept when their file exists and drop to
     * NONE when it does not. With a playback service present it also queues allowed downloads,
     * marks items no longer current as STOPPED and marks the current one STREAMING, PLAYING or
     * PAUSED. The activity field must be set before execute, and the Boolean result tells
     * onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio524814 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean stateChanged = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Determine if we have external storage or not.
                boolean storageExists = false;
                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    storageExists = true;
                }
                boolean downloadingAllowed = NetworkChecker.isAutoDownloadAllowed();
                AudioItem currentItem;
                String cacheUri;
                if (activity.audioService != null) {
                    // Computed once per run. When the service holds another playlist, an empty
                    // item is used as the current one, so no row matches it.
                    boolean sameAsAudioService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (sameAsAudioService) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    boolean matchesCurrentItem;
                    int playlistSize = activity.playlist.size();
                    // isCancelled is checked on every item, so a run replaced by startCacheSync or
                    // cancelled in onStop stops early.
                    for (int j = 0; j < playlistSize && !isCancelled(); j++) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            cacheUri = item.uri;
                            // Both uris pass through AudioItem.normalize and are then compared
                            // ignoring case; a null uri on either side means no match.
                            if (currentItem != null && item.uri != null &&
                                    currentItem.uri != null) {
                                String itemUri = AudioItem.normalize(item.uri);
                                String currentItemUri = AudioItem.normalize(currentItem.uri);
                                matchesCurrentItem = itemUri.equalsIgnoreCase(currentItemUri);
                            } else {
                                matchesCurrentItem = false;
                            }
                            if (activity.audioCacheService.containsItem(cacheUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(cacheUri);
                                if (cacheItem.keep) {
                                    // A kept item is unkept when storage is not mounted at all, as
                                    // well as when its file is missing.
                                    if (!storageExists || !activity.cachedFileExists(cacheItem.filePath)) {
                                        // The kept file is gone, so the cache has to be fixed.
                                        activity.audioCacheService.setItemKeep(cacheUri, false);
                                        stateChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // Keep the item if its file exists, otherwise clear the status.
                                    if (storageExists && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemKeep(cacheUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(cacheUri,
                                                CacheItem.Status.NONE);
                                    }
                                    stateChanged = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Start downloads for queued items if downloads are allowed.
                                if (downloadingAllowed && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING) &&
                                        (!sameAsAudioService || !matchesCurrentItem)) {
                                    // We are no longer playing this file.
                                    activity.audioCacheService.setItemStatus(cacheUri, CacheItem.Status.STOPPED);
                                    stateChanged = true;
                                }
                            }
                            // Mark the item that the service is currently handling.
                            if (sameAsAudioService && matchesCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(cacheUri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(cacheUri, CacheItem.Status.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(cacheUri, CacheItem.Status.PAUSED);
                                } else {
                                    // Don't flag change for this state.
                                    continue;
                                }
                                stateChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the keep and downloaded checks run; the
                    // continue statements skip items that needed no change, so they don't set
                    // stateChanged.
                    int playlistSize = activity.playlist.size();
                    for (int j = 0; j < playlistSize && !isCancelled(); j++) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            cacheUri = item.uri;
                            // Check to see if this item is cached.
                            if (activity.audioCacheService.containsItem(cacheUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(cacheUri);
                                if (cacheItem.keep) {
                                    if (!storageExists || !activity.cachedFileExists(cacheItem.filePath)) {
                                        // The kept file is gone, so the cache has to be fixed.
                                        activity.audioCacheService.setItemKeep(cacheUri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // Keep the item if its file exists, otherwise clear the status.
                                    if (storageExists && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemKeep(cacheUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(cacheUri,
                                                CacheItem.Status.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                stateChanged = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to a Boolean for onPostExecute.
            return stateChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean stateChanged = (Boolean)result;
            // A cancelled run never touches the adapter, even if it finished its loop.
            if (!isCancelled() && stateChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    /**
     * Blinks the current time view while playback is paused.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Starts false, so the first run hides the time view and the second shows it again.
     */
    private boolean blinkState = false;
    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Updates the seek bar and current time, then reposts itself every 1000 ms while the service
     * reports playing; it stops by not reposting once playback ends.
     */
    private Runnable progressRunner = new Runnable() {
        @Override
        public final void run() {
            String positionText;
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                // -1 means the service has no position; the label then reads "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    positionText = TimeFormatter.format(position);
                    setCurrentTimeText(positionText);
                } else {
                    seekBar.setProgress(position);
                    positionText = "0:00";
                    setCurrentTimeText(positionText);
                }
                // Make sure we keep looping while audio is playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunner, 1000L);
                }
            }
        }
    };
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" theme is active.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    private static boolean sEnabled = true;

    /**
     * Return the title of this activity for the purposes of analytics.
     *
     * @return Title of the activity.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio524814_activity_title);
    }

    /**
     * Return the type of this activity for the purposes of analytics.
     *
     * @return Activity type string.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same class-name array onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Whether the toolbar is enabled for this activity.
     *
     * @return True, the toolbar is always enabled.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation to the parent is offered only when the "material" theme is in use.
        return themeChecker.matches(this, "material");
    }

    /**
     * Whether or not this activity is a detail activity.
     *
     * @return True if the activity is a detail activity.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Return a flag indicating whether the activity handles the custom background
     * color of the window or not.
     *
     * @return True if the activity handles custom colors.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // The audio_main layout supplies the recycler, the music_controls stub and the
        // contentAdLayout container that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean wasShowingDialog;

        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio524814_activity_title);
        // The controls are inflated from music_controls into the stub's place; NO_ID leaves the
        // inflated root's own id unchanged.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Set up listeners for all controls.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // Get the RecyclerView.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Improve RecyclerView performance if we know changes in content cannot alter the size.
        recyclerView.setHasFixedSize(true);
        // A plain vertical linear layout; savePlaybackState and restoreListPosition use its
        // positions to keep the scroll place.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Get index to this activity in the activity class list.
        if (activityIndex == -1) {
            String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String packageName = getPackageName();
            String packagePrefix = packageName + ".";
            int length = activityClassNames.length;
            for (int j = 0; j < length; j++) {
                if (className.equals(packagePrefix + activityClassNames[j])) {
                    activityIndex = j;
                    break;
                }
            }
        }
        // Restores the track info dialog state; wasShowingDialog is also true when info was still
        // loading, which later picks a max age of 0 for the playlist load.
        if (savedInstanceState != null) {
            wasShowingDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingDialog;
            lastBad7HtmlUri = savedInstanceState.getString("LastBad7Html");
            // Track info may still have been loading when the state was saved.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                wasShowingDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved title at once, before the service connects.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            // These three flags let the refresh item and its progress come back in the same state
            // after a rotation.
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            wasShowingDialog = false;
        }
        // Track that should be played automatically once the service is connected.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        pendingRefresh = false;
        // When the manager is already loading or expanding, nothing is started here: the playlist
        // arrives by broadcast, and the refresh progress is shown if an expand is running.
        // Otherwise an expandable playlist is loaded from its JSON file and a plain one is built
        // now from the four resource arrays.
        if (!Audio524814_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 is passed when track info was showing or loading at save time.
                long maxAge = showingTrackInfo || wasShowingDialog ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                // The in-place playlist gets a fixed id, automatic origin, the saved shuffle and
                // repeat modes and this class name, so the service can tell later whether it holds
                // the same playlist.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio524814/playlist_0";
                builder.file = Playlist.PlaylistExpander.ExpandState.RESOURCES;
                Resources resources = getResources();
                builder.setTracks(
                    resources.getStringArray(R.array.Audio524814_track_files),
                    resources.getStringArray(R.array.Audio524814_track_titles),
                    resources.getStringArray(R.array.Audio524814_track_descriptions),
                    resources.getStringArray(R.array.Audio524814_track_types));
                builder.origin = Playlist.Origin.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClass = getClass().getName();
                playlist = builder.build();
                // Creates the adapter now that playlist is set, and plays autoPlayTrack if the
                // service is already bound.
                refreshPlaylistView();
            }
        } else {
            // Without saved state the expandable flag is computed fresh; with saved state the
            // restored flags stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio524814_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load the content ad.
        AdHelper.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The current display rotation is recorded in displayRotation.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 shows track info. Its view is kept in trackInfoView so onPrepareDialog can
            // fill it and onSaveInstanceState can read its scroll position; OK and cancel both
            // clear showingTrackInfo so it isn't restored after a rotation.
            case 2:
                // Inflate custom layout, to add more rows to the dialog.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            // Dialog 3 is the loading indicator; cancelling it cancels the metadata task and
            // removes the dialog so the next request builds a fresh one.
            case 3:
                ProgressDialog infoProgressDialog = new ProgressDialog(this);
                infoProgressDialog.setMessage(getString(R.string.getting_track_info));
                infoProgressDialog.setIndeterminate(true);
                infoProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = infoProgressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Fills the five rows each time the dialog is shown. The title falls back to
                // track_has_no_title, and each other row's heading, divider and text appear only
                // when its string is non-empty.
                if (showingTrackInfo && trackInfoView != null) {
                    // Set the title.
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String titleText = trackInfoTitle;
                        if (titleText == null || titleText.length() <= 0) {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        textView.setText(titleText);
                    }
                    // If there is an artist string, display it, otherwise hide it.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    String artist = trackInfoArtist;
                    if (artist != null && artist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(artist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // If there is an album string, display it, otherwise hide it.
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    String album = trackInfoAlbum;
                    if (album != null && album.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(album);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // If there is a year string, display it, otherwise hide it.
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    String year = trackInfoYear;
                    if (year != null && year.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(year);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // If there is a shoutcast string, display it, otherwise hide it.
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    String shoutcast = trackInfoShoutcast;
                    if (shoutcast != null && shoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(shoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // If description text is available, display it, otherwise hide it.
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    String description = trackInfoDescription;
                    if (description != null && description.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(description);
                            textView.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position once the ScrollView is laid out.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Showing dialog 3 is what starts the fetch, so every showDialog(3) with a pending
                // item launches a new task. With no item, a runnable is posted and nothing else
                // runs.
                final AudioItem item = pendingTrackItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new MissingTrackItemRunnable(this));
                    }
                    return;
                }
                // For a live source, a uri equal to lastBad7HtmlUri is not fetched again, and the
                // dialog opens with empty shoutcast info. Any other uri starts a stream metadata
                // task.
                if (item.source.isLive()) {
                    // Live streams are described by their shoutcast metadata.
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        ShoutcastInfoCallback callback = new ShoutcastInfoCallback(this, item);
                        StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackMetadataCallback callback = new TrackMetadataCallback(this, item);
                    if (item.hasAsset()) {
                        // Asset tracks are read through an AssetFileDescriptor; when openFd
                        // throws, the task and pending item are cleared and a runnable is posted
                        // with the item.
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String filename = item.uri;
                            // Assets sit under the playlist folder when one is set. Folder "music"
                            // and uri "a.mp3" open "music/a.mp3".
                            // After a rotation the dialog is restored before the playlist is
                            // loaded again, so the playlist may still be null here.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new AssetOpenFailedRunnable(this, item));
                            }
                        }
                    } else {
                        // Tracks that are neither live nor assets are read from their uri.
                        UrlMetadataTask urlTask = new UrlMetadataTask(callback);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                    }
                }
                break;
            default:
                // Do nothing else.
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the toolbar with its own icon; otherwise it is removed from
        // the menu.
        if (shareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Keeps a handle on the refresh item so showRefreshItem and hideRefreshItem can expand and
        // collapse it, and shows progress that was requested before the menu existed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands off to a base activity overload that also takes the inflater and a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad when the base activity signals a delayed ad load, into the same
        // container as onCreate.
        AdHelper.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Get current settings.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entry matching the current mode: any shuffle mode other than
        // SEQUENTIAL checks "on", and ONE_TRACK, ALL_TRACKS or anything else map to single, all or
        // off.
        if (shuffleItem != null) {
            int shuffleID = R.id.shuffle_mode_off;
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleID = R.id.shuffle_mode_on;
                }
                shuffleItem = shuffleMenu.findItem(shuffleID);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            int repeatID = R.id.repeat_mode_off;
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatID = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                repeatItem = repeatMenu.findItem(repeatID);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Repeat entries act only when a playlist exists; the shuffle entries leave result
            // false, so the base activity also receives them.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The share text is built from the service's loaded track (its title unless it is the
            // no_track string, plus the item's url), else from the playlist's current item, else
            // from the activity title.
            case R.id.share: {
                String title = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getTitle();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                } else if (playlist != null) {
                    int position = playlist.getCurrentIndex();
                    if (position != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        title = listeningToText(currentItem);
                    }
                }
                if (title.length() == 0) {
                    String activityTitle = ActivityNames.getTitle(this, activityIndex);
                    title = getString(R.string.listening_to, activityTitle);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.refresh:
                // The list position is stored before the expand replaces the playlist, so
                // refreshPlaylistView can scroll back to it.
                savePlaybackState();
                expandPlaylist();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            case R.id.goto_current_track:
                // isCurrentPlaylistPlaying already ensures audioService is non-null before
                // isTrackLoaded is called.
                if (isCurrentPlaylistPlaying() && audioService.isTrackLoaded()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            default:
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * The time and title views are looked up lazily and cached; onStop nulls trackTitleView so the
     * next call finds it again.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setTrackTitleText(String title) {
        // statusText is what gets saved in instance state and compared with the no_track string by
        // the receivers and updatePlaybackControls.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Brings the controls in line with the service. When the service holds this playlist the seek
     * bar is enabled, its range and position come from the service, the title is filled if still
     * empty or no_track, and progress polling starts if playing. Otherwise every control is reset
     * to its no-track state and the list is redrawn.
     */
    private void updatePlaybackControls() {
        String timeText;
        // Looked up on every call because onStop nulls the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean hasTrack = false;
            if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                    hasTrack = true;
                }
            }
            if (hasTrack) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // A title already set, for example an error message from a broadcast, is kept;
                    // only a missing view, a missing title or the no_track string is replaced by
                    // the service's title.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getTitle());
                    }
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        timeText = TimeFormatter.format(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    timeText = "0:00";
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        timeText = TimeFormatter.format(totalTime);
                    }
                    setTotalTimeText(timeText);
                    // Keep updating the progress while audio is playing.
                    if (audioService.isPlaying()) {
                        // Starts progressRunner, which then keeps itself going while playback
                        // lasts.
                        seekBar.postDelayed(progressRunner, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Seek when the user drags the seekbar.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (!fromUser || audioService == null) {
                            return;
                        }
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disable the seekbar, since no track of this playlist is loaded.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible; pause shows only when playing is true and the
     * service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean currentPlaying = false;
        if (playing && isCurrentPlaylistPlaying()) {
            currentPlaying = true;
        }
        // Only show one or the other button.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL gets the shuffle icon in the secondary color, SHUFFLE only swaps the tint to the
     * accent color, and any other mode is drawn like SEQUENTIAL.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null) {
            return;
        }
        int color;
        switch (mode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;
            case SHUFFLE:
                color = accentColor;
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * OFF shows the repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
     * accent color, and ALL_TRACKS the repeat icon ending in the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) {
            return;
        }
        int color;
        switch (mode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                int primaryColor = ThemeUtils.getColorAttr(this, R.attr.colorPrimary);
                repeatIndicator.setColorFilter(primaryColor);
                color = accentColor;
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, reshuffling where
     * needed, then updates the indicator and stores the mode's name under PLAYLIST_MODE. The toast
     * shows only for non-empty text, so menu selections, which pass null, stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Share our shuffle order with the service playlist if it fits.
                boolean copied = false;
                // The activity's shuffle order is copied when the sizes match or the service list
                // is empty, so both lists play in the same order. With 10 shuffled items and 10
                // service items the order is copied; with 12 service items the service list
                // shuffles on its own.
                if (playlist != null && playlist.shuffledItems != null
                        && (audioServicePlaylist.items == null || audioServicePlaylist.items.size() == 0
                        || playlist.shuffledItems.size() == audioServicePlaylist.items.size())) {
                    audioServicePlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);
                    copied = true;
                }
                if (!copied) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getShuffleMode call already reads the
                // new value.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The service is told directly, the playlist field is updated, and the mode's name is
        // stored under REPEAT_MODE for getRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private SharedPreferences getAudioPreferences() {
        // One fixed file name in private mode holds the shuffle and repeat settings for every
        // call here.
        return getSharedPreferences("com.music.tonykakkarsongs.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored value defaults to OFF when the key is missing, so the playlist and service
        // fallbacks are only reached when no preferences object is returned.
        Playlist.RepeatMode mode = readRepeatModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: stored preference, then playlist, then service, then
        // SEQUENTIAL.
        Playlist.ShuffleMode mode = readShuffleModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode readRepeatModePref() {
        SharedPreferences prefs = getAudioPreferences();
        // The stored enum name goes through valueOf, defaulting to OFF's name when nothing is
        // stored.
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode readShuffleModePref() {
        SharedPreferences prefs = getAudioPreferences();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Reads the per-activity preferences from getPreferences, a different file from
     * getAudioPreferences; 0 is used when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        // The first fully visible row is saved; -1, when no row is fully visible, is stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    // Player state and current index go to the same file; only listIndex is read
                    // back in this class.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds a playlist that isSameAs this one, whether it is
        // playing, paused or stopped.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Expands the refresh item's action view when the item exists. If onCreate calls this before
     * the menu is built, progressActive stays true and onCreateOptionsMenu calls it again.
     */
    private void showRefreshItem() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // The menu item is not ready yet; show it once the menu is created.
            pending = true;
        }
        progressActive = pending;
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * The running flag keeps a second call from posting the runnable twice; the first run waits
     * delayMillis.
     */
    private void startTitleBlink() {
        if (blinkRunner != null) {
            if (!blinkRunner.running) {
                blinkRunner.handler.postDelayed(blinkRunner.runnable, blinkRunner.delayMillis);
                blinkRunner.running = true;
            }
        }
    }

    /**
     * The view is made visible again because blinking may have left it hidden; nothing happens
     * while currentTimeView is still null.
     */
    private void stopTitleBlink() {
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the playlist manager to load the JSON file with the given max age; the answer comes
     * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.music.tonykakkarsongs.Audio524814.PlaylistManager.action.LOAD", null, this,
                Audio524814_PlaylistManager.class);
        intent.putExtra("com.music.tonykakkarsongs.PlaylistManager.extra.FILENAME", "Audio524814_playlist.json");
        intent.putExtra("com.music.tonykakkarsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager, which saves it
     * afterwards. The manager's current playlist is seeded with this playlist's identity and modes
     * but no tracks, and the refresh progress runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.music.tonykakkarsongs.Audio524814.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio524814_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio524814/playlist_0";
        builder.origin = Playlist.Origin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClass = getClass().getName();
        Audio524814_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.music.tonykakkarsongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio524814_track_files);
        intent.putExtra("com.music.tonykakkarsongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio524814_track_titles);
        intent.putExtra("com.music.tonykakkarsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio524814_track_descriptions);
        intent.putExtra("com.music.tonykakkarsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio524814_track_types);
        intent.putExtra("com.music.tonykakkarsongs.PlaylistManager.extra.FILENAME", "Audio524814_playlist.json");
        intent.putExtra("com.music.tonykakkarsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * The SAVE intent carries only the file name; the playlist itself is handed over through
     * setCurrentPlaylist just before the intent is sent.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.music.tonykakkarsongs.Audio524814.PlaylistManager.action.SAVE", null, this,
                Audio524814_PlaylistManager.class);
        intent.putExtra("com.music.tonykakkarsongs.PlaylistManager.extra.FILENAME", "Audio524814_playlist.json");
        Audio524814_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and later just swaps its playlist, restores the scroll
     * place and restarts the cache sync, then handles a pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        startCacheSync();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsAudioService = playlist.isSameAs(audioService.getPlaylist());
                // Evaluates as stopped, or paused on another playlist: a track that is playing is
                // never interrupted. With the service playing another playlist, autoPlayTrack is
                // dropped without playing.
                if (audioService.isStopped() || audioService.isPaused() && !sameAsAudioService) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingRefresh) {
                    return;
                }
                boolean sameAsAudioService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsAudioService) {
                    playTrack(0);
                }
            }
            pendingRefresh = false;
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the track
     * the service is currently playing selected where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Keeps the service's current track selected in a newly loaded playlist. If the service
        // playlist is this exact object or equal field by field, it is replaced as is; if it
        // isSameAs the new one, the matching index is looked for; if neither, the service is left
        // untouched.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null) {
            Playlist.reset();
            Playlist current = playlist;
            boolean isEqual = true;
            if (current != audioServicePlaylist) {
                if (current != null) {
                    if (!ObjectUtils.equal(audioServicePlaylist.title, current.title) ||
                            !ObjectUtils.equal(audioServicePlaylist.playlistId, current.playlistId) ||
                            !ObjectUtils.equal(audioServicePlaylist.url, current.url) ||
                            !ObjectUtils.equal(audioServicePlaylist.folder, current.folder) ||
                            !ObjectUtils.equal(audioServicePlaylist.shuffleMode, current.shuffleMode) ||
                            !ObjectUtils.equal(audioServicePlaylist.sortOrder, current.sortOrder) ||
                            !ObjectUtils.equal(audioServicePlaylist.repeatMode, current.repeatMode) ||
                            !ObjectUtils.equal(audioServicePlaylist.fileName, current.fileName) ||
                            !ObjectUtils.equal(audioServicePlaylist.items, current.items) ||
                            !ObjectUtils.equal(audioServicePlaylist.shuffledItems, current.shuffledItems)) {
                        isEqual = false;
                    }
                } else {
                    isEqual = false;
                }
            }
            if (!isEqual) {
                if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                    // A playlist that differs and is not the same playlist is not handed to the
                    // service at all.
                    return;
                }
                // Find the track the service is playing in the new playlist.
                int matchPosition = audioServicePlaylist.getCurrentIndex();
                if (matchPosition == -1 || !AudioItem.isSameItem(newPlaylist.getItem(matchPosition),
                        audioService.getCurrentItem())) {
                    AudioItem serviceItem = audioService.getCurrentItem();
                    matchPosition = -1;
                    if (serviceItem != null) {
                        if (newPlaylist.items != null) {
                            int count = newPlaylist.items.size();
                            for (int j = 0; j < count; j++) {
                                if (serviceItem.equals(newPlaylist.items.get(j))) {
                                    matchPosition = j;
                                    break;
                                }
                            }
                        }
                        if (matchPosition == -1) {
                            // Still couldn't find a matching item, so check for a uri match.
                            String playUri = serviceItem.uri;
                            if (newPlaylist.items != null && playUri != null) {
                                int count = newPlaylist.items.size();
                                for (int j = 0; j < count; j++) {
                                    if (playUri.equalsIgnoreCase(newPlaylist.items.get(j).uri)) {
                                        matchPosition = j;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // A failed search leaves matchPosition at -1, which isValidIndex rejects, so the
                // new playlist keeps its own index.
                if (newPlaylist.isValidIndex(matchPosition)) {
                    newPlaylist.setCurrentIndex(matchPosition);
                }
            }
            // The new playlist takes over the service's player state so the rows show playing or
            // paused correctly.
            newPlaylist.playerState = audioService.getPlayerState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * Runs a new CacheSyncTask, in place of one still running, once the cache service is bound.
     */
    private void startCacheSync() {
        if (audioCacheService == null) {
            return;
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The activity reference is set before execute because doInBackground reads everything
        // through it.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private boolean cachedFileExists(String path) {
        // Null or empty paths are treated as missing; other paths are resolved through the cache
        // service before the existence check.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys written here are the ones onCreate reads back; the scroll offset is taken from the
        // live view only while the dialog is showing.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // Save this even if it's null.
        outState.putString("LastBad7Html", lastBad7HtmlUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // If we are showing the dialog now, preserve the scroll position.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause means the list position survives leaving the activity in any way.
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Save the playlist unless the PlaylistManager is already saving or expanding it.
        if (playlistExpandable && !Audio524814_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        // Cancel the CacheSyncTask so we don't leak this activity to it.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A binding still pending is unbound too. bindRequested is cleared with the binding, so
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared so the lazy lookups find views again after the activity returns.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * Reload or re-expand an expandable playlist when returning to the activity.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // The ad helper is resumed only for expandable playlists.
            AdHelper.resume();
            // EXPANDED expands again. SAVED reloads with a 24-hour max age. Other statuses do
            // nothing.
            PlaylistStatus status = Audio524814_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The metadata task is cancelled and the service reference dropped so neither outlives the
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        // The blink timer posts to the main looper, which would keep this activity.
        blinkRunner.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read from the podcast preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // The play service is bound with the START action and player type 0; BIND_AUTO_CREATE
        // starts it when it is not running.
        if (!serviceBound && !bindRequested) {
            // Bind to the audio playback service.
            bindRequested = true;
            Intent intent = new Intent("com.music.tonykakkarsongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.music.tonykakkarsongs.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // Bind to the audio cache service, so the rows follow the cache.
            Intent cacheIntent = new Intent("com.music.tonykakkarsongs.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            // The flag takes bindService's return value, so it is true as soon as the bind request
            // is accepted, before the connection callback runs.
            cacheServiceBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered only when absent; onStop nulls them, so each start registers
        // each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.music.tonykakkarsongs.broadcast.STATE_CHANGED");
            filter.addAction("com.music.tonykakkarsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.music.tonykakkarsongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.music.tonykakkarsongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.music.tonykakkarsongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.music.tonykakkarsongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.music.tonykakkarsongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.music.tonykakkarsongs.Audio524814.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.music.tonykakkarsongs.Audio524814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.music.tonykakkarsongs.Audio524814.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.music.tonykakkarsongs.Audio524814.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.music.tonykakkarsongs.Audio524814.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Draws the controls at once, in the no-track state unless a service reference from
        // earlier is still held.
        updatePlaybackControls();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int secondaryColor) {
        // -1 means no swatch color, so the controls background keeps its layout color; the second
        // argument becomes the accent through applyThemeColors.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(secondaryColor);
    }

    /**
     * Decides the accent and secondary colors and tints the controls: buttons, title and times use
     * the accent, the shuffle and repeat indicators use the secondary color. The local view
     * lookups shadow the button and text fields and do not fill them.
     */
    private void applyThemeColors(int color) {
        // -1 means the color is taken from the toolbar theme.
        if (color == -1) {
            // If the toolbar theme attribute does not resolve, accentColor keeps its previous
            // value.
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getAccentFromStyle(ThemeUtils.loadThemeStyle(this, themeResId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        // The secondary color falls back to the accent unless the toolbar theme resolves, in which
        // case ThemeUtils derives it from that theme and the accent.
        secondaryColor = accentColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.loadThemeStyle(this, themeResId), accentColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    private boolean isNewHtml(String uri) {
        // True only for a non-null uri that differs from lastBad7HtmlUri, which is not changed
        // here.
        boolean isNew = false;
        if (uri != null) {
            if (!uri.equals(lastBad7HtmlUri)) {
                isNew = true;
            }
        }
        return isNew;
    }

    /**
     * Runs the dialog work through the handler, so it reaches the main thread whatever thread
     * calls it. It closes the progress dialog, fills the info fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String status = "";
                    // ShoutcastInfo.empty() is compared by reference. With real info the title
                    // gets the stream name after a blank line, and the shoutcast row lists online
                    // state, current and unique listeners, peak, maximum and bitrate, one per
                    // line.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (info.getName().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getName();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        int resId = info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        status = getString(resId) + newline +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = status;
                    // Live streams have no artist, album or year, so those rows are cleared and
                    // hidden; the description comes from the item and the scroll starts at the
                    // top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the activity's playlist to the service, even when the service was playing
        // another, and starts at the playlist's current index or 0 without a playlist.
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int position = playlist != null ? playlist.getCurrentIndex() : 0;
            playIntent.putExtra("com.music.tonykakkarsongs.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.music.tonykakkarsongs.extra.PLAYER_TYPE", 0);
            startService(playIntent);
            return;
        }
        if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
            startService(pauseIntent);
            return;
        }
        if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
            return;
        }
        // When the service holds this playlist, the service moves to the previous track; otherwise
        // only the playlist's cursor moves and the list is redrawn, with no playback.
        if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        // Mirrors prev: the service advances when it holds this playlist, otherwise the cursor
        // advances with a MANUAL reason.
        if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.NextReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        // Toggles between SEQUENTIAL and SHUFFLE and announces the new state in a toast.
        if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode nextShuffle;
            String shuffleToast;
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                nextShuffle = Playlist.ShuffleMode.SHUFFLE;
                shuffleToast = getString(R.string.audio_shuffle_is_on);
            } else {
                nextShuffle = Playlist.ShuffleMode.SEQUENTIAL;
                shuffleToast = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(nextShuffle, shuffleToast);
            return;
        }
        // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, with a toast for each; an unknown mode is
        // left as it is.
        if (id == R.id.indicator_repeat) {
            boolean cycle = true;
            Playlist.RepeatMode newMode;
            String repeatToast = null;
            Playlist.RepeatMode currentMode = getRepeatMode();
            switch (currentMode) {
                case ONE_TRACK:
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    repeatToast = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    newMode = Playlist.RepeatMode.OFF;
                    repeatToast = getString(R.string.repeat_is_off);
                    break;
                case OFF:
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    repeatToast = getString(R.string.repeating_current_song);
                    break;
                default:
                    cycle = false;
                    newMode = currentMode;
                    break;
            }
            if (cycle) {
                setRepeatMode(newMode, repeatToast);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    /**
     * Moves the playlist's cursor first, so the selection shows even without a service, then sends
     * the play intent with the chosen index. If the service is not bound yet, it is bound with the
     * same intent so later playlist changes are seen.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, so a position outside it stops here before anything is
        // sent.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.music.tonykakkarsongs.extra.TRACK_INDEX", position);
        startService(playIntent);
        // Nulling the view makes the next controls update look it up and refill the title.
        trackTitleView = null; // force update of the title view
        // make sure service is bound, so we see changes to playlist
        if (!serviceBound) {
            bindRequested = true;
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackControls();
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            String title = audioItem.title;
            menu.setHeaderTitle(title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenu) {
            if (isPhoneTelephonyAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationMenu) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenu) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenu) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position comes back through the item id; -1 belongs to menus not built here.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int id = item.getGroupId();
        switch (id) {
            // Showing dialog 3 starts the info fetch in onPrepareDialog for the stored item.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // The three sound types first need permission to write system settings and then
            // storage permission. On API 23 and up without settings access, a dialog sends the
            // user to the settings screen with request code 50, and onActivityResult continues
            // from there.
            case 1:
                if (ringtoneMenu) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationMenu) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmMenu) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // The share text is the item's listeningToText, or the activity title when that comes
            // back empty.
            case 4:
                if (shareMenu) {
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String message = listeningToText(audioItem);
                            if (message.length() == 0) {
                                String activityTitle = ActivityNames.getTitle(this, activityIndex);
                                message = getString(R.string.listening_to, activityTitle);
                            }
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;
            // Downloads the item and then plays it. The play PendingIntent carries the index,
            // playlist id, manager prefix, title and a nested PendingIntent that reloads the
            // playlist file; separate request codes from RequestCodes.next keep the two
            // PendingIntents distinct. The bound cache service gets it directly, otherwise a
            // DOWNLOAD intent with AUTOPLAY set does.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        int requestCode = RequestCodes.next();
                        String playTitle = audioItem.title;
                        // Start playback of the item once it is downloaded.
                        Intent playIntent = new Intent("com.music.tonykakkarsongs.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.music.tonykakkarsongs.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.music.tonykakkarsongs.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.music.tonykakkarsongs.extra.PLAYLIST_ID", playlist.playlistId);
                        }
                        playIntent.putExtra("com.music.tonykakkarsongs.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio524814_PlaylistManager.getPrefix());
                        if (playTitle != null && !playTitle.isEmpty()) {
                            playIntent.putExtra("com.music.tonykakkarsongs.extra.TITLE", playTitle);
                        }
                        Intent intent = Audio524814_PlaylistManager.createLoadIntent(
                                this, "Audio524814_playlist.json");
                        playIntent.putExtra("com.music.tonykakkarsongs.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), intent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent cacheItemIntent = new Intent("com.music.tonykakkarsongs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheItemIntent.putExtra("com.music.tonykakkarsongs.extra.FROM_URI", audioItem.uri);
                                cacheItemIntent.putExtra("com.music.tonykakkarsongs.extra.AUTOPLAY", true);
                                cacheItemIntent.putExtra("com.music.tonykakkarsongs.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(cacheItemIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download without playback, through the bound cache service or a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        if (audioCacheService == null) {
                            Intent cacheItemIntent = new Intent("com.music.tonykakkarsongs.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheItemIntent.putExtra("com.music.tonykakkarsongs.extra.FROM_URI", audioItem.uri);
                            cacheItemIntent.putExtra("com.music.tonykakkarsongs.extra.AUTOPLAY", false);
                            startService(cacheItemIntent);
                        } else {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Only QUEUED or DOWNLOADING items send a cancel, which carries the uri, a
                // timestamp and the current cache file name.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        if (audioCacheService.cache != null && uri != null && uri.length() > 0) {
                            CacheItem.Status status = audioCacheService.cache.getStatus(uri);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                // Ask the downloader to cancel the running or queued download.
                                Intent cancelIntent = new Intent("com.music.tonykakkarsongs.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.music.tonykakkarsongs.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.music.tonykakkarsongs.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.music.tonykakkarsongs.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.currentFilename);
                                audioCacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                break;
            // Pause and stop act only when the service holds this playlist and it can play from
            // that position.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayFrom(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayFrom(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Restarting from the beginning seeks the service to 0 when the item belongs to the
            // service's playlist, and always resets the cached progress when the cache service is
            // bound; the list is redrawn only when something was done.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean done = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayFrom(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        done = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        done = true;
                    }
                    if (done) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached copy, through the bound cache service or a DELETE intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteItemIntent = new Intent("com.music.tonykakkarsongs.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteItemIntent.putExtra("com.music.tonykakkarsongs.extra.FROM_URI", audioItem.uri);
                            startService(deleteItemIntent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the share line: the title, then artist, album and year in brackets separated by
     * commas, then the url if the item has one. Title "Song", artist "A", album "B" and no url
     * give "Song (A, B)". Without a title only the uri is used; the result is always wrapped in
     * the listening_to string.
     */
    private String listeningToText(AudioItem audioItem) {
        String message = "";
        boolean hasCredit = false;
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                hasCredit = true;
            }
            String artistText = audioItem.artist;
            String albumText = audioItem.album;
            String yearText = audioItem.year;
            boolean hasArtist = artistText != null && artistText.length() > 0;
            boolean hasAlbum = albumText != null && albumText.length() > 0;
            boolean hasYear = yearText != null && yearText.length() > 0;
            if (!hasCredit) {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    message = audioItem.uri;
                }
            } else {
                String credit = title;
                if (hasArtist || hasAlbum || hasYear) {
                    credit += " (";
                    if (hasArtist) {
                        credit += artistText;
                        if (hasAlbum) {
                            credit += ", " + albumText;
                        }
                        if (hasYear) {
                            credit += ", " + yearText;
                        }
                    } else {
                        if (hasAlbum) {
                            credit += albumText;
                            if (hasYear) {
                                credit += ", " + yearText;
                            }
                        } else {
                            if (hasYear) {
                                credit += yearText;
                            }
                        }
                    }
                    credit += ")";
                }
                if (audioItem.hasUrl()) {
                    if (credit.length() > 0) {
                        credit += " ";
                    }
                    credit += audioItem.uri;
                }
                message = credit;
            }
        }
        return getString(R.string.listening_to, message);
    }

    void requestRingtonePermission(int type, int position) {
        // Type and position are stored before any dialog or request, so the later results can use
        // them.
        pendingPermissionRequest = type;
        pendingRingtonePosition = position;
        // Storage permission is asked for with the sound type as request code, so
        // onRequestPermissionsResult can map it back. When it is already granted the sound is set
        // at once and the pending values cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking again.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Anything but positive drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio524814.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Clicked Cancel.
                            default:
                                pendingPermissionRequest = -1;
                                pendingRingtonePosition = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingRingtonePosition = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingRingtonePosition = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtonePosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtonePosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtonePosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingRingtonePosition = -1;
    }

    /**
     * Sets the playlist item at the given position as ringtone, notification or alarm sound.
     */
    private void setAsRingtone(int position, int type) {
        // Checks run in order: storage mounted for writing, playlist present, valid index, not a
        // live source, and telephony for ringtones. Each failure shows a toast and stops; the rest
        // is done by SetRingtoneService with the item, folder and type.
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        // Make sure we have a playlist.
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // Get the item.
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.source.isLive()) {
            String message = getString(R.string.unable_to_set_live_stream,
                    ringtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (!isPhoneTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The service does the actual work of setting the sound.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.music.tonykakkarsongs.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.music.tonykakkarsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.music.tonykakkarsongs.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Names the sound type for error messages; any value other than the three RingtoneManager
     * types throws.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * Stores the pending request, then asks before opening the system screen for writing settings
     * for this package. The result arrives in onActivityResult under request code 50; any other
     * answer clears the pending values.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingPermissionRequest = type;
        pendingRingtonePosition = position;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.music.tonykakkarsongs"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Clicked Cancel.
                    default:
                        pendingPermissionRequest = -1;
                        pendingRingtonePosition = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingRingtonePosition = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    private void showConfirmDialog(String messageText, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the which argument; a cancel
        // by back or touch-outside goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(messageText)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Below API 23 writing settings needs no runtime grant, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                // On return from the settings screen, the request continues into the storage
                // permission step only if access was granted and a request is still pending.
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingRingtonePosition != -1) {
                        requestRingtonePermission(pendingPermissionRequest, pendingRingtonePosition);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingRingtonePosition = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Returns true when no TelephonyManager is available and false only for PHONE_TYPE_NONE, for
     * example a device without a phone radio.
     */
    private boolean isPhoneTelephonyAvailable() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Only a read-write mount counts here, unlike CacheSyncTask, which also accepts read-only
     * media.
     */
    private static boolean isExternalStorageMounted() {
        boolean result = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            result = true;
        }
        return result;
    }

    /**
     * SetRingtoneReceiver listens for the result of the SetRingtoneService.
     * Neither result is acted upon.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.music.tonykakkarsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // The sound was set.
            } else if ("com.music.tonykakkarsongs.SetRingtoneService.ERROR".equals(action)) {
                // The sound was not set.
            }
        }
    }

    /**
     * AudioCacheServiceReceiver receives broadcasts of the audio cache; they are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * PlaylistManagerReceiver listens for events from the PlaylistManager so it knows
     * when playlists have either loaded, saved, or expanded.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED replace the playlist with the manager's current one, reapply the
            // stored modes, sync the service and redraw. NOT_LOADED falls back to expanding from
            // resources, and ERROR stops the refresh progress only for ERROR_EXPANDING.
            String action = intent.getAction();
            if ("com.music.tonykakkarsongs.Audio524814.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, so the service playlist is compared
                // with the previous one; the service is re-pointed only when it had none or held
                // that same playlist.
                boolean syncAudioService = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        syncAudioService = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist intentPlaylist = Audio524814_PlaylistManager.getCurrentPlaylist();
                if (intentPlaylist != null) {
                    playlist = intentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is written back to the file; the expanded case below skips
                    // this because the expand request already asked the manager to save.
                    savePlaylistToFile();
                    if (syncAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackControls();
                    // Restore blinking if necessary.
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.music.tonykakkarsongs.Audio524814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If there is no valid serialized playlist, build it again from the resources.
                expandPlaylist();
            } else if ("com.music.tonykakkarsongs.Audio524814.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncAudioService = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        syncAudioService = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist intentPlaylist = Audio524814_PlaylistManager.getCurrentPlaylist();
                if (intentPlaylist != null) {
                    playlist = intentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (syncAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.music.tonykakkarsongs.Audio524814.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.music.tonykakkarsongs.Audio524814.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is turned into a PlaylistStatus with valueOf.
                String statusName = intent.getStringExtra("com.music.tonykakkarsongs.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * AudioServiceReceiver listens for state changes from the
     * AudioService so we know what to display, including
     * position changes and track advances.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Updates the controls from playback service broadcasts, ignoring them all unless the
            // service holds this playlist.
            String action = intent.getAction();
            // Ignore all broadcasts if the service is not playing our playlist.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.music.tonykakkarsongs.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.music.tonykakkarsongs.extra.STATE");
                // The state name is turned into a PlayerState with valueOf. Playing refreshes all
                // controls, which also restarts progress polling; Paused starts the blink; Stopped
                // resets position and time; Preparing shows the new title with the pause button
                // and a zero position.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
                switch (playerState) {
                    case Playing:
                        updatePlaybackControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A title that already reads no_track is kept; any other title is blanked.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Preparing:
                        // Just prepared, so clear the progress and set the title text.
                        if (audioService != null) {
                            setTrackTitleText(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so the playing marker follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.music.tonykakkarsongs.broadcast.POSITION_CHANGED".equals(action)) {
                // All we have to do is update the SeekBar position.
                if (seekBar == null) {
                    return;
                }
                // The position defaults to 0 when the extra is missing and drives both the bar and
                // the label.
                int seekPosition = intent.getIntExtra("com.music.tonykakkarsongs.extra.SEEK_POSITION", 0);
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
            } else if ("com.music.tonykakkarsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.music.tonykakkarsongs.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; other text is blanked while the service is stopped
                // and the title is not already no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    // While stopped, clear the title instead of showing the new text.
                    text = "";
                }
                Audio524814.this.setTrackTitleText(text);
            } else if ("com.music.tonykakkarsongs.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes are not handled here.
            } else if ("com.music.tonykakkarsongs.broadcast.ERROR".equals(action)) {
                // Show the error message in place of the track title.
                String message = intent.getStringExtra("com.music.tonykakkarsongs.extra.ERROR_MESSAGE");
                // A null message leaves the title unchanged.
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }
}
