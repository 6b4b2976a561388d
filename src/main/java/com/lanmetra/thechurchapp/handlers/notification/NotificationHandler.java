/*
 * Posting runs through navigate and post: navigate finds a context, falling back to the app
 * context, and either posts at once or first fetches the image through an InstanceRegistry request
 * whose callback posts with the decoded bitmap or without one. post makes sure the channel exists,
 * derives the notification id, fills the builder from the public fields and attaches the tap
 * intent. Callers must set those fields before navigate, since post reads them only when it runs.
 */
package com.lanmetra.thechurchapp.handlers.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.InstanceRegistry;
import com.lanmetra.util.NetworkUtil;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import network.RequestCallback;

/**
 * A notification received by push ("notification").
 * Created by NavigationHandler.CreateHandler from the handler name, or by PushIntentService from a
 * push. Navigating to it posts a system notification (channel "notifications") with its title,
 * subtitle, body and image; tapping it opens the first action, or the app when there is none. A
 * chat message replaces the previous notification of its conversation (conversationId), a push
 * the one with its identifier.
 */
public class NotificationHandler extends NavigationHandler {
    public static final String CHANNEL_ID = "notifications";
    private static final int IMAGE_SIZE = 256;
    /**
     * Shared by all instances and only used for notifications with no key, so each such
     * notification gets its own id: 1, 2, 3 and so on.
     */
    private static final AtomicInteger nextId = new AtomicInteger(1);

    public String identifier;
    public String metricsUrl;
    public String subtype;
    public String title;
    public String subtitle;
    public String body;
    public ImageSet images;
    public List<ActionHandler> actions;

    public String conversationId;
    public String conversationName;
    public String conversationSenderName;
    public String conversationMessage;

    public NotificationHandler() {
        super();
    }

    /** Posts the notification, once its image (if any) has been fetched or has failed. */
    @Override
    public void navigate(Context context, int errorMessageId, int flags) {
        if (context == null) {
            context = TheChurchApp.getAppContext();
        }
        if (context == null) {
            return;
        }
        // The request callback may run after the calling screen is gone, so only the application
        // context is kept for it.
        final Context appContext = context.getApplicationContext();
        // With no images, or no URL for a 256 by 256 size, the notification is posted at once with
        // no large icon.
        URL imageUrl = images != null ? images.getOptimalUrl(IMAGE_SIZE, IMAGE_SIZE, null) : null;
        if (imageUrl == null) {
            post(appContext, null);
            return;
        }
        InstanceRegistry.createRequest(new RequestCallback() {
            @Override
            public void onResponse(byte[] data, int statusCode, Map headers, boolean fromCache, boolean stale) {
                // BitmapFactory returns null for bytes it cannot decode, so a bad image still
                // posts the notification, just without a large icon.
                boolean ok = data != null && !NetworkUtil.isErrorCode(statusCode);
                post(appContext, ok ? BitmapFactory.decodeByteArray(data, 0, data.length) : null);
            }

            @Override
            public void onError(Exception error) {
                // A failed image download still posts the notification, without the image.
                post(appContext, null);
            }
        }).execute(imageUrl.toString(), null, null);
    }

    private void post(Context context, Bitmap image) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from API 26 on; creating one that already exists keeps the user's
        // settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }

        // For example, two messages with conversationId "abc" both get "abc".hashCode() as their
        // id, so the second replaces the first.
        String key = conversationId != null ? conversationId : identifier;
        int id = key != null ? key.hashCode() : nextId.getAndIncrement();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.push_small_icon)
                .setContentTitle(title)
                .setContentText(body)
                .setSubText(subtitle)
                .setLargeIcon(image)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body));

        ActionHandler action = actions != null && !actions.isEmpty() ? actions.get(0) : null;
        // Only a NavigationHandler action yields an intent; any other action falls back to
        // launching the app.
        Intent tap = action instanceof NavigationHandler
                ? ((NavigationHandler) action).getIntent(context)
                : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // getLaunchIntentForPackage can return null, and then the notification has no tap action.
        if (tap != null) {
            // Using the id as request code keeps each notification's PendingIntent apart;
            // FLAG_UPDATE_CURRENT refreshes the intent of a replaced one.
            builder.setContentIntent(PendingIntent.getActivity(context, id, tap,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(id, builder.build());
    }
}
