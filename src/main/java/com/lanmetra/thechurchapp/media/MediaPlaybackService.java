package com.lanmetra.thechurchapp.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;

import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;

/**
 * The playback service: the media browser service, and the foreground notification with the
 * current item's title, artwork and a play/pause button while media plays. The playback manager
 * binds to it without an action and gets the LocalBinder.
 */
public class MediaPlaybackService extends MediaBrowserServiceBase {
    private static final String CHANNEL_ID = "media_playback";
    /**
     * The same id on every startForeground, so updates replace the single notification instead of
     * adding more.
     */
    private static final int NOTIFICATION_ID = 1001;

    public class LocalBinder extends Binder {
        public MediaPlaybackService getService() {
            return MediaPlaybackService.this;
        }
    }

    private final LocalBinder binder = new LocalBinder();
    /**
     * Starts as the play button, because nothing plays when the service starts.
     */
    private int playPauseButton = MediaPlaybackManager.NOTIFICATION_PLAY_BUTTON;
    /**
     * True while the notification is up. refreshArtwork rebuilds only then, so an artwork change
     * never brings back a removed notification.
     */
    private boolean foreground = false;

    @Override
    protected IBinder getEmptyBinder() {
        return binder;
    }

    /** Started by the manager when playback starts: the service goes to the foreground. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        updateForeground(true);
        // Not restarted by the system after being killed; a new start from the manager is needed.
        return START_NOT_STICKY;
    }

    /** The manager's artwork changed. */
    public void refreshArtwork() {
        if (foreground) {
            updateForeground(true);
        }
    }

    /** Shows NOTIFICATION_PLAY_BUTTON or NOTIFICATION_PAUSE_BUTTON in the notification. */
    public void updatePlayPauseButton(int drawableRes) {
        playPauseButton = drawableRes;
        // The new icon appears only if the notification is currently shown.
        refreshArtwork();
    }

    /** Leaves the foreground and releases the media session. */
    public void releaseSession() {
        updateForeground(false);
        MediaSessionCompat session = F();
        session.setActive(false);
        session.release();
    }

    public void updateForeground(boolean show) {
        // Also runs when already in the foreground: startForeground with the same id updates the
        // shown notification.
        if (show) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (foreground) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        }
        foreground = show;
    }

    private Notification buildNotification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Channels exist from API 26. Once created, a channel persists, so it is made only once.
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.media_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }

        MediaPlaybackManager playback = MediaPlaybackManager.getInstance();
        PlaylistItem item = playback.getCurrentItem();
        // The pause button shows while media plays, so it marks the playing state.
        boolean playing = playPauseButton == MediaPlaybackManager.NOTIFICATION_PAUSE_BUTTON;

        // The button sends the play/pause media key to the app's media button receiver.
        Intent mediaButton = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setClass(this, MediaIntentReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every build. API 31
        // and later require a mutability flag.
        PendingIntent playPause = PendingIntent.getBroadcast(this, 0, mediaButton,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Ongoing only while playing, so a paused notification can be swiped away. Compact view
        // index 0 is the play/pause action, the only action here.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(playPauseButton)
                .setContentTitle(item != null ? item.title : null)
                .setContentText(item != null ? item.getSubtitle() : null)
                .setLargeIcon(playback.albumArt)
                .setOngoing(playing)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(playPauseButton, getString(playing ? R.string.media_pause : R.string.media_play), playPause)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(F().getSessionToken())
                        .setShowActionsInCompactView(0))
                .build();
    }
}
