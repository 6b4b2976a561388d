/*
 * Publishes launcher app shortcuts built from this handler's rows once its data has been parsed.
 * Loading is refused below API 25, where ShortcutManager is unavailable. After parsing, a
 * background task walks the rows and keeps only those whose handler is a NavigationHandler. For
 * each kept row it places the icon centered on a shared circular backdrop and wraps the handler's
 * JSON in a deep-link intent aimed at SplashActivity. The collected shortcuts then replace the
 * app's dynamic shortcuts in one call.
 */
package com.lanmetra.util;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.notification.ShortcutApiGuard;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.cache.LocalCache;

import java.util.ArrayList;

public class AppShortcutManager extends ActionHandler {

    /**
     * Lazily created single instance: the first getInstance call creates it, and later calls
     * return the same object.
     */
    private static AppShortcutManager instance = null;

    public static AppShortcutManager getInstance() {
        if (instance == null) {
            instance = new AppShortcutManager();
        }
        return instance;
    }

    /**
     * Marked for Gson so parsed data can fill it; initializeAppShortcuts iterates it.
     */
    @Expose
    private ArrayList<TableRow> items = null;

    public AppShortcutManager() {
        feedCacheKey = "app_shortcuts";
    }

    @Override
    public boolean loadData() {
        // ShortcutManager exists only from API 25, so older platforms load nothing and return
        // false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return false;
        }

        return super.loadData();
    }

    @TargetApi(Build.VERSION_CODES.O)
    @Override
    protected void onParseCompleted() {
        // Superclass completion runs first; shortcut work follows only on supported platforms.
        super.onParseCompleted();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }

        // Bitmap loading and publishing run on the shared pool, off the caller's thread. Any
        // exception is logged and not rethrown, so a failure before the final call leaves the
        // existing shortcuts as they were.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    initializeAppShortcuts();
                } catch (Exception e) {
                    Log.e("ActionHandler", "Failed to initialize app shortcuts: " + e.getMessage());
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void initializeAppShortcuts() {
        // @TargetApi only silences lint, so this runtime check is what stops older platforms.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }

        int shortcutSize = TheChurchApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.app_shortcut_size);

        // The backdrop is drawn once and reused for every shortcut.
        Bitmap overlay = Bitmap.createBitmap(shortcutSize, shortcutSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlay);

        Paint paint = new Paint();
        paint.setColor(TheChurchApp.getAppContext().getColor(R.color.app_shortcut_background));
        paint.setAntiAlias(true);

        int circleSize = TheChurchApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.app_shortcut_circle_size);
        Rect scrRect = new Rect(0, 0, shortcutSize, shortcutSize);

        // The radius is half the configured diameter; for example, a 48px circle size draws a 24px
        // radius around the square's center.
        canvas.drawCircle(scrRect.centerX(), scrRect.centerY(), circleSize/2f, paint);

        ArrayList<ShortcutInfo> shortcutInfos = new ArrayList<>();

        for (TableRow shortcut : items) {
            // Rows with any other handler type get no shortcut.
            if (!(shortcut.getHandler() instanceof NavigationHandler)) {
                continue;
            }

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // The explicit component routes the intent to SplashActivity itself, and NEW_TASK lets
            // it start from the launcher.
            intent.setComponent(new ComponentName(TheChurchApp.getAppContext().getPackageName(), SplashActivity.class.getName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Deep link carrying the handler's JSON, URL-safe Base64 encoded
            intent.setData(Uri.parse(String.format("%s://%s/%s", "sapk6m7qs", "sap", new String(Base64.encode(shortcut.getHandler().toJson().getBytes(), Base64.URL_SAFE)))));

            int iconSize = TheChurchApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.app_shortcut_icon_size);
            Bitmap circleIcon = LocalCache.getCachedBitmap(shortcut.getOptimalKey(iconSize, 0, null), iconSize);
            // Centers the icon on the backdrop: with a 108px backdrop and a 72px icon, left is
            // (108-72)/2 = 18, so the icon spans 18 to 90. Integer division rounds an odd gap
            // down.
            int left = (shortcutSize - circleIcon.getWidth())/2;
            int top = (shortcutSize - circleIcon.getHeight())/2;
            Rect dstRect = new Rect(left, top, left + circleIcon.getWidth(), top + circleIcon.getHeight());
            Bitmap finalIcon = BitmapComposer.composeIcon(overlay, circleIcon, dstRect, ApplicationInstance.getRootInstance().getTintColor());

            ShortcutApiGuard.check();
            // The row's sapId becomes the shortcut ID, which the platform uses to identify the
            // shortcut.
            ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(TheChurchApp.getAppContext(), shortcut.sapId)
                    .setShortLabel(shortcut.getName())
                    .setIcon(Icon.createWithBitmap(finalIcon))
                    .setIntent(intent)
                    .build();

            shortcutInfos.add(shortcutInfo);
        }

        ShortcutManager shortcutManager = TheChurchApp.getAppContext().getSystemService(ShortcutManager.class);
        // Replaces the whole set of dynamic shortcuts, so an empty list removes all of them.
        shortcutManager.setDynamicShortcuts(shortcutInfos);
    }
}
