/*
 * Filters media-button broadcasts down to single key presses and maps each key code to one call on
 * the MediaPlaybackManager singleton. Broadcasts with any other action, and key codes that are not
 * listed, do nothing.
 */
package com.lanmetra.thechurchapp.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Media buttons (headsets, the lock screen, the notification's play/pause button) for the playback
 * manager.
 */
public class MediaIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only ACTION_DOWN passes, so a press, which sends a down and an up event, runs its action
        // once.
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) || event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        MediaPlaybackManager manager = MediaPlaybackManager.getInstance();
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            // The headset's single button is treated like play/pause.
            case KeyEvent.KEYCODE_HEADSETHOOK:
                manager.togglePlayPause();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                manager.resumeOrPrepare();
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // Pause goes through the static pauseAll, not through the instance.
                MediaPlaybackManager.pauseAll();
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                manager.playNext();
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                manager.prev();
                break;
            // Other keys, such as stop or fast-forward, are ignored.
            default:
                break;
        }
    }
}
