/*
 * A background intent service that loads a playlist from a file, adds tracks from resource string
 * arrays to the shared current playlist, and saves it back, reporting each outcome through local
 * broadcasts. Requests are handled one at a time on the IntentService worker thread, while a
 * cancel intent is caught in onStartCommand on the main thread and sets flags the worker checks
 * after its long steps. Each status change is kept in a field and also written to shared
 * preferences, so static helpers such as readStatus can query it without a service instance. The
 * loaded or expanded playlist lives in a static field that callers reach through
 * getCurrentPlaylist and setCurrentPlaylist.
 */
package com.music.tonykakkarsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio524814_PlaylistManager extends IntentService {

	/**
	 * Preference file that holds the persisted status under STATUS_KEY.
	 */
	private static final String PREFS_NAME = "com.music.tonykakkarsongs.Audio524814.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Actions accepted by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand instead.
	 */
	static final String ACTION_LOAD = "com.music.tonykakkarsongs.Audio524814.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.music.tonykakkarsongs.Audio524814.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "com.music.tonykakkarsongs.Audio524814.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL = "com.music.tonykakkarsongs.Audio524814.PlaylistManager.action.CANCEL";
	
	/**
	 * Local broadcast actions sent to listeners, each with the default category added.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.music.tonykakkarsongs.Audio524814.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.music.tonykakkarsongs.Audio524814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.music.tonykakkarsongs.Audio524814.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.music.tonykakkarsongs.Audio524814.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = "com.music.tonykakkarsongs.Audio524814.PlaylistManager.broadcast.ERROR";
	
    /**
     * Extra keys shared by request intents and result broadcasts; EXTRA_STATUS carries a
     * PlaylistStatus name.
     */
    static final String EXTRA_FILENAME = "com.music.tonykakkarsongs.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.music.tonykakkarsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.music.tonykakkarsongs.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILES_RES_ID = "com.music.tonykakkarsongs.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.music.tonykakkarsongs.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.music.tonykakkarsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.music.tonykakkarsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.music.tonykakkarsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.music.tonykakkarsongs.PlaylistManager.extra.PLAYLIST_ID";
    
    private LocalBroadcastManager broadcastManager;
    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held in fields so onStartCommand and onDestroy can mark the running load or expansion as
     * cancelled from the main thread.
     */
    private volatile Playlist.FileStorage fileStorage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty.
     */
    static private Playlist currentPlaylist;
    /**
     * Set by a cancel intent; checked after a load and before an expansion starts.
     */
    private volatile boolean cancelled;

    public Audio524814_PlaylistManager() {

        // The name is given to the worker thread that IntentService creates.
        super("Audio524814_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service; pass it to startService to queue a load of
     * fileName.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Audio524814_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        
        // A max age of zero disables expiry checking.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }
    
    //
    // Load the playlist from the specified file.
    //
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
    	
        // Returns a playlist only when the file loads, is neither cancelled nor failed, and passes
        // the age check; otherwise it returns null with the status explaining why.
        Playlist playlist = null;
        // Stored in the field before loading so a cancel arriving mid-load can set its state to
        // CANCELLED.
        fileStorage = new Playlist.FileStorage();
        if (null != fileStorage) {
			try {
				// Taken before the load, so the age runs from the save time to the start of this
				// load.
				long now = System.currentTimeMillis();
				fileStorage.load(this, fileName);
				// On cancellation no status is set here, so it stays LOADING and the caller decides
				// what to report. A FAILED state sets ERROR_LOADING below.
				if (!fileStorage.isCancelled() && (fileStorage.state != Playlist.FileStorage.State.FAILED)) {
					// Example: with max age DAY_IN_MILLIS (86400000) and a file saved 90000000 ms
					// ago, age exceeds the limit and the status becomes STALE; a negative age also
					// counts as stale unless the check is disabled.
					long age = now -fileStorage.savedAtMillis;
					// If maxAge not set or if age < maxAge, create the playlist object.
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
						playlist = new Playlist(fileStorage, this);

						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist here, before onHandleIntent checks
						// for cancellation or publishes it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (fileStorage.state == Playlist.FileStorage.State.FAILED) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				// This catch must stay above the IOException one, since FileNotFoundException is a
				// subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
		        e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }            

        return playlist;
    }
    
    /**
     * Falls back to UNKNOWN when nothing is stored; a stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != sharedPreferences) {
	        if (sharedPreferences.contains(STATUS_KEY)) {
	        	status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
	        }
		}

    	return status;
    }
    
    public static String getPrefix()
    {
    	return PREFS_NAME + ".";
    }
    
    /**
     * Lets callers install a playlist for later expand or save requests without loading one from a
     * file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty file name goes straight to ERROR_SAVING; an IOException
     * during the save falls through to the same error path, while success returns after
     * broadcasting.
     */
    private void savePlaylist(final Playlist playlist, final String fileName ) {
        if ((null != playlist) && (null != fileName) && !"".equals(fileName)) {
           	setStatus(PlaylistStatus.SAVING);

            // Kept in the field while saving; onDestroy skips cancelling it because the status is
            // SAVING.
            fileStorage = new Playlist.FileStorage(playlist);
            if (null == fileStorage) {
               	return;
            }
            
        	try {
				fileStorage.save(this, fileName);
               	setStatus(PlaylistStatus.SAVED);
               	broadcastPlaylistSaved(fileName);
           		return;
			} catch (IOException e) {
		        e.printStackTrace();
			}
        }

    	setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
    
    /**
     * Keeps the field and the persisted copy in step, so readStatus sees each new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	writeStatus(STATUS_KEY, newStatus);
    }
    
    private void broadcastPlaylistSaved(final String fileName) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	
        intent.putExtra(EXTRA_FILENAME, fileName);
     	
    	broadcastManager.sendBroadcast(intent);
    }
    
    private void writeStatus(String key, PlaylistStatus value) {
    	SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (null != sharedPreferences) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (null != editor) {
				editor.putString(key, value.name());
				// commit writes synchronously on the calling thread, so the new status is stored
				// before this returns.
				editor.commit();
			}
    	}
    }
    
    
    /**
     * The status name is always included so listeners can tell which stage failed; file name and
     * playlist id are added only when non-null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if (null != fileName) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
     	
    	broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * These helpers read the persisted status, so they reflect the last state this service wrote,
     * even after it has been destroyed.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any intent is delivered, so the manager exists by the time
        // onHandleIntent broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Cancel any load or expansion still in progress.
    	if ((status != PlaylistStatus.SAVING) && (null != fileStorage)
			&& ((fileStorage.state == Playlist.FileStorage.State.PENDING) || (fileStorage.state == Playlist.FileStorage.State.RUNNING))) {
    		// Loads and expansions still pending or running are cancelled here, but a storage
    		// object is not marked cancelled while the status is SAVING.
    		fileStorage.state = Playlist.FileStorage.State.CANCELLED;
        }
    	if ((null != expander)
        	&& ((expander.state == Playlist.PlaylistExpander.State.PENDING) || (expander.state == Playlist.PlaylistExpander.State.RUNNING))) {
        	expander.cancel();
    	}

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (null != intent) {

            final String action = intent.getAction();
            // LOADING is persisted before the file name is checked, so isLoadingOrExpanding
            // reports true while the request runs.
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
                // Load, using input parameters as defaults
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Intents from createLoadIntent carry 0, which disables expiry; an intent without
                // the extra defaults to one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((null == fileName) || "".equals(fileName)){
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;                	
                }
                
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation outranks the result: a successfully loaded playlist is dropped and
                // CANCELLED_LOADING is broadcast, although AudioService was already given it
                // inside loadPlaylist.
                if (cancelled || ((null != fileStorage) && fileStorage.isCancelled()) ||
                	((null != expander) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                
                if (null != playlist) {
                	if (null != playlist) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                		// Published before the broadcast so receivers calling getCurrentPlaylist
                		// see the new playlist.
                		currentPlaylist = playlist;
                    
                		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
     
                		broadcastManager.sendBroadcast(broadcastIntent);                	
                	}
                	return;
                }
                
                // Reached when loadPlaylist returned null without any cancellation.
                Intent intentPlaylistNotLoaded = new Intent();
                intentPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                // For a failed load without cancellation, this carries NOT_FOUND, STALE or
                // ERROR_LOADING.
                intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, fileName);
 			
                broadcastManager.sendBroadcast(intentPlaylistNotLoaded);
                return;
            } else if (ACTION_EXPAND.equals(action)) {
            	// Expansion works on the shared current playlist, so a load or setCurrentPlaylist
            	// must come first; otherwise ERROR_EXPANDING is broadcast with no file name or id.
            	setStatus(PlaylistStatus.EXPANDING);
            	            	
            	Playlist currentPlaylist = getCurrentPlaylist();
            	if (null == currentPlaylist) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
            	}
            	final String currentPlaylistId = currentPlaylist.playlistId;
            	
            	// Expand, using input parameters.
            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	// Each missing id defaults to 0, and getStringArray throws
            	// Resources.NotFoundException for an id that names no array, so callers must
            	// supply all four.
            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
            	
            	// An empty file name disables saving whatever the flag says; a null name leaves
            	// the flag in effect, and savePlaylist then reports ERROR_SAVING.
            	final boolean saveAfterExpanding = !"".equals(saveFileName) &&
            									   intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	
            	Playlist expandedPlaylist = null;
            	if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.playlistId);
                    return;
            	}
            	else {
	            	if (null != currentPlaylist) {
	            		Resources resources = getResources();
	            		if (resources != null) {
	                 		// Stored in the field before the arrays are read and tracks added, so
	                 		// a cancel intent can reach it during expansion.
	                 		expander = new Playlist.PlaylistExpander(currentPlaylist.playlistId, currentPlaylist.title);
	                		if (null != expander) {
	                    		final String[] files = resources.getStringArray(filesResId);
	                    		final String[] titles = resources.getStringArray(titlesResId);
	                    		final String[] descriptions = resources.getStringArray(descriptionsResId);
	                    		final String[] trackTypes = resources.getStringArray(trackTypesResId);
	                 			
	                    		// Set the additional items needed for playlist expansion.
		                		expander.items = currentPlaylist.items;
		                		expander.repeatMode = currentPlaylist.repeatMode;
		                		// Seeds the expander with the current items, repeat and shuffle
		                		// modes and position; addTracks receives the four arrays and build
		                		// returns the new playlist.
		                		expander.currentIndex = currentPlaylist.getCurrentIndex();
		                		expander.shuffleMode = currentPlaylist.shuffleMode;
		                    	expandedPlaylist = expander.addTracks(files,titles, descriptions, trackTypes).build();
	                    	}
	            		}
	            	}
            	}
            	
            	// Checked after build, so a cancel during expansion discards the result even when
            	// one was built.
            	if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;                	
            	}
            	
                if (null != expandedPlaylist) {
                	setStatus(PlaylistStatus.EXPANDED);
                	
                	// Pass the newly expanded playlist, which replaces the shared one below.
                	AudioService.onPlaylistExpanded(expandedPlaylist);

                	if (null != expandedPlaylist) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                		// Replaces the shared playlist before broadcasting, so listeners and the
                		// save below see the expanded one.
                		Audio524814_PlaylistManager.currentPlaylist = expandedPlaylist;
             
                		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
             	
                		broadcastManager.sendBroadcast(broadcastIntent);                	
                	}
                	
                	if (saveAfterExpanding) {                    	
                    	// The save runs in this same request, so its SAVED or ERROR_SAVING status
                    	// overwrites EXPANDED.
                    	savePlaylist(expandedPlaylist, saveFileName);
                	}
                	return;
                }
                
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currentPlaylistId);
                return;
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever the shared playlist holds; a null playlist or a missing file name
            	// yields ERROR_SAVING.
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            	return;
        	} else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier request.
        if ((null != intent) &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (null != fileStorage) {
            	fileStorage.state = Playlist.FileStorage.State.CANCELLED;
            }
       
            if (null != expander) {
            	expander.cancel();
            }
            
        	// stopSelf asks the system to stop the service; the cancel intent is still passed to
        	// super and queued, and onHandleIntent does nothing for it.
        	stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
