package com.music.tonykakkarsongs;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the items of a playlist with a MediaPlayer and reports every change through local
 * broadcasts, which Audio524814.AudioServiceReceiver reads.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    // The running instance, read by onPlaylistLoaded and onPlaylistExpanded on the playlist
    // manager's worker thread.
    private static volatile WeakReference<AudioService> instanceReference;

    // Index that a later setPlaylist starts playing at while auto-play is on.
    public int startIndex;
    private boolean autoPlay;
    private volatile Playlist playlist;
    private volatile PlayerState playerState = PlayerState.Stopped;
    private MediaPlayer player;
    // The item opened in the player; null while nothing is loaded.
    private volatile AudioItem currentItem;
    // The playlist currentItem was taken from.
    private Playlist loadedPlaylist;
    private boolean prepared;
    private boolean pauseWhenPrepared;
    private boolean bound;

    @Override
    public void onCreate() {
        super.onCreate();
        instanceReference = new WeakReference<AudioService>(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        // Nobody is listening and nothing plays, so the service can go.
        if (playerState == PlayerState.Stopped) {
            stopSelf();
        }
        // true makes a later bind call onRebind, which marks the service bound again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if ("com.music.tonykakkarsongs.audio.action.START".equals(action)) {
            // Only used to bind; nothing to do.
        } else if ("com.music.tonykakkarsongs.audio.action.PLAY".equals(action)) {
            handlePlay(intent);
        } else if ("com.music.tonykakkarsongs.audio.action.PAUSE".equals(action)) {
            pause();
        } else if ("com.music.tonykakkarsongs.audio.action.STOP".equals(action)) {
            stop();
        } else if ("com.music.tonykakkarsongs.audio.action.PREV".equals(action)) {
            Playlist current = playlist;
            if (current != null) {
                // At the start previous() stays put, and the current track starts over.
                current.previous();
                int index = current.getCurrentIndex();
                if (current.isValidIndex(index)) {
                    play(index);
                }
            }
        } else if ("com.music.tonykakkarsongs.audio.action.NEXT".equals(action)) {
            Playlist current = playlist;
            if (current != null) {
                if (current.advance(Playlist.NextReason.MANUAL)) {
                    play(current.getCurrentIndex());
                } else {
                    // End of the playlist with repeat off.
                    stop();
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        currentItem = null;
        if (playerState != PlayerState.Stopped) {
            setPlayerState(PlayerState.Stopped);
        }
        if (instanceReference != null && instanceReference.get() == this) {
            instanceReference = null;
        }
        super.onDestroy();
    }

    private void handlePlay(Intent intent) {
        Playlist current = playlist;
        if (current == null) {
            return;
        }
        // A PLAY meant for another playlist (e.g. sent after a download) is ignored.
        String playlistId = intent.getStringExtra("com.music.tonykakkarsongs.extra.PLAYLIST_ID");
        if (playlistId != null && !playlistId.equals(current.playlistId)) {
            return;
        }
        // A missing or out-of-range TRACK_INDEX (e.g. -1 with no selection) acts as a plain PLAY.
        int index = intent.getIntExtra("com.music.tonykakkarsongs.extra.TRACK_INDEX", -1);
        AudioItem item = current.getItem(index);
        // A track loaded from a playlist that has since been replaced by another one is not
        // resumed or kept; this playlist starts instead.
        boolean loadedHere = playerState != PlayerState.Stopped && currentItem != null
                && loadedPlaylist != null && (loadedPlaylist == current || loadedPlaylist.isSameAs(current));
        if (item != null) {
            // The track already loaded is resumed or left playing instead of starting over.
            if (loadedHere && index == current.getCurrentIndex() && AudioItem.isSameItem(currentItem, item)) {
                if (playerState == PlayerState.Paused) {
                    resume();
                } else {
                    pauseWhenPrepared = false;
                }
                return;
            }
            play(index);
        } else if (!loadedHere) {
            index = current.getCurrentIndex();
            if (index == -1) {
                index = startIndex;
            }
            play(index);
        } else if (playerState == PlayerState.Paused) {
            resume();
        }
    }

    private void play(int index) {
        Playlist current = playlist;
        if (current == null || !current.isValidIndex(index)) {
            return;
        }
        current.setCurrentIndex(index);
        AudioItem item = current.getItem(index);
        if (player == null) {
            player = createPlayer();
        } else {
            player.reset();
        }
        prepared = false;
        pauseWhenPrepared = false;
        currentItem = item;
        loadedPlaylist = current;
        // Preparing first, then the now-playing text; Playing follows in onPrepared.
        setPlayerState(PlayerState.Preparing);
        Intent textIntent = new Intent("com.music.tonykakkarsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.music.tonykakkarsongs.extra.NOW_PLAYING_TEXT", titleOf(item));
        sendLocalBroadcast(textIntent);
        Intent trackIntent = new Intent("com.music.tonykakkarsongs.broadcast.TRACK_CHANGED");
        trackIntent.putExtra("com.music.tonykakkarsongs.extra.TRACK_INDEX", index);
        sendLocalBroadcast(trackIntent);
        try {
            if (item.hasAsset()) {
                String path = item.uri;
                if (current.folder != null && current.folder.length() > 0) {
                    path = current.folder + "/" + item.uri;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else if (item.hasFile() || item.hasUrl()) {
                // Files are opened by path; URL and live items are streamed.
                player.setDataSource(item.uri);
            } else {
                // No source this player can open.
                fail(item);
                return;
            }
            player.prepareAsync();
        } catch (IOException e) {
            fail(item);
        } catch (IllegalArgumentException e) {
            fail(item);
        } catch (IllegalStateException e) {
            fail(item);
        } catch (SecurityException e) {
            fail(item);
        }
    }

    private MediaPlayer createPlayer() {
        MediaPlayer mediaPlayer = new MediaPlayer();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        // Keeps the CPU running while playing with the screen off.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        return mediaPlayer;
    }

    private void pause() {
        if (playerState == PlayerState.Playing && player != null) {
            player.pause();
            setPlayerState(PlayerState.Paused);
        } else if (playerState == PlayerState.Preparing) {
            // Stay paused once the source is ready.
            pauseWhenPrepared = true;
        }
    }

    private void resume() {
        if (prepared && player != null) {
            player.start();
            setPlayerState(PlayerState.Playing);
        } else {
            pauseWhenPrepared = false;
        }
    }

    private void stop() {
        if (player != null) {
            player.reset();
        }
        prepared = false;
        pauseWhenPrepared = false;
        currentItem = null;
        loadedPlaylist = null;
        if (playerState != PlayerState.Stopped) {
            setPlayerState(PlayerState.Stopped);
        }
        if (!bound) {
            stopSelf();
        }
    }

    // The source could not be opened or played: stop, then report it so the message stays shown.
    private void fail(AudioItem item) {
        String title = item != null ? titleOf(item) : getString(R.string.no_track);
        stop();
        Intent errorIntent = new Intent("com.music.tonykakkarsongs.broadcast.ERROR");
        errorIntent.putExtra("com.music.tonykakkarsongs.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, title));
        sendLocalBroadcast(errorIntent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (pauseWhenPrepared) {
            pauseWhenPrepared = false;
            setPlayerState(PlayerState.Paused);
        } else {
            mp.start();
            setPlayerState(PlayerState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist current = playlist;
        // ONE_TRACK replays, ALL_TRACKS wraps; false means the end with repeat off.
        if (current != null && current.advance(Playlist.NextReason.TRACK_ENDED)) {
            play(current.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(currentItem);
        // Handled, so no completion follows.
        return true;
    }

    private void setPlayerState(PlayerState state) {
        playerState = state;
        Playlist current = playlist;
        if (current != null) {
            current.playerState = state;
        }
        Intent intent = new Intent("com.music.tonykakkarsongs.broadcast.STATE_CHANGED");
        intent.putExtra("com.music.tonykakkarsongs.extra.STATE", state.name());
        intent.putExtra("com.music.tonykakkarsongs.extra.PLAYER_TYPE", 0);
        sendLocalBroadcast(intent);
    }

    private void sendLocalBroadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private static String titleOf(AudioItem item) {
        if (item.title != null && item.title.length() > 0) {
            return item.title;
        }
        return item.uri != null ? item.uri : "";
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    void setPlaylist(Playlist newPlaylist) {
        Playlist old = playlist;
        if (old != null && old != newPlaylist) {
            // The old object no longer follows the player.
            old.playerState = PlayerState.Stopped;
        }
        if (newPlaylist != null) {
            // The player state follows the playlist handed over.
            newPlaylist.playerState = playerState;
        }
        playlist = newPlaylist;
        // Auto-play is used once, starting at startIndex.
        if (autoPlay && newPlaylist != null && newPlaylist.isValidIndex(startIndex)) {
            autoPlay = false;
            play(startIndex);
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    PlayerState getPlayerState() {
        return playerState;
    }

    // The item loaded in the player (preparing, playing or paused); null when stopped.
    AudioItem getCurrentItem() {
        return currentItem;
    }

    boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && item.hasUrl();
    }

    boolean isTrackLoaded() {
        return prepared && playerState != PlayerState.Stopped;
    }

    String getTitle() {
        AudioItem item = currentItem;
        if (item == null) {
            return getString(R.string.no_track);
        }
        return titleOf(item);
    }

    int getDuration() {
        if (!prepared || player == null) {
            return -1;
        }
        return player.getDuration();
    }

    int getPosition() {
        if (!prepared || player == null) {
            return -1;
        }
        return player.getCurrentPosition();
    }

    void seekTo(int millis) {
        if (!prepared || player == null) {
            return;
        }
        player.seekTo(millis);
        Intent intent = new Intent("com.music.tonykakkarsongs.broadcast.POSITION_CHANGED");
        intent.putExtra("com.music.tonykakkarsongs.extra.SEEK_POSITION", millis);
        sendLocalBroadcast(intent);
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        Playlist current = playlist;
        if (current != null) {
            current.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        Playlist current = playlist;
        return current != null ? current.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        Playlist current = playlist;
        return current != null ? current.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    String getPlayAction() {
        return "com.music.tonykakkarsongs.audio.action.PLAY";
    }

    String getPauseAction() {
        return "com.music.tonykakkarsongs.audio.action.PAUSE";
    }

    String getStopAction() {
        return "com.music.tonykakkarsongs.audio.action.STOP";
    }

    String getPrevAction() {
        return "com.music.tonykakkarsongs.audio.action.PREV";
    }

    String getNextAction() {
        return "com.music.tonykakkarsongs.audio.action.NEXT";
    }

    static void onPlaylistLoaded(Playlist loaded) {
        takeServiceState(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        takeServiceState(expanded);
    }

    // A playlist the running service holds (isSameAs) takes its current index and player state,
    // so the screen shows what plays.
    private static void takeServiceState(Playlist target) {
        WeakReference<AudioService> reference = instanceReference;
        AudioService service = reference != null ? reference.get() : null;
        if (service == null || target == null) {
            return;
        }
        Playlist servicePlaylist = service.playlist;
        if (servicePlaylist == null || servicePlaylist == target || !servicePlaylist.isSameAs(target)) {
            return;
        }
        int index = servicePlaylist.getCurrentIndex();
        if (target.isValidIndex(index)) {
            target.setCurrentIndex(index);
        }
        target.playerState = service.playerState;
    }
}
