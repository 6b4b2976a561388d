package com.lanmetra.util;

/**
 * States of media playback: the android.media.MediaPlayer state machine, plus Seeking and
 * PlaybackLocationChanged (playback moving between this device and a cast device).
 */
public enum PlaybackState {
    Idle,
    Preparing,
    Prepared,
    Started,
    Paused,
    Stopped,
    PlaybackCompleted,
    Error,
    Seeking,
    PlaybackLocationChanged,
    /**
     * After release the player cannot be used again; playback needs a new player.
     */
    End
}
