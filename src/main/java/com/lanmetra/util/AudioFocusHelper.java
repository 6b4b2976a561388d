package com.lanmetra.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import com.lanmetra.thechurchapp.TheChurchApp;

/**
 * Requests and abandons audio focus for local playback, and turns focus changes into playback
 * requests: a loss pauses, regaining focus after a transient loss resumes, and ducking lowers the
 * volume until focus comes back.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    /**
     * 20% of full volume while focus is lost to a sound that allows ducking.
     */
    private static final float DUCK_VOLUME = 0.2f;

    public interface Listener {
        /** Playback should move to this state: Started, Paused or Stopped. */
        void onPlaybackStateRequested(PlaybackState state);

        /** Playback should use this volume (0 to 1). */
        void setVolume(float volume);
    }

    public interface Delegate {
        /** True for local playback, which needs focus (false while casting). */
        boolean isLocalPlayback();

        /** True while playback is active, so a loss has something to pause. */
        boolean isPlaybackActive();
    }

    public boolean focusGranted = false;
    public boolean focusPending = false;
    /**
     * Set by a delayed grant or by a transient loss while playing; the next AUDIOFOCUS_GAIN then
     * restarts playback once.
     */
    private boolean resumeOnGain = false;
    private Listener listener;
    private Delegate delegate;
    private AudioFocusRequest request;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /** Asks for focus unless it is held or playback is not local. */
    public void requestFocus() {
        // Without a delegate, playback counts as local and focus is requested.
        if (focusGranted || (delegate != null && !delegate.isLocalPlayback())) {
            return;
        }
        // Built once and reused, so abandonFocus hands back the same request object that was
        // granted or left pending.
        if (request == null) {
            request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(this)
                    .build();
        }
        int result = getAudioManager().requestAudioFocus(request);
        // A failed request leaves both flags false and nothing to resume.
        focusGranted = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        focusPending = result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED;
        resumeOnGain = focusPending;
    }

    public void abandonFocus() {
        // Nothing is abandoned when no request was built or focus is neither held nor pending; the
        // flags are cleared anyway.
        if (request != null && (focusGranted || focusPending)) {
            getAudioManager().abandonAudioFocusRequest(request);
        }
        focusGranted = false;
        focusPending = false;
        resumeOnGain = false;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Without a listener the change is ignored entirely, including the flag updates below.
        if (listener == null) {
            return;
        }
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                focusGranted = true;
                focusPending = false;
                listener.setVolume(1f);
                if (resumeOnGain) {
                    resumeOnGain = false;
                    listener.onPlaybackStateRequested(PlaybackState.Started);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Ducking keeps playing and keeps focusGranted; the next gain puts the volume back
                // to 1.
                listener.setVolume(DUCK_VOLUME);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Resumed when focus comes back, if it was playing.
                resumeOnGain = delegate == null || delegate.isPlaybackActive();
                if (resumeOnGain) {
                    listener.onPlaybackStateRequested(PlaybackState.Paused);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // A permanent loss never resumes on its own; focusGranted is false, so the next
                // requestFocus asks again.
                focusGranted = false;
                resumeOnGain = false;
                if (delegate == null || delegate.isPlaybackActive()) {
                    listener.onPlaybackStateRequested(PlaybackState.Paused);
                }
                break;
            default:
                break;
        }
    }

    private static AudioManager getAudioManager() {
        return (AudioManager) TheChurchApp.getAppContext().getSystemService(Context.AUDIO_SERVICE);
    }
}
