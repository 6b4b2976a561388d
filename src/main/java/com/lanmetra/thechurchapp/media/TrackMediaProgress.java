package com.lanmetra.thechurchapp.media;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.facebook.react.ReactHostStandIn;

/**
 * Runs the headless JS task named by the "headlessTask" extra (TrackMediaProgress) with the
 * intent's extras, the progress values, as its data.
 */
public class TrackMediaProgress extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With a null intent or no "headlessTask" extra, no task runs.
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras != null && extras.getString("headlessTask") != null) {
            ReactHostStandIn.startHeadlessTask(extras.getString("headlessTask"), extras);
        }
        // Stops only if no later start has arrived, so overlapping starts are each served.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
