/*
 * The player screen inflates its layout once. On every resume it takes the current item's title
 * and asks for the video area to be updated, both through the MediaPlaybackManager singleton.
 * Picture-in-picture changes are passed to the same manager.
 */
package com.lanmetra.thechurchapp.media;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;

/**
 * The player screen for the loaded playlist: the current item's title, and the video area while a
 * video plays (also in picture-in-picture).
 */
public class MediaActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_activity);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MediaPlaybackManager manager = MediaPlaybackManager.getInstance();
        PlaylistItem item = manager.getCurrentItem();
        ((TextView) findViewById(R.id.media_title)).setText(item != null ? item.title : null);
        // Runs on every resume, not just on create, so changes made while the screen was hidden
        // show up.
        manager.updateVideoVisibility();
    }

    public void setVideoPlaying(boolean playing) {
        // GONE rather than INVISIBLE, so a hidden video takes no space.
        findViewById(R.id.media_video).setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        // The manager is told each time the mode switches, in either direction.
        MediaPlaybackManager.getInstance().setInPipMode(isInPictureInPictureMode);
    }
}
