/*
 * Drives the playback manager against a local feed server's two-item playlist, each item 120 s of
 * audio. It covers pause, seeks and scanning, next and previous, repeat, shuffle and speed, saved
 * positions per app, error retries and audio focus. Before each test a fresh server starts, K6M7QS
 * becomes the current app, the bound service is created and a state recorder is added. After each
 * test the player is released.
 */
package com.lanmetra.thechurchapp;

import static com.lanmetra.thechurchapp.MediaTestSupport.idle;
import static com.lanmetra.thechurchapp.MediaTestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;

import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.media.MediaPlaybackManager;
import com.lanmetra.thechurchapp.media.MediaPlaybackManager.RepeatMode;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.PlaybackState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.Collections;
import java.util.List;

import feedserver.FeedServer;

/** The manager's controls, as the app's player and React Native module call them. */
@RunWith(RobolectricTestRunner.class)
public class MediaControlsTest {
    private FeedServer server;
    private List<PlaylistItem> items;
    private MediaPlaybackManager manager;
    /**
     * Collects every state the manager reports; the error test counts its Preparing entries.
     */
    private final MediaTestSupport.StateRecorder recorder = new MediaTestSupport.StateRecorder();

    @Before
    public void start() throws Exception {
        server = FeedServer.start(FeedServer.DEFAULT_PORT);
        // Saved playback state is kept per current app, so the app is set before anything plays.
        ApplicationInstance.setCurrentInstance(ApplicationInstance.getInstance("K6M7QS"));
        items = MediaTestSupport.playlist(server, 120000);
        // Created before the manager is fetched so the manager's bind connects to this service.
        MediaTestSupport.bindableService().create();
        manager = MediaPlaybackManager.getInstance();
        MediaPlaybackManager.addListener(recorder);
    }

    @After
    public void stop() {
        // Server first, then the player, after every test, whether it passed or not.
        server.stop();
        MediaTestSupport.release();
    }

    /** Loads the playlist at index and lets the item get prepared. */
    private void load(int index) {
        manager.setPlaylistAndIndex(items, index, false);
        // Preparing runs on the player's threads, so the clock is stepped until it ends in
        // Prepared, Error or another state.
        runUntil(() -> manager.getPlaybackState() != PlaybackState.Preparing);
    }

    private SharedPreferences preferences() {
        return TheChurchApp.getPreferences();
    }

    @Test
    public void pauseSeekAndScanReturnToPlaying() throws Exception {
        load(0);
        manager.play();
        // Five seconds of clock so the toggles act on an item that is really playing.
        idle(5000);
        manager.togglePlayPause();
        assertEquals(PlaybackState.Paused, manager.getPlaybackState());
        manager.togglePlayPause();
        assertEquals(PlaybackState.Started, manager.getPlaybackState());

        // the player reports each seek as it is made
        manager.seekTo(30000);
        assertEquals(PlaybackState.Started, manager.getPlaybackState());
        manager.fastForward();
        // From 30000, a fast forward lands at 45000: a 15 s step.
        assertEquals(45000, manager.getPlaybackPosition());
        manager.seekTo(2000);
        manager.rewind();
        assertEquals(PlaybackState.Started, manager.getPlaybackState());
        assertEquals(2000, manager.getPlaybackPosition());

        // scanning, within what is buffered: 1 s steps at first, growing with the time spent scanning
        runUntil(() -> manager.getBufferedMs() > manager.getPlaybackPosition() + 5000);
        int start = manager.getPlaybackPosition();
        manager.seekBy(false);
        int first = manager.getPlaybackPosition() - start;
        // A real-time wait: the step size grows with wall-clock time spent scanning, not with the
        // looper's clock.
        Thread.sleep(1000);
        manager.seekBy(false);
        int second = manager.getPlaybackPosition() - start - first;
        // For example, a first step of about 1000 ms and, a second later, a step of 2500 ms or
        // more.
        assertTrue(first + " then " + second, first < 1100 && second >= 2500);
        manager.endScan();
        assertEquals(PlaybackState.Started, manager.getPlaybackState());
        // Ending the scan keeps the position the two steps reached.
        assertEquals(start + first + second, manager.getPlaybackPosition());
    }

    /** The media session as Robolectric has it, keeping the metadata last set (its service keeps none). */
    @Implements(MediaSession.class)
    public static class MetadataRecordingMediaSession extends ShadowMediaSession {
        /**
         * Static because Robolectric creates the shadow; the test reads the value through the
         * class.
         */
        static MediaMetadata last;

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            // Keeps the metadata instead of passing it on to ShadowMediaSession.
            last = metadata;
        }
    }

    @Test
    @Config(shadows = MetadataRecordingMediaSession.class)
    public void nextPrevRepeatShuffleAndSpeed() throws Exception {
        load(0);
        assertTrue(manager.hasNextItem());
        assertFalse(manager.hasPreviousItem());
        manager.playNext();
        assertEquals(1, manager.getPlaylistIndex());
        // the session's metadata (what a lock screen or media browser client shows) follows the item
        runUntil(() -> manager.getPlaybackState() != PlaybackState.Preparing);
        MediaMetadata metadata = MetadataRecordingMediaSession.last;
        assertEquals("Bread for the Road", metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals(items.get(1).getAudioUrlString(), metadata.getString(MediaMetadata.METADATA_KEY_MEDIA_ID));
        // At the last item with repeat off, next does nothing.
        manager.playNext();
        assertEquals(1, manager.getPlaylistIndex());
        manager.prev();
        assertEquals(0, manager.getPlaylistIndex());

        // Repeat cycles from none to all to one and back to none, as the asserts below trace.
        manager.cycleRepeatMode();
        assertEquals(RepeatMode.REPEAT_ALL, manager.getRepeatMode());
        manager.setPlaylistIndex(1);
        // With repeat all, next from the last item wraps to index 0.
        manager.playNext();
        assertEquals(0, manager.getPlaylistIndex());
        manager.cycleRepeatMode();
        // With repeat one, next stays on the same item, and the mode is stored in preferences by
        // name.
        manager.playNext();
        assertEquals(0, manager.getPlaylistIndex());
        assertEquals("REPEAT_ONE", preferences().getString("AudioPlayerPrefRepeat", null));
        manager.cycleRepeatMode();
        assertEquals(RepeatMode.REPEAT_NONE, manager.getRepeatMode());

        // shuffling keeps the current item first
        manager.setPlaylistIndex(1);
        // Turning shuffle on moves the current item, index 1, to the front, so there is no
        // previous item and next leads to the other item, index 0.
        manager.setShuffle(true);
        assertFalse(manager.hasPreviousItem());
        manager.playNext();
        assertEquals(0, manager.getPlaylistIndex());
        assertTrue(preferences().getBoolean("AudioPlayerPrefShuffle", false));
        // so does a new list loaded while shuffling
        manager.stopAndClear();
        // Loaded at index 1 while shuffling, that item again comes first, so a next item exists.
        load(1);
        assertTrue(manager.hasNextItem());

        // Stored in preferences and applied to the player at once.
        manager.setPlaybackSpeed(1.5f);
        assertEquals(1.5f, preferences().getFloat("media_playback_speed", 1), 0);
        assertEquals(1.5f, manager.getPlayer().getPlaybackParameters().speed, 0);
    }

    @Test
    public void repeatAllPlaysOnFromTheLastItem() {
        // Cycled once before loading: repeat all.
        manager.cycleRepeatMode();
        load(1);
        manager.play();
        // Just past the 120000 ms item length, so the last item ends and playback wraps to the
        // first.
        idle(120100);
        runUntil(() -> manager.getPlaylistIndex() == 0 && manager.getPlaybackState() == PlaybackState.Started);
    }

    @Test
    public void stateIsSavedPerAppAndResumesUnlessNearTheEnd() {
        load(0);
        manager.play();
        runUntil(() -> manager.getPlaybackPosition() >= 5000);
        // Pausing saves the playlist, track index, video flag and the item's position under the
        // current app.
        MediaPlaybackManager.pauseAll();
        assertEquals("Bread for the Road", ((PlaylistItem) manager.getSavedPlaylist().get(1)).title);
        assertEquals(0, manager.getSavedTrackIndex());
        assertFalse(manager.getSavedVideoFlag());
        PlaylistItem first = manager.getCurrentItem();
        String key = first.getSavedStateKey();
        // as the last second's progress left it: the player plays on its own thread and trails the clock a little
        int saved = manager.getSavedItem(key).lastPlayedPosition;
        assertTrue(String.valueOf(saved), saved > 0 && saved <= manager.getPlaybackPosition());

        // each app keeps its own
        ApplicationInstance.setCurrentInstance(ApplicationInstance.getInstance("M2X9PL"));
        assertNull(manager.getSavedPlaylist());
        ApplicationInstance.setCurrentInstance(ApplicationInstance.getInstance("K6M7QS"));

        // A saved position is applied when the item is loaded again, so the test moves away to
        // index 1 and back.
        manager.saveItemPosition(key, 60000);
        manager.setPlaylistIndex(1);
        manager.setPlaylistIndex(0);
        runUntil(() -> manager.getPlaybackState() != PlaybackState.Preparing);
        assertEquals(60000, manager.getPlaybackPosition());
        // left near its end: it starts over
        manager.saveItemPosition(key, 118000);
        manager.setPlaylistIndex(1);
        manager.setPlaylistIndex(0);
        runUntil(() -> manager.getPlaybackState() != PlaybackState.Preparing);
        assertEquals(0, manager.getPlaybackPosition());

        // clearSavedItem removes the entry; saveItemState then writes a new one under the same key
        // for the item.
        manager.clearSavedItem(key);
        assertNull(manager.getSavedItem(key));
        manager.saveItemState(first, 7000);
        assertEquals(7000, manager.getSavedItem(key).lastPlayedPosition);

    }

    @Test
    public void sourceErrorsRePrepareThreeTimesThenAlert() throws Exception {
        // the server has no audio there
        items.get(0).media.get(0).url = new URL(server.getBase() + "/media/K6M7QS/missing.mp3");
        manager.setPlaylistAndIndex(items, 0, false);
        // Waits for the toast as well as the state, since both are checked right after.
        runUntil(() -> manager.getPlaybackState() == PlaybackState.Error && ShadowToast.getTextOfLatestToast() != null);
        // Four Preparing states: the first prepare and three re-prepares after source errors.
        assertEquals(4, Collections.frequency(recorder.states, PlaybackState.Preparing));
        assertEquals(PlaybackState.Error, manager.getPlaybackState());
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void focusLossPausesGainResumesAndDuckingLowersTheVolume() {
        load(0);
        manager.play();
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Calling the listener from the manager's last focus request plays the part of the
        // system's focus changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(PlaybackState.Paused, manager.getPlaybackState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(PlaybackState.Started, manager.getPlaybackState());
        // Ducking keeps playing but drops the player's volume to 0.2; regaining focus restores it
        // to 1.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.2f, manager.getPlayer().getVolume(), 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, manager.getPlayer().getVolume(), 0);
    }
}
