/*
 * Keeps one process-wide media player that plays a playlist either locally through ExoPlayer or
 * remotely through a cast session, and publishes its state to registered listeners, data-binding
 * observers, a media session, a legacy RemoteControlClient and a bound playback service.
 * getInstance builds the manager and its player on first use. setPlaylistAndIndex and the
 * navigation methods pick an item, then prepareCurrentItem and startPlayback resolve its URL and
 * prepare a media source. ExoPlayer and cast callbacks then move playbackState through onPrepared,
 * completeSeek and onPlaybackCompleted, with previousState remembering where a seek started. While
 * playing, a self-rescheduling runnable reports progress, buffering, saved state and play tracking
 * once a second. releaseIfUnused tears everything down so that the next getInstance call builds a
 * fresh manager.
 */
package com.lanmetra.thechurchapp.media;

import android.Manifest;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Base64;
import android.util.Log;
import android.view.accessibility.CaptioningManager;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.databinding.BaseObservable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cast.CastListener;
import cast.CastListenerAdapter;
import cast.CastManager;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.gson.Gson;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.ReactPlatformBridge;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.api.PreferenceDelegate;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.common.GsonAdapters;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistUtil;
import com.lanmetra.util.AlertUtil;
import com.lanmetra.util.AppInitializer;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.AudioFocusHelper;
import com.lanmetra.util.BitmapComposer;
import com.lanmetra.util.ConnectivityUtil;
import com.lanmetra.util.FileUtil;
import com.lanmetra.util.ObjectUtil;
import com.lanmetra.util.PlaybackState;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtil;
import com.lanmetra.widgets.topBar.TopBarUpdater;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MediaPlaybackManager extends BaseObservable implements AudioFocusHelper.Listener, AudioFocusHelper.Delegate, Player.EventListener, CastListener {
    /**
     * Drawable ids handed to the service's updatePlayPauseButton through sendServiceAction. The
     * play icon is sent after a pause, a stop or a canceled prepare; the pause icon is sent once
     * local playback starts.
     */
    public static final int NOTIFICATION_PLAY_BUTTON = R.drawable.button_notification_play;

    public static final int NOTIFICATION_PAUSE_BUTTON = R.drawable.button_notification_pause;

    /**
     * Singleton slot. It stays null until getInstance runs, and releaseIfUnused sets it back to
     * null so the next call builds a fresh manager with a new player.
     */
    private static MediaPlaybackManager instance;

    /**
     * Listeners registered with isStatic set. They outlive a release because initPlayer copies
     * them into the new manager's listeners map. Keys match the ones addListener builds.
     */
    private static HashMap staticListeners = new HashMap();

    private SimpleExoPlayer player;
    private MediaSessionController mediaSession;
    private DataSource.Factory dataSourceFactory;
    /**
     * Permutation of playlist indices. setPlaylist fills it in identity order and reshuffle
     * reorders it. While shuffle is on, playlistIndex is always taken from shuffleOrder at
     * shufflePosition.
     */
    private ArrayList<Integer> shuffleOrder;
    private int shufflePosition;
    /**
     * True while a cast session is connected. Nearly every method branches on it between the
     * remote CastManager calls and the local ExoPlayer calls, and isLocalPlayback is simply its
     * negation.
     */
    private boolean castActive = false;
    private CastListenerAdapter castListener = null;
    private boolean inPipMode = false;


    /**
     * Sent as the eventType extra of the local "playbackEvent" broadcast; onTracksChanged always
     * sends CAPTIONS.
     */
    public enum EventType {
        NONE, CAPTIONS
    }

    /**
     * Callbacks run synchronously from notifyListeners on whatever thread caused the change, in
     * the iteration order of the listeners HashMap.
     */
    public interface PlaybackListener {
        void onPlayerStateChanged(PlaybackState state);
        void onPositionChanged(PlaylistItem item, int position, int duration);
        void onBufferedChanged(int percent);
        void onScan(MediaPlaybackManager manager);
        void onSeekComplete(MediaPlaybackManager manager);
        void onLocalAudioItemDeleted(PlaylistItem item, MediaPlaybackManager manager);
    }

    /**
     * cycleRepeatMode steps NONE to ALL to ONE and back to NONE. The mode is stored by enum name
     * and read back with valueOf.
     */
    public enum RepeatMode {
        REPEAT_NONE,
        REPEAT_ONE,
        REPEAT_ALL
    }

    /**
     * Central state of the player. setPlaybackState notifies listeners and observers, but several
     * paths assign the field directly so the change is not announced: a non-explicit stop, a pause
     * not caused by the user, and completeSeek's restore.
     */
    private PlaybackState playbackState = PlaybackState.Idle;
    /**
     * Raw list of PlaylistItem. setPlaylist always replaces it with a list, possibly empty, so it
     * is never null after construction.
     */
    private List playlist = new ArrayList();
    public boolean enabled = false;
    private boolean pipRequested = false;
    private boolean seekable = false;
    /**
     * Becomes -1 when the playlist is cleared; getCurrentItem returns null for any index outside
     * the list.
     */
    private int playlistIndex = 0;
    private int bufferedPercent = 0;
    /**
     * Duration in milliseconds. It is -1 while unknown, and stopPlaybackKeepIndex resets it to -1.
     */
    private int duration = -1;
    /**
     * Incremented on each ExoPlayer error and reset by play() and by a new playlist. Once it
     * exceeds 3, errors stop triggering an automatic retry. saveState persists it.
     */
    private int errorCount = 0;
    /**
     * Identifier of the item handed to the player, so that refreshCurrentIndex can find that item
     * again after the list is reordered.
     */
    private String currentItemId = null;
    private String currentUrl = null;
    /**
     * State held before entering Seeking, or Paused after a user pause. completeSeek uses it to
     * decide whether to restart, and isPreparingState uses it to treat a seek issued during
     * preparation as still preparing.
     */
    private PlaybackState previousState = PlaybackState.Idle;
    private Handler handler = new Handler();
    /**
     * Millisecond position to resume at; values of 0 or below mean none. startPlayback and
     * updateDuration fill it from the saved item state, and completeSeek consumes it and resets it
     * to -1.
     */
    private int resumePosition = -1;
    /**
     * Set when a pause arrives during preparation. onPrepared then stops instead of entering
     * Prepared, and clears the flag.
     */
    private boolean prepareCanceled = false;
    private boolean serviceBound = false;
    public Bitmap albumArt = null;
    /**
     * Data-binding value. updatePlayingFlag calls notifyChange only when the value actually flips.
     */
    private boolean playingFlag = false;
    private boolean pipVisible = false;
    private boolean videoVisible = false;
    private boolean audioVisible = false;
    private float playbackSpeed = 1;
    /**
     * The progress runnable skips saving while this is set, and otherwise saves at most once every
     * 10 seconds measured from lastSaveTime.
     */
    private boolean saving = false;
    private long lastSaveTime = 0;
    /**
     * Timestamp of the first seekBy step of a scan; 0 means no scan. While it is nonzero,
     * getPlaybackPosition reports seekTarget and completeSeek leaves the state untouched.
     */
    private long scanStartTime = 0;
    /**
     * Time of the last play-tracking report. startPlayback zeroes it, so the first progress tick
     * while playing reports at once; after that a report is sent every 5 minutes.
     */
    private long lastSharedTime = 0;
    /**
     * Last requested seek position, reported as the playback position during a seek or scan.
     */
    private int seekTarget = 0;
    private boolean shuffle = false;
    private RepeatMode repeatMode = RepeatMode.REPEAT_NONE;
    /**
     * Forces hasActiveSession to true whatever the state; cleared when playback ends for good.
     */
    public boolean keepActive = false;
    public boolean videoMode = false;
    /**
     * Whether finishing preparation or a seek should flow into play. play() and completion set it;
     * pause clears it.
     */
    public boolean autoPlay = false;
    private RemoteControlClient remoteControl;
    private ComponentName mediaButtonReceiver;

    private MediaPlaybackService service;
    /**
     * Binding is asynchronous: service stays null until onServiceConnected. startLocalPlayback
     * polls for that by retrying play().
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((MediaPlaybackService.LocalBinder) binder).getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            serviceBound = false;
        }
    };

    private AudioFocusHelper audioFocusHelper;
    private HashMap listeners;
    private Runnable progressRunnable;

    /**
     * Only getInstance calls this, and it runs initPlayer right after. The progress runnable is
     * created once here and reused for every playback.
     */
    private MediaPlaybackManager() {
        audioFocusHelper = new AudioFocusHelper();
        audioFocusHelper.setListener(this);
        audioFocusHelper.setDelegate(this);
        listeners = new HashMap();
        progressRunnable = createProgressRunnable();
        mediaButtonReceiver = new ComponentName(TheChurchApp.getContext(), MediaIntentReceiver.class);
    }

    /**
     * Stops any current playback silently, which leaves most states at Idle. A fresh prepare then
     * happens only from Idle or Stopped; an item with no URL is put into Error, which fails that
     * check, so nothing is prepared.
     */
    private void startPlayback() {
        stopPlaybackInternal(false);

        PlaylistItem item = getCurrentItem();
        if (item != null)
        {
            if (getCurrentItem().getActiveMediaItemUrlString() == null)
            {
                setPlaybackState(PlaybackState.Error);
                updatePlayingFlag();
            }

            if (playbackState == PlaybackState.Idle || playbackState == PlaybackState.Stopped) {
                // Restores tracking data, position and duration from the item's saved copy. An
                // item with no known duration, or one saved near its end, starts again from 0, so
                // a finished sermon replays from the beginning.
                PlaylistItem savedItem = item.getSavedState();
                if (savedItem != null) {
                    item.playTrackingData = savedItem.playTrackingData;
                    item.lastPlayedPosition = savedItem.lastPlayedPosition;
                    if (item.getActiveMediaItem() != null && savedItem.getActiveMediaItem() != null) {
                        item.getActiveMediaItem().duration = savedItem.getActiveMediaItem().duration;
                    }

                    if (item.getDurationMsec() == 0 || item.isNearEnd()) {
                        item.lastPlayedPosition = 0;
                    }
                }

                resumePosition = item.lastPlayedPosition;

                // Per-item flags are reset before entering Preparing, so the progress runnable
                // reports tracking immediately on the first playing tick.
                playingFlag = false;
                lastSharedTime = 0;
                refreshRequested = false;
                currentItemId = getCurrentItem().getIdentifier();

                setPlaybackState(PlaybackState.Preparing);
                updateVideoVisibility();
                resolveCurrentUrl();

                // When casting, play() accepts the Preparing state and goes to startCast; the
                // local player is not prepared at all.
                if (castActive) {
                    play();
                } else {
                    MediaSet.MediaItem mediaItem = item.getActiveMediaItem();
                    double totalDur = (mediaItem != null) ? mediaItem.duration : 0;
                    // Tracking data is dropped when the duration in seconds is under 1 or beyond
                    // int range. For example, 0.4 floors to 0, so it is dropped.
                    if (item.playTrackingData != null && (Math.floor(totalDur) <= 0 || totalDur > Integer.MAX_VALUE)) {
                        item.playTrackingData = null;
                    }

                    loadPlaybackSpeed();

                    // Seeking before prepare moves the state to Seeking with previousState
                    // Preparing. prepare is then told not to reset the position, so ExoPlayer
                    // starts at the resume point; without a resume position it resets to 0.
                    boolean hasResumePosition = resumePosition > 0;
                    if (hasResumePosition) {
                        seekTo(resumePosition);
                    }

                    MediaSource mediaSource = buildMediaSource();
                    player.prepare(mediaSource, !hasResumePosition, true);

                    if (mediaSession != null && mediaSession.session != null) {
                        mediaSession.session.setActive(true);
                    }
                }
            }
        }
    }

    /**
     * Holds the manager weakly so a queued callback cannot keep a released manager alive. Each run
     * reposts itself after 1000 ms only while isPlaying is true, so any path that starts playback
     * must call run() again to restart the loop.
     */
    private Runnable createProgressRunnable() {
        final WeakReference<MediaPlaybackManager> weakThis = new WeakReference(this);

        return new Runnable() {
            @Override
            public void run() {
                MediaPlaybackManager thisObj = weakThis.get();
                if (thisObj == null) {
                    return;
                }

                if (isPlaying()) {
                    PlaylistItem item = thisObj.getCurrentItem();
                    if (item != null) {
                        startTrackMediaProgress();
                        updateDuration();
                        updatePlaybackPosition(item);

                        // Live streams are forced back to normal speed on every tick, even if a
                        // saved speed was loaded.
                        if (thisObj.getPlaybackSpeed() != 1 && thisObj.isLive()) {
                            thisObj.setPlaybackSpeed(1);
                        }

                        if (thisObj.player.getBufferedPercentage() != thisObj.bufferedPercent) {
                            thisObj.updateBufferedPercent(thisObj.player.getBufferedPercentage());
                        }

                        // With the last save at time t, the next save happens on the first tick
                        // after t + 10000 ms.
                        if (!thisObj.saving && System.currentTimeMillis() > thisObj.lastSaveTime + (10 * 1000)) {
                            Log.d("MediaPlayback", "Saving media playback state at position: " + item.lastPlayedPosition);

                            thisObj.saveState();
                        }

                        // Tracking is reported only for local playback, every 5 minutes (300000
                        // ms) after the previous report.
                        if (!thisObj.castActive && System.currentTimeMillis() > thisObj.lastSharedTime + (5 * 60 * 1000)) {
                            thisObj.trackPlayback(item);
                        }
                    }

                    thisObj.handler.postDelayed(this, 1000);
                }
            }
        };
    }

    /**
     * Adopts a remote session that is already running: mirrors its play or pause state, pulls its
     * duration and position, then starts the progress loop.
     */
    private void onCastSessionStarted() {
        setPlaybackState(CastManager.isRemotePlaying() ? PlaybackState.Started : PlaybackState.Paused);
        updateDuration();
        updatePlaybackPosition(getInstance().getCurrentItem());

        progressRunnable.run();
    }

    /**
     * Finds the remembered current item by identifier after the list has changed and moves
     * playlistIndex to it. reshuffle then puts it at the front of the shuffle order. If the item
     * is gone, the index is left unchanged.
     */
    public static void refreshCurrentIndex() {
        if (instance == null || instance.playlist == null) {
            return;
        }

        int newIndex = -1;
        for (int idx = 0; idx < instance.playlist.size(); idx++) {
            PlaylistItem item = (PlaylistItem)instance.playlist.get(idx);

            if (ObjectUtil.isEqual(item.getIdentifier(), instance.currentItemId)) {
                newIndex = idx;
                break;
            }
        }

        if (newIndex != -1) {
            instance.playlistIndex = newIndex;
            instance.reshuffle();
        }
    }

    /**
     * Releases everything only when no session is active and audio focus is neither granted nor
     * pending. If a session is still active, it only saves state.
     */
    public static void releaseIfUnused() {
        if (instance == null) {
            return;
        }

        // A new manager will be created when needed
        if (!getInstance().hasActiveSession() &&
                !getInstance().audioFocusHelper.focusGranted &&
                !getInstance().audioFocusHelper.focusPending) {
            // State is saved before stopping, while the current position and index are still
            // available.
            instance.saveState();
            releaseCastListener();
            instance.releaseService();

            Log.d("MediaPlayback", "Releasing Audio Player as the app is closing and it's not in use");
            Log.d("MediaPlayback", "mediaPlayer.release");

            instance.stopPlaybackKeepIndex();
            // The listener is removed before release so teardown does not feed callbacks back into
            // this manager.
            instance.player.removeListener(instance);
            instance.player.release();

            if (instance.mediaSession != null) {
                instance.mediaSession.setPlayer(null);
            }

            instance.mediaSession = null;
            instance.playbackState = PlaybackState.End;
            instance.listeners = null;
            instance.dataSourceFactory = null;
            instance.albumArt = null;
            instance.setPlaylist(null);
            instance.playlistIndex = 0;
            instance.remoteControl = null;
            // Everything above cleared the old manager; the next getInstance call builds a new
            // one, and static listeners are copied into it.
            instance = null;
        } else if (getInstance().hasActiveSession()) {
            instance.saveState();
        }
    }

    public static void releaseCastListener() {
        if (instance == null) {
            return;
        }

        if (getInstance().castListener != null) {
            CastManager.removeListener(getInstance().castListener);
            getInstance().castListener = null;
        }
    }

    public static void addListener(PlaybackListener listener) {
        addListener(listener, false);
    }

    /**
     * Keys combine class name and hashCode, so a second registration of the same listener is
     * ignored, and two objects with the same class and hash would share one slot. Calling this
     * creates the manager if none exists.
     */
    public static void addListener(PlaybackListener listener, boolean isStatic) {
        if (listener == null) {
            return;
        }

        String key = listener.getClass().toString() + Integer.toString(listener.hashCode());
        if (!getInstance().listeners.containsKey(key)) {
            getInstance().listeners.put(key, listener);
        }

        if (isStatic && !staticListeners.containsKey(key)) {
            staticListeners.put(key, listener);
        }
    }

    /**
     * Unlike addListener, this does not create a manager; it removes the key from the live map if
     * one exists, and from the static map.
     */
    public static void removeListener(PlaybackListener listener) {
        if (listener == null) {
            return;
        }

        String key = listener.getClass().toString() + Integer.toString(listener.hashCode());
        if (instance != null && getInstance().listeners.containsKey(key)) {
            getInstance().listeners.remove(key);
        }

        if (staticListeners.containsKey(key)) {
            staticListeners.remove(key);
        }
    }

    /**
     * A Seeking state is first mapped to Prepared so that it falls into the stoppable list. Any
     * state outside that list, such as End or PlaybackLocationChanged, leaves the player alone.
     * isExplicitCall decides whether the move to Idle is announced or assigned silently.
     */
    private void stopPlaybackInternal(boolean isExplicitCall) {
        bufferedPercent = 0;
        scanStartTime = 0;

        stopForegroundService();

        if (playbackState == PlaybackState.Seeking) {
            playbackState = PlaybackState.Prepared;
        }

        if (playbackState == PlaybackState.Idle
                || playbackState == PlaybackState.Prepared
                || playbackState == PlaybackState.Preparing
                || playbackState == PlaybackState.Started
                || playbackState == PlaybackState.Paused
                || playbackState == PlaybackState.Stopped
                || playbackState == PlaybackState.PlaybackCompleted
                || playbackState == PlaybackState.Error) {
            if (!castActive) {
                player.stop();
                player.setPlayWhenReady(false);

                if (mediaSession != null && mediaSession.session != null) {
                    mediaSession.session.setActive(false);
                }
            }

            if (isExplicitCall) {
                setPlaybackState(PlaybackState.Idle);
            } else {
                playbackState = PlaybackState.Idle;
            }

            updatePlayingFlag();
        }
    }

    /**
     * A cast session receives the remote URL unchanged. Audio mode with a completed download uses
     * the item's audio source instead. If the URL matches a packaged asset, it is rewritten to the
     * asset URI; the descriptor is opened only to probe for the asset and is closed immediately.
     */
    private void resolveCurrentUrl() {
        // Start with the active media item's URL
        currentUrl = getCurrentItem().getActiveMediaItemUrlString();

        if (castActive) {
            return;
        }
        if (!videoMode && getCurrentItem().isDownloadComplete()) {
            currentUrl = getCurrentItem().getAudioSource();
        }

        AssetFileDescriptor assetDescriptor = ConnectivityUtil.getAssetDescriptor(TheChurchApp.getContext(), currentUrl);
        if (assetDescriptor != null) {
            currentUrl = ConnectivityUtil.getAssetUri(currentUrl).toString();

            try {
                assetDescriptor.close();
            } catch (Exception ex) {
                // No-op.
            }
        }
    }

    public static boolean isInstanceCreated() {
        return instance != null;
    }

    /**
     Starts the headless TrackMediaProgress service with the current progress values.
     */
    private void startTrackMediaProgress() {
        // Each progress snapshot is copied from the ReadableMap into intent extras. Only string,
        // boolean and number values are copied, with numbers read through getInt; other types are
        // skipped. A failure to start the service is logged, not thrown.
        Context context = TheChurchApp.getContext();
        Intent intent = new Intent(context, TrackMediaProgress.class);

        // Copy the progress values into the service's extras
        Bundle bundle = new Bundle();
        ReadableMap data = MediaProgressInfo.INSTANCE.toReadableMap();
        ReadableMapKeySetIterator it = data.keySetIterator();
        String key;
        ReadableType type;

        while (it.hasNextKey()) {
            key = it.nextKey();
            type = data.getType(key);
            if (type.equals(ReadableType.String)) {
                bundle.putString(key, data.getString(key));
            } else if (type.equals(ReadableType.Boolean)) {
                bundle.putBoolean(key, data.getBoolean(key));
            } else if (type.equals(ReadableType.Number)) {
                bundle.putInt(key, data.getInt(key));
            }
        }

        bundle.putString("headlessTask", "TrackMediaProgress");
        intent.putExtras(bundle);

        try {
            context.startService(intent);
        } catch (Exception ex) {
            Log.d("Unable to start TrackMediaProgress", ex.getMessage());
        }
    }

    /**
     * Stored as the enum name; loadPreferences reads it back with RepeatMode.valueOf.
     */
    private void saveRepeatAndShuffle() {
        SharedPreferences preferences = TheChurchApp.getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("AudioPlayerPrefRepeat", repeatMode.toString());
        editor.putBoolean("AudioPlayerPrefShuffle", shuffle);
        editor.commit();
    }

    private void savePlaybackSpeed() {
        SharedPreferences preferences = TheChurchApp.getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("media_playback_speed", playbackSpeed);
        editor.commit();
    }

    /**
     * Builds the player once per manager. The preferred caption language comes from the system
     * captioning locale, falling back to the default locale. The media session, HTTP data source,
     * cast state, service binding, static listeners and saved repeat and shuffle settings are then
     * set up in that order.
     */
    private void initPlayer() {
        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(TheChurchApp.getContext(), trackSelectionFactory);
        String locale = Locale.getDefault() != null ? Locale.getDefault().getLanguage() : null;
        CaptioningManager mgr = (CaptioningManager) TheChurchApp.getContext().getSystemService(Context.CAPTIONING_SERVICE);

        if (mgr != null && mgr.getLocale() != null) {
            locale = mgr.getLocale().getLanguage();
        }

        if (locale != null) {
            trackSelector.setParameters(trackSelector.buildUponParameters().setPreferredTextLanguage(locale).build());
        }

        player = new SimpleExoPlayer.Builder(TheChurchApp.getContext()).setTrackSelector(trackSelector).build();
        player.addListener(this);

        // Media Session
        MediaSession platformSession = new MediaSession(TheChurchApp.getContext(), "media_player");
        MediaSessionCompat compatSession = MediaSessionCompat.fromMediaSession(TheChurchApp.getContext(), platformSession);

        mediaSession = new MediaSessionController(compatSession);
        mediaSession.setMetadataSource(new MetadataProvider());
        mediaSession.setControlDispatcher(new SessionCallback());
        mediaSession.setCustomActionProviders(new RewindAction(), new FastForwardAction());
        mediaSession.setPlayer(player);

        String userAgent = Util.getUserAgent(TheChurchApp.getContext(), "YOUR_APP_KEY");
        // Uses 8000 ms connect and read timeouts and allows cross-protocol redirects. The no-cache
        // header is sent with every request made through this factory.
        HttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSourceFactory(userAgent, null, 8000, 8000, true);
        httpDataSourceFactory.getDefaultRequestProperties().set("Cache-Control", "no-cache");
        dataSourceFactory = new DefaultDataSourceFactory(TheChurchApp.getContext(), null, httpDataSourceFactory);

        castActive = CastManager.isConnected();
        initCast();

        bindService();
        listeners.putAll(staticListeners);
        loadPreferences();
        // The playlist is empty at this point, so reshuffle does nothing and shuffleOrder can stay
        // unset until setPlaylist builds it.
        reshuffle();
    }

    /**
     * loadImage fills the list and then invokes the callback; the first bitmap is composed and set
     * on the remote control client, if one exists by then.
     */
    private void updateRemoteArt(PlaylistItem item) {
        if (item != null) {
            String imageUrl = item.getAlbumArtSource();
            if (StringUtil.isNotEmpty(imageUrl)) {
                final ArrayList images = new ArrayList();
                AppInitializer.loadImage(images, imageUrl,true, new AppInitializer.ImageCallback() {
                    @Override
                    public void onImageLoaded(ImageView imageView, boolean isAlreadyLoaded) {
                        if (images.size() > 0) {
                            Bitmap bitmap = (Bitmap)images.get(0);
                            if (remoteControl != null) {
                                remoteControl.editMetadata(false).putBitmap(100, BitmapComposer.Composer.compose(bitmap)).apply();
                            }
                        }
                    }

                    @Override
                    public void onImageFailed(ImageView imageView) {
                        // No-op.
                    }
                });
            }
        }
    }

    /**
     * When casting or with no item, the client is switched to stopped and then unregistered.
     * Otherwise the media button receiver is registered, the client is created once, and its
     * state, transport flags, title, subtitle and artwork are refreshed.
     */
    private void updateRemoteControl(PlaylistItem item) {
        if (castActive || item == null) {
            if (remoteControl != null) {
                updateRemoteControlState(PlaybackState.Stopped);
                AudioManager audioManager = (AudioManager) TheChurchApp.getContext().getSystemService(Context.AUDIO_SERVICE);
                audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
                audioManager.unregisterRemoteControlClient(remoteControl);
                remoteControl = null;
            }
        } else {
            AudioManager audioManager = (AudioManager) TheChurchApp.getContext().getSystemService(Context.AUDIO_SERVICE);
            audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
            if (remoteControl == null) {
                Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                mediaButtonIntent.setComponent(mediaButtonReceiver);

                int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
                // Android 12 and later require PendingIntents to declare their mutability, so
                // FLAG_MUTABLE is added there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT| PendingIntent.FLAG_MUTABLE;
                }
                PendingIntent pi = PendingIntent.getBroadcast(TheChurchApp.getContext(), 0, mediaButtonIntent, pendingIntentFlags);
                remoteControl = new RemoteControlClient(pi);
                audioManager.registerRemoteControlClient(remoteControl);
            }

            updateRemoteControlState(PlaybackState.Started);
            remoteControl.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
                    | RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                    | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
                    | RemoteControlClient.FLAG_KEY_MEDIA_STOP
                    | RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
            remoteControl.editMetadata(true).putString(MediaMetadataRetriever.METADATA_KEY_TITLE, item.title)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, item.getSubtitle())
                    .apply();

            updateRemoteArt(item);
        }
    }

    /**
     * Ignored while casting. With no client yet, only Started matters: it builds the client
     * through updateRemoteControl. Any other state is dropped until a client exists.
     */
    private void updateRemoteControlState(PlaybackState state) {
        if (castActive) {
            return;
        }

        if (remoteControl != null) {
            switch (state) {
                case Started:
                    remoteControl.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                    break;

                case Paused:
                    remoteControl.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                    break;

                case Stopped:
                    remoteControl.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
                    break;
            }
        } else {
            switch (state) {
                case Started:
                    updateRemoteControl(getCurrentItem());
                    break;
            }
        }
    }

    /**
     * A loaded image is composed into albumArt, and the service and session notification are
     * refreshed. A null item clears the art only while the service is bound.
     */
    private void updateAlbumArt(PlaylistItem item) {
        if (item != null) {
            String imageUrl = item.getAlbumArtSource();
            if (StringUtil.isNotEmpty(imageUrl)) {
                final ArrayList images = new ArrayList();
                AppInitializer.loadImage(images, imageUrl,true, new AppInitializer.ImageCallback() {
                    @Override
                    public void onImageLoaded(ImageView imageView, boolean isAlreadyLoaded) {
                        if (images.size() > 0) {
                            Bitmap bitmap = (Bitmap)images.get(0);
                            albumArt = BitmapComposer.Composer.compose(bitmap);

                            if (service != null) {
                                service.refreshArtwork();
                            }

                            updateNotification();
                        }
                    }

                    @Override
                    public void onImageFailed(ImageView imageView) {
                        // No-op.
                    }
                });
            }
        } else if (service != null) {
            albumArt = null;
            service.refreshArtwork();
            updateNotification();
        }
    }

    /**
     * Narrower than canResume: PlaybackCompleted is excluded but Seeking counts.
     */
    private boolean isActiveState() {
        return playbackState == PlaybackState.Prepared
                || playbackState == PlaybackState.Started
                || playbackState == PlaybackState.Paused
                || playbackState == PlaybackState.Seeking;
    }

    /**
     * Registers the cast adapter only once. If cast is already connected and playing this item's
     * media, the manager adopts that session immediately.
     */
    public static void initCast() {
        if (instance == null || !CastManager.isAvailable()) {
            return;
        }

        if (getInstance().castListener == null) {
            getInstance().castListener = new CastListenerAdapter(getInstance());
            CastManager.addListener(getInstance().castListener);
        }

        getInstance().castActive = CastManager.isConnected();

        if (getInstance().castActive && getInstance().isCastMediaLoaded()) {
            getInstance().onCastSessionStarted();
        }
    }

    private boolean isCurrentUrlCastable() {
        PlaylistItem currentItem = getCurrentItem();
        if (currentItem != null) {
            return CastManager.isCastable(currentItem.getActiveMediaItemUrlString(), true);
        }

        return false;
    }

    /**
     * Only binds when no service is known; serviceBound becomes true later, in onServiceConnected.
     */
    private void bindService() {
        if (service == null) {
            Context context = TheChurchApp.getContext();
            context.bindService(new Intent(context, MediaPlaybackService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * The stream type is inferred from the URL's last path segment; for example, "index.m3u8"
     * gives HLS. An unrecognised segment still becomes HLS when the item's format is M3U8.
     * Downloaded audio is read from a file URL instead. Any other inferred type throws.
     */
    private MediaSource buildMediaSource() {
        // Infer the stream type from the URL's last path segment
        Uri uri = Uri.parse(currentUrl);
        String lastPathSegment = uri.getLastPathSegment();
        int type = StringUtil.isNotEmpty(lastPathSegment) ? Util.inferContentType(lastPathSegment) : C.TYPE_OTHER;

        if (type == C.TYPE_OTHER && getCurrentItem().getActiveMediaItemFormat() == MediaSet.MediaFormat.M3U8) {
            type = C.TYPE_HLS;
        }

        if (!videoMode && getCurrentItem().isDownloadComplete()) {
            uri = Uri.parse(FileUtil.toFileUrl(currentUrl));
        }

        switch (type) {
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            case C.TYPE_SS:
                return new SsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            case C.TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    private void sendServiceAction(int action) {
        if (service != null) {
            service.updatePlayPauseButton(action);
        }
    }

    /**
     * Creates and initialises the manager on the first call and again after releaseIfUnused. Most
     * static helpers go through it, so they can build a player as a side effect.
     */
    public static MediaPlaybackManager getInstance() {
        if (instance == null) {
            instance = new MediaPlaybackManager();
            instance.initPlayer();
        }

        return instance;
    }

    private void updateBufferedPercent(int percent) {
        bufferedPercent = percent;

        notifyListeners(new ListenerCall() {
            @Override
            public void invoke(PlaybackListener listener) {
                listener.onBufferedChanged(bufferedPercent);
            }
        });
    }

    /**
     * Copies the player's duration, in seconds, into every media entry of the item; for example,
     * 90500 ms becomes 90.5. It also stores the position as lastPlayedPosition, which saveState
     * and the tracking calls read later.
     */
    private void updatePlaybackPosition(final PlaylistItem item) {
        if (item != null && item.getActiveMediaItem() != null) {
            final int position = getPlaybackPosition();
            final int duration = getDuration();

            Iterator<MediaSet.MediaItem> iterator = item.media.iterator();
            while (iterator.hasNext()) {
                iterator.next().duration = duration / 1000f;
            }

            item.lastPlayedPosition = position;
            notifyListeners(new ListenerCall() {
                @Override
                public void invoke(PlaybackListener listener) {
                    listener.onPositionChanged(item, position, duration);
                }
            });
        }
    }

    /**
     * Sends a final tracking report, saves state and marks completion. It then either clears the
     * session and closes the media screen, when nothing follows and repeat is off, or advances
     * with playNext. REPEAT_ONE and REPEAT_ALL always advance. autoPlay is set first so the next
     * item starts on its own.
     */
    private void onPlaybackCompleted() {
        autoPlay = true;

        PlaylistItem item = getCurrentItem();
        if (item != null && !castActive) {
            if (item.playTrackingData != null) {
                item.playTrackingData.trackPlayPosition(item.lastPlayedPosition);
                item.playTrackingData = null;
            }
        }

        setPlaybackState(PlaybackState.PlaybackCompleted);
        updatePlayingFlag();
        updateAlbumArt(null);
        saveState();
        startTrackMediaProgress();

        if (!hasNextItem() && repeatMode == RepeatMode.REPEAT_NONE) {
            keepActive = false;

            updateRemoteControl(null);

            stopPlayback();
            setPlaylist(null);
            TopBarUpdater.update();
            stopForegroundService();

            if (TheChurchApp.getCurrentActivity() instanceof MediaActivity) {
                TheChurchApp.getCurrentActivity().finish();
            }
        } else {
            playNext();
        }
    }

    /**
     * Called from ExoPlayer READY, from cast callbacks and from a canceled cast prepare. The
     * duration is read before deciding, and a pending cancel turns preparation into a stop.
     * Otherwise the state becomes Prepared and playback starts when autoPlay is set.
     */
    private void onPrepared() {
        Log.d("MediaPlayback", "onPrepared.  Media is ready for playback!");

        updateDuration();
        if (prepareCanceled) {
            Log.d("MediaPlayback", "Prepare has been canceled");
            stopPlaybackKeepIndex();
            prepareCanceled = false;
        } else {
            setPlaybackState(PlaybackState.Prepared);
            if (autoPlay) {
                play();
            }

            updateVideoVisibility();
        }
    }

    /**
     * Creates tracking data on first use and reports the last stored position.
     */
    private void trackPlayback(PlaylistItem item) {
        if (item.playTrackingData == null) {
            item.playTrackingData = new PlayTrackingData(item);
        }

        item.playTrackingData.trackPlayPosition(item.lastPlayedPosition);

        lastSharedTime = System.currentTimeMillis();
    }

    /**
     * Writes the playlist as Base64-encoded JSON, the index and the video flag under keys prefixed
     * with the app key. Outside an active session it writes a null playlist and index -1. Nothing
     * is written for an empty playlist unless errors exceeded 3. The saving flag keeps the
     * progress runnable from overlapping with a save.
     */
    private void saveState() {
        saving = true;
        lastSaveTime = System.currentTimeMillis();

        boolean isActiveSession = hasActiveSession() && playlist.size() > 0;
        if (playlist.size() > 0 || hasTooManyErrors()) {
            PlaylistItem item = getCurrentItem();
            if (item != null && isActiveSession) {
                item.saveState();
            }

            String key = ApplicationInstance.getCurrentInstance().getAppKey();
            String playlistJson = Base64.encodeToString(PlaylistUtil.playlistToJson(isActiveSession ? playlist : null).getBytes(), 0);

            SharedPreferences preferences = TheChurchApp.getPreferences();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(String.format("%s_now_playing_audio_track_index", key), isActiveSession ? playlistIndex : -1);
            editor.putBoolean(String.format("%s_media_playback_saved_state_requests_video", key), videoMode);
            editor.putString(String.format("%s_now_playing_playlist", key), playlistJson);
            editor.putInt("AudioPlayerErrorCount", errorCount);
            editor.commit();

            PlaylistLibrary.saveSharingData("SharingDataAudioPlayer", item != null ? item.sharingData : null);
        }

        saving = false;
    }

    /**
     * Does nothing without a manager, so it never creates one; it also pushes a progress snapshot
     * after pausing.
     */
    public static void pauseAll() {
        if (instance != null) {
            instance.pause(true);
            instance.startTrackMediaProgress();
        }
    }

    /**
     * A user pause is announced, remembered in previousState and saved; any other pause is
     * assigned silently. During preparation, the prepare is marked canceled instead. Casting
     * resolves that at once through onPrepared, which then stops.
     */
    private void pause(boolean fromUser) {
        if (playbackState == PlaybackState.Started || playbackState == PlaybackState.Paused || (playbackState == PlaybackState.Prepared && castActive)) {
            autoPlay = false;

            if (castActive) {
                CastManager.pause();
            } else {
                player.setPlayWhenReady(false);
            }

            if (fromUser) {
                setPlaybackState(PlaybackState.Paused);
                previousState = playbackState;
                saveState();
            } else {
                playbackState = PlaybackState.Paused;
            }

            updateVideoVisibility();
            updateRemoteControlState(PlaybackState.Paused);
            sendServiceAction(NOTIFICATION_PLAY_BUTTON);
        } else if (isPreparingState()) {
            prepareCanceled = true;
            autoPlay = false;

            if (castActive) {
                onPrepared();
            }

            updateRemoteControlState(PlaybackState.Paused);
            sendServiceAction(NOTIFICATION_PLAY_BUTTON);
        }
    }

    /**
     * Releases the service's session and stops it, unbinds if bound, then unregisters the remote
     * control client.
     */
    private void releaseService() {
        if (service != null) {
            service.releaseSession();
            service.stopSelf();
        }

        if (serviceBound) {
            TheChurchApp.getContext().unbindService(instance.serviceConnection);
            serviceBound = false;
        }

        updateRemoteControl(null);
    }

    /**
     * Items stored under the old external media path need the storage permission first. When it is
     * missing, the method requests it and returns without preparing, so the caller must try again.
     * A missing active media item flips videoMode so the other media type is used.
     */
    private void prepareCurrentItem() {
        PlaylistItem item = getCurrentItem();
        if (item == null) {
            return;
        }

        if (item.downloadedFilePath != null && item.downloadedFilePath.contains("/Android/data/lanmetra/media/")) {
            if (!TheChurchApp.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                TheChurchApp.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                return;
            }
        }

        MediaSet.MediaItem audioMediaItem = getCurrentItem().getActiveMediaItem();
        if (audioMediaItem == null) {
            videoMode = !videoMode;
        }

        if (item.sharingData == null && item.downloadedFilePath != null) {
            String key = PlaylistLibrary.getSharingDataKey(item);
            item.sharingData = PlaylistLibrary.getSavedSharingData(key);
        }

        // While casting with this media already loaded remotely, the item is not restarted unless
        // autoPlay is set; the existing remote session is kept.
        boolean shouldStartPlayback = !castActive || !isCastMediaLoaded() || autoPlay;
        if (shouldStartPlayback) {
            updateRemoteControl(item);
            updateAlbumArt(item);
            startPlayback();
        }
    }

    /**
     * Error, completion and Stopped always clear the flag. Otherwise the flag follows the local
     * player being in STATE_BUFFERING, or, when casting, CastManager reporting player state 4.
     */
    private void updatePlayingFlag() {
        boolean wasPlaying = playingFlag;
        playingFlag = (playbackState == PlaybackState.Error || playbackState == PlaybackState.PlaybackCompleted || playbackState == PlaybackState.Stopped)
                ? false
                : (isLocalPlayback() ? getPlayer().getPlaybackState() == Player.STATE_BUFFERING : CastManager.getPlayerState() == 4);

        if (wasPlaying != playingFlag) {
            notifyChange();
        }
    }

    /**
     * While casting, the duration is read only once the remote media is loaded. Locally, a
     * negative (unknown) value becomes -1. Observers and the notification are refreshed only when
     * the duration or seekability changed.
     */
    private void updateDuration() {
        int oldDuration = duration;

        if (castActive) {
            if (isCastMediaLoaded()) {
                duration = CastManager.getDuration();
            }
        } else {
            duration = player.getDuration() < 0 ? -1 : (int) player.getDuration();
        }

        PlaylistItem item = getCurrentItem();
        // When the item had no stored duration and the player now knows one, resumePosition is
        // taken from the saved state.
        if (item.getDurationMsec() <= 0 && duration > 0) {
            PlaylistItem savedItem = item.getSavedState();
            if (savedItem != null) {
                resumePosition = savedItem.lastPlayedPosition;
            }
        }

        boolean oldSeekable = seekable;
        seekable = isSeekable();

        if (oldDuration != duration || oldSeekable != seekable) {
            updateNotification();
            notifyChange();
        }
    }

    /**
     * Runs synchronously over the live map; after release the map is null and notifications are
     * dropped.
     */
    private void notifyListeners(final MediaPlaybackManager.ListenerCall caller) {
        if (listeners != null) {
            for (Map.Entry<String, PlaybackListener> entry : (Set<Map.Entry>)listeners.entrySet()) {
                caller.invoke(entry.getValue());
            }
        }
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        Intent message = new Intent("playbackEvent");
        message.putExtra("eventType", EventType.CAPTIONS);
        LocalBroadcastManager.getInstance(TheChurchApp.getContext()).sendBroadcast(message);
    }

    /**
     * Bound flag for observers, written by setRefreshRequested and cleared in startPlayback for
     * each new item.
     */
    private boolean refreshRequested;
    public int getPlaylistSize() {
        return playlist != null ? playlist.size() : 0;
    }

    /**
     * Needs more than one item. For example, with 4 items and index 2, the rest of the order, say
     * [0,1,3], is shuffled to [3,0,1], and index 2 goes in front to give [2,3,0,1], with position
     * 0.
     */
    public void reshuffle() {
        if (playlist.size() > 1 && playlistIndex >= 0 && shuffle) {
            shuffleOrder.remove(Integer.valueOf(playlistIndex));
            Collections.shuffle(shuffleOrder);
            shuffleOrder.add(0, playlistIndex);
            shufflePosition = 0;
        }
    }

    public boolean isRefreshRequested() {
        return refreshRequested;
    }


    /**
     * Only the ready, buffering and ended states are handled. Ready finishes a pending prepare.
     * Ended runs completion once, since the PlaybackCompleted check stops a repeated report from advancing twice.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case Player.STATE_READY:
                if (isPreparingState()) {
                    onPrepared();
                }

                updatePlayingFlag();
                break;

            case Player.STATE_BUFFERING:
                updatePlayingFlag();
                break;

            case Player.STATE_ENDED:
                if (this.playbackState != PlaybackState.PlaybackCompleted) {
                    onPlaybackCompleted();
                }
                break;
        }
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    /**
     * Timeline changes are not used; duration is polled by the progress runnable instead.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    /**
     * Returns 0 both when no app instance exists and when nothing was saved.
     */
    public int getSavedTrackIndex() {
        ApplicationInstance instance = ApplicationInstance.getCurrentInstance();
        if (instance == null) {
            return 0;
        }

        SharedPreferences preferences = TheChurchApp.getPreferences();
        return preferences.getInt(String.format("%s_now_playing_audio_track_index", instance.getAppKey()), 0);
    }

    /**
     * Shuffle compares the position in shuffleOrder, otherwise the index. For example, with 5
     * items and index 3, there is a next item; at index 4 there is none.
     */
    public boolean hasNextItem() {
        return shuffle && playlist.size() > shufflePosition + 1 || !shuffle && playlist.size() > playlistIndex + 1;
    }

    public boolean hasPreviousItem() {
        return shuffle && shufflePosition > 0 || !shuffle && playlistIndex > 0;
    }

    /**
     * Decodes the Base64 value written by saveState and parses it either as legacy XML or as JSON.
     * Returns null when no app instance or no saved value exists.
     */
    public ArrayList getSavedPlaylist() {
        ApplicationInstance instance = ApplicationInstance.getCurrentInstance();
        if (instance == null) {
            return null;
        }

        SharedPreferences preferences = TheChurchApp.getPreferences();
        String playlistJson = preferences.getString(String.format("%s_now_playing_playlist", instance.getAppKey()), null);
        if (playlistJson != null) {
            playlistJson = new String(Base64.decode(playlistJson, 0));

            return StringUtil.isLegacyXml(playlistJson)
                    ? PlaylistUtil.deserializePlaylistFromLegacyXML(playlistJson)
                    : PlaylistUtil.playlistFromJson(playlistJson);
        }

        return null;
    }

    public boolean hasSavedPlaylist() {
        List items = getSavedPlaylist();
        return items != null && items.size() > 0;
    }

    /**
     * Reads an item's saved JSON from the state preferences; a parse failure is logged and yields
     * null.
     */
    public PlaylistItem getSavedItem(String key) {
        SharedPreferences preferences = TheChurchApp.getStatePreferences();
        String savedState = preferences.getString(key, null);
        PlaylistItem item = null;

        if (savedState != null) {
            Gson gson = PlaylistUtil.getGsonBuilderForPlaylist().registerTypeAdapterFactory(GsonAdapters.FACTORY).create();

            try {
                item = gson.fromJson(savedState, PlaylistItem.class);
            } catch (Exception ex) {
                Log.e("MediaPlayback", "Error: " + ex.toString());
            }
        }

        return item;
    }

    public boolean getSavedVideoFlag() {
        ApplicationInstance instance = ApplicationInstance.getCurrentInstance();
        if (instance == null) {
            return false;
        }

        SharedPreferences preferences = TheChurchApp.getPreferences();
        return preferences.getBoolean(String.format("%s_media_playback_saved_state_requests_video", instance.getAppKey()), false);
    }

    public SharingData getSharingData() {
        PlaylistItem item = getCurrentItem();

        return item != null ? item.sharingData : null;
    }

    public void stopPlayback() {
        stopPlaybackInternal(true);
    }

    public float getPlaybackSpeed() {
        return playbackSpeed;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    /**
     * True only when an item exists and the cast side reports its URL as loaded.
     */
    public boolean isCastMediaLoaded() {
        PlaylistItem item = getCurrentItem();
        return item != null && CastManager.isMediaLoaded(item.getActiveMediaItemUrlString());
    }

    /**
     * Ignored while preparing, seeking or already started. Otherwise it resumes the prepared
     * player or prepares the item from scratch.
     */
    public void resumeOrPrepare() {
        if (!isTransitioning()) {
            if (canResume()) {
                play();
            } else {
                prepareCurrentItem();
            }
        }
    }

    /**
     * An empty or null key is ignored; nothing is written when the key is absent.
     */
    public void clearSavedItem(String key) {
        if (!StringUtil.isNotEmpty(key)) {
            return;
        }

        SharedPreferences preferences = TheChurchApp.getStatePreferences();
        if (preferences.contains(key)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(key);
            editor.commit();
        }
    }

    /**
     * Only updates items that already have a saved entry; an unknown key writes nothing.
     */
    public void saveItemPosition(String key, int lastPlayedPosition) {
        if (!StringUtil.isNotEmpty(key)) {
            return;
        }

        PlaylistItem savedItem = getSavedItem(key);
        if (savedItem != null) {
            savedItem.lastPlayedPosition = lastPlayedPosition;

            SharedPreferences preferences = TheChurchApp.getStatePreferences();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, PlaylistUtil.getGsonBuilderForPlaylist().create().toJson(savedItem));
            editor.commit();
        }
    }

    /**
     * Creates a saved entry first when none exists, then overwrites only its position. It gives up
     * if the item still produces no saved state.
     */
    public void saveItemState(PlaylistItem item, int lastPlayedPosition) {
        if (item == null) {
            return;
        }

        PlaylistItem savedItem = item.getSavedState();
        if (savedItem == null) {
            item.saveState();
            savedItem = item.getSavedState();
        }

        if (savedItem == null) {
            return;
        }

        savedItem.lastPlayedPosition = lastPlayedPosition;
        SharedPreferences preferences = TheChurchApp.getStatePreferences();
        SharedPreferences.Editor editor = preferences.edit();
        String savedItemJson = PlaylistUtil.getGsonBuilderForPlaylist().create().toJson(savedItem);
        editor.putString(item.getSavedStateKey(), savedItemJson);
        editor.commit();
    }

    /**
     * Failures to start the foreground service are logged rather than thrown.
     */
    private void startService() {
        try {
            ContextCompat.startForegroundService(service, new Intent(TheChurchApp.getContext(), MediaPlaybackService.class));
        } catch (Exception ex) {
            Log.d("Unable to start MediaPlaybackService", ex.getMessage());
        }
    }

    /**
     * The defaults are REPEAT_NONE and shuffle off when nothing is stored.
     */
    private void loadPreferences() {
        SharedPreferences preferences = TheChurchApp.getPreferences();

        repeatMode = RepeatMode.valueOf(preferences.getString("AudioPlayerPrefRepeat", RepeatMode.REPEAT_NONE.toString()));
        shuffle = preferences.getBoolean("AudioPlayerPrefShuffle", false);
    }

    /**
     * Without a bound service, the method rebinds and retries play() after 100 ms, repeating until
     * the asynchronous binding delivers the service. With one, it sets playWhenReady, starts the
     * foreground service, updates the controls, applies any resume position and restarts the
     * progress loop.
     */
    private void startLocalPlayback() {
        // Check if the MediaPlaybackService and connection is setup
        if (service == null) {
            releaseService();
            bindService();

            final WeakReference<MediaPlaybackManager> weakThis = new WeakReference(this);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (weakThis.get() == null) {
                        return;
                    }

                    weakThis.get().play();
                }
            }, 100);
        } else {
            Log.d("MediaPlayback", "mediaPlayer.start (from state = " + playbackState + ")");

            player.setPlayWhenReady(true);
            setPlaybackState(PlaybackState.Started);

            startService();
            updateRemoteControlState(PlaybackState.Started);
            sendServiceAction(NOTIFICATION_PAUSE_BUTTON);

            if (resumePosition > 0) {
                seekTo(resumePosition);
            }

            progressRunnable.run();
        }
    }

    /**
     * The default speed is 1. setPlaybackSpeed ignores an unchanged value, so nothing is written
     * back when the stored speed matches.
     */
    private void loadPlaybackSpeed() {
        SharedPreferences preferences = TheChurchApp.getPreferences();

        setPlaybackSpeed(preferences.getFloat("media_playback_speed", 1));
    }

    /**
     * The step grows with scan time: 1.5 ms for each elapsed ms, plus 1000, capped at 10000. The
     * first step gives 1000; after 2 s it is 4000; from 6 s on it is always 10000.
     */
    private int computeSeekAmount() {
        if (!hasScanStarted()) {
            scanStartTime = new Date().getTime();
        }

        int amt = (int)((new Date().getTime() - scanStartTime) * 1.5);

        return Math.min(amt + 1000, 10000);
    }

    /**
     * Connecting with this media already loaded adopts the remote session. Otherwise a change of
     * location stops the resumable session under PlaybackLocationChanged and remembers whether it
     * was playing. It then prepares the item again when cast disconnects or playback should
     * continue.
     */
    @Override
    public void onCastConnectionChanged(boolean playing) {
        if (playing && isCastMediaLoaded()) {
            castActive = playing;
            onCastSessionStarted();
        } else {
            if (canResume() && castActive != playing) {
                autoPlay = isPlaying();
                playbackState = PlaybackState.PlaybackLocationChanged;
                stopPlaybackKeepIndex();
            }

            castActive = playing;

            // The active media item depends on isLocalPlayback(), which reads castActive through the delegate
            // set in setPlaylistAndIndex, so it is reset after castActive changes.
            if (getCurrentItem() != null) {
                getCurrentItem().resetActiveMediaItem();
            }

            if (!playing || autoPlay) {
                prepareCurrentItem();
            }
        }
    }

    public MediaSessionController getMediaSession() {
        return mediaSession;
    }

    /**
     * The browser service is gone: the manager forgets it and binds again when it next plays.
     */
    public static void onBrowserServiceDestroyed() {
        if (instance != null) {
            instance.service = null;
            instance.serviceBound = false;
        }
    }

    /**
     * Routes media session commands through the manager so that its state machine stays in charge.
     * A play or pause request toggles, whatever value the session asked for.
     */
    private static class SessionCallback extends DefaultControlDispatcher {
        @Override
        public boolean dispatchSeekTo(Player player, int currentWindowIndex, long positionMs) {
            MediaPlaybackManager.getInstance().seekTo((int) positionMs);
            return true;
        }

        @Override
        public boolean dispatchSetPlayWhenReady(Player player, boolean playWhenReady) {
            MediaPlaybackManager.getInstance().togglePlayPause();
            return true;
        }
    }

    /**
     * Returns no metadata for an empty timeline. Duration is included only when the manager
     * reports the item as seekable, and the audio URL serves as the media id.
     */
    private static class MetadataProvider implements MediaSessionController.MetadataSource {
        @Override
        public MediaMetadataCompat getMetadata(Player player) {
            if (player.getCurrentTimeline().isEmpty()) {
                return null;
            }

            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
            if (MediaPlaybackManager.getInstance().isSeekable()) {
                builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, MediaPlaybackManager.getInstance().getDuration());
            }

            Bitmap albumArt = MediaPlaybackManager.getInstance().albumArt;
            if (albumArt != null) {
                builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt);
                builder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, albumArt);
            }

            PlaylistItem item = MediaPlaybackManager.getInstance().getCurrentItem();
            if (item != null) {
                String title = item.title;

                if (title != null) {
                    builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
                    builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title);
                }

                String subtitle = item.getSubtitle();
                if (subtitle != null) {
                    builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subtitle);
                }

                builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, item.getAudioUrlString());
            }

            return builder.build();
        }
    }

    /**
     * Session button that seeks back 15 seconds through rewind().
     */
    private static class RewindAction implements MediaSessionController.CustomActionProvider {
        @Override
        public PlaybackStateCompat.CustomAction getCustomAction(Player player) {
            return new PlaybackStateCompat.CustomAction.Builder(
                    "custom_action_rewind", "Rewind", R.drawable.button_playback_custom_action_rewind_15)
                    .build();
        }

        @Override
        public void onCustomAction(Player player, ControlDispatcher controlDispatcher, String action, Bundle extras) {
            MediaPlaybackManager.getInstance().rewind();
        }
    }

    /**
     * Session button that seeks forward 15 seconds through fastForward().
     */
    private static class FastForwardAction implements MediaSessionController.CustomActionProvider {
        @Override
        public PlaybackStateCompat.CustomAction getCustomAction(Player player) {
            return new PlaybackStateCompat.CustomAction.Builder(
                    "custom_action_fast_forward", "Fast forward", R.drawable.button_playback_custom_action_fastforward_15)
                    .build();
        }

        @Override
        public void onCustomAction(Player player, ControlDispatcher controlDispatcher, String action, Bundle extras) {
            MediaPlaybackManager.getInstance().fastForward();
        }
    }

    public boolean hasScanStarted() {
        return scanStartTime != 0;
    }

    public void navigateToPlaylist(Context context) {
        PlaylistHandler handler = PlaylistHandler.createHandlerForLoadedPlaylist();
        handler.navigate(context);
    }

    /**
     * A position discontinuity (a seek reports one) that arrives while Seeking completes the seek.
     */
    @Override
    public void onPositionDiscontinuity(int reason) {
        if (getPlaybackState() == PlaybackState.Seeking) {
            completeSeek();
        }
    }

    public MediaPlaybackService getService() {
        return service;
    }

    public boolean isSharingEnabled() {
        SharingData data = getInstance().getSharingData();

        return data != null && data.isShareable();
    }

    /**
     * Duration scaled by the buffered percent. For example, 600000 ms at 25% gives 150000. While
     * casting, the percent is always 100, and an unknown duration of -1 gives a value of 0 or
     * below.
     */
    public int getBufferedMs() {
        return (int)(getDuration() * (getBufferedPercent() / 100.0));
    }

    public boolean isShuffle() {
        return shuffle;
    }

    /**
     * Accepts Prepared, Paused, completed, or Preparing while casting; any other state is only
     * logged. Each accepted play clears the error count, requests audio focus and sets autoPlay
     * before starting.
     */
    public void play() {
        boolean isReadyToPlay = playbackState == PlaybackState.Prepared
                || playbackState == PlaybackState.Paused
                || playbackState == PlaybackState.PlaybackCompleted
                || (playbackState == PlaybackState.Preparing && castActive);

        if (isReadyToPlay) {
            errorCount = 0;

            audioFocusHelper.requestFocus();

            autoPlay = true;
            if (castActive) {
                startCast();
            } else {
                startLocalPlayback();
            }

            updateVideoVisibility();
        } else {
            Log.d("MediaPlayback", "Could not start from state = " + playbackState);
        }
    }

    /**
     * Seeking, Preparing, Error and Stopped always count as not playing. For the other listed
     * states, local playback follows playWhenReady, and cast requires Started with the media
     * loaded remotely.
     */
    public boolean isPlaying() {
        if (playbackState == PlaybackState.Stopped) {
            return false;
        }

        if (playbackState == PlaybackState.Idle
                || playbackState == PlaybackState.Prepared
                || playbackState == PlaybackState.Started
                || playbackState == PlaybackState.Paused
                || playbackState == PlaybackState.PlaybackCompleted) {
            return castActive
                    ? (playbackState == PlaybackState.Started && isCastMediaLoaded())
                    : player.getPlayWhenReady();
        }

        return false;
    }

    public int getBufferedPercent() {
        return castActive ? 100 : bufferedPercent;
    }

    /**
     * True only for a non-live, seekable item. Items without broadcast data also need an active
     * state, which drops PlaybackCompleted even though isSeekable allows it.
     */
    public boolean isReadyToPlay() {
        boolean isSeekable = !isLive() && isSeekable();
        PlaylistItem item = getCurrentItem();
        if (isSeekable && (item == null || item.broadcast == null) && !isActiveState()) {
            isSeekable = false;
        }

        return isSeekable;
    }

    /**
     * Ignored unless the current URL is castable. Codes 2 and 4 finish a prepare or a seek, or
     * mark Started. Code 3 finishes a seek or marks Paused. Code 1 completes the item only under
     * the idle-reason check below.
     */
    @Override
    public void onRemotePlayerStateChanged(int playerState, boolean status) {
        if (!isCurrentUrlCastable()) {
            return;
        }

        switch (playerState) {
            case 2:
            case 4: {
                if (playbackState == PlaybackState.Preparing) {
                    onPrepared();

                    // A cast prepare always starts playing remotely, so the manager pauses right
                    // away when the user did not ask to play.
                    if (!autoPlay) {
                        pauseAll();
                    }
                } else if (playbackState == PlaybackState.Seeking) {
                    completeSeek();
                } else if (playbackState != PlaybackState.Started) {
                    setPlaybackState(PlaybackState.Started);
                    progressRunnable.run();
                }

                updatePlayingFlag();
                break;
            }

            case 3: {
                if (playbackState == PlaybackState.Seeking) {
                    completeSeek();
                } else if (playbackState != PlaybackState.Paused) {
                    setPlaybackState(PlaybackState.Paused);
                }

                updatePlayingFlag();
                break;
            }

            case 1: {
                if (status && CastManager.getRemoteClient() != null && CastManager.getRemoteClient().getIdleReason() == 1) {
                    onPlaybackCompleted();
                }

                break;
            }
        }
    }

    public String getActiveColor() {
        PlaylistItem item = getCurrentItem();
        return item != null ? item.getActiveColorHex() : null;
    }

    /**
     * True from the fourth error onward: more than 3.
     */
    public boolean hasTooManyErrors() {
        return errorCount > 3;
    }

    public String getAlbumArtSource() {
        PlaylistItem item = getCurrentItem();
        return item != null ? item.getAlbumArtSource() : null;
    }

    /**
     * Looks up the list entry through PlaylistLibrary.getItem and returns what that gives; null
     * for an empty list or an index of -1.
     */
    public PlaylistItem getCurrentItem() {
        return playlistIndex >= 0 && playlistIndex < playlist.size()
                ? PlaylistLibrary.getItem((PlaylistItem)playlist.get(playlistIndex))
                : null;
    }

    /**
     * An empty list means the current list in the current mode. Each item gets a cast-aware media
     * preference delegate, and the index is clamped: 7 on 5 items becomes 4, and -2 becomes 0. The
     * same list, mode and index resumes; anything else stops and prepares the chosen item.
     */
    public void setPlaylistAndIndex(List items, int index, boolean video) {
        if (!StringUtil.hasItems(items) && !StringUtil.hasItems(playlist)) {
            return;
        }

        // The outgoing item's position is saved before any switch.
        if (getCurrentItem() != null) {
            saveState();
        }

        if (!StringUtil.hasItems(items)) {
            items = playlist;
            video = videoMode;
        }

        for(Object object : items) {
            PlaylistItem item = (PlaylistItem)object;
            item.resetActiveMediaItem();
            if (item.media != null) {
                final WeakReference<MediaPlaybackManager> weakThis = new WeakReference(this);
                // Each MediaSet's delegate answers from isLocalPlayback(), which is true only while not casting.
                // It holds the manager weakly so the items do not keep it alive.
                item.media.preferenceDelegate = new PreferenceDelegate() {
                    @Override
                    public boolean isPreferred(MediaSet mediaSet) {
                        return weakThis.get() != null && weakThis.get().isLocalPlayback();
                    }
                };
            }

            if (item.downloadState == PlaylistItem.DownloadState.UNKNOWN) {
                item.downloadState = PlaylistItem.DownloadState.ONLINE_FILE;
            }
        }

        index = Math.min(Math.max(index, 0), items.size() - 1);

        boolean sameList = true;
        boolean newList = !PlaylistUtil.comparePlaylist(playlist, items);
        if (newList) {
            setPlaylist(items);
            sameList = false;
        } else if (videoMode != video || playlistIndex != index) {
            sameList = false;
        }

        videoMode = video;
        if (sameList) {
            // On the same list, the item's saved position is copied into the state the player
            // resumes from.
            PlaylistItem savedItem = ((PlaylistItem)items.get(index)).getSavedState();
            if (savedItem != null) {
                saveItemState(getCurrentItem(), savedItem.lastPlayedPosition);
            }

            resumeOrPrepare();
        } else {
            stopPlaybackKeepIndex();

            playlistIndex = index;
            if (shuffle && newList) {
                // A new list's order from setPlaylist is the identity: shuffle it, chosen index first.
                reshuffle();
            } else if (shuffle) {
                // For the same list, the new index is located in the existing shuffle order
                // instead of reshuffling.
                shufflePosition = shuffleOrder.indexOf(index);
            }

            prepareCurrentItem();
        }
    }

    /**
     * Enters picture-in-picture only from the media activity, on Android 9 or later in video mode,
     * and only when not already in it.
     */
    public void enterPipIfPossible(final Context context) {
        if (context instanceof MediaActivity && isPipSupported() && !isInPipMode()) {
            PictureInPictureParams params = new PictureInPictureParams.Builder().build();
            ((MediaActivity) context).enterPictureInPictureMode(params);
        }
    }

    /**
     * During a seek or scan, the target is reported so the UI shows where playback is heading; in
     * Preparing, Error and similar states it is 0.
     */
    public int getPlaybackPosition() {
        if (playbackState != PlaybackState.Seeking && !hasScanStarted()) {
            if (playbackState == PlaybackState.Idle
                    || playbackState == PlaybackState.Prepared
                    || playbackState == PlaybackState.Started
                    || playbackState == PlaybackState.Paused
                    || playbackState == PlaybackState.Stopped
                    || playbackState == PlaybackState.PlaybackCompleted) {
                return castActive ? CastManager.getPosition() : (int)player.getCurrentPosition();
            }

            return 0;
        }

        return seekTarget;
    }

    /**
     * Keeps the playlist and index so the same item can be prepared again. While casting, the
     * remote player is not stopped here, only the local state. Duration, buffering and scan are
     * reset.
     */
    public void stopPlaybackKeepIndex() {
        if (playbackState == PlaybackState.Started
                || playbackState == PlaybackState.PlaybackCompleted
                || playbackState == PlaybackState.PlaybackLocationChanged
                || playbackState == PlaybackState.Paused
                || playbackState == PlaybackState.Prepared
                || playbackState == PlaybackState.Stopped
                || (playbackState == PlaybackState.Preparing && castActive)) {
            audioFocusHelper.abandonFocus();

            if (!castActive) {
                player.stop();
            }

            setPlaybackState(PlaybackState.Stopped);
            updatePlayingFlag();
            bufferedPercent = 0;
            duration = -1;
            scanStartTime = 0;

            updateRemoteControlState(PlaybackState.Stopped);
            sendServiceAction(NOTIFICATION_PLAY_BUTTON);
        }
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Only the file currently playing locally in audio mode stops playback. The list entry is then
     * compared with the resolved current item: a differing entry has its offline data cleared,
     * otherwise the playlist is cleared. Listeners are told about every deletion.
     */
    public void handleItemDeleted(final PlaylistItem itemToDelete) {
        PlaylistItem currentItem = getCurrentItem();

        if (itemToDelete.matches(currentItem) && currentUrl != null && currentUrl.equals(itemToDelete.downloadedFilePath) && !castActive && !videoMode) {
            stopPlaybackKeepIndex();

            boolean upcomingItem = playlist.get(playlistIndex) != currentItem;
            if (!upcomingItem) {
                stopPlayback();
            }

            saveState();
            if (upcomingItem) {
                ((PlaylistItem) playlist.get(playlistIndex)).clearOfflineData();
            } else {
                setPlaylist(null);
            }

            TopBarUpdater.update();
        }

        notifyListeners(new ListenerCall() {
            @Override
            public void invoke(PlaybackListener listener) {
                listener.onLocalAudioItemDeleted(itemToDelete, MediaPlaybackManager.this);
            }
        });
    }

    /**
     * Notifies the React side, then re-enters setPlaylistAndIndex with the mode flipped, which
     * always counts as a change, so the item is stopped and prepared in the other mode.
     */
    public void toggleAudioVideo() {
        HashMap map = new HashMap();
        ReactPlatformBridge.Companion.sendEvent(TheChurchApp.getContext(), "toggleAudioVideoSwitch", map);

        setPlaylistAndIndex(playlist, playlistIndex, !videoMode);
    }

    /**
     * For example, at 30000 ms with a 4000 ms step and 150000 ms buffered, forward seeks to 34000.
     * Reaching 0 or the buffered end ends the scan instead. Nothing happens while nothing is
     * buffered.
     */
    public void seekBy(boolean seekBackward) {
        if (getBufferedMs() <= 0) {
            return;
        }

        int amount = computeSeekAmount();
        int position = getPlaybackPosition();
        int duration = getBufferedMs();

        Log.i("MediaPlayback", "amount=" + amount + ", position=" + position + ", reverse=" + seekBackward);
        int seekToPosition = !seekBackward ? Math.min(position + amount, duration) : Math.max(position - amount, 0);
        if (seekToPosition > 0 && seekToPosition < duration) {
            seekTo(seekToPosition);
        } else {
            endScan();
        }

        notifyListeners(new ListenerCall() {
            @Override
            public void invoke(PlaybackListener listener) {
                listener.onScan(MediaPlaybackManager.this);
            }
        });
    }

    /**
     * Ignored while preparing. With an unknown duration, such as a live stream, pausing becomes a
     * full stop.
     */
    public void togglePlayPause() {
        if (!isPreparingState()) {
            if (isPlaying()) {
                trackEvent("pause");
                if (getDuration() < 0) {
                    stopPlaybackKeepIndex();
                } else {
                    pauseAll();
                }
            } else {
                trackEvent("play");
                if (canResume()) {
                    play();
                } else {
                    prepareCurrentItem();
                }
            }
        }
    }

    public void updateNotification() {
        if (mediaSession != null) {
            mediaSession.invalidateMetadata();
        }
    }

    /**
     * Marks Error first, so the following stop goes through the stoppable-state path and ends in
     * Idle.
     */
    @Override
    public void onCastError() {
        setPlaybackState(PlaybackState.Error);
        updatePlayingFlag();
        stopPlayback();
    }

    public void cycleRepeatMode() {
        if (repeatMode == RepeatMode.REPEAT_NONE) {
            repeatMode = RepeatMode.REPEAT_ALL;
        } else if (repeatMode == RepeatMode.REPEAT_ALL) {
            repeatMode = RepeatMode.REPEAT_ONE;
        } else {
            repeatMode = RepeatMode.REPEAT_NONE;
        }

        saveRepeatAndShuffle();
    }

    /**
     * Reached through the AudioFocusHelper interfaces; ignored before the player exists.
     */
    @Override
    public void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume);
        }
    }

    /**
     * An unknown duration seeks to Integer.MAX_VALUE so the player lands at the end.
     */
    public void skipToEnd() {
        play();

        int duration = getDuration();
        seekTo(duration > 0 ? duration : Integer.MAX_VALUE);
    }

    /**
     * Completion, Idle, End and PlaybackLocationChanged do not count as active unless keepActive
     * is set.
     */
    public boolean hasActiveSession() {
        return playbackState == PlaybackState.Error
                || playbackState == PlaybackState.Seeking
                || playbackState == PlaybackState.Prepared
                || playbackState == PlaybackState.Preparing
                || playbackState == PlaybackState.Paused
                || playbackState == PlaybackState.Started
                || playbackState == PlaybackState.Stopped
                || keepActive;
    }

    public boolean isServiceBound() {
        return serviceBound;
    }

    public boolean isPipVisibleFlag() {
        return pipVisible;
    }

    /**
     * Negative targets are dropped, not clamped: rewinding from 10000 asks for -5000 and nothing
     * happens. Only the first seek of a run records previousState, so a chain of seeks returns to
     * the state held before the first one.
     */
    public void seekTo(int amount) {
        if (amount < 0) {
            return;
        }

        boolean canSeek = playbackState == PlaybackState.Prepared
                || playbackState == PlaybackState.Preparing
                || playbackState == PlaybackState.Started
                || playbackState == PlaybackState.Paused
                || playbackState == PlaybackState.PlaybackCompleted
                || playbackState == PlaybackState.Seeking;
        if (canSeek) {
            if (playbackState != PlaybackState.Seeking) {
                previousState = playbackState;

                setPlaybackState(PlaybackState.Seeking);
                startTrackMediaProgress();
            }

            updateVideoVisibility();
            seekTarget = amount;

            if (castActive) {
                CastManager.seek(amount);
            } else {
                Log.d("MediaPlayback", "mediaPlayer.seekTo: " + Integer.toString(amount));
                player.seekTo(amount);
            }
        }
    }

    /**
     * Logs the cause, counts the error and marks Error. Up to 3 errors stop the player and prepare
     * the same item again; from the fourth on, an alert is shown and no retry happens.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        String reason;
        switch (error.type) {
            case ExoPlaybackException.TYPE_SOURCE:
                reason = error.getSourceException().getMessage();
                break;
            case ExoPlaybackException.TYPE_RENDERER:
                reason = error.getRendererException().getMessage();
                break;
            case ExoPlaybackException.TYPE_UNEXPECTED:
                reason = error.getUnexpectedException().getMessage();
                break;
            default:
                reason = "";
                break;
        }

        Log.e("MediaPlayback", "A media player error has occurred.\n\tError: " + Integer.toString(error.type) + "\n\tReason: " + reason);

        errorCount++;
        setPlaybackState(PlaybackState.Error);
        updatePlayingFlag();

        if (hasTooManyErrors()) {
            AlertUtil.showMessage(TheChurchApp.getContext().getResources().getString(R.string.error_default_title));
        } else {
            stopPlayback();
            prepareCurrentItem();
        }
    }

    /**
     * Local playback only; ignored until the item has tracking data.
     */
    public void trackEvent(String event) {
        if (castActive) {
            return;
        }

        PlaylistItem item = getCurrentItem();

        long position = getPlaybackPosition();
        if (item != null && item.playTrackingData != null) {
            item.playTrackingData.trackEvent(event, position);
        }
    }

    /**
     * The media activity is told to show video only when it is in front, not casting, in video
     * mode, and preparing, seeking or started; it is told only when that answer changes.
     */
    public void updateVideoVisibility() {
        boolean wasRequested = pipRequested;
        pipRequested = TheChurchApp.getCurrentActivity() instanceof MediaActivity && !castActive && videoMode && isTransitioning();
        if (pipRequested != wasRequested && TheChurchApp.getCurrentActivity() instanceof MediaActivity) {
            ((MediaActivity)TheChurchApp.getCurrentActivity()).setVideoPlaying(pipRequested);
        }
    }

    public boolean isPipSupported() {
        return Build.VERSION.SDK_INT >= 28 && videoMode;
    }

    @Override
    public boolean isPlaybackActive() {
        return isTransitioning();
    }

    /**
     * Started counts as well, so this is true during any ongoing playback, not only during a
     * change.
     */
    public boolean isTransitioning() {
        return playbackState == PlaybackState.Seeking
                || playbackState == PlaybackState.Preparing
                || playbackState == PlaybackState.Started;
    }

    public boolean isVideoVisibleFlag() {
        return videoVisible;
    }

    public boolean isAudioVisibleFlag() {
        return audioVisible;
    }

    public boolean isPlayingFlag() {
        return playingFlag;
    }

    /**
     * Adds 15 seconds with no upper bound; the player or cast side handles positions past the end.
     */
    public void fastForward() {
        PlaylistItem item = getCurrentItem();
        if (item == null) {
            return;
        }

        seekTo(getPlaybackPosition() + 15000);
    }

    /**
     * A seek during a scan only notifies listeners. Otherwise the seek is resolved: a resume seek
     * stores resumePosition, and any other seek stores the current position. A seek started while
     * playing, or a resume seek, restarts through Paused so play() accepts it, or stays paused
     * when autoPlay is off. Other seeks restore previousState.
     */
    public void completeSeek() {
        if (!hasScanStarted()) {
            boolean useResumePosition = resumePosition > 0 && (previousState == PlaybackState.Preparing || previousState == PlaybackState.Prepared || previousState == PlaybackState.Idle);

            PlaylistItem item = getCurrentItem();
            if (item != null) {
                item.lastPlayedPosition = useResumePosition ? resumePosition : getPlaybackPosition();
            }

            resumePosition = -1;

            if (playbackState == PlaybackState.Seeking && !isPreparingState()) {
                if (previousState != playbackState && (previousState == PlaybackState.Started || useResumePosition)) {
                    Log.d("MediaPlayback", "Seek complete! Restarting.");

                    playbackState = PlaybackState.Paused;

                    if (useResumePosition && !autoPlay) {
                        if (isPlaying()) {
                            pauseAll();
                        }
                    } else {
                        play();
                    }
                } else if (previousState != PlaybackState.Idle) {
                    playbackState = previousState;
                }

                startTrackMediaProgress();
            }
        }

        updateVideoVisibility();
        notifyListeners(new ListenerCall() {
            @Override
            public void invoke(PlaybackListener listener) {
                listener.onSeekComplete(MediaPlaybackManager.this);
            }
        });
    }

    /**
     * Debug summary; it calls getPlaybackPosition, so while a seek runs it shows the target.
     */
    @Override
    public String toString() {
        return String.format(
                Locale.US,
                "%s\n\tPlaylist Count: %d\n\tCurrent Item Index: %d\n\tCurrent Item Duration: %d\n\tCurrent Item Position: %d\n\tBuffered Percent: %d\n\tState: %s",
                "MediaPlayback",
                this.playlist.size(),
                this.playlistIndex,
                this.duration,
                this.getPlaybackPosition(),
                this.bufferedPercent,
                this.playbackState.toString()
        );
    }

    public boolean isPipRequested() {
        return pipRequested;
    }

    public void rewind() {
        PlaylistItem item = getCurrentItem();
        if (item == null) {
            return;
        }

        seekTo(getPlaybackPosition() - 15000);
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    /**
     * One notification for notifyListeners to apply to each registered listener.
     */
    abstract class ListenerCall {
        public abstract void invoke(MediaPlaybackManager.PlaybackListener listener);
    }

    /**
     * Null once the session is released or before it exists.
     */
    public MediaSessionCompat.Token getSessionToken() {
        MediaSessionCompat session = mediaSession != null ? mediaSession.session : null;

        return session != null ? session.getSessionToken() : null;
    }

    /**
     * Assumes a current item; the state is Started when the remote side already has this media,
     * else Preparing until a remote callback arrives.
     */
    private void startCast() {
        getCurrentItem().cast();

        setPlaybackState(isCastMediaLoaded() ? PlaybackState.Started : PlaybackState.Preparing);
        progressRunnable.run();
    }

    public void setShuffle(boolean value) {
        if (shuffle != value) {
            shuffle = value;
            reshuffle();
            saveRepeatAndShuffle();
        }
    }

    /**
     * Passing the same list object does nothing. A non-empty list resets the index, the error
     * count and the shuffle order to identity; null or empty leaves an empty list with index and
     * position at -1.
     */
    public void setPlaylist(List playlist) {
        if (playlist == this.playlist) {
            return;
        }

        this.playlist = new ArrayList();
        if (playlist != null && !playlist.isEmpty()) {
            this.playlist = playlist;
            this.errorCount = 0;
            this.playlistIndex = 0;
            this.shufflePosition = 0;

            shuffleOrder = new ArrayList<>(this.playlist.size());
            for (int i = 0; i < this.playlist.size(); i++) {
                shuffleOrder.add(i);
            }
        } else {
            this.playlistIndex = -1;
            this.shufflePosition = -1;
        }
    }

    public void setPipVisible(boolean pipVisible) {
        this.pipVisible = pipVisible;
        notifyChange();
    }

    public boolean canSwitchToVideo() {
        PlaylistItem currentItem = getCurrentItem();
        return currentItem != null && currentItem.getAudioMediaItem() != null && currentItem.getVideoMediaItem() != null && (getInstance().isLocalPlayback() || CastManager.supportsCapability(1));
    }

    public List getPlaylist() {
        return playlist;
    }

    public int getPlaylistIndex() {
        return playlistIndex;
    }

    public void setVideoVisible(boolean videoVisible) {
        this.videoVisible = videoVisible;
        notifyChange();
    }

    /**
     * REPEAT_ONE replays the same index. A next item advances both counters, and REPEAT_ALL wraps
     * them to 0. With shuffle, the index comes from the order: with [2,3,0,1] at position 1, the
     * index is 3. The new item always starts from 0.
     */
    public void playNext() {
        if (repeatMode == RepeatMode.REPEAT_ONE) {
            stopPlaybackKeepIndex();
        } else if (hasNextItem()) {
            stopPlaybackKeepIndex();

            shufflePosition++;
            playlistIndex++;
        } else if (repeatMode == RepeatMode.REPEAT_ALL) {
            stopPlaybackKeepIndex();

            // Reset position
            shufflePosition = 0;
            playlistIndex = 0;
        } else {
            return;
        }

        if (shuffle) {
            playlistIndex = shuffleOrder.get(shufflePosition);
        }

        PlaylistItem item = getCurrentItem();
        if (item != null) {
            item.lastPlayedPosition = 0;
        }

        prepareCurrentItem();
    }

    /**
     * Pitch stays at 1.0, so only tempo changes. Each new speed is persisted and applied to the
     * local player.
     */
    public void setPlaybackSpeed(float speed) {
        if (playbackSpeed != speed) {
            playbackSpeed = speed;
            savePlaybackSpeed();

            getPlayer().setPlaybackParameters(new PlaybackParameters(speed, 1.0f));
            notifyChange();
        }
    }

    public boolean isInPipMode() {
        return inPipMode;
    }

    /**
     * Observers receive property id 11 only on an actual change.
     */
    public void setInPipMode(boolean inPipMode) {
        boolean didChange = this.inPipMode != inPipMode;
        this.inPipMode = inPipMode;

        if (didChange) {
            notifyPropertyChanged(11);
        }
    }

    public void setAudioVisible(boolean audioVisible) {
        this.audioVisible = audioVisible;
        notifyChange();
    }

    /**
     * Steps back through shuffleOrder when shuffling, otherwise one index back; the earlier item
     * restarts from 0.
     */
    public void prev() {
        if (hasPreviousItem()) {
            stopPlaybackKeepIndex();

            if (shuffle) {
                shufflePosition--;
                playlistIndex = shuffleOrder.get(shufflePosition);
            } else {
                playlistIndex--;
            }

            getCurrentItem().lastPlayedPosition = 0;
            prepareCurrentItem();
        }
    }

    /**
     * Requires a downloadable active media item whose URL is the very object returned by
     * getAudioUrl.
     */
    public boolean isCurrentItemDownloadable() {
        PlaylistItem item = getInstance().getCurrentItem();
        MediaSet.MediaItem audio = item != null ? item.getActiveMediaItem() : null;

        return audio != null
                && audio.isDownloadable()
                && item.getAudioUrl() != null
                && item.getAudioUrl() == audio.url;
    }

    public void setRefreshRequested(boolean refreshRequested) {
        this.refreshRequested = refreshRequested;
        notifyChange();
    }

    /**
     * Also true from a saved playlist, so an item matches even after the session ended.
     */
    public boolean matchesCurrent(PlaylistItem item) {
        return (this.hasActiveSession() || this.hasSavedPlaylist()) && item != null && item.matches(this.getCurrentItem());
    }

    /**
     * Ignores the current index and indices past the end. With shuffle, the position is found in
     * the existing order.
     */
    public void setPlaylistIndex(int newIndex) {
        if (this.playlist != null && newIndex != this.playlistIndex && newIndex < this.getPlaylistSize()) {
            this.stopPlaybackKeepIndex();
            this.playlistIndex = newIndex;
            if (this.shuffle) {
                this.shufflePosition = this.shuffleOrder.indexOf(newIndex);
            }

            this.prepareCurrentItem();
        }
    }

    /**
     * Broadcast data decides first: only a "live" status counts, and unreadable data counts as not
     * live. Without it, the local player's live window is checked while in an active state.
     */
    public boolean isLive() {
        PlaylistItem currentItem = getCurrentItem();

        if (currentItem != null && currentItem.broadcast != null) {
            String status;

            try {
                status = currentItem.broadcast.getAsJsonObject().get("status").getAsJsonPrimitive().getAsString();
            } catch (Exception ex) {
                status = null;
            }

            return "live".equals(status);
        }

        if (isActiveState()) {
            SimpleExoPlayer player = this.player;

            return player != null && player.isCurrentWindowLive();
        }

        return false;
    }

    /**
     * keepActive is cleared first so no session looks active afterwards. The stop then goes
     * through Stopped and on to Idle, the playlist is cleared and the media activity is closed.
     */
    public void stopAndClear() {
        keepActive = false;
        stopPlaybackKeepIndex();
        stopPlayback();
        setPlaylist(null);
        stopForegroundService();

        if (TheChurchApp.getCurrentActivity() instanceof MediaActivity) {
            TheChurchApp.getCurrentActivity().finish();
        }
    }

    /**
     * A seek issued during preparation, such as the resume seek in startPlayback, still counts as
     * preparing.
     */
    public boolean isPreparingState() {
        return playbackState == PlaybackState.Preparing
                || (playbackState == PlaybackState.Seeking && previousState == PlaybackState.Preparing);
    }

    /**
     * Listeners and observers are notified only on an actual change, and the field is set before
     * they run so they read the new value.
     */
    public void setPlaybackState(final PlaybackState playbackState) {
        if (this.playbackState != playbackState) {
            Log.d("MediaPlayback", "Notifying listeners of state change: " + this.playbackState + "-->" + playbackState);

            this.playbackState = playbackState;
            this.notifyListeners(new ListenerCall() {
                @Override
                public void invoke(PlaybackListener listener) {
                    listener.onPlayerStateChanged(playbackState);
                }
            });
            this.notifyChange();
        }
    }

    public void stopForegroundService() {
        if (service != null) {
            service.updateForeground(false);
        }
    }

    /**
     * The scan marker is cleared before completeSeek so that the seek resolves the state instead
     * of being skipped.
     */
    public void endScan() {
        Log.d("MediaPlayback", "endScan");

        scanStartTime = 0;
        completeSeek();
    }

    /**
     * Wider than isActiveState: PlaybackCompleted counts, Seeking does not.
     */
    public boolean canResume() {
        return playbackState == PlaybackState.Prepared
                || playbackState == PlaybackState.Started
                || playbackState == PlaybackState.Paused
                || playbackState == PlaybackState.PlaybackCompleted;
    }

    /**
     * Requires a usable state and more than 60 seconds of duration; 45000 ms is never seekable.
     * Live items also need the player to report a seekable window.
     */
    public boolean isSeekable() {
        if ((playbackState == PlaybackState.Prepared
                || playbackState == PlaybackState.Started
                || playbackState == PlaybackState.Paused
                || playbackState == PlaybackState.PlaybackCompleted
                || playbackState == PlaybackState.Seeking) && (duration / 1000f) > 60) {
            return !isLive() || (player != null && player.isCurrentWindowSeekable());
        }

        return false;
    }

    /**
     * Requests from AudioFocusHelper map to resume, pause or stop; other states are ignored.
     */
    @Override
    public void onPlaybackStateRequested(PlaybackState state) {
        switch (state) {
            case Started:
                getInstance().resumeOrPrepare();
                break;
            case Paused:
                pauseAll();
                break;
            case Stopped:
                stopPlaybackKeepIndex();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean isLocalPlayback() {
        return !castActive;
    }

    @Override
    public boolean isCurrentMediaCastable() {
        return isCurrentUrlCastable();
    }

    /**
     * Cast reports itself ready, and play() proceeds only if the state accepts it.
     */
    @Override
    public void onCastReady() {
        play();
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }
}
